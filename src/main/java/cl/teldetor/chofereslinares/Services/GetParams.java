/*
 * Downloads the logged-in chofer's parameters from a web service into the local parametros table,
 * then re-checks the chofer's login to refresh the stored estado_bitacora. A start command reads
 * the chofer and posts a message to a private looper thread; handleMessage takes the chofer id and
 * starts the getParams task. When the download succeeds, parseParams rewrites the table and
 * ValidateLogin starts getLogin. getLogin posts a "params" MessageEvent on EventBus and stops the
 * service. When the download fails, a retry is scheduled on the same handler. The bd and chofer
 * fields are shared by every step and are reassigned along the way.
 */
package cl.teldetor.chofereslinares.Services;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.MessageEvent;
import cl.teldetor.chofereslinares.ClasesApp.Param;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.R;

import eu.amirs.JSON;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GetParams extends Service {

	/**
	 * Set in onStartCommand and again in ValidateLogin; parseParams, insertParams and ParseJSON
	 * all work through bd, and ParseJSON updates this chofer.
	 */
	public Chofer chofer;
	public SQLiteDatabase bd;
	private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    // Handler that receives messages from the thread
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        	// Reopens the database on the handler thread only to read the current chofer's id; the
        	// helper is closed once the id is read, before the network task starts.
        	AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(getApplicationContext(),"TELDETOR",null,Integer.parseInt(getString(R.string.database_version)));
    		SQLiteDatabase bd = admin.getWritableDatabase();
    		Chofer chofer = Chofer.getChofer(bd);
    		admin.close();
            // Same entry point for the first run and for each retry posted from onPostExecute.
            new getParams().execute(chofer.getId_chofer());
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }
    @Override
    public void onCreate() {
        // A dedicated looper thread receives the start message; onDestroy quits it.
        HandlerThread thread = new HandlerThread("GetParams");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this,"TELDETOR",null,Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();
        chofer = Chofer.getChofer(bd);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        
        // START_STICKY asks the system to recreate the service if its process is killed while
        // started.
        return START_STICKY;
    }
    
    public class getParams extends AsyncTask<String, Void, Void> {

    	public String DATA = "";
    	public boolean NO_INTERNET = false;

    	private getParams() {}
    	
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try{
				// Clears the stored parameters before the download; parseParams clears them again
				// just before inserting.
				bd.execSQL("delete from parametros");
			}catch(Exception e){
				Log.d("Develop", "onPreExecute: " + e.getMessage().toString());
			}
		}
		@Override
		public Void doInBackground(String... params) {
			WebRequest wr = new WebRequest();
	        // params[0] is the chofer id passed in by handleMessage.
	        String url = "http://203.0.113.10/taxi/choferes/get_preferences.php?id_chofer=" + params[0];
	        Log.d("Develop", "GETPARAMS>>>SERVICE>>> : getParams: "+ url);
	        
	        try {
	            // Any exception from the call, not only a lost connection, sets NO_INTERNET.
	            DATA = wr.makeWebServiceCall(url, 1);
	        } catch (Exception e) {
	            NO_INTERNET = true;
			}
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
        	// onPostExecute runs on the main thread, so the toast can be shown here; the retry
        	// message 0 arrives after 5000 ms and handleMessage rereads the chofer and starts a
        	// new getParams.
        	if(NO_INTERNET){
                Toast.makeText(getApplicationContext(), "Error de Internet", Toast.LENGTH_LONG).show();
        		// Reintenta con el mismo chofer, tras unos segundos
        		mServiceHandler.sendEmptyMessageDelayed(0, 5000);
        	}else{
					try {
						// A JSONException from parsing is swallowed and ValidateLogin is then not
						// called.
						parseParams(DATA);
						ValidateLogin();
					} catch (JSONException e) {
					}
        	}
		}
    }
    
	public void parseParams(String data) throws JSONException {
		borrar_opciones(bd);
		ArrayList<Param> list = new ArrayList<Param>();
		// Expects a JSON array of objects with KEY and VALUE fields; e.g.
		// [{"KEY":"TIEMPO_SAVE_ROUTE","VALUE":"15"}] stores one row with nombre TIEMPO_SAVE_ROUTE
		// and valor 15.
		JSON json = new JSON(data);
         for (int i = 0; i < json.count(); i++) {
             JSON parametro = json.index(i);
             list.add(new Param(parametro.key("KEY").toString(), parametro.key("VALUE").toString()));
             insertParams(bd, parametro.key("KEY").toString(), parametro.key("VALUE").toString());
         }
	}
	public boolean insertParams(SQLiteDatabase bd, String nombre, String valor) {
        // OR IGNORE skips a row that breaks a table constraint without raising an error; the
        // method returns false only when execSQL throws.
        String SQL = "INSERT OR IGNORE INTO parametros(nombre, valor) values (?, ?)";
        Boolean respuesta;
        try {
            bd.execSQL(SQL, new Object[]{nombre, valor});
            respuesta = true;
        } catch (Exception e) {
            respuesta = false;
        }
        return respuesta;
    }
	
	public void borrar_opciones(SQLiteDatabase bd) {
        try {
            bd.execSQL("delete from parametros");
        } catch (Exception e) {
        }
    }
	
	public void ValidateLogin(){
		
		// Reloads the chofer so the login uses the credentials currently stored; ParseJSON later
		// updates this same object.
		AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this,"TELDETOR",null,Integer.parseInt(getString(R.string.database_version)));
	    bd = admin.getWritableDatabase();
	    chofer = Chofer.getChofer(bd);
	    
		ArrayList<String> list = new ArrayList<String>();
		list.add(chofer.getLogin());
		list.add(chofer.getPass());
		
		// login and pass travel as elements 0 and 1 of one list.
		new getLogin().execute(list);
	}
	
	public class getLogin extends AsyncTask<ArrayList<String>, Void, Void> {

		public boolean NO_INTERNET = false;

		private getLogin() {}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(ArrayList<String>... params) {
    		ArrayList<String> list = params[0];
			WebRequest wr = new WebRequest();
	        // Uri.encode escapes reserved characters, so a login or password containing & or =
	        // cannot split the query string.
	        String URL_BASE = "http://203.0.113.10/taxi/choferes/login/login.php?login=" + Uri.encode(list.get(0));
	        String URL = URL_BASE + "&pass=" + Uri.encode(list.get(1));
	        // Se registra la URL sin la clave
	        Log.d("Develop", URL_BASE);
	        String data = "";
			try {
				data = wr.makeWebServiceCall(URL, 1);
			} catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
				NO_INTERNET = true;
			}
	        	
			// Also runs after a failed call: data is then empty, JSONObject throws, and the
			// exception is only printed.
			try {
				ParseJSON(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

    		// Posted whether or not the login call succeeded, and the service then stops itself,
    		// ending the GetParams run.
    		EventBus.getDefault().post(new MessageEvent("OK", "params"));
			GetParams.this.stopSelf();
		}
	}
	
	private void ParseJSON(String DATA) throws JSONException {
		// Only a response whose result field is "success" changes the chofer; a missing result or
		// user field makes getString or getJSONObject throw JSONException.
		if(DATA!=null){
			JSONObject json = new JSONObject(DATA);
			String result = json.getString("result");
			if(result.equals("success")){
				JSONObject user = json.getJSONObject("user");
				String estado_bitacora = user.getString("estado_bitacora");
				chofer.setEstado_bitacora(estado_bitacora);
				chofer.updateChofer(bd);
			}
		}
	}
}
