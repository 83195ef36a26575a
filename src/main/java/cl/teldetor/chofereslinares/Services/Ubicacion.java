/*
 * Reports the device position from the background. The network and GPS listeners both overwrite
 * mainLocation, so whichever provider reported last supplies the fix. Once onStartCommand has
 * stored the start point, token and ride id, a Timer task scheduled on the handler thread builds
 * an EnviaCoordenadas from the latest fix and those values every TIEMPO_ENVIA_UBICACION seconds.
 * Ticks that come before any fix send nothing.
 */
package cl.teldetor.chofereslinares.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import cl.teldetor.chofereslinares.ClasesApp.Parametro;
import cl.teldetor.chofereslinares.ClassesWeb.EnviaCoordenadas;

import java.util.Timer;
import java.util.TimerTask;

public class Ubicacion extends Service implements android.location.LocationListener{


    public Timer timer;
    public MyTimerTask myTimerTask;

    public static final int UPDATE_TIME = 20;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private LocationManager mLocationManager = null;
    /**
     * Fixes are requested from both providers, at most every 500 ms and after 5 m of movement.
     */
    private static final int LOCATION_INTERVAL = 500;  // en milisegundos
    private static final float LOCATION_DISTANCE = 5; // en metros

    /**
     * Filled from the start intent; any extra not yet read when a missing one throws stays null.
     */
    public String token,id_carrera,tipo = "inicio";
    public String iLat,iLon;
    public Location mainLocation = new Location("");

    public LocationListener[] mLocationListeners = new LocationListener[]{
                new Ubicacion.LocationListener(LocationManager.GPS_PROVIDER),
                    new Ubicacion.LocationListener(LocationManager.NETWORK_PROVIDER)
            };

    @Override
    public void onCreate() {

        HandlerThread thread = new HandlerThread("TutorialService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        timer = new Timer();
        myTimerTask = new MyTimerTask();

        // Latitude 0 marks no fix yet, so MyTimerTask sends nothing until a provider reports.
        mainLocation.setLatitude(0);
        mainLocation.setLongitude(0);

        initializeLocationManager();

        // Each provider is requested in its own try, so a missing permission or absent provider on
        // one still lets the other register.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);  // 0 gps, 1 network

        } catch (java.lang.SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }



        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);  // 0 gps, 1 network



        } catch (java.lang.SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }

    }



    public class LocationListener implements android.location.LocationListener {
        public Location mLastLocation;

        public LocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            mLastLocation.set(location);
            mainLocation = location;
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



    public class MyTimerTask extends TimerTask {
        @Override
        public void run() {


           // A fix at exactly latitude 0 is treated as absent and skipped; otherwise the current
           // coordinates go out together with the start point, token and ride id.
           if(mainLocation.getLatitude() != 0) {

               new EnviaCoordenadas(String.valueOf(mainLocation.getLatitude()),
                       String.valueOf(mainLocation.getLongitude()),
                       iLat,
                       iLon,
                       token,
                       id_carrera,
                       getApplicationContext());
           }

        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        myTimerTask.cancel();
        timer.cancel();
        mServiceLooper.quit();
        // Both listeners are removed because both were registered in onCreate.
        mLocationManager.removeUpdates(mLocationListeners[0]);
        mLocationManager.removeUpdates(mLocationListeners[1]);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // If any extra is missing the service asks to stop, but the scheduling message below is
        // still sent.
        try {
            iLat = intent.getStringExtra("iLat").toString();
            iLon = intent.getStringExtra("iLon").toString();
            token = intent.getStringExtra("token").toString();
            id_carrera = intent.getStringExtra("id_carrera").toString();

        } catch (Exception e) {
            stopSelf();
        }
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        return Service.START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        mainLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    private void initializeLocationManager() {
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

            // The period is read fresh from Parametro. A missing or non-numeric value, or a second
            // scheduling of the same task, throws and is ignored: either no ticks start or the
            // first schedule stays.
            try {
                Parametro tmp = new Parametro(getApplicationContext());

                String frecuencia = tmp.get("TIEMPO_ENVIA_UBICACION");

                // frecuencia en segundos
                 timer.schedule(myTimerTask, 0, Integer.parseInt(frecuencia)*1000);
            }catch (Exception e){

            }

        }
    }

}
