/*
 * Runs a full-screen barcode scanner that links the locally stored driver to a vehicle. Each scan
 * vibrates the phone and starts a background task that sends the scanned text, with the driver's
 * login and password, to a web service. ParseJSON reads the JSON reply and, on success, writes the
 * vehicle fields into the driver record and database opened in onCreate. The task then returns to
 * Splash, or shows a dialog whose button calls resumeScan. The camera runs between onResume and
 * onPause.
 */
package cl.teldetor.chofereslinares;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.NetErrorLog;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

import com.google.zxing.Result;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanMovil extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    /**
     * Opened once in onCreate and shared with ParseJSON, which runs on the task's background
     * thread.
     */
    public SQLiteDatabase bd;
    /**
     * Loaded in onCreate; handleResult reads its credentials and ParseJSON updates it and saves it
     * to bd.
     */
    public Chofer us;
    /**
     * Request code passed with the location permission request; this class does not override a
     * result callback, so the value only tags the request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 99;
    public boolean auto_usado = false;

    @Override
    public void onCreate(Bundle state) {
        Log.d("Develop", "------------------ ON CREATE EN SCANMOVIL.JAVA ------------------");
        super.onCreate(state);
        // Runtime permissions exist only from API 23; earlier versions grant them at install. Both
        // checks return at once and their results are ignored, so the scanner is built while any
        // permission prompt is still pending.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkCameraPermission();
            checkLocationPermission();
        }

        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view

        // Integer.parseInt throws NumberFormatException if the database_version string resource is
        // not a whole number.
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null,
                Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();

        us=Chofer.getChofer(bd);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After delivering one result, the scanner view sends no more until resumeCameraPreview is
        // called, which is what resumeScan does from the dialogs.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void onBackPressed() {
        // Back always opens Splash and finishes this screen, instead of returning to whichever
        // screen came before.
        Intent intent_splash = new Intent(this, Splash.class);
        startActivity(intent_splash);
        finish();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Vibrating needs the VIBRATE permission in the manifest.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 400 milliseconds
        v.vibrate(400);

        // Prints scan results
        Log.v("Develop", rawResult.getText()); // Prints the scan raw content, example: 1234
        Log.v("Develop", rawResult.getBarcodeFormat().toString()); // Prints the code type, for example: QR_CODE

        String result=rawResult.getText();

        // The order is positional: doInBackground reads index 0 as the scanned code, 1 as the
        // login and 2 as the password.
        ArrayList<String> parametros=new ArrayList<>();
        parametros.add(result);
        parametros.add(us.getLogin());
        parametros.add(us.getPass());
        // A new task is created for every scan, because an AsyncTask instance can be executed only
        // once.
        new setMovil().execute(parametros);

    }

    public void resumeScan(){
        mScannerView.resumeCameraPreview(this);
    }

    /**
     * Returns true only when the permission is already granted; otherwise it issues an
     * asynchronous request and returns false at once. Both rationale branches make the same
     * request without showing any explanation.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){
                ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_LOCATION);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    public boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.CAMERA},MY_PERMISSIONS_REQUEST_CAMERA);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns "true" on success, the server's error text when result is anything else, or "error"
     * for a null reply. For example,
     * {"result":"success","posFichero":"3","codigoMovil":"12","id":"7","estado_turno":"1"} stores
     * movil 7, code 12, position 3 and state 1, then returns "true". A missing key, or an empty
     * reply such as the one left after a network failure, throws JSONException to the caller.
     */
    private String ParseJSON(String json) throws JSONException {
        String res;
        if (json != null) {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getString("result").equals("success")) {
                String posFichero=jsonObject.getString("posFichero");
                String codigoMovil=jsonObject.getString("codigoMovil");
                String id=jsonObject.getString("id");
                String estadoTurno=jsonObject.getString("estado_turno");
                us.setMovil(id);
                us.setCodigoMovil(codigoMovil);
                us.setPosFichero(posFichero);
                us.setEstado(estadoTurno);
                us.updateChofer(bd);
                Log.d("Develop","ScanMovil.java: POSFICHERO: "+posFichero);
                res =  "true";
            } else {
                res =  jsonObject.getString("error");
            }

        } else {
            res =  "error";
        }
        return res;
    }

    /**
     * valido and NO_INTERNET are written in doInBackground and read in onPostExecute, which runs
     * on the UI thread after it.
     */
    public class setMovil extends AsyncTask<ArrayList<String>,Void,Void> {
        public ProgressDialog pDialog;
        /**
         * Keeps "false" when ParseJSON throws, which sends onPostExecute to the generic error
         * dialog.
         */
        public String valido="false";
        public boolean NO_INTERNET=false;

        private setMovil() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ScanMovil.this);
            pDialog.setMessage("Validando C\u00f3digo... ");
            // Not cancelable, so the user cannot dismiss it while the request is still running.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public Void doInBackground(ArrayList<String>... strings) {

            ArrayList<String> parametros=strings[0];

            String res="";

            WebRequest web=new WebRequest();
            // The scanned code is appended as-is: it already carries its own query parameters
            String url="http://203.0.113.10/taxiapp/taxiapp/choferesLinares/login/seleccion_auto.php?login="+Uri.encode(parametros.get(1))+"&pass="+Uri.encode(parametros.get(2))+"&"+parametros.get(0);
            Log.d("Develop","seleccion_auto.php login="+parametros.get(1));
            try {
                    res=web.makeWebServiceCall(url, 1);
            }catch (Exception e){
                Log.d("Develop",String.valueOf(e.getMessage()));
                // On failure, the database is reopened and the driver reloaded into a local
                // variable that shadows the field, so the error log gets a fresh record.
                AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(ScanMovil.this, "TELDETOR", null,
                        Integer.parseInt(getString(R.string.database_version)));
                    bd = admin.getWritableDatabase();
                    Chofer us=Chofer.getChofer(bd);
                    NetErrorLog.InsertNewError(getApplicationContext(),us,"ScanMovil",0,0, bd);
                    NO_INTERNET=true;
                    // The empty reply makes ParseJSON throw, so valido stays "false" and
                    // NO_INTERNET alone selects the connection dialog.
                    res="";
            }

            try {
                valido=ParseJSON(res);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            // Dismissed first, so the dialog does not remain over the next screen or the alert.
            pDialog.dismiss();
            super.onPostExecute(result);

            // Success is checked first, then network failure; anything else shows valido as the
            // error message.
            if(valido.equals("true")){
                Intent intent_splash = new Intent(ScanMovil.this, Splash.class);
                startActivity(intent_splash);
                finish();

                // Uses the application context, so the toast still shows after finish() has closed
                // this activity.
                Toast toast1 =
                        Toast.makeText(getApplicationContext(),
                                "C\u00f3digo Aceptado. MOVIL " + us.getCodigoMovil(), Toast.LENGTH_LONG);
                toast1.show();
            }else if(NO_INTERNET){
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovil.this);
                    builder.setTitle("Error de Conexion");
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.appicon_2);
                    builder.setMessage("No se puede conectar a internet. Intente Nuevamente");
                    builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry only restarts scanning; the user must scan the code again to
                            // send a new request.
                            resumeScan();
                        }
                    });
                    builder.create().show();
            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ScanMovil.this);
                builder.setTitle("Error");
                builder.setCancelable(false);
                builder.setIcon(R.drawable.appicon_2);
                // Shows the server's error text, or "false" or "error" when parsing failed or the
                // reply was null.
                builder.setMessage(valido);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resumeScan();
                    }
                });
                builder.create().show();
            }

        }
    }

}
