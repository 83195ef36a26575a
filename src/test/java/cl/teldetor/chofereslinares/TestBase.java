package cl.teldetor.chofereslinares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.Services.GetParams;

import central.Central;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts the central's stand-in for each test and points the app at it (system property servidor). */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    protected Central central;
    protected Application app;

    @Before
    public void startCentral() throws Exception {
        central = new Central("stubs/central/central.properties", 0);
        System.setProperty("servidor", central.url());
        // a fresh EventBus per test: the app's screens stay registered after they finish
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the host's media player plays a raw sound once it knows it
        for (int sound : new int[]{R.raw.carrera_cancelada, R.raw.nueva_carrera}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    @After
    public void stopCentral() {
        // servidor keeps pointing at the stopped stand-in, so late calls of this test are refused here
        central.stop();
    }

    /** Runs the main looper, its clock going on as the app's background work does, until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the AsyncTasks queued so far and runs what they post to the main thread. */
    protected static void asyncTasksDone() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        until(done::get);
        ShadowLooper.idleMainLooper();
    }

    /** Lets 30 s (the waiting screens' TIEMPO_AUTO_UPDATE) go by and checks that the app called that file once. */
    protected void callsOnceIn30s(String file) {
        asyncTasksDone();
        int calls = central.received(file).size();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        until(() -> central.received(file).size() > calls);
        asyncTasksDone();
        assertEquals(calls + 1, central.received(file).size());
    }

    /** The location listeners registered with the host now. */
    protected List<LocationListener> locationListeners() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
    }

    protected SQLiteDatabase db() {
        return new AdminSQLiteOpenHelper(app, "TELDETOR", null, 1).getWritableDatabase();
    }

    /** A call to the central as the app makes it. */
    protected String call(String fileAndQuery) throws Exception {
        return new WebRequest().makeWebServiceCall("http://203.0.113.10/servicio/" + fileAndQuery, 1);
    }

    /** A field of driver 7's queue place as the central holds it (getPosFichero_v2). */
    protected String ficheroAtCentral(String key) throws Exception {
        return new JSONObject(call("getPosFichero_v2.php?id_chofer=7")).getString(key);
    }

    /** The driver as Login stores it, with the central's parameters loaded by GetParams. */
    protected Chofer storeDriver() throws Exception {
        JSONObject user = new JSONObject(call("login.php?login=jperez&pass=1234")).getJSONObject("user");
        Chofer chofer = new Chofer("jperez", "1234", user.getString("nombre"), user.getString("fono"),
                user.getString("movil"), user.getString("id_emp"), user.getString("nombreEmp"),
                user.getString("posFichero"), user.getString("codigoMovil"), user.getString("codigoChofer"),
                user.getString("estado"), user.getString("id_chofer"), user.getString("estado_bitacora"));
        chofer.insertChofer(db());
        GetParams params = Robolectric.buildService(GetParams.class).create().startCommand(0, 1).get();
        until(() -> shadowOf(params).isStoppedBySelf());
        return chofer;
    }

    /** A password with the signs that a query string gives a meaning to. */
    protected static final String SIGNS = "1 2&3#4+%";

    /** Driver 7's password becomes SIGNS, at the central and in the app. */
    @SuppressWarnings("unchecked")
    protected void passwordWithSigns() throws Exception {
        Field drivers = Central.class.getDeclaredField("drivers");
        drivers.setAccessible(true);
        ((Map<String, Map<String, String>>) drivers.get(central)).get("7").put("pass", SIGNS);
        db().execSQL("update chofer set pass=?", new Object[]{SIGNS});
    }

    /** The driver scans car 12's QR code (ScanMovil's call) and joins the queue. */
    protected Chofer startShift() throws Exception {
        Chofer chofer = storeDriver();
        JSONObject car = new JSONObject(call("seleccion_auto.php?login=jperez&pass=1234&movil=12&clave=9f3a"));
        chofer.setMovil(car.getString("id"));
        chofer.setCodigoMovil(car.getString("codigoMovil"));
        chofer.setPosFichero(car.getString("posFichero"));
        chofer.setEstado(car.getString("estado_turno"));
        chofer.updateChofer(db());
        return chofer;
    }

    /** Espera, once its first answers from the central are in. */
    protected Espera espera() {
        Espera espera = Robolectric.buildActivity(Espera.class).setup().get();
        until(() -> !central.received("getPosFichero_v2.php").isEmpty() && espera.GRUPOS != null);
        return espera;
    }

    protected static Class<?> nextActivity(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            return intent == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses a button of the dialog on screen. */
    protected static void clickDialog(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
