/*
 * Runs the Espera waiting screen under Robolectric against the test central inherited from
 * TestBase. The tests press its buttons and check both the views and the requests the central
 * records. They cover the queue display and refresh loop, shift start by QR code, state changes,
 * the zone page and zone changes, the list screens with log-out, and the update offer.
 */
package cl.teldetor.chofereslinares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClassesMain.CheckVersion;
import cl.teldetor.chofereslinares.Listados.ListadoCarreras;
import cl.teldetor.chofereslinares.Listados.LogViewer;
import cl.teldetor.chofereslinares.Listados.Tarifario;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class EsperaTest extends TestBase {

    /**
     * After a shift starts with a password full of signs, Espera must show the car's place, names
     * and title, send that password unchanged, keep one refresh loop, and release everything on
     * destroy.
     */
    @Test
    public void showsTheDriverItsCarAndItsPlaceInTheQueue() throws Exception {
        startShift();
        passwordWithSigns();
        ActivityController<Espera> controller = Robolectric.buildActivity(Espera.class).setup();
        Espera espera = controller.get();
        until(() -> text(espera, R.id.fichero).equals("3 de 3"));
        assertEquals("Radio Taxis Linares", text(espera, R.id.nombreCentral));
        assertEquals("Juan Perez Soto", text(espera, R.id.codigoChofer));
        assertEquals("12", text(espera, R.id.cod_movil));
        assertEquals("PANTALLA DE ESPERA", text(espera, R.id.tituloPantalla));
        assertEquals(View.GONE, espera.findViewById(R.id.inicioTurno).getVisibility());
        until(() -> !central.received("set_token.php").isEmpty() && !central.received("getCarrerasPendientes.php").isEmpty());
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(),
                central.received("set_token.php").get(0).get("token"));
        // The password arrives equal to SIGNS, so encoding in the app and decoding at the central
        // lose no character.
        assertEquals(SIGNS, central.received("set_token.php").get(0).get("pass"));
        assertEquals(SIGNS, central.received("getCarrerasPendientes.php").get(0).get("pass"));

        // paused and resumed again, it keeps a single refresh every TIEMPO_AUTO_UPDATE s
        controller.pause().resume().pause().resume();
        callsOnceIn30s("getPosFichero_v2.php");

        // Destroy must undo each registration the screen made: its EventBus subscription, the
        // pending handler runnable and the location listeners.
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(espera));
        assertFalse(espera.handler.hasCallbacks(espera.run));
        assertTrue(locationListeners().isEmpty());
    }

    /**
     * Without a started shift the screen offers INICIAR TURNO. Scanning a wrong code shows an
     * error, the accepted code records car 12 in state 1 at place 3, and with the central stopped
     * the scan reports the lost connection.
     */
    @Test
    public void startOfShiftScansTheCarsCode() throws Exception {
        storeDriver();
        Espera espera = espera();
        assertEquals("INICIAR TURNO", text(espera, R.id.tituloPantalla));
        espera.findViewById(R.id.inicioTurno).performClick();
        assertEquals(ScanMovil.class, nextActivity(espera));

        ScanMovil scan = Robolectric.buildActivity(ScanMovil.class).setup().get();
        scan.handleResult(new Result("movil=13&clave=bad", null, null, BarcodeFormat.QR_CODE));
        until(() -> "Codigo QR no valido".equals(dialogMessage()));
        scan.handleResult(new Result("movil=12&clave=9f3a", null, null, BarcodeFormat.QR_CODE));
        until(scan::isFinishing);
        assertEquals(Splash.class, nextActivity(scan));
        Chofer chofer = Chofer.getChofer(db());
        assertEquals("12", chofer.getMovil());
        assertEquals("1", chofer.getEstado());
        assertEquals("3", chofer.getPosFichero());

        // With the central stopped, the same valid code fails with the no-connection dialog.
        central.stop();
        ScanMovil offline = Robolectric.buildActivity(ScanMovil.class).setup().get();
        offline.handleResult(new Result("movil=12&clave=9f3a", null, null, BarcodeFormat.QR_CODE));
        until(() -> "No se puede conectar a internet. Intente Nuevamente".equals(dialogMessage()));
    }

    /**
     * Each state button asks for confirmation and toggles its label, and the central's
     * estado_turno follows: 2 while busy, 3 on leave, back to 1 after either, and 4 at shift end.
     * Shift end also sets the local place to a dash and shows inicioTurno again.
     */
    @Test
    public void busyFreeLeaveBackAndEndOfShift() throws Exception {
        startShift();
        passwordWithSigns();
        Espera espera = espera();
        espera.findViewById(R.id.ocupado).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> text(espera, R.id.ocupado).equals("LIBRE"));
        assertEquals("2", ficheroAtCentral("estado_turno"));
        espera.findViewById(R.id.ocupado).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> text(espera, R.id.ocupado).equals("OCUPADO"));
        assertEquals("1", ficheroAtCentral("estado_turno"));

        espera.findViewById(R.id.permiso).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> text(espera, R.id.permiso).equals("VOLVER"));
        assertEquals("3", ficheroAtCentral("estado_turno"));
        espera.findViewById(R.id.permiso).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> text(espera, R.id.permiso).equals("PERMISO"));
        assertEquals("1", ficheroAtCentral("estado_turno"));

        espera.findViewById(R.id.terminoTur).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> espera.findViewById(R.id.inicioTurno).getVisibility() == View.VISIBLE);
        assertEquals("4", Chofer.getChofer(db()).getEstado());
        assertEquals("-", Chofer.getChofer(db()).getPosFichero());
        assertEquals("4", ficheroAtCentral("estado_turno"));
    }

    /**
     * The zone button opens a dialog whose WebView loads the zone page for car 12 from the
     * central. After MUESTRA_DETALLE_QTH is set to NO in the local parameters table, a click shows
     * the refusal and hides the button.
     */
    @Test
    public void qthShowsTheZoneOnlyWhenTheCentralAllowsIt() throws Exception {
        startShift();
        Espera espera = espera();
        espera.findViewById(R.id.QTH).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        assertEquals(central.url() + "/teldetor/teldetor/choferesLinares/get_moviles_zona.php?id_movil=12", shadowOf(page).getLastLoadedUrl());

        // The parameter is read at click time, so changing the row is enough; the screen does not
        // need to restart.
        db().execSQL("update parametros set valor='NO' where nombre='MUESTRA_DETALLE_QTH'");
        espera.findViewById(R.id.QTH).performClick();
        assertEquals("La central no autoriza esta accion", dialogMessage());
        assertEquals(View.GONE, espera.findViewById(R.id.QTH).getVisibility());
    }

    /**
     * The zone spinner lists Selecciona plus three zones from the central. Choosing one sends
     * updateGrupo and reports the result, and a refused change leaves the central's grupo_actual
     * as it was.
     */
    @Test
    public void zoneChangeMovesTheCarOrShowsWhyNot() throws Exception {
        startShift();
        Espera espera = espera();
        MaterialSpinner zonas = espera.findViewById(R.id.zonas);
        until(() -> zonas.getItems() != null && zonas.getItems().size() == 4);
        assertEquals(Arrays.asList("Selecciona", "Centro", "Norte", "Sur Oriente"), zonas.getItems());
        // the list leaves out Selecciona, on show again after each answer: its rows are Centro, Norte, Sur Oriente
        zonas.getListView().performItemClick(null, 1, 1);
        until(() -> "Se cambio al Grupo o Zona Norte".equals(dialogMessage()));
        assertEquals("Norte", ficheroAtCentral("grupo_actual"));
        // The selection falls back to Selecciona after each answer, so the next pick must wait for
        // index 0.
        until(() -> zonas.getSelectedIndex() == 0);
        zonas.getListView().performItemClick(null, 0, 0);
        until(() -> "Se cambio al Grupo o Zona Centro".equals(dialogMessage()));
        assertEquals("Centro", ficheroAtCentral("grupo_actual"));

        until(() -> zonas.getSelectedIndex() == 0);
        zonas.getListView().performItemClick(null, 2, 2);
        until(() -> "La central no admite el cambio de Grupo o Zona.".equals(dialogMessage()));
        // Index 2 is the third updateGrupo request; the zone name reaches the central without its
        // space.
        assertEquals("SurOriente", central.received("updateGrupo.php").get(2).get("grupo"));
        assertEquals("Centro", ficheroAtCentral("grupo_actual"));
    }

    /**
     * Opens a fresh Espera for each of the three list buttons and checks the screen each one
     * starts. It then logs out and checks three things: the local driver is gone, turno.php got
     * cierra_sesion with the password, and a new Splash goes to Login.
     */
    @Test
    public void listsAndLogOut() throws Exception {
        startShift();
        passwordWithSigns();
        int[] buttons = {R.id.tarifario, R.id.movimientos, R.id.lista_carreras};
        Class<?>[] screens = {Tarifario.class, LogViewer.class, ListadoCarreras.class};
        for (int i = 0; i < buttons.length; i++) {
            Espera espera = espera();
            espera.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], nextActivity(espera));
        }

        Espera espera = espera();
        espera.findViewById(R.id.cerrar_sesion).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Splash.class, nextActivity(espera));
        assertFalse(Chofer.someoneLogued(db()));
        until(() -> !central.received("turno.php").isEmpty());
        assertEquals("cierra_sesion", central.received("turno.php").get(0).get("action"));
        assertEquals(SIGNS, central.received("turno.php").get(0).get("pass"));
        assertEquals(Login.class, nextActivity(Robolectric.buildActivity(Splash.class).setup().get()));
    }

    /**
     * A central version of 55 brings up the update dialog, while 54 gives no dialog once the check
     * has read that value.
     */
    @Test
    public void newerVersionAtTheCentralOffersTheUpdate() throws Exception {
        startShift();
        central.version = 55;
        espera();
        until(() -> "Hay una actualizacion disponible para la aplicaci\u00f3n.".equals(dialogMessage()));

        ShadowDialog.getLatestDialog().dismiss();
        central.version = 54;
        // Resetting the static to 0 makes the wait below end only after the new check has stored
        // 54.
        CheckVersion.serverVersionCode = 0;
        espera();
        until(() -> CheckVersion.serverVersionCode == 54);
        assertNull(dialogMessage());
    }
}
