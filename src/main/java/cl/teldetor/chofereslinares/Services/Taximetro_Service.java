/*
 * Runs a taxi meter as a background service. Location fixes arrive from the GPS listener, from
 * LatLon events and from the start intent, and each of them overwrites mainLocation, which a Timer
 * task reads on every tick. Each tick checks the pause state in pausa_tax and adds the distance
 * since the last tick to the moving total, or the elapsed time to the stopped or paused total. It
 * then turns those totals into a fare from Parametro values, writes them to the taximetro row and
 * posts an UpdateTaximetro event with formatted text. onStartCommand restores saved totals and
 * then asks the handler thread to schedule the task, so ticks only begin after a start command.
 * Fields are written on the main thread and read on the Timer thread without locking.
 */
package cl.teldetor.chofereslinares.Services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import cl.teldetor.chofereslinares.ClasesApp.LatLon;
import cl.teldetor.chofereslinares.ClasesApp.Parametro;
import cl.teldetor.chofereslinares.ClasesApp.UpdateTaximetro;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.R;
import cl.teldetor.chofereslinares.Splash;

import com.google.android.gms.location.FusedLocationProviderClient;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Taximetro_Service extends Service implements android.location.LocationListener {

    public SQLiteDatabase bd;
    public Parametro parametro;
    private LocationManager mLocationManager = null;
    /**
     * Updates come at most every 50 ms and only after a move of 10 m, so smaller moves bring no
     * new fix; mainLocation is then unchanged and the tick counts that interval as stopped or
     * paused.
     */
    private static final int LOCATION_INTERVAL = 50;  // en milisegundos
    private static final float LOCATION_DISTANCE = 10f; // en metros
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Latitude 0 is the marker for no fix yet: ticks only measure movement once the latitude is
     * non-zero.
     */
    public Location mainLocation = new Location("");

    public long tiempoAnt = 0;
    public int valor_taximetro = 0;
    public float distanciaTmp = 0, recorrido = 0;
    public boolean start = true;
    /**
     * Both start out pointing at the first fix; afterwards previousLocation holds the fix read on
     * the last tick, so each tick measures only its own leg.
     */
    public Location previousLocation, currentLocation;
    /**
     * Set once the distance or stopped time covered by the base fare has been reached; from then
     * on the fare grows with the amounts beyond that credit.
     */
    public boolean bajadaBandera = false;
    public double tiempoTmp = 0, tiempoTotal = 0, tiempoAbierta = 0;
    public double speed = 0;
    public double LAT = 0, LON = 0;

    public double hora_inicial = 0;

    public double speed_displayed = 0;

    /**
     * The distance or stopped seconds already paid for by VALOR_BB; only one is non-zero,
     * depending on which threshold was crossed first.
     */
    public float metrosCredito = 0, segundosCredito = 0;

    public boolean pausado = false;

    public String id_carrera;

    /**
     * Totals in meters or seconds, persisted on every tick and reloaded by onStartCommand when a
     * ride resumes.
     */
    public double TAX_tiempo_total = 0;
    public double TAX_tiempo_movimiento = 0;
    public double TAX_tiempo_detenido = 0;
    public double TAX_tiempo_pausado = 0;
    public double TAX_distancia_recorrida = 0;

    public int valor_desp = 0;
    public int valor_detenido = 0;

    public Timer timer;
    public MyTimerTask myTimerTask;


    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    public LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Replaces the fix with coordinates parsed from a LatLon event; text that is not numeric makes
     * parseDouble throw here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLatLon(LatLon event) {

        mainLocation = new Location("");
        mainLocation.setLatitude(Double.parseDouble(event.lt));
        mainLocation.setLongitude(Double.parseDouble(event.ln));

    }


    @Override
    public void onCreate() {

        // Registering before anything else lets LatLon events reach onLatLon from creation on;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        Log.d(Splash.TAG, "onCreate: TAXIMETRO INICIADO");

        // This thread only runs the scheduling message sent by onStartCommand; the ticks
        // themselves run on the Timer's own thread.
        HandlerThread thread = new HandlerThread("TutorialService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        parametro = new Parametro(getApplicationContext());
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        timer = new Timer();
        myTimerTask = new MyTimerTask();

        // A new Location already has latitude 0, so until a fix arrives the ticks take the
        // no-location branch.
        mainLocation.setLongitude(0);

        initializeLocationManager();

        // Only GPS is requested; a missing permission or provider is swallowed, and the ticks then
        // count time as stopped or paused.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);  // 0 gps, 1 network

        } catch (java.lang.SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }

        // Start of the ride for the elapsed-time totals; onStartCommand replaces it with the saved
        // value when a ride resumes.
        hora_inicial = System.currentTimeMillis();

    }

    /**
     * Copies each fix into mLastLocation and makes it the fix that the next tick reads.
     */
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

            // Opens its own database connection on each tick and closes it at the end, separate
            // from the bd opened in onStartCommand.
            SQLiteDatabase db = new AdminSQLiteOpenHelper
                    (getApplicationContext(), "TELDETOR", null, Integer.parseInt(getString(R.string.database_version))).getWritableDatabase();

            Cursor fila =
                    db.rawQuery("select estado from pausa_tax WHERE id = 1", null);

            String est = "";

            // A missing pausa_tax row counts as state "1", meaning not paused.
            if (fila.moveToFirst()) {

                est = fila.getString(0);
                fila.close();

            } else {
                fila.close();
                est = "1";
            }

            //ESTADO 0: PAUSADO
            //ESTADO 1: DESPACHO

            if (est.equals("1")) {
                if (pausado) {
                    pausado = false;
                }
            } else {
                if (!pausado) {
                    pausado = true;
                }
            }

            // Both hold the seconds, with fractions, elapsed since hora_inicial, so a resumed ride
            // keeps counting from its saved start.
            tiempoAbierta = (System.currentTimeMillis() - hora_inicial) / 1000;
            TAX_tiempo_total = (System.currentTimeMillis() - hora_inicial) / 1000;


            if (mainLocation.getLatitude() != 0) {


                LAT = mainLocation.getLatitude();
                LON = mainLocation.getLongitude();

                // The first tick with a fix only sets the reference point and the clock;
                // distanciaTmp and tiempoTmp keep their earlier values, 0 on a fresh service, so
                // nothing is added yet.
                if (start == true) {
                    currentLocation = previousLocation = mainLocation;

                    tiempoAnt = System.currentTimeMillis();
                    start = false;
                } else {
                    currentLocation = mainLocation;
                    distanciaTmp = previousLocation.distanceTo(currentLocation);


                    previousLocation = currentLocation;
                    long now = System.currentTimeMillis();
                    // Seconds since the previous tick that had a fix; for example 5000 ms gives
                    // 5.0, and the speed is meters divided by that.
                    tiempoTmp = (now - tiempoAnt) / 1000.0;
                    tiempoAnt = now;

                    speed = distanciaTmp / tiempoTmp; //en m/seg

                }

                // Any positive distance makes the whole interval moving time. With no new fix the
                // same Location is compared with itself, giving 0, and the interval goes to
                // stopped or paused time.
                if (distanciaTmp > 0) {
                    //Hay movimiento
                    TAX_distancia_recorrida += distanciaTmp;

                    recorrido += distanciaTmp;
                    TAX_tiempo_movimiento += tiempoTmp;
                } else {
                    //No hay movimiento
                    if (pausado) {
                        TAX_tiempo_pausado += tiempoTmp;
                    } else {
                        TAX_tiempo_detenido += tiempoTmp; // Detenido contado en segundos
                    }
                }

                tiempoTotal += tiempoTmp;

            } else {
                Log.d("Develop", "TAXIMETRO SERVICE [no location] >>>>" + mainLocation.toString());

                //sin coordenadas
                if (pausado) {
                    // Without a fix there is no measured interval, so the configured tick period
                    // in seconds is added as stopped or paused time.
                    TAX_tiempo_pausado += Integer.parseInt(parametro.get("FRECUENCIA_TAXIMETRO"));
                } else {
                    TAX_tiempo_detenido += Integer.parseInt(parametro.get("FRECUENCIA_TAXIMETRO"));
                }
            }

            // Meters per second times 3.6 gives km/h; for example 10 m/s shows as 36.
            speed_displayed = speed * 3.6;

            // Checked on each tick until one threshold is met. Distance is tested first, so if
            // both are crossed on the same tick the distance credit wins.
            if (bajadaBandera == false) {
                //ES POSIBLE QUE NO SE HAYAN CUMPLIDO LAS CONDICIONES
                //PARA DESCONTAR EL CREDITO

                if (TAX_distancia_recorrida >= Float.parseFloat(parametro.get("METROS_BAJADA"))) {
                    bajadaBandera = true;
                    metrosCredito = Float.parseFloat(parametro.get("METROS_BAJADA"));
                    segundosCredito = 0;

                } else if (TAX_tiempo_detenido >= Float.parseFloat(parametro.get("TIEMPO_BAJADA"))) {

                    bajadaBandera = true;

                    metrosCredito = 0;
                    segundosCredito = Float.parseFloat(parametro.get("TIEMPO_BAJADA"));

                } else {
                    //AUN NO DESCUENTA NADA
                    valor_taximetro = Integer.parseInt(parametro.get("VALOR_BB"));
                }
            }
            if (bajadaBandera) {
                //DESCONTARA ESTOS BENEFICIOS => distancia_recorrida, tiempo_detenido. SOLO SI YA HA SUPERADO EL RANGO ESTABLECIDO
                //Además, al encontrarse abierto irá sumando estos valores + el valor de la bajada de bandera

                double kms = (TAX_distancia_recorrida - metrosCredito) / (Integer.parseInt(parametro.get("CANT_PD")));
                double mins = (TAX_tiempo_detenido - segundosCredito) / (Integer.parseInt(parametro.get("CANT_UTD")));

                valor_desp = (int) kms * Integer.parseInt(parametro.get("VALOR_PD"));
                valor_detenido = (int) mins * Integer.parseInt(parametro.get("VALOR_UTD"));
                valor_taximetro = valor_desp + valor_detenido + Integer.parseInt(parametro.get("VALOR_BB"));
            }


            //GUARDA DATOS PARA EVITAR PERDIDOS
            // Totals are stored as quoted text. onStartCommand reads them back with parseFloat to
            // resume after a restart.
            String Query = "update taximetro set ";
            Query += "TAX_tiempo_pausado = '" + TAX_tiempo_pausado + "', ";
            Query += "TAX_distancia_recorrida = '" + TAX_distancia_recorrida + "', ";
            Query += "TAX_tiempo_detenido = '" + TAX_tiempo_detenido + "', ";
            Query += "TAX_tiempo_movimiento = '" + TAX_tiempo_movimiento + "', ";
            Query += "hora_inicial = '" + hora_inicial + "', ";
            Query += "TAX_tiempo_total = '" + TAX_tiempo_total + "' ";
            Query += "where id='1'";

            // A failed write is only logged; the tick still closes the database and posts the
            // update.
            try {
                db.execSQL(Query);
            } catch (Exception e) {
                Log.d("Develop", e.toString());
            }
            db.close();

            // Subscribers get stopped time as hh:mm:ss, distance and fare formatted by acortaDato,
            // and speed as whole km/h, all as text.
            UpdateTaximetro updateTaximetro = new UpdateTaximetro(segToMin((int) TAX_tiempo_detenido), acortaDato(String.valueOf((int) TAX_distancia_recorrida), "mt"), acortaDato(String.valueOf(valor_taximetro), "peso"), String.valueOf((int) speed_displayed));
            EventBus.getDefault().post(updateTaximetro);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Stops further ticks, the timer's and the handler's threads, the GPS and the events.
        myTimerTask.cancel();
        timer.cancel();
        mServiceLooper.quit();
        mLocationManager.removeUpdates(mLocationListeners[0]);
        EventBus.getDefault().unregister(this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY lets Android recreate the service after it is killed; each start restores or
     * starts the taximetro row and then hands scheduling to the handler thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.d("Develop", "onStartCommand: TAXIMETRO SERVICE");

        bd = new AdminSQLiteOpenHelper(this, "TELDETOR", null, Integer.parseInt(getString(R.string.database_version))).getWritableDatabase();

        // A missing extra, or the null intent Android passes when it recreates a sticky service,
        // throws here and only shows a toast; the saved totals below are still restored.
        try {
            id_carrera = intent.getStringExtra("id_carrera").toString();

            String lat = intent.getStringExtra("lat").toString();
            String lon = intent.getStringExtra("lon").toString();

            if (!lat.equals(null)) {

                mainLocation.setLatitude(Double.parseDouble(lat));
                mainLocation.setLongitude(Double.parseDouble(lon));

            }


        } catch (Exception e) {
            Log.d("Develop", "onStartCommand: TAXIMETRO SERVICE FINISHED");
            Toast.makeText(getApplicationContext(), "ERROR TAXIMETRO", Toast.LENGTH_LONG).show();
        }


        parametro = new Parametro(getApplicationContext());

        Cursor fila =
                bd.rawQuery("select TAX_tiempo_pausado , TAX_distancia_recorrida , TAX_tiempo_detenido , TAX_tiempo_movimiento , TAX_tiempo_total, hora_inicial from taximetro where id=1 limit 1", null);

        if (fila.moveToFirst()) {

            // A stored stopped time of exactly the text "0" marks a fresh ride: the current
            // hora_inicial is saved and the totals in memory stay at zero. Any other value means
            // the ride is resuming, so the totals and the start time come from the row.
            if (fila.getString(2).equals("0")) {
                //RECIEN EMPEZÓ ESTA CARRERA

                ContentValues registro = new ContentValues();
                registro.put("hora_inicial", String.valueOf(hora_inicial));

                try {
                    bd.update("taximetro", registro, "id=1", null);
                } catch (Exception e) {
                    Log.d("Develop", e.toString());
                }
            } else {
                //Se toma lo que hay en la base de datos

                TAX_tiempo_pausado = Float.parseFloat(fila.getString(0));
                TAX_distancia_recorrida = Float.parseFloat(fila.getString(1));
                TAX_tiempo_detenido = Float.parseFloat(fila.getString(2));
                TAX_tiempo_movimiento = Float.parseFloat(fila.getString(3));
                TAX_tiempo_total = Float.parseFloat(fila.getString(4));
                hora_inicial = Double.parseDouble(fila.getString(5));

            }

        }
        fila.close();

        // The message only triggers scheduling on the handler thread; handleMessage does not read
        // arg1.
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
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Logs the current totals and fare for debugging.
     */
    public void imprimeRestantes() {
        Log.d("Develop", "--------------------------------");
        Log.d("Develop", "TAX_tiempo_pausado: " + TAX_tiempo_pausado);
        Log.d("Develop", "TAX_distancia_recorrida: " + TAX_distancia_recorrida);
        Log.d("Develop", "TAX_tiempo_detenido: " + TAX_tiempo_detenido);
        Log.d("Develop", "TAX_tiempo_movimiento: " + TAX_tiempo_movimiento);
        Log.d("Develop", "TAX_tiempo_total: " + TAX_tiempo_total);
        Log.d("Develop", "valor_taximetro: " + valor_taximetro);

    }

    /**
     * For "mt" with more than three digits, the value becomes km with two decimals by cutting off
     * the last digit, so "1234" gives "1.23 km". For "peso" one dot goes before the last three
     * digits, so "12500" gives "12.500" and "1234567" gives "1234.567". Any other unit keeps up to
     * four characters before the first dot.
     */
    public String acortaDato(String monto, String tipo) {

        String[] unidadtmp = monto.split("\\.");

        if (tipo.equals("mt")) {
            if (monto.length() > 3) {
                return monto.substring(0, (monto.length() - 3)) + "." + monto.substring(monto.length() - 3, (monto.length() - 1)) + " " + "km";
            } else {
                return monto + " " + tipo;
            }
        } else {

            if (tipo.equals("peso")) {
                if (monto.length() > 3) {
                    return monto.substring(0, (monto.length() - 3)) + "." + monto.substring(monto.length() - 3, (monto.length()));
                } else {
                    return monto;
                }
            } else {

                if (unidadtmp[0].length() > 4) {
                    return unidadtmp[0].substring(0, 4) + " " + tipo;
                } else {
                    return unidadtmp[0] + " " + tipo;
                }
            }

        }

    }

    /**
     * Splits the seconds with two-digit padding: 3725 gives 62 min and 1 h, then 5 s and 2 min, so
     * the result is "01:02:05". From 100 hours up the hours show three digits.
     */
    public String segToMin(int segundos) {

        int min = 0;
        int hr = 0;
        String tmp;

        //Cuantos minutos son
        min = segundos / 60;

        hr = min / 60;


        segundos = segundos - (min * 60);
        min = min - (hr * 60);

        tmp = String.valueOf(hr);

        if (hr < 10) {
            tmp = "0" + tmp;
        }

        if (min < 10) {
            tmp = tmp + ":" + "0" + min;
        } else {
            tmp = tmp + ":" + min;
        }

        if (segundos < 10) {
            tmp = tmp + ":" + "0" + segundos;
        } else {
            tmp = tmp + ":" + segundos;
        }

        return tmp;
    }

    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Runs the first tick at once and then one every FRECUENCIA_TAXIMETRO seconds. Timer
            // rejects a task that is scheduled twice, so the message from a later start throws and
            // is only logged, and the first schedule keeps running.
            try {
                // update every FRECUENCIA_TAXIMETRO seconds
                timer.schedule(myTimerTask, 0, Integer.parseInt(parametro.get("FRECUENCIA_TAXIMETRO")) * 1000);
            }catch (Exception e){
                Log.d(Splash.TAG, "handleMessage: "+e.getMessage().toString());
            }

        }
    }
}
