/*
 * Tests a driver's ride from offer to end through the app's screens and its push service, under
 * Robolectric and against the central. Most tests call startShift first. They then have central
 * offer a ride to car 12, and either push a message through MyAndroidFirebaseMsgService or let
 * Espera find the ride on its own. Screens are built and clicked directly, and until polls while
 * their background requests reach the central. The pending ride kept in the local database, read
 * by pendiente, links Espera, AceptaCarrera and EnCamino.
 */
package cl.teldetor.chofereslinares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.MensajeNuevaCarrera;
import cl.teldetor.chofereslinares.Services.MyAndroidFirebaseInstanceIdService;
import cl.teldetor.chofereslinares.Services.MyAndroidFirebaseMsgService;
import cl.teldetor.chofereslinares.Services.Ubicacion;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RideTest extends TestBase {

    /**
     * Ride fields in the form central.offerRide takes them. Map.of makes the map immutable, so a
     * test that needs one more key copies it into a HashMap first. Coordinates are strings and
     * reach the navigation intent unchanged, as -35.8467,-71.5930.
     */
    private static final Map<String, String> RIDE = Map.of("nombre_referencia", "Pedro Lagos",
            "dir_inicio", "Chacabuco 120", "dir_destino", "Hospital Base", "telefono", "+56977778888",
            "iLat", "-35.8467", "iLon", "-71.5930", "valorCarrera", "3500");

    /** A push as Google's service delivers it. */
    private void push(String... keysAndValues) {
        // Keys and values alternate, so push("reason", "refresh") gives one entry, and an odd
        // count throws ArrayIndexOutOfBoundsException on the last key. Each push creates a new
        // service and calls onMessageReceived on the test's thread, so a dialog it raises can be
        // checked right after.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(MyAndroidFirebaseMsgService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Reads the stored pending ride as "id/state", for example "id/2" once an offer has reached
     * Espera, or null when none is stored. Only the first two entries of the stored list are used.
     */
    private String pendiente() {
        ArrayList<String> pending = Espera.getCarreraPendienteBD(db());
        return pending == null ? null : pending.get(0) + "/" + pending.get(1);
    }

    /**
     * Offers the ride to car 12 and opens EnCamino with no intent, so the screen must fetch its
     * ride itself. It waits until mc is loaded and flag_inicio is set, then checks that the
     * fetched ride is the one just offered.
     */
    private EnCamino enCamino(Map<String, String> ride) throws Exception {
        String id = central.offerRide("12", ride);
        EnCamino enCamino = Robolectric.buildActivity(EnCamino.class).setup().get();
        until(() -> enCamino.mc != null && enCamino.flag_inicio);
        assertEquals(id, enCamino.mc.id_carrera);
        return enCamino;
    }

    /**
     * Push path: a nuevaCarrera push makes the open Espera finish into AceptaCarrera and store the
     * ride as pending with state 2. Accepting moves on to EnCamino, which loads the same ride and
     * leaves the driver's estado at 2.
     */
    @Test
    public void newRidePushOpensAceptaCarreraThenEnCamino() throws Exception {
        startShift();
        Espera espera = espera();
        String id = central.offerRide("12", RIDE);
        push("reason", "nuevaCarrera", "id_carrera", id, "tokenUsuario", "null", "nombreReferencia", "Pedro Lagos");
        until(espera::isFinishing);
        Intent offer = shadowOf(espera).getNextStartedActivity();
        assertEquals(AceptaCarrera.class.getName(), offer.getComponent().getClassName());
        assertEquals(id + "/2", pendiente());

        AceptaCarrera acepta = Robolectric.buildActivity(AceptaCarrera.class, offer).setup().get();
        assertEquals("Pedro Lagos", text(acepta, R.id.nombre));
        assertEquals("Chacabuco 120", text(acepta, R.id.direccion));
        assertEquals("Hospital Base", text(acepta, R.id.destino));
        // The price is the valorCarrera string with a dollar sign in front: 3500 becomes $3500.
        assertEquals("$3500", text(acepta, R.id.valor));
        acepta.findViewById(R.id.aceptar).performClick();
        Intent accepted = shadowOf(acepta).getNextStartedActivity();
        assertEquals(EnCamino.class.getName(), accepted.getComponent().getClassName());

        EnCamino enCamino = Robolectric.buildActivity(EnCamino.class, accepted).setup().get();
        // EnCamino fills its fields after a background load, so the test waits for the name before
        // reading the rest.
        until(() -> text(enCamino, R.id.nombre).equals("Pedro Lagos"));
        assertEquals("+56977778888", text(enCamino, R.id.fono));
        // R.id.mensaje shows the pickup address, dir_inicio.
        assertEquals("Chacabuco 120", text(enCamino, R.id.mensaje));
        // RIDE has no company key, and the screen then shows this fixed label.
        assertEquals("Cliente no Convenio", text(enCamino, R.id.empresa));
        assertEquals("2", Chofer.getChofer(db()).getEstado());
    }

    /**
     * Without any push, Espera finds the offer by itself. The first Espera opens AceptaCarrera and
     * stores state 2; the next one sees that pending state and goes straight to EnCamino. Once
     * finalizar.php closes the ride on the central, a third Espera clears the pending row and
     * opens nothing.
     */
    @Test
    public void refreshOpensTheRideByItsPendingState() throws Exception {
        startShift();
        String id = central.offerRide("12", RIDE);
        Espera espera = espera();
        until(espera::isFinishing);
        assertEquals(AceptaCarrera.class, nextActivity(espera));
        assertEquals(id + "/2", pendiente());

        Espera again = espera();
        until(again::isFinishing);
        assertEquals(EnCamino.class, nextActivity(again));

        // Closes the ride on the central directly, so the app only learns of it on its next
        // lookup.
        call("finalizar.php?id_chofer=7&id_movil=12&id_emp=1&id_carrera=" + id + "&tokenCl=null");
        Espera closed = espera();
        // Waits on the cleared row rather than on finishing, since this Espera opens no activity.
        until(() -> pendiente() == null);
        assertEquals(null, nextActivity(closed));
    }

    /**
     * Checks each EnCamino button's intent or dialog, then the end of the ride. Confirming the end
     * opens Splash, sets the ride's estado_carrera to 4 on the central and removes the pending
     * row.
     */
    @Test
    public void enCaminoButtonsAndFinishingTheRide() throws Exception {
        startShift();
        EnCamino enCamino = enCamino(RIDE);
        enCamino.findViewById(R.id.verRuta).performClick();
        // The route target is built from iLat and iLon as given, so both appear unrounded.
        assertEquals("google.navigation:q=-35.8467,-71.5930", shadowOf(enCamino).getNextStartedActivity().getData().toString());
        enCamino.findViewById(R.id.llamada).performClick();
        Intent dial = shadowOf(enCamino).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+56977778888", dial.getData().toString());
        enCamino.findViewById(R.id.here).performClick();
        // R.id.here needs a client token, and RIDE has no tokenCl, so the button shows this
        // message instead.
        assertEquals("La carrera no tiene un Cliente Teldetor registrado.", dialogMessage());
        enCamino.findViewById(R.id.verTarifario).performClick();
        WebView tarifas = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // The fare page loads from the central's own base URL with id_emp=1.
        assertEquals(central.url() + "/teldetor/teldetor/choferesLinares/getTarifas.php?id_emp=1", shadowOf(tarifas).getLastLoadedUrl());
        // Dismissed so that the next dialog lookup finds the confirm dialog raised by finaliza.
        ShadowDialog.getLatestDialog().dismiss();

        enCamino.findViewById(R.id.finaliza).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(enCamino::isFinishing);
        assertEquals(Splash.class, nextActivity(enCamino));
        assertEquals("4", central.ride(enCamino.mc.id_carrera).get("estado_carrera"));
        assertNull(pendiente());
    }

    /**
     * A ride whose coordinates are the text null and that has no telefono key. The phone field
     * reads NO INDICADO, and both buttons raise a dialog instead of starting navigation or the
     * dialer, so no activity is started at all.
     */
    @Test
    public void rideWithoutPhoneOrPlaceSaysSo() throws Exception {
        startShift();
        EnCamino enCamino = enCamino(Map.of("nombre_referencia", "Ana", "iLat", "null", "iLon", "null"));
        assertEquals("NO INDICADO", text(enCamino, R.id.fono));
        enCamino.findViewById(R.id.verRuta).performClick();
        assertEquals("La carrera no tiene una ubicacion registrada.", dialogMessage());
        enCamino.findViewById(R.id.llamada).performClick();
        assertEquals("La carrera no tiene un telefono registrado.", dialogMessage());
        assertNull(shadowOf(enCamino).getNextStartedActivity());
    }

    /**
     * Two edge cases: an EnCamino with no ride for the car, and a central that has already closed
     * the ride when the driver ends it.
     */
    @Test
    public void enCaminoWithoutItsRideAndWhenTheCentralRefusesTheEnd() throws Exception {
        startShift();
        // no ride for the car: the buttons and a cancellation find no ride to act on
        EnCamino empty = Robolectric.buildActivity(EnCamino.class).setup().get();
        until(() -> "No hay carreras asignadas a este Movil. Para mas info consulte a la central.".equals(dialogMessage()));
        // Each click must return without acting while there is no ride; the test then checks that
        // a later cancellation push still leads back to Espera.
        for (int button : new int[]{R.id.verRuta, R.id.llamada, R.id.here, R.id.finaliza}) empty.findViewById(button).performClick();
        push("reason", "carrera_cancelada", "mensaje", "El cliente cancelo");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Espera.class, nextActivity(empty));

        // the central has closed the ride already: its answer is shown once and the screen stays
        String id = central.offerRide("12", RIDE);
        ActivityController<EnCamino> controller = Robolectric.buildActivity(EnCamino.class).setup();
        EnCamino enCamino = controller.get();
        until(() -> enCamino.mc != null && enCamino.flag_inicio);
        // The test closes the ride first, so the app's own finalizar.php is the second such
        // request. The central answers it with false, which is shown as a toast.
        call("finalizar.php?id_chofer=7&id_movil=12&id_emp=1&id_carrera=" + id + "&tokenCl=null");
        enCamino.findViewById(R.id.finaliza).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> "false".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, central.received("finalizar.php").size());
        assertFalse(enCamino.isFinishing());
        // After destroy the screen is no longer an EventBus subscriber, and handler2 holds no
        // pending run callback.
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(enCamino));
        assertFalse(enCamino.handler2.hasCallbacks(enCamino.run));
    }

    /**
     * A ride with tokenCl set makes EnCamino send its state update once, which puts estado_carrera
     * at 2, and start Ubicacion with the client token and ride id. Then here notifies the client,
     * and finaliza first reports the passenger on board (estado 3) instead of ending the ride.
     * Each UPDATE_TIME seconds the screen asks get_carrera_actual.php again, until the ride is
     * gone.
     */
    @Test
    public void teldetorRideSendsStateTwoOnceAndRefreshesUntilTheRideIsGone() throws Exception {
        startShift();
        // RIDE is immutable, so the client token goes on a copy.
        Map<String, String> ride = new HashMap<>(RIDE);
        ride.put("tokenCl", "tok-cliente");
        EnCamino enCamino = enCamino(ride);
        String id = enCamino.mc.id_carrera;
        until(() -> central.received("updateEstadoTeldetor.php").size() == 1);
        assertEquals("2", central.ride(id).get("estado_carrera"));
        Intent ubicacion = shadowOf(app).getNextStartedService();
        // Other services may have started before Ubicacion, so the queue is read until its intent
        // comes up. If it never does, getNextStartedService returns null and the loop fails with a
        // NullPointerException.
        while (!ubicacion.getComponent().getClassName().equals(Ubicacion.class.getName())) {
            ubicacion = shadowOf(app).getNextStartedService();
        }
        assertEquals("tok-cliente", ubicacion.getStringExtra("token"));
        assertEquals(id, ubicacion.getStringExtra("id_carrera"));

        enCamino.findViewById(R.id.here).performClick();
        until(() -> "El Cliente fue Avisado.".equals(ShadowToast.getTextOfLatestToast()));
        enCamino.findViewById(R.id.finaliza).performClick();
        until(() -> central.received("pasajeroABordo.php").size() == 1);
        assertEquals("3", central.ride(id).get("estado_carrera"));

        // Counts the lookups so far, then moves the main looper one UPDATE_TIME forward; exactly
        // one more get_carrera_actual.php request must follow.
        int calls = central.received("get_carrera_actual.php").size();
        ShadowLooper.idleMainLooper(EnCamino.UPDATE_TIME, java.util.concurrent.TimeUnit.SECONDS);
        until(() -> central.received("get_carrera_actual.php").size() == calls + 1);
        // Closing the ride on the central makes the next lookup find nothing, so the no-ride
        // dialog appears. The state update count, still 1, shows that the lookups never resend it.
        call("finalizar.php?id_chofer=7&id_movil=12&id_emp=1&id_carrera=" + id + "&tokenCl=tok-cliente");
        ShadowLooper.idleMainLooper(EnCamino.UPDATE_TIME, java.util.concurrent.TimeUnit.SECONDS);
        until(() -> "No hay carreras asignadas a este Movil. Para mas info consulte a la central.".equals(dialogMessage()));
        assertEquals(1, central.received("updateEstadoTeldetor.php").size());
    }

    /**
     * Pushes by reason: a push with no reason does nothing, cambioEstado shows mensaje,
     * aBordoCliente shows confirmacion, and refresh makes Espera ask getPosFichero_v2.php again.
     * On EnCamino a mensajeCliente dialog appears at once. A carrera_cancelada push shows its
     * message and, once accepted, opens Espera and finishes the screen.
     */
    @Test
    public void pushesReachTheScreenOnShow() throws Exception {
        startShift();
        Espera espera = espera();
        push("titulo", "Aviso"); // a plain notification, with no reason: nothing for the app
        assertNull(dialogMessage());
        push("reason", "cambioEstado", "mensaje", "Su movil fue suspendido");
        until(() -> "Su movil fue suspendido".equals(dialogMessage()));
        push("reason", "aBordoCliente", "confirmacion", "El cliente confirmo");
        until(() -> "El cliente confirmo".equals(dialogMessage()));
        // Compares with the count before the push, since Espera may already have asked once on its
        // own.
        int calls = central.received("getPosFichero_v2.php").size();
        push("reason", "refresh");
        until(() -> central.received("getPosFichero_v2.php").size() > calls);

        EnCamino enCamino = enCamino(RIDE);
        push("reason", "mensajeCliente", "titulo", "Cliente", "mensaje", "Estoy en la esquina");
        assertEquals("Estoy en la esquina", dialogMessage());
        push("reason", "carrera_cancelada", "mensaje", "El cliente cancelo");
        assertEquals("El cliente cancelo", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Espera.class, nextActivity(enCamino));
        assertTrue(enCamino.isFinishing());
    }

    /**
     * With an empty running-process list, merely creating the message service starts Espera. A
     * token refresh only logs the new token under the Develop tag.
     */
    @Test
    public void pushWhileInBackgroundOpensEspera() throws Exception {
        startShift();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(new ArrayList<>());
        MyAndroidFirebaseMsgService service = Robolectric.buildService(MyAndroidFirebaseMsgService.class).create().get();
        assertEquals(Espera.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildService(MyAndroidFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        assertTrue(ShadowLog.getLogsForTag("Develop").stream()
                .anyMatch(l -> l.msg.equals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken())));
    }

    /**
     * Parses the compact ride form, where each field has a one-letter key. Every letter maps to v
     * plus itself, so each value read shows which key a getter uses: id_carrera from a,
     * valorCarrera from k. Key p is the text null, and getEmpresa then gives 0; a null string
     * yields a null ride.
     */
    @Test
    public void rideParsesFromOneLetterKeys() throws Exception {
        JSONObject corta = new JSONObject();
        String letters = "abcdefghijklmnopqrstuvwxyz";
        for (char c : letters.toCharArray()) corta.put(String.valueOf(c), "v" + c);
        corta.put("p", "null");
        MensajeNuevaCarrera m = MensajeNuevaCarrera.ParseJSONIntent(corta.toString());
        assertEquals("va", m.id_carrera);
        assertEquals("vk", m.valorCarrera);
        assertEquals("vo", m.getEstado_carrera());
        assertEquals("0", m.getEmpresa());
        assertEquals("vv", m.getPintaxi());
        assertEquals("vz", m.getCliente_forma_cobro());
        assertNull(MensajeNuevaCarrera.ParseJSONIntent(null));
    }
}
