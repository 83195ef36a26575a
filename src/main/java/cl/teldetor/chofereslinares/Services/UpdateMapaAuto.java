/*
 * Tracks the device position and periodically reports it to a remote endpoint while a driver is
 * logged in. Two inner listeners, one for GPS and one for the network provider, write the newest
 * coordinates into the shared lat and lon fields. Each start command posts a message to a
 * background looper, whose handler cancels any pending pass and runs the runnable at once. The
 * runnable reads the driver from the local SQLite database, launches an enviaUbicacion task that
 * posts the coordinates on EventBus and sends them in a GET request, then reschedules itself.
 * onDestroy removes the pending pass, both listener registrations and the looper.
 */
package cl.teldetor.chofereslinares.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.LatLon;
import cl.teldetor.chofereslinares.ClasesApp.NetErrorLog;
import cl.teldetor.chofereslinares.ClasesApp.Parametro;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.Utils;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.R;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class UpdateMapaAuto extends Service implements android.location.LocationListener {
    /**
     * Coordinates from whichever provider reported last; 0 until the first fix, and enviaUbicacion
     * treats a latitude of 0 as no fix yet.
     */
    public double lon;
    public double lat;
    /**
     * Re-read from bd on every runnable pass and read by enviaUbicacion when it builds the URL.
     */
    public Chofer chofer;
    /**
     * Opened writable in onCreate and used for the login check, the driver read and network error
     * logging.
     */
    public SQLiteDatabase bd;
    public Date inicio;
    public Runnable run;
    public Handler handler;
    /**
     * Starts at 0,0 and is replaced by reference with each new fix from either listener.
     */
    public Location mainLocation=new Location("");

    /**
     * Minimum time between updates in milliseconds (100 ms) and minimum distance in metres (2 m),
     * both passed to requestLocationUpdates.
     */
    private static final int LOCATION_INTERVAL = 100;
    private static final float LOCATION_DISTANCE = 2f;

    /**
     * Receives one message per start command and runs on the HandlerThread's looper, not on the
     * main thread.
     */
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The thread must be started before getLooper is called, or there is no looper to hand to
        // ServiceHandler.
        HandlerThread thread = new HandlerThread("TutorialService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mainLocation.setLatitude(0);
        mainLocation.setLongitude(0);

        // Must run before the requestLocationUpdates calls, because mLocationManager stays null
        // until it does.
        initializeLocationManager();
        try {
            // Index 1 is the network listener and index 0 the GPS one, matching the order in
            // mLocationListeners. A provider that throws for a missing permission or an absent
            // provider is simply left unregistered.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }


        // The version comes from a string resource, so a non-numeric value makes parseInt throw
        // and onCreate fail.
        bd = new AdminSQLiteOpenHelper(
                UpdateMapaAuto.this, "TELDETOR", null,
                Integer.parseInt(getString(R.string.database_version))).getWritableDatabase();
        inicio = new Date();
        // Bound to the thread running onCreate, so passes rescheduled through it run there; only
        // the first pass of each start runs on the background looper.
        handler = new Handler();
        // Envía la ubicación periódicamente mientras haya un chofer logueado y su estado no sea "4"
        run = new Runnable() {
            @Override
            public void run() {
                // Checking the login and the driver state on every pass lets a logout or a state
                // change end the loop at the next tick.
                if (Chofer.someoneLogued(bd)) {
                    chofer = Chofer.getChofer(bd);
                    if (!chofer.getEstado().equals("4")) {
                        new enviaUbicacion().execute();
                        Context context = getApplicationContext();
                        Parametro parametro = new Parametro(context);
                        // The interval is in seconds: an empty value falls back to 30, and a value
                        // such as "15" gives postDelayed 15000 ms; a non-numeric value makes
                        // parseInt throw.
                        String tiempo = parametro.get("TIEMPO_UPDATE_MAPA");
                        if (tiempo.equals("")) {
                            tiempo = "30";
                        }
                        handler.postDelayed(this, Integer.parseInt(tiempo) * 1000);
                    } else {
                        // stopSelf leads to onDestroy, which clears the pending pass and both
                        // listener registrations.
                        stopSelf();
                    }
                } else {
                    stopSelf();
                }
            }
        };


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending pass is removed first so that it cannot fire against a stopped service;
        // quitting the looper ends the background thread.
        handler.removeCallbacks(run);
        mLocationManager.removeUpdates(mLocationListeners[0]);
        mLocationManager.removeUpdates(mLocationListeners[1]);
        mServiceLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including a sticky restart, becomes a single message; the intent itself is
        // never read.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        return START_STICKY;
    }

    /**
     * An inner class, so it reads the outer lat, lon, chofer and bd at the moment it runs.
     */
    public class enviaUbicacion extends AsyncTask<Void, Void, Void> {
        public String DATA;

        private enviaUbicacion() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public Void doInBackground(Void... params) {
            // With no fix yet, nothing is posted and nothing is sent.
            if ((lat != 0)) {
                // The event is posted before the request, so subscribers get the position even
                // when the network call fails.
                EventBus.getDefault().post(new LatLon(String.valueOf(lat), String.valueOf(lon), ""));
                WebRequest webreq;
                // The outer catch drops anything thrown while the request is being built, such as
                // a failure reading the chofer fields, without logging it.
                try {
                    webreq = new WebRequest();
                    // Values are concatenated without Uri.encode, and Utils.removeEspUrl is then
                    // applied to the whole string.
                    String URL = "http://203.0.113.10/servicio/choferes/updateMapa.php" +
                            "?lat=" + lat +
                            "&lon=" + lon +
                            "&id_chofer=" + chofer.getId_chofer() +
                            "&codigo_movil=" + chofer.getCodigoMovil() +
                            "&estado_turno=" + chofer.getEstado() +
                            "&id_movil=" + chofer.getMovil();
                    URL = Utils.removeEspUrl(URL);
                    Log.d("Develop", "URL UPDATE MAPA AUTO: " + URL);
                    try {
                        DATA = webreq.makeWebServiceCall(URL, 1);
                    } catch (Exception e) {
                        // A failed call is recorded with the driver and the coordinates that were
                        // being sent.
                        NetErrorLog.InsertNewError(getApplicationContext(), chofer,
                                "UpdateMAPAauto", lat, lon, bd);
                    }

                } catch (Exception e) {


                }
            } else {
                Log.d("Develop", "Lat == 0.0");
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * One instance per provider; every fix it receives updates the service-wide fields.
     */
    public class LocationListener implements android.location.LocationListener {
        public Location mLastLocation;

        public LocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // set copies the fix into mLastLocation, while mainLocation keeps the reference to the
            // delivered object.
            mLastLocation.set(location);
            mainLocation=location;
            // Both listeners write the same fields, so the most recent report from either provider
            // wins.
            lat=location.getLatitude();
            lon=location.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Order matters: index 0 is GPS and index 1 is network, as onCreate and onDestroy assume. The
     * initializer runs at construction, before onCreate.
     */
    public LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };



    /**
     * These service-level callbacks are empty; updates go to the inner listeners that onCreate
     * registers.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    private LocationManager mLocationManager = null;

    private void initializeLocationManager() {
        // Lazy lookup, so repeated calls reuse the same manager.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cancelling any scheduled pass before running keeps a repeated start from creating a
            // second reporting chain.
            handler.removeCallbacks(run);
            run.run();
        }
    }


}
