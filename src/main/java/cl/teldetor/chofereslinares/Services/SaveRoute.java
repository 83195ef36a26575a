/*
 * Records the GPS track of a ride while the chofer is in state "2". A location listener keeps the
 * latest latitude and longitude. A repeating task adds them as route points tagged with the ride
 * id from the start intent. Each start command sends a message to a background looper thread,
 * which cancels any pending sample and runs one at once. Later samples repeat through a Handler
 * created in onCreate, spaced by the TIEMPO_SAVE_ROUTE parameter in seconds. The service stops
 * itself once nobody is logged in or the state is no longer "2", and onDestroy removes the updates
 * and the pending task.
 */
package cl.teldetor.chofereslinares.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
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

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.Parametro;
import cl.teldetor.chofereslinares.ClasesApp.Route;
import cl.teldetor.chofereslinares.ClasesApp.RoutePoint;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.R;

import java.util.Date;

public class SaveRoute extends Service implements android.location.LocationListener{

	public Chofer chofer;
	public SQLiteDatabase bd;
	public String id_carrera;
	/**
	 * Starts at 0,0; lat and lon likewise stay 0 until the first onLocationChanged.
	 */
	public Location mainLocation = new Location("");
	public double lat, lon;
	private LocationManager mLocationManager = null;
	/**
	 * Passed to requestLocationUpdates as a minimum of 10 ms between updates, together with a
	 * minimum of 1 metre of movement.
	 */
	private static final int LOCATION_INTERVAL = 10;
	private static final float LOCATION_DISTANCE = 1f;
	
	public Date inicio;
	
	public Runnable run;
	public Handler handler;
	public Route route;
	
	private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

	/**
	 * The one registered listener is this inner class, not the service's own empty listener
	 * methods at the end.
	 */
	public LocationListener[] mLocationListeners = new LocationListener[] {
	        new LocationListener(LocationManager.GPS_PROVIDER)
	};

    // Handler that receives messages from the thread
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        	// Removing the pending run first means a new start command restarts the loop instead
        	// of adding a second one; this first sample runs on the service thread.
        	handler.removeCallbacks(run);
        	run.run();
        }
    }
    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("SaveRoute", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mainLocation.setLatitude(0);
        mainLocation.setLongitude(0);
        initializeLocationManager();
		// If the GPS permission is missing or the provider is unknown, the exception is ignored,
		// no updates arrive, and lat and lon keep their initial 0 values.
		try {
	        mLocationManager.requestLocationUpdates(
	                LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
	                mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        } 
		
		AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this,"TELDETOR",null,Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();
        route = new Route(getApplicationContext());
        inicio = new Date();
        // Bound to the looper of the thread running onCreate, so repeats posted through it run
        // there.
        handler = new Handler();
        run = new Runnable() {
        	@Override
        	public void run() {
        		if(Chofer.someoneLogued(bd)){
                	chofer = Chofer.getChofer(bd);
                	if(chofer.getEstado().equals("2")){
                		// id_carrera is set in onStartCommand before the message that triggers the
                		// first run; it must parse as an integer.
                		RoutePoint rp = new RoutePoint(lat, lon, Integer.parseInt(id_carrera));
                		route.addPoint(rp);
                		String tiempo = new Parametro(getApplicationContext()).get("TIEMPO_SAVE_ROUTE");
                		// For example, a TIEMPO_SAVE_ROUTE of "15" schedules the next sample 15000
                		// ms later.
                		handler.postDelayed(this, (Integer.parseInt(tiempo)*1000));
                	}else{
                		stopSelf();
                	}
                }else{
                	stopSelf();
                }
        	}
        };
    }
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(run);
        mLocationManager.removeUpdates(mLocationListeners[0]);
        mServiceLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	try{
	        Message msg = mServiceHandler.obtainMessage();
	        msg.arg1 = startId;
	        
	        // A null intent or a missing extra throws here, before the message is sent, and the
	        // catch stops the service.
	        id_carrera = intent.getStringExtra("id_carrera").toString();
	        
	        mServiceHandler.sendMessage(msg);
    	}catch(Exception e){
    		stopSelf();
    	}
        // START_NOT_STICKY: the service is not recreated after its process is killed, so sampling
        // resumes only on a new start command.
        return START_NOT_STICKY;
    }
    
    public class LocationListener implements android.location.LocationListener {
        public Location mLastLocation;
        public LocationListener(String provider) {
            mLastLocation = new Location(provider);
        }
        @Override
        public void onLocationChanged(Location location) {
            mLastLocation.set(location);
            // Delivered on the looper of onCreate's thread, where the updates were requested; each
            // fix replaces the values the sampling task reads.
            mainLocation = location;
            lat = location.getLatitude();
            lon = location.getLongitude();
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

    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
    
	@Override
	public void onLocationChanged(Location loc) {
		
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
