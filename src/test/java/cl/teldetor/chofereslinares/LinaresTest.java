/*
 * Drives the Linares waiting screen under Robolectric with the same helpers as the Espera tests.
 * One test walks its buttons through to log-out. The other checks that a single refresh loop finds
 * a ride offered to car 12, opens AceptaCarrera and leaves no listeners behind.
 */
package cl.teldetor.chofereslinares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.WorkModes.Linares;

import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The older waiting screen, opened from its class: its buttons go through its own inner tasks. */
public class LinaresTest extends TestBase {

    @Test
    public void waitingScreenButtonsWorkThroughItsOwnTasks() throws Exception {
        startShift();
        Linares linares = Robolectric.buildActivity(Linares.class).setup().get();
        until(() -> text(linares, R.id.fichero).equals("3 de 3"));
        assertEquals("Radio Taxis Linares", text(linares, R.id.nombreCentral));
        // No ride is pending yet, so the pending-assigned marker stays hidden.
        assertEquals(View.GONE, linares.findViewById(R.id.pendiente_asignada).getVisibility());

        linares.findViewById(R.id.QTH).performClick();
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // Linares loads the zone page from a different folder of the central than Espera does.
        assertEquals(central.url() + "/central/choferesLinares/get_moviles_zona.php?id_movil=12", shadowOf(page).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();

        MaterialSpinner zonas = linares.findViewById(R.id.zonas);
        until(() -> zonas.getItems() != null && zonas.getItems().size() == 4);
        // Row 1 is Norte, because the list leaves out Selecciona.
        zonas.getListView().performItemClick(null, 1, 1);
        until(() -> "Se cambio al Grupo o Zona Norte".equals(dialogMessage()));
        assertEquals("Norte", ficheroAtCentral("grupo_actual"));

        linares.findViewById(R.id.ocupado).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> text(linares, R.id.ocupado).equals("LIBRE"));
        linares.findViewById(R.id.ocupado).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> text(linares, R.id.ocupado).equals("OCUPADO"));

        linares.findViewById(R.id.permiso).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> text(linares, R.id.permiso).equals("VOLVER"));
        linares.findViewById(R.id.permiso).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> text(linares, R.id.permiso).equals("PERMISO"));

        linares.findViewById(R.id.terminoTur).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> linares.findViewById(R.id.inicioTurno).getVisibility() == View.VISIBLE);
        // End of shift is checked through local state 4; the central's state is not checked here.
        assertEquals("4", Chofer.getChofer(db()).getEstado());

        linares.findViewById(R.id.cerrar_sesion).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Splash.class, nextActivity(linares));
        assertFalse(Chofer.someoneLogued(db()));
        // Waits for two turno.php requests in total from the flows above.
        until(() -> central.received("turno.php").size() == 2);
    }

    @Test
    public void oneRefreshLoopOpensAPendingRideAndTheScreenLetsGo() throws Exception {
        startShift();
        passwordWithSigns();
        ActivityController<Linares> controller = Robolectric.buildActivity(Linares.class).setup();
        Linares linares = controller.get();
        until(() -> text(linares, R.id.fichero).equals("3 de 3"));
        // resumed again, it keeps a single refresh every TIEMPO_AUTO_UPDATE s
        controller.pause().resume();
        // Linares polls getPosFichero.php, not the _v2 request that Espera uses.
        callsOnceIn30s("getPosFichero.php");

        // Offers a ride to car 12; the next refresh must pick it up as pending.
        central.offerRide("12", Map.of("nombre_referencia", "Ana"));
        // Advancing the main looper by 30 seconds lets the scheduled refresh run without real
        // waiting.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        until(linares::isFinishing);
        assertEquals(AceptaCarrera.class, nextActivity(linares));
        assertEquals(SIGNS, central.received("getCarrerasPendientes.php").get(0).get("pass"));
        // The EventBus subscription is already gone once the screen finishes, before destroy; the
        // location listeners are checked only after destroy.
        assertFalse(EventBus.getDefault().isRegistered(linares));
        controller.destroy();
        assertTrue(locationListeners().isEmpty());
    }
}
