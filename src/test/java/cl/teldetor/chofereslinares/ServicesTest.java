/*
 * Tests the background services and data helpers under Robolectric: UpdateMapaAuto, Ubicacion,
 * SaveRoute with Route, Taximetro_Service, NetErrorLog and AndroidMultiPartEntity. GPS fixes are
 * fed in through the shadow LocationManager by fix. Database rows are forced with set before a
 * service starts, and the main looper is advanced by hand so that handler loops tick on demand.
 * Services post LatLon and UpdateTaximetro events on the EventBus, which Recorder collects. After
 * destroy, the tests check that the service has let go of its location listeners, runnables or
 * EventBus registration.
 */
package cl.teldetor.chofereslinares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import cl.teldetor.chofereslinares.ClasesApp.LatLon;
import cl.teldetor.chofereslinares.ClasesApp.NetErrorLog;
import cl.teldetor.chofereslinares.ClasesApp.Route;
import cl.teldetor.chofereslinares.ClasesApp.UpdateTaximetro;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.AndroidMultiPartEntity;
import cl.teldetor.chofereslinares.Services.SaveRoute;
import cl.teldetor.chofereslinares.Services.Taximetro_Service;
import cl.teldetor.chofereslinares.Services.Ubicacion;
import cl.teldetor.chofereslinares.Services.UpdateMapaAuto;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.mime.content.StringBody;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class ServicesTest extends TestBase {

    /** Keeps what the services post on the EventBus. */
    public static class Recorder {
        /**
         * Synchronized because subscriber methods run on the posting thread, while the test reads
         * the list from its own thread.
         */
        public final List<Object> events = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onLatLon(LatLon event) {
            events.add(event);
        }

        @Subscribe
        public void onTaximetro(UpdateTaximetro event) {
            events.add(event);
        }

        /**
         * Latest event of either type. It throws IndexOutOfBoundsException when nothing has
         * arrived yet, which is why the resume test waits for a non-empty list first.
         */
        Object last() {
            return events.get(events.size() - 1);
        }
    }

    /** A fix from the device's GPS, as the host hands it to the listeners. */
    private void fix(double lat, double lon) {
        // The time stamps mark the fix as current. simulateLocation hands it to each listener
        // registered with the LocationManager, and idling the main looper runs any work those
        // listeners posted.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The assignment is pasted in as is, so it may carry its own where clause, as the parametros
     * calls do; without one, every row of the table changes.
     */
    private void set(String table, String assignment) {
        db().execSQL("update " + table + " set " + assignment);
    }

    private int points(String idCarrera) {
        // Counts the stored points of one ride: SaveRoute adds them and Route.upload removes them.
        Cursor c = db().rawQuery("select lat, lon from puntos_carrera where id_carrera=?", new String[]{idCarrera});
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * UpdateMapaAuto loops on its handler. With no fix it only logs Lat == 0.0, once per start.
     * After a fix and 30 s of looper time it sends one updateMapa.php request with the position
     * and posts a LatLon. Once estado is 4, the next tick stops the service.
     */
    @Test
    public void updateMapaAutoSendsThePositionUntilTheShiftEnds() throws Exception {
        startShift();
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        // started by Splash and again by Espera, it still sends once each TIEMPO_UPDATE_MAPA s
        UpdateMapaAuto mapa = Robolectric.buildService(UpdateMapaAuto.class).create().startCommand(0, 1).startCommand(0, 2).get();
        until(() -> ShadowLog.getLogsForTag("Develop").stream().filter(l -> l.msg.equals("Lat == 0.0")).count() == 2
                && mapa.handler.hasCallbacks(mapa.run));
        fix(-35.8467, -71.593);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        until(() -> !central.received("updateMapa.php").isEmpty());
        // Lets queued sends finish, so that any duplicate request would be counted before the size
        // check.
        asyncTasksDone();
        assertEquals(1, central.received("updateMapa.php").size());
        Map<String, String> sent = central.received("updateMapa.php").get(0);
        assertEquals("-35.8467", sent.get("lat"));
        assertEquals("12", sent.get("id_movil"));
        assertEquals("1", sent.get("estado_turno"));
        // The posted LatLon carries the longitude as text, as the fix gave it.
        assertEquals("-71.593", ((LatLon) recorder.last()).ln);

        set("chofer", "estado='4'");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(shadowOf(mapa).isStoppedBySelf());

        // destroyed by the system, it lets go of the GPS and its loop
        set("chofer", "estado='1'");
        ServiceController<UpdateMapaAuto> again = Robolectric.buildService(UpdateMapaAuto.class).create().startCommand(0, 1);
        until(() -> again.get().handler.hasCallbacks(again.get().run));
        again.destroy();
        assertFalse(again.get().handler.hasCallbacks(again.get().run));
        // None of the service's own listeners may stay registered with the LocationManager.
        assertTrue(Collections.disjoint(locationListeners(), Arrays.asList(again.get().mLocationListeners)));
    }

    /** Starts Ubicacion for the ride on the way to that pickup, with a fix in place and a send every second. */
    private ServiceController<Ubicacion> startUbicacion(String id, String iLat, String iLon) {
        set("chofer", "estado='2'");
        set("parametros", "valor='1' where nombre='TIEMPO_ENVIA_UBICACION'");
        // The fix is fed after create and before startCommand, so the sends have a position from
        // the start; estado 2 and a one-second period are set before create.
        Intent extras = new Intent().putExtra("iLat", iLat).putExtra("iLon", iLon)
                .putExtra("token", "tok-cliente").putExtra("id_carrera", id);
        ServiceController<Ubicacion> ubicacion = Robolectric.buildService(Ubicacion.class, extras).create();
        fix(-35.8467, -71.593);
        return ubicacion.startCommand(0, 1);
    }

    /**
     * Ubicacion sends the distance and time to the pickup to the ride through envia_coord.php,
     * with the client token, the driver's lat and the pickup's iLat.
     */
    @Test
    public void ubicacionSendsDistanceAndTimeToTheClientWhileOnTheWay() throws Exception {
        startShift();
        String id = central.offerRide("12", Map.of("tokenCl", "tok-cliente"));
        ServiceController<Ubicacion> ubicacion = startUbicacion(id, "-35.8300", "-71.6000");
        until(() -> central.ride(id).containsKey("tiempo"));
        ubicacion.destroy();
        assertTrue(locationListeners().isEmpty());
        assertEquals("2.0 km", central.ride(id).get("dist"));
        assertEquals("4 min", central.ride(id).get("tiempo"));
        Map<String, String> sent = central.received("envia_coord.php").get(0);
        assertEquals("tok-cliente", sent.get("tokenCl"));
        assertEquals("-35.8467", sent.get("lat"));
        assertEquals("-35.8300", sent.get("iLat"));
    }

    /**
     * With pickup coordinates as the text null, the lookup request is still made. With no distance
     * in the answer, nothing is sent and the ride gets no dist field.
     */
    @Test
    public void ubicacionSendsNothingWhenTheLookupGivesNoDistance() throws Exception {
        startShift();
        String id = central.offerRide("12", Map.of("tokenCl", "tok-cliente"));
        // a ride without coordinates, as EnCamino passes it on
        ServiceController<Ubicacion> ubicacion = startUbicacion(id, "null", "null");
        until(() -> !central.received("json").isEmpty());
        ubicacion.destroy();
        asyncTasksDone(); // the lookups
        asyncTasksDone(); // any send they queued
        assertTrue(central.received("envia_coord.php").isEmpty());
        assertFalse(central.ride(id).containsKey("dist"));
    }

    /**
     * SaveRoute keeps one point per distinct place at each 10 s tick, rounded to four decimals,
     * and stops itself when estado becomes 1.
     */
    @Test
    public void saveRouteKeepsOnePointPerPlaceAndRouteUploadsThem() throws Exception {
        startShift();
        set("chofer", "estado='2'");
        ServiceController<SaveRoute> save = Robolectric.buildService(SaveRoute.class,
                new Intent().putExtra("id_carrera", "1000")).create();
        // An eight-decimal fix; the stored row reads -35.8467 and -71.5930, four decimals with the
        // trailing zero kept.
        fix(-35.84671234, -71.59304567);
        save.startCommand(0, 1);
        until(() -> points("1000") == 1 && save.get().handler.hasCallbacks(save.get().run));
        // Ten more seconds at the same place add no point.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, points("1000"));
        fix(-35.85, -71.6012);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(2, points("1000"));
        Cursor first = db().rawQuery("select lat, lon from puntos_carrera order by id", null);
        first.moveToFirst();
        assertEquals("-35.8467", first.getString(0));
        assertEquals("-71.5930", first.getString(1));
        first.close();
        set("chofer", "estado='1'");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(save.get()).isStoppedBySelf());
        save.destroy();
        assertTrue(locationListeners().isEmpty());

        // the central doesn't know ride 1000 yet: the points stay and SaveRoute goes on
        Route route = new Route(app);
        route.setId_carrera("1000");
        route.upload();
        asyncTasksDone();
        assertEquals(2, points("1000"));
        // No stop request for SaveRoute while the upload is refused.
        assertNull(shadowOf(app).getNextStoppedService());

        // Once the central knows the ride, upload sends the points as JSON, each p holding
        // lat;lon;..., then deletes them and stops SaveRoute.
        assertEquals("1000", central.offerRide("12", Map.of()));
        route.upload();
        until(() -> points("1000") == 0);
        String json = central.ride("1000").get("ruta");
        assertTrue(json, json.startsWith("[{\"p\":\"-35.8467;-71.5930;"));
        assertEquals(SaveRoute.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void taximetroChargesTheFlagDropThenWholeUnits() throws Exception {
        storeDriver();
        set("parametros", "valor='30' where nombre='FRECUENCIA_TAXIMETRO'");
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);

        // no fix: each tick is 30 s stopped; the flag drop (500) holds until 60 s, then 150 each whole 60 s
        Taximetro_Service parado = Robolectric.buildService(Taximetro_Service.class).create().get();
        // Tick totals are 30, 60, 90 and 120 s. Only 120 s has a whole 60 s past the first 60, so
        // only the fourth tick adds 150.
        String[] valores = {"500", "500", "500", "650"};
        for (String valor : valores) {
            parado.myTimerTask.run();
            assertEquals(valor, ((UpdateTaximetro) recorder.last()).valor);
        }
        assertEquals("00:02:00", ((UpdateTaximetro) recorder.last()).tiempo_detenido);
        set("pausa_tax", "estado=0 where id=1");
        parado.myTimerTask.run();
        assertEquals(30.0, parado.TAX_tiempo_pausado, 0);
        assertEquals(120.0, parado.TAX_tiempo_detenido, 0);
        Cursor row = db().rawQuery("select TAX_tiempo_detenido, TAX_tiempo_pausado from taximetro where id=1", null);
        row.moveToFirst();
        assertEquals("120.0", row.getString(0));
        assertEquals("30.0", row.getString(1));
        row.close();

        // moving, with positions posted as UpdateMapaAuto posts them: the flag drop holds until 200 m, then 150 each whole 200 m
        set("pausa_tax", "estado=1 where id=1");
        Taximetro_Service andando = Robolectric.buildService(Taximetro_Service.class).create().get();
        // About 255 m from the first latitude to the second and 454 m in all. 55 m past 200 adds
        // nothing, while 254 m holds one whole 200 m, hence 650 on the third tick.
        String[] lats = {"-35.8400", "-35.8423", "-35.8441"};
        String[] cobros = {"500", "500", "650"};
        for (int i = 0; i < lats.length; i++) {
            EventBus.getDefault().post(new LatLon(lats[i], "-71.6", "1"));
            andando.myTimerTask.run();
            assertEquals(cobros[i], ((UpdateTaximetro) recorder.last()).valor);
        }
        assertEquals("454 mt", ((UpdateTaximetro) recorder.last()).distancia);
    }

    /**
     * Saved totals in taximetro row 1 are read back at start, and the first tick prices them.
     * After reiniciaTaximetro, a new start begins at zero stopped time and writes its own
     * hora_inicial to the row.
     */
    @Test
    public void taximetroResumesSavedTotalsUntilReset() throws Exception {
        storeDriver();
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        set("taximetro", "TAX_tiempo_detenido='120.0', TAX_distancia_recorrida='455.0', hora_inicial='1000.0' where id=1");
        Intent extras = new Intent().putExtra("id_carrera", "1001").putExtra("lat", "-35.84").putExtra("lon", "-71.6");
        ServiceController<Taximetro_Service> resumed = Robolectric.buildService(Taximetro_Service.class, extras).create().startCommand(0, 1);
        // the timer's first tick, at once: 500 + 1 whole 200 m past the first 200 (150) + 2 whole minutes stopped (300)
        until(() -> !recorder.events.isEmpty());
        assertEquals("950", ((UpdateTaximetro) recorder.last()).valor);
        assertEquals(120.0, resumed.get().TAX_tiempo_detenido, 0);
        assertEquals(455.0, resumed.get().TAX_distancia_recorrida, 0);
        assertEquals(1000.0, resumed.get().hora_inicial, 0);
        resumed.destroy();
        // Destroy unregisters the service from the EventBus and removes its location listeners.
        assertFalse(EventBus.getDefault().isRegistered(resumed.get()));
        assertTrue(locationListeners().isEmpty());

        AdminSQLiteOpenHelper.reiniciaTaximetro(db());
        ServiceController<Taximetro_Service> started = Robolectric.buildService(Taximetro_Service.class, extras).create().startCommand(0, 1);
        Taximetro_Service fresh = started.get();
        started.destroy();
        assertEquals(0.0, fresh.TAX_tiempo_detenido, 0);
        Cursor row = db().rawQuery("select hora_inicial from taximetro where id=1", null);
        row.moveToFirst();
        assertEquals(String.valueOf(fresh.hora_inicial), row.getString(0));
        row.close();
    }

    @Test
    public void netErrorLogUpdatesOnlyItsOwnEntryAlsoAfterAnUpgrade() throws Exception {
        // a newer database version rebuilds net_error_log as a new install makes it
        db().close();
        SQLiteDatabase upgraded = new AdminSQLiteOpenHelper(app, "TELDETOR", null, 2).getWritableDatabase();
        Cursor columns = upgraded.rawQuery("pragma table_info(net_error_log)", null);
        columns.moveToFirst();
        assertEquals("id", columns.getString(1));
        columns.close();

        // Two logs that differ only in time and message; updating the second must change only its
        // own row, so the first keeps lat 0.0.
        NetErrorLog first = new NetErrorLog(app, "1", "12", "7", "2026/12/01", "10:00", "0.0", "0.0", "Error___on___Tarifario");
        NetErrorLog second = new NetErrorLog(app, "1", "12", "7", "2026/12/01", "10:05", "0.0", "0.0", "Error___on___Logviewer");
        first.insertNetLog(upgraded);
        second.insertNetLog(upgraded);
        second.setLat("-35.84");
        second.updateNetLog(upgraded);
        List<NetErrorLog> logs = NetErrorLog.getNetErrorLogs(upgraded, app);
        assertEquals("0.0", logs.get(0).getLat());
        assertEquals("-35.84", logs.get(1).getLat());
    }

    /**
     * AndroidMultiPartEntity reports progress through the callback. Each report is larger than the
     * last, and the final one equals the bytes written, which also equal getContentLength.
     */
    @Test
    public void multipartBodyReportsTheRunningByteCount() throws Exception {
        List<Long> counts = new ArrayList<>();
        AndroidMultiPartEntity entity = new AndroidMultiPartEntity(counts::add);
        entity.addPart("id_carrera", new StringBody("1001"));
        entity.addPart("json", new StringBody("[{\"p\":\"-35.8467;-71.5930;1\"}]"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        assertEquals(out.size(), (long) counts.get(counts.size() - 1));
        assertEquals(entity.getContentLength(), out.size());
        for (int i = 1; i < counts.size(); i++) assertTrue(counts.get(i) > counts.get(i - 1));
    }
}
