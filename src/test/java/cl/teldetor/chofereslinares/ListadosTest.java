/*
 * Checks the list screens against the test central: rides by date with count and total, the driver
 * log by date, the tariff filter and the logbook page. The date tests fire the DatePickerDialog
 * callback directly, and count reads the size of the RecyclerView's adapter.
 */
package cl.teldetor.chofereslinares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cl.teldetor.chofereslinares.Adapters.AdapterCarreraLista;
import cl.teldetor.chofereslinares.Adapters.AdapterLogItem;
import cl.teldetor.chofereslinares.Listados.Bitacora;
import cl.teldetor.chofereslinares.Listados.ListadoCarreras;
import cl.teldetor.chofereslinares.Listados.LogViewer;
import cl.teldetor.chofereslinares.Listados.Tarifario;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListadosTest extends TestBase {

    /**
     * Returns -1 when no adapter is set yet, so a wait for a size cannot pass before the list
     * loads.
     */
    private static int count(android.app.Activity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.rv)).getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    @Test
    public void ridesOfTodayOfAPickedDateAndOfADateWithNone() throws Exception {
        startShift();
        // offerRide returns the new ride id. finalizar.php then closes that ride for driver 7, car
        // 12 and company 1, making it one of today's rides.
        String id = central.offerRide("12", Map.of("nombre_referencia", "Pedro Lagos", "dir_inicio", "Chacabuco 120", "valorCarrera", "3500"));
        call("finalizar.php?id_chofer=7&id_movil=12&id_emp=1&id_carrera=" + id + "&tokenCl=null");
        passwordWithSigns();

        ListadoCarreras lista = Robolectric.buildActivity(ListadoCarreras.class).setup().get();
        until(() -> text(lista, R.id.cCarreras).equals("1"));
        assertEquals("3500", text(lista, R.id.vTotal));
        RecyclerView rv = lista.findViewById(R.id.rv);
        assertEquals("Pedro Lagos", ((AdapterCarreraLista) rv.getAdapter()).carreras.get(0).getCliente());

        DatePickerDialog.OnDateSetListener picker = shadowOf(lista.datePickerDialog).getOnDateSetListenerCallback();
        // DatePickerDialog months count from 0, so month 10 appears as 11 in the day-month-year
        // text.
        picker.onDateSet(null, 2026, 10, 30);
        assertEquals("30-11-2026", text(lista, R.id.fecha));
        // The central's ride on the picked day has id 900 and a total of 2500.
        until(() -> ((AdapterCarreraLista) ((RecyclerView) lista.findViewById(R.id.rv)).getAdapter()).carreras.get(0).getId().equals("900"));
        assertEquals("2500", text(lista, R.id.vTotal));

        picker.onDateSet(null, 2026, 10, 29);
        // A day without rides gives a count of 0, the no-results text, and an adapter that exists
        // but is empty, hence 0 rather than -1.
        until(() -> text(lista, R.id.cCarreras).equals("0"));
        assertEquals("No se encontraron registros.", text(lista, R.id.no_resultado));
        assertEquals(View.VISIBLE, lista.findViewById(R.id.no_resultado).getVisibility());
        assertEquals(0, count(lista));
    }

    @Test
    public void logOfTodayAndOfAPickedDate() throws Exception {
        startShift();
        LogViewer log = Robolectric.buildActivity(LogViewer.class).setup().get();
        until(() -> count(log) == 1);
        AdapterLogItem today = (AdapterLogItem) ((RecyclerView) log.findViewById(R.id.rv)).getAdapter();
        assertEquals("Inicio de turno en movil 12", today.logs.get(0).getMensaje());
        // The dates are compared as text, which matches calendar order for year-month-day strings,
        // so today's entry sorts after the day picked below.
        assertTrue(today.logs.get(0).getFecha().compareTo("2026-11-30") > 0);

        shadowOf(log.datePickerDialog).getOnDateSetListenerCallback().onDateSet(null, 2026, 10, 30);
        until(() -> ((AdapterLogItem) ((RecyclerView) log.findViewById(R.id.rv)).getAdapter()).logs.get(0).getFecha().equals("2026-11-30"));
    }

    @Test
    public void tariffsFilterAsTheSearchTextChanges() throws Exception {
        startShift();
        Tarifario tarifario = Robolectric.buildActivity(Tarifario.class).setup().get();
        // Filtering works on the loaded rows without a new request, so the counts after setText
        // are checked at once.
        until(() -> count(tarifario) == 3);
        EditText buscador = tarifario.findViewById(R.id.buscador_tarifario);
        buscador.setText("TERMINAL");
        assertEquals(1, count(tarifario));
        buscador.setText("");
        assertEquals(3, count(tarifario));
    }

    @Test
    public void logbookPageLinkToSalirReturnsToSplash() throws Exception {
        startShift();
        Bitacora bitacora = Robolectric.buildActivity(Bitacora.class).setup().get();
        WebView page = bitacora.findViewById(R.id.webviewBitacora);
        assertEquals(central.url() + "/teldetor/teldetor/choferesLinares/bitacora/get_listado_bitacora.php?id_chofer=7&id_movil=12",
                shadowOf(page).getLastLoadedUrl());
        // A page finishing with the host salir is the signal to leave the logbook for Splash and
        // close the screen.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://salir/");
        assertEquals(Splash.class, nextActivity(bitacora));
        assertTrue(bitacora.isFinishing());
    }
}
