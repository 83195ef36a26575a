/*
 * Tests the start of the app under Robolectric. Splash chooses between Login and Espera by whether
 * a driver is stored, GetParams reloads parameters and retries when the network fails, and Login
 * checks the credentials with the central and stores the driver. Network state is set through the
 * shadow ConnectivityManager, and the central can be stopped so that its requests fail.
 */
package cl.teldetor.chofereslinares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.Services.GetParams;
import cl.teldetor.chofereslinares.Services.UpdateMapaAuto;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SplashLoginTest extends TestBase {

    /**
     * With no driver stored, Splash shows the version label and opens Login.
     */
    @Test
    public void splashWithoutDriverOpensLogin() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("Versi\u00f3n  1.5 (54)", ((TextView) splash.findViewById(R.id.version_app)).getText().toString());
        assertEquals(Login.class, nextActivity(splash));
    }

    @Test
    public void splashWithoutNetworkSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes Splash show the no-connection dialog and start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("Esta aplicaci\u00f3n necesita una conexi\u00f3n a internet para funcionar.", dialogMessage());
        assertEquals(null, nextActivity(splash));
    }

    @Test
    public void splashWithDriverLoadsParamsThenOpensEspera() throws Exception {
        storeDriver();
        passwordWithSigns();
        // Both values are set to X so the test can see the load replace them with 500 and OK.
        db().execSQL("update parametros set valor='X' where nombre='VALOR_BB'");
        db().execSQL("update chofer set estado_bitacora='X'");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash only starts GetParams; the test creates and starts it itself. Splash finishes
        // once the parameters are in, starting UpdateMapaAuto and Espera with refer SPLASH.
        assertEquals(GetParams.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(GetParams.class).create().startCommand(0, 1);
        until(() -> splash.isFinishing());
        assertEquals("500", new cl.teldetor.chofereslinares.ClasesApp.Parametro(app).get("VALOR_BB"));
        assertEquals("OK", Chofer.getChofer(db()).getEstado_bitacora());
        assertEquals(UpdateMapaAuto.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent espera = shadowOf(splash).getNextStartedActivity();
        assertEquals(Espera.class.getName(), espera.getComponent().getClassName());
        assertEquals("SPLASH", espera.getStringExtra("refer"));
    }

    /**
     * With the central stopped, GetParams shows one error toast and does not retry while only real
     * time passes: ten 30 ms waits with idle loops leave the count at 1. Moving the main looper 5
     * s forward brings the second attempt and toast, and the service keeps running.
     */
    @Test
    public void getParamsRetriesAfterAPauseWhileTheCentralIsAway() throws Exception {
        storeDriver();
        central.stop();
        GetParams params = Robolectric.buildService(GetParams.class).create().startCommand(0, 1).get();
        until(() -> ShadowToast.shownToastCount() == 1);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, ShadowToast.shownToastCount());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Error de Internet", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(params).isStoppedBySelf());
    }

    /**
     * Builds a fresh Login screen, fills both fields and presses ingresar. The answer arrives
     * asynchronously, so callers wait with until.
     */
    private Login typeAndSend(String login, String pass) {
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.pass)).setText(pass);
        screen.findViewById(R.id.ingresar).performClick();
        return screen;
    }

    /**
     * Accepted credentials store the driver, password included, with estado 4, and the screen goes
     * back to Splash.
     */
    @Test
    public void loginStoresTheDriverAndGoesBackToSplash() {
        Login screen = typeAndSend("jperez", "1234");
        until(screen::isFinishing);
        assertEquals(Splash.class, nextActivity(screen));
        Chofer chofer = Chofer.getChofer(db());
        assertEquals("Juan Perez Soto", chofer.getNombre());
        assertEquals("1234", chofer.getPass());
        assertEquals("7", chofer.getId_chofer());
        assertEquals("4", chofer.getEstado());
    }

    /**
     * A refused login shows the central's message and stores no driver. With the central stopped,
     * a second screen shows the connection error, and the first screen stays open.
     */
    @Test
    public void loginRefusedShowsTheCentralsError() {
        Login screen = typeAndSend("jperez", "9999");
        until(() -> dialogMessage() != null);
        assertEquals("Usuario o clave incorrecta", dialogMessage());
        assertFalse(Chofer.someoneLogued(db()));
        central.stop();
        typeAndSend("jperez", "1234");
        until(() -> "Hubo un problema al intentar conectarse a Internet.".equals(dialogMessage()));
        assertTrue(!screen.isFinishing());
    }
}
