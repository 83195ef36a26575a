/*
 * Runs the startup screen that decides where the app goes next. It requests location and camera
 * permissions and checks for an internet connection. It then reads from the local database whether
 * a driver is logged in. A logged-in driver starts the GetParams service, and navigation waits
 * until an EventBus event of type "params" with message "OK" arrives. The continuation waits one
 * second and then opens Espera, also starting UpdateMapaAuto, or opens Login if no driver is
 * logged in. The activity subscribes to EventBus in onCreate and unsubscribes before leaving.
 */
package cl.teldetor.chofereslinares;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.MessageEvent;
import cl.teldetor.chofereslinares.ClasesApp.Parametro;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.CheckNetwork;
import cl.teldetor.chofereslinares.ClassesMain.Utils;
import cl.teldetor.chofereslinares.Services.GetParams;
import cl.teldetor.chofereslinares.Services.UpdateMapaAuto;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Splash extends AppCompatActivity {
    private Window window;
    public SQLiteDatabase bd;
    public Chofer chofer;
    public ProgressBar progressBar2;
    public static String TAG = "Develop";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final int PERMISSION_ALL=1;

    public TextView version_app;

    public String versionName;
    public int versionCode;
    public Parametro gp;

    @Override
    public void onCreate(Bundle state) {
        Log.d("Develop", "------------------ ON CREATE EN SPLASH.JAVA ------------------");
        super.onCreate(state);
        setContentView(R.layout.activity_splash);

        // The version label is built from these hard-coded values, not read from the installed
        // package.
        versionCode=54;
        versionName="1.5";

        // Registered before verificaConexion can start GetParams, so an answering event is not
        // missed.
        EventBus.getDefault().register(this);

        getSupportActionBar().hide();

        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null,
                Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};
            // When the check fails, all three permissions are requested together, and
            // verificaConexion waits for onRequestPermissionsResult.
            if (!Utils.hasPermissions(this, PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            }else{
                verificaConexion();
            }
        } else {
            verificaConexion();
        }

        version_app=findViewById(R.id.version_app);

        version_app.setText("Versi\u00f3n  "+versionName+" ("+versionCode+")");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL:{
                // Only the first result, fine location, is checked, so the flow goes on even if a
                // later permission in the array was denied.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Aplicacion Autorizada", Toast.LENGTH_SHORT).show();
                    verificaConexion();
                } else {

                    AlertDialog.Builder builder =new AlertDialog.Builder(this);

                    // Not cancelable and with a single exit button, so the app cannot continue
                    // without the permissions.
                    builder.setMessage("Lamentablemente, Taxista TaxiApp necesita los permisos para poder funcionar.")
                            .setIcon(R.drawable.appicon_2)
                            .setCancelable(false)
                            .setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    AlertDialog alert=builder.create();
                    alert.show();
                }
                return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        Log.d("Develop", "Mensaje recibido en SPLASH >>>>>> : " + event.message);
        if(event.tipo.equals("params")){
            if(event.message.equals("OK")){
                Log.d(TAG, "onMessageEvent: "+new Parametro(this).toString());
                continuar();
            }
        }
    }

    public void verificaConexion(){

        progressBar2= findViewById(R.id.progressBar2);
        progressBar2.setVisibility(View.VISIBLE);
        Intent intent;
        boolean logueado=false;

        if(CheckNetwork.isInternetAvailable(this)) {

            // Login state comes only from the local database, not from the server.
            logueado=Chofer.someoneLogued(bd);

            if (logueado) {

                Log.d("Develop", "INICIANDO SERVICIO DE PARAMETROS");

                // Navigation does not happen here; it continues in onMessageEvent when the
                // parameters event arrives.
                startService(new Intent(this, GetParams.class));

            } else {

                intent = new Intent(this, Login.class);
                // Unsubscribes before leaving, so a late event cannot call continuar on a
                // finishing activity.
                EventBus.getDefault().unregister(this);
                startActivity(intent);
                finish();

            }
        }else {
            // Without internet, the only choice is to close this screen.
            AlertDialog.Builder builder =new AlertDialog.Builder(this);

            builder.setTitle("Sin Conexi\u00f3n a internet.")
                    .setCancelable(false)
                    .setMessage("Esta aplicaci\u00f3n necesita una conexi\u00f3n a internet para funcionar.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog alert=builder.create();
                    alert.show();
        }
    }

    /**
     * Posts to the main thread's looper, since it is called from onMessageEvent there, and runs
     * one second later. Login state is read again at that time. A logged-in driver starts
     * UpdateMapaAuto and opens Espera with the extra refer=SPLASH; otherwise Login opens.
     */
    private void continuar() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                Intent intent;
                boolean logueado=Chofer.someoneLogued(bd);
                if (logueado) {
                    chofer = Chofer.getChofer(bd);
                    Log.d("Develop","SPLASH: "+ chofer.toString());
                    startService(new Intent(Splash.this, UpdateMapaAuto.class));
                    intent=new Intent(Splash.this, Espera.class);
                    intent.putExtra("refer","SPLASH");
                }else{
                    intent= new Intent(Splash.this,Login.class);
                }
                EventBus.getDefault().unregister(Splash.this);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }
}
