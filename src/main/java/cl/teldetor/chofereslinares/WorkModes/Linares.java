/*
 * Runs the driver's waiting screen for the Linares work mode. It loads the driver record from
 * SQLite, shows name, vehicle and queue position, and sets the buttons from the driver's state
 * code. Button actions confirm in a dialog and then run AsyncTasks against the central's web
 * scripts; on a "true" reply they update the Chofer record, save it and redraw. A Handler loop,
 * EventBus messages and the refresh icon all lead to refresh(), which re-reads the queue position
 * and looks for a pending trip, first locally and then on the server. A trip found there is
 * fetched and handed to AceptaCarrera or EnCamino, and this activity finishes.
 */
package cl.teldetor.chofereslinares.WorkModes;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cl.teldetor.chofereslinares.AceptaCarrera;
import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.MensajeNuevaCarrera;
import cl.teldetor.chofereslinares.ClasesApp.MessageEvent;
import cl.teldetor.chofereslinares.ClasesApp.Parametro;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.CheckVersion;
import cl.teldetor.chofereslinares.ClassesMain.Utils;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.EnCamino;
import cl.teldetor.chofereslinares.Listados.ListadoCarreras;
import cl.teldetor.chofereslinares.Listados.LogViewer;
import cl.teldetor.chofereslinares.Listados.Tarifario;
import cl.teldetor.chofereslinares.R;
import cl.teldetor.chofereslinares.ScanMovil;
import cl.teldetor.chofereslinares.Services.UpdateMapaAuto;
import cl.teldetor.chofereslinares.Splash;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself a LocationListener, but its own callbacks at the end of the class are
 * empty; fixes arrive through the two inner listeners in mLocationListeners, which write the
 * shared lat, lon and mainLocation fields.
 */
public class Linares extends AppCompatActivity implements android.location.LocationListener {

    TextView nombreCentral, codigoChofer, tituloPantalla, codigoMovil;
    /**
     * Loaded once in onCreate and shared by every handler and task; they read login, pass and
     * estado from it and write state changes back through updateChofer(bd).
     */
    Chofer chofer;
    /**
     * One progress dialog reused by every task that shows progress; each of those tasks dismisses
     * it in onPostExecute before it handles the reply.
     */
    ProgressDialog masterDialog;
    SQLiteDatabase bd;
    Button inicioTurno, terminoTur, ocupado, permiso, QTH, denuncia;
    LinearLayout botoneraOpciones;
    /**
     * Source of the settings read by key in this class: TIEMPO_AUTO_UPDATE, MUESTRA_DETALLE_QTH
     * and TERMINO_AUTOMATICO.
     */
    Parametro OP;
    MaterialSpinner zonas;
    /**
     * Rebuilt on each getPosFichero run. Entry 0 is always the "Selecciona" placeholder, which the
     * spinner listener ignores, and the server's group names follow it.
     */
    ArrayList<String> GRUPOS;
    /**
     * estadoPendiente holds the estado column of the pending-trip row read last; getDataCarrera
     * uses it to choose the next screen. REFER holds the "refer" extra from the launching intent,
     * stays "" when there is none, and is passed on to the trip screens.
     */
    String estadoPendiente = "0", REFER = "";
    /**
     * Both are filled from the server reply in processConsultaFichero; GRUPO_ACTUAL is also set by
     * a spinner choice just before CambioZona sends it.
     */
    String GRUPO_ACTUAL = "", TOTAL_GRUPO = "";
    /**
     * REVISADO makes onMensajeNuevaCarrera act only once. comprobar is set to false just before
     * leaving for another screen, and getCarreraPendiente cancels itself when it is false and
     * REFER is "SPLASH".
     */
    boolean REVISADO = false, primeraInstancia = true, comprobar = true;
    ImageView update;

    LocationManager manager;
    /**
     * Both constants go into each requestLocationUpdates call in onCreate, for the network and the
     * GPS provider alike.
     */
    private static final int LOCATION_INTERVAL = 10; //Cada 10 ms obtiene por Network y Gps
    private static final float LOCATION_DISTANCE = 2.0f; //2 Metros para que haga el update
    Dialog settingsDialog;
    Handler handler;
    Runnable run;
    boolean datos_enviados = false;
    boolean envia_datos = false;
    /**
     * Start at 0.0 and keep that value until the first fix reaches one of the inner listeners.
     */
    Double lat = 0.0, lon = 0.0;

    /**
     * One instance per provider. Inside this class the name hides the platform interface, so the
     * mLocationListeners array holds these inner objects. Every fix overwrites the outer lat, lon
     * and mainLocation, so those fields hold whichever provider reported last.
     */
    private class LocationListener implements android.location.LocationListener
    {
        Location mLastLocation;

        public LocationListener(String provider)
        {
            // The provider name only labels this empty Location until the first set() copies a
            // real fix into it.
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // set() copies every field of the fix into the existing object, so mLastLocation keeps
            // the same identity across updates.
            mLastLocation.set(location);
            mainLocation = location;
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    }

    private LocationManager mLocationManager = null;
    /**
     * Index 0 is GPS and index 1 is network; onCreate registers and onDestroy removes them by
     * these indexes.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };
    /**
     * Starts as an empty Location and is replaced by each fix either inner listener receives.
     */
    Location mainLocation = new Location("");  //provider name is unecessary


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Esconder ActionBar
        try {
            // getSupportActionBar() may return null. requireNonNull turns that into an exception,
            // which is caught here, so setContentView still runs.
            Objects.requireNonNull(getSupportActionBar()).hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_linares);
        Log.d("Develop", "------------------ ON CREATE EN LINARES.JAVA ------------------");

        // Check version
        new CheckVersion(Linares.this);

        // The database version comes from a string resource and is parsed as an int. A non-numeric
        // value throws NumberFormatException and onCreate stops here.
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null, Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();

        // This must run before setDatosChofer, the button listeners and the token upload below,
        // because all of them read this instance.
        chofer = Chofer.getChofer(bd);

        masterDialog = new ProgressDialog(this);

        //parametro
        OP = new Parametro(getApplicationContext());

        // De donde viene.
        try {
            // getStringExtra returns null when the extra is absent; the toString() call then
            // throws, the catch logs it, and REFER keeps "".
            REFER = getIntent().getStringExtra("refer").toString();
        } catch (Exception e) {
            Log.d("Develop", "no REFER");
        }

        manager = (LocationManager) getSystemService(LOCATION_SERVICE);

        inicioTurno = findViewById(R.id.inicioTurno);
        terminoTur = findViewById(R.id.terminoTur);
        permiso = findViewById(R.id.permiso);
        ocupado = findViewById(R.id.ocupado);
        QTH = findViewById(R.id.QTH);
        update = findViewById(R.id.update);
        botoneraOpciones = findViewById(R.id.botoneraOpciones);
        tituloPantalla = findViewById(R.id.tituloPantalla);
        zonas = findViewById(R.id.zonas);
        // Index 0 "Selecciona" is the placeholder that processConsultaFichero always puts first,
        // so choosing it does nothing. Any other item becomes GRUPO_ACTUAL and is sent to the
        // server by CambioZona.
        zonas.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                if (!item.equals("Selecciona")) {
                    GRUPO_ACTUAL = item;
                    new CambioZona().execute();
                }
            }
        });

        // automaticamente actualiza la vista cada TIEMPO_AUTO_UPDATE segundos y revisa "carrera_pendiente"
        handler = new Handler();
        // Each run refreshes the screen and posts itself again, so the loop lasts until
        // removeCallbacks(run) is called. The delay is the TIEMPO_AUTO_UPDATE setting in seconds
        // times 1000: "30" gives 30000 ms. The value must parse as an int. The loop is first
        // started from onResume.
        run = new Runnable() {
            @Override
            public void run() {
                // actualizo la vista
                Log.d("Develop", "AutoUpdate");
                refresh();
                handler.postDelayed(this, Integer.parseInt(OP.get("TIEMPO_AUTO_UPDATE"))*1000);
            }
        };

        // setDatosChofer ends by calling setBotones, so the first screen matches the stored state.
        // TOTAL_GRUPO is still "" at this point, so the position reads like "3 de " until
        // getPosFichero answers.
        setDatosChofer();
        addButtonListener();
        addListenerBotonera();

        // enviar datos al servidor para el PUSH FCM
        ArrayList<String> data1 = new ArrayList();
        data1.add(chofer.getLogin());
        data1.add(chofer.getPass());
        data1.add(FirebaseInstanceId.getInstance().getToken());
        new setToken().execute(data1);

        // para EventBus.
        EventBus.getDefault().register(this);
        // The alert cannot be dismissed without choosing; onResume repeats this check each time
        // the activity comes back.
        if(!manager.isProviderEnabled( LocationManager.GPS_PROVIDER ))
        {
            showGPSDisabledAlertToUser();
        }

        // inicia el servicio UpdateMapaAuto
        if (!Utils.isMyServiceRunning(UpdateMapaAuto.class, this)){
            startService(new Intent(Linares.this, UpdateMapaAuto.class));
        }
        // A second LocationManager, taken from the application context, used only for the two
        // inner listeners; manager is used only for the GPS-enabled checks.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        // Network and GPS are requested in separate try blocks, so an exception for one provider
        // (for example SecurityException without location permission, or IllegalArgumentException
        // for a missing provider) does not stop the other request.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.d("Develop", ex.getMessage().toString());
        } catch (IllegalArgumentException ex) {
            Log.d("Develop", ex.getMessage().toString());
        } catch (Exception e){
            Log.d("Develop", e.getMessage().toString());
        }

        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.d("Develop", ex.getMessage().toString());
        } catch (IllegalArgumentException ex) {
            Log.d("Develop", ex.getMessage().toString());
        } catch (Exception e){
            Log.d("Develop", e.getMessage().toString());
        }

    }

    // OnPause
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Develop", "OnPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("Develop", "onStop");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the auto-update loop, leaves EventBus and removes both listeners by the same
        // indexes they were registered with.
        handler.removeCallbacks(run);
        EventBus.getDefault().unregister(this);
        mLocationManager.removeUpdates(mLocationListeners[0]);
        mLocationManager.removeUpdates(mLocationListeners[1]);
    }

    /**
     * The positive button opens the location settings and leaves this activity in place; on
     * return, onResume checks GPS again and shows this alert again if it is still off. The
     * negative button stops the loop, finishes the activity and stops UpdateMapaAuto.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("El GPS de este dispositivo está deshabilitado. ¿Desea habilitarlo?")
                .setCancelable(false)
                .setPositiveButton("Ir a Configuración para activar el GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancelar y Salir.",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // Detener auto update
                        handler.removeCallbacks(run);
                        // Cerrar app
                        finish();

                        // Detener Service
                        Intent stopUpdateMapa = new Intent(Linares.this, UpdateMapaAuto.class);
                        stopService(stopUpdateMapa);

                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Each confirm sends a list of login, pass and current estado; the ocupado and permiso tasks
     * read index 2 to decide whether to start or end the status.
     */
    public void addButtonListener() {
        // Boton Inicio de Turno
        inicioTurno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // CLEAR_TOP reuses an existing ScanMovil instance in the task stack. The loop is
                // stopped before finish so refresh() does not run again for a closing activity.
                startActivity(new Intent(Linares.this, ScanMovil.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                handler.removeCallbacks(run);
                finish();
            }
        });

        // Boton Termino de Turno
        terminoTur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this);
                builder.setTitle("Terminar Turno");
                builder.setIcon(R.drawable.appicon_2);
                builder.setMessage("¿Desea terminar el turno?");
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // terminoManager reads only indexes 0 and 1 from this list; the estado at
                        // index 2 is not sent.
                        ArrayList<String> data = new ArrayList();
                        data.add(chofer.getLogin());
                        data.add(chofer.getPass());
                        data.add(chofer.getEstado());
                        new terminoManager().execute(data);
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();

            }
        });
        // Boton Ocupado
        ocupado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The prompt depends on the current state: "2" means busy, so the question is
                // about becoming free. ocupadoManager sends "inicia" only when the state is "1"
                // and "termina" for any other state.
                String msg = "¿Desea quedar ocupado en la central?";
                if (chofer.getEstado().equals("2")) {
                    msg = "¿Desea volver a quedar disponible?";
                }
                new AlertDialog.Builder(Linares.this)
                        .setTitle("Movil Ocupado")
                        .setMessage(msg)
                        .setIcon(R.drawable.appicon_2)
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ArrayList<String> data4 = new ArrayList();
                                data4.add(chofer.getLogin());
                                data4.add(chofer.getPass());
                                data4.add(chofer.getEstado());
                                new ocupadoManager().execute(data4);

                            }
                        })
                        .create().show();

            }
        });
        // Boton QTH
        QTH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // "SI" opens the zone web view; "NO" hides the QTH button for the rest of this
                // screen's life and shows a refusal; any other value does nothing.
                if (OP.get("MUESTRA_DETALLE_QTH").equals("SI")) {
                    showPopUpQTH();
                } else if (OP.get("MUESTRA_DETALLE_QTH").equals("NO")) {
                    QTH.setVisibility(View.GONE);
                    new AlertDialog.Builder(Linares.this)
                            .setIcon(R.drawable.appicon_2)
                            .setTitle("Detalle Zona")
                            .setMessage("La central no autoriza esta accion")
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            })
                            .create().show();
                }
            }
        });
        // Boton Permiso
        permiso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // As with ocupado, state "3" means a permit is active, so the question is about
                // coming back; permisoManager picks "inicia" only for state "1".
                String msg = "¿Desea pedir un permiso a la central?";
                if (chofer.getEstado().equals("3")) {
                    msg = "¿Desea volver del permiso?";
                }
                new AlertDialog.Builder(Linares.this)
                        .setTitle("Pedir Permiso")
                        .setMessage(msg)
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<String> data3 = new ArrayList();
                                data3.add(chofer.getLogin());
                                data3.add(chofer.getPass());
                                data3.add(chofer.getEstado());
                                new permisoManager().execute(data3);
                            }
                        })
                        .create().show();
            }
        });
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Rotating from -3600 to 0 degrees is ten full turns around the icon's centre over
                // 3000 ms. refresh() is called right away, not when the animation ends.
                RotateAnimation rotate = new RotateAnimation(-3600, 0,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                );
                rotate.setDuration(3000);
                rotate.setRepeatCount(0);
                update.startAnimation(rotate);
                refresh();
            }
        });
    }

    // funcion para refrescar datos y revisar por CARRERA PENDIENTE
    // Revisa y actualiza lo estado de la view.
    public void refresh() {
        // actualiza la informacion desde el fichero.
        new getPosFichero().execute();
        // Runs right after getPosFichero has started and does not wait for it, so the pending-trip
        // check and the service check below use the state stored before the server's answer.
        revisaCarreraPendiente();
        // Keeps UpdateMapaAuto tied to the state: running with state "4" means stop it, not
        // running with any other state means start it, and the other two cases leave it as it is.
        // onMessageEvent repeats this rule.
        if (Utils.isMyServiceRunning(UpdateMapaAuto.class, this)){
            if (chofer.getEstado().equals("4")) {
                Intent termino = new Intent(Linares.this, UpdateMapaAuto.class);
                stopService(termino);
            }
        } else if (!chofer.getEstado().equals("4")) {
            startService(new Intent(Linares.this, UpdateMapaAuto.class));
        }
    }
    //------------------------------- POP UP QTH ---------------------------------------
    public void showPopUpQTH() {
        // custom dialog
        settingsDialog = new Dialog(this);

        // requestFeature has to be called before setContentView; Android does not allow it once
        // content has been added to the window.
        settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_qth, null));

        // set volver boton
        Button volverSettingsButton = settingsDialog.findViewById(R.id.volver_qth);
        volverSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settingsDialog.dismiss();
            }
        });
        WebView wv = settingsDialog.findViewById(R.id.webview);

        // The page is chosen by the vehicle id from the local record and the URL is passed through
        // WebRequest.servidor before loading.
        String URL = "http://203.0.113.10/central/choferesLinares/get_moviles_zona.php?id_movil=" + chofer.getMovil();
        Log.d("Develop", URL);
        wv.loadUrl(WebRequest.servidor(URL));
        settingsDialog.show();

    }

    //-----------------------------------------------------------------------------
    @Subscribe ( threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // ThreadMode.MAIN delivers the event on the UI thread, so this method can build dialogs
        // and start AsyncTasks directly. "cambioEstado" re-reads the position and shows the
        // message; "refresh" and "print" only refresh; any other tipo just shows the message.
        Log.d("Develop", "Mensaje recibido en EsperaDefault.java: " + event.message);
        AlertDialog dialog = null;
        if (event.tipo.equals("cambioEstado")) {

            new getPosFichero().execute();

            // Tipo ALERT
            AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this);
            builder.setTitle("Aviso");
            builder.setIcon(R.drawable.appicon_2);
            builder.setMessage(event.message);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog = builder.create();
            // An exception from show(), such as one thrown when the window can no longer show a
            // dialog, is swallowed, so the message is simply lost.
            try {
                dialog.show();
            } catch (Exception e) { }

        } else if (event.tipo.equals("refresh")) {
            refresh();
        } else  if (event.tipo.equals("print")) {
            refresh();
        } else {
            // Tipo ALERT
            AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this);
            builder.setTitle("Aviso");
            builder.setIcon(R.drawable.appicon_2);
            builder.setMessage(event.message);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {

            }
        }

        // Same service rule as in refresh(), applied after every event whatever its tipo.
        if (Utils.isMyServiceRunning(UpdateMapaAuto.class, this)){
            if (chofer.getEstado().equals("4")) {
                Intent termino = new Intent(Linares.this, UpdateMapaAuto.class);
                stopService(termino);
            }
        } else if (!chofer.getEstado().equals("4")) {
            startService(new Intent(Linares.this, UpdateMapaAuto.class));
        }
    }



    // Muestra en las etiquetas los datos del chofer
    private void setDatosChofer() {
        nombreCentral = findViewById(R.id.nombreCentral);
        codigoChofer = findViewById(R.id.codigoChofer);

        String nombre_chofer;
        // Split nombre chofer
        try {
            // substring(0, 20) throws when the name is shorter than 20 characters, and the catch
            // then keeps the whole name. A 12-character name is shown unchanged; a 25-character
            // one is cut to its first 20.
            nombre_chofer = chofer.getNombre().substring(0, 20);
        } catch (Exception e) {
            nombre_chofer = chofer.getNombre();
        }

        nombreCentral.setText(chofer.getNombreEmp());
        codigoChofer.setText(nombre_chofer);
        TextView cod_movil = findViewById(R.id.cod_movil);
        cod_movil.setText(chofer.getCodigoMovil());

        TextView fichero = findViewById(R.id.fichero);
        // Shows the position as "<pos> de <total>", for example "3 de 12" once TOTAL_GRUPO has
        // come from the server.
        fichero.setText(chofer.getPosFichero() + " de " + TOTAL_GRUPO);

        String titulo = "[M" + chofer.getCodigoMovil() + "] [P: " + chofer.getPosFichero() + " de " + TOTAL_GRUPO + "] [Z:" + GRUPO_ACTUAL + "]";

        // Called last so that the buttons follow the state whose data was just shown.
        setBotones();
    }

    // Setea (Modifica) los botones segun el estado en el que se encuentre el chofer
    public void setBotones() {

        /**
         * Estado:
         *   1 = libre
         *   2 = carrera
         *   3 = permiso
         *   4 = fuera de fichero
         */
        if (chofer.getEstado().equals("1")) // en fichero, esperando carreras
        {
            // The four state blocks are separate ifs on exact strings, so a code other than "1" to
            // "4" leaves every button as it was before.
            terminoTur.setVisibility(View.VISIBLE);
            botoneraOpciones.setVisibility(View.VISIBLE);
            permiso.setVisibility(View.VISIBLE);
            ocupado.setVisibility(View.VISIBLE);
            inicioTurno.setVisibility(View.GONE);

            terminoTur.setText("TERMINA");
            ocupado.setText("OCUPADO");
            permiso.setText("PERMISO");
            tituloPantalla.setText("PANTALLA DE ESPERA");
            tituloPantalla.setBackgroundColor(Color.parseColor("#ff9800"));
        }

        if (chofer.getEstado().equals("2")) // Carrera en curso
        {
            terminoTur.setVisibility(View.GONE);
            botoneraOpciones.setVisibility(View.VISIBLE);
            permiso.setVisibility(View.GONE);
            ocupado.setVisibility(View.VISIBLE);
            inicioTurno.setVisibility(View.GONE);

            // In state "2" the ocupado button is relabelled LIBRE, because ocupadoManager will
            // send "termina" for this state and set it back to "1".
            ocupado.setText("LIBRE");
            tituloPantalla.setText("CARRERA EN CURSO");
            tituloPantalla.setBackgroundColor(Color.parseColor("#ff9800"));
        }

        if (chofer.getEstado().equals("3")) // Permiso activo
        {
            // Only the permiso button shows, as VOLVER; since the state is not "1", permisoManager
            // will send "termina" and return the driver to state "1".
            botoneraOpciones.setVisibility(View.VISIBLE);
            terminoTur.setVisibility(View.GONE);
            permiso.setVisibility(View.VISIBLE);
            ocupado.setVisibility(View.GONE);
            inicioTurno.setVisibility(View.GONE);

            permiso.setText("VOLVER");

            tituloPantalla.setText("PERMISO ACTIVO");
            tituloPantalla.setBackgroundColor(Color.parseColor("#ff9800"));

        }

        if (chofer.getEstado().equals("4")) // Fuera de fichero, turno terminado
        {
            // Out of the queue: only INICIO shows, which leads to ScanMovil to start a new shift.
            terminoTur.setVisibility(View.GONE);
            permiso.setVisibility(View.GONE);
            ocupado.setVisibility(View.GONE);
            botoneraOpciones.setVisibility(View.VISIBLE);
            inicioTurno.setVisibility(View.VISIBLE);

            inicioTurno.setText("INICIO");
            tituloPantalla.setText("INICIAR TURNO");
            tituloPantalla.setBackgroundColor(Color.parseColor("#6d6767"));
            // detiene el servicio UpdateMapaAuto
            if (Utils.isMyServiceRunning(UpdateMapaAuto.class, this)){
                // Inside this block the state is always "4", so the net effect is to stop
                // UpdateMapaAuto when it is running.
                if (chofer.getEstado().equals("4")) {
                    Intent termino = new Intent(Linares.this, UpdateMapaAuto.class);
                    stopService(termino);
                }
            } else if (!chofer.getEstado().equals("4")) {
                startService(new Intent(Linares.this, UpdateMapaAuto.class));
            }
        }
    }

    // Asignamos las acciones de la botonera inferior segun el modo de trabajo de Linares
    public void addListenerBotonera() {
        // The first three buttons leave this screen: each sets comprobar to false, stops the loop
        // and finishes. The order of these steps differs between them, but all run in the same
        // click.
        Button tarifario = findViewById(R.id.tarifario);
        Button movimientos = findViewById(R.id.movimientos);
        Button carreras = findViewById(R.id.lista_carreras);
        Button cerrar = findViewById(R.id.cerrar_sesion);

        tarifario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // para que no revise carreras
                comprobar = false;
                startActivity(new Intent(Linares.this, Tarifario.class));
                handler.removeCallbacks(run);
                finish();
            }
        });

        movimientos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Linares.this, LogViewer.class));
                finish();
                handler.removeCallbacks(run);

                // para que no revise carreras
                comprobar = false;
            }
        });

        carreras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Linares.this, ListadoCarreras.class));
                finish();
                handler.removeCallbacks(run);

                // para que no revise carreras
                comprobar = false;
            }
        });

        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is closed after confirmation: CerrarSesion gets its own copy of
                // login and pass, so the local driver record can be deleted at once, before the
                // server answers.
                AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this);
                builder.setTitle("Cerrar Sesion");
                builder.setIcon(R.drawable.appicon_2);
                builder.setMessage("¿Desea terminar el turno y cerrar sesion?");
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ArrayList<String> data = new ArrayList();
                        data.add(chofer.getLogin());
                        data.add(chofer.getPass());
                        data.add(chofer.getEstado());
                        new CerrarSesion().execute(data);

                        // borramos chofer
                        chofer.deleteChofer(bd);

                        startActivity(new Intent(Linares.this, Splash.class));
                        handler.removeCallbacks(run);
                        finish();
                    }

                });

                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            }
        });
        // Starts UpdateMapaAuto if it is not already running; setBotones and refresh stop it again
        // later when the state is "4".
        if (!Utils.isMyServiceRunning(UpdateMapaAuto.class, this)){
            startService(new Intent(Linares.this, UpdateMapaAuto.class));
        }
    }

    @Override
    public void onBackPressed() {
        // "No" has a null listener and only closes the dialog. "Yes" stops the loop, finishes the
        // activity and stops UpdateMapaAuto if it runs.
        new AlertDialog.Builder(this)
                .setTitle("Salir")
                .setMessage("¿Estás seguro que deseas salir?")
                .setNegativeButton(android.R.string.no, null)
                .setIcon(R.drawable.appicon_2)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.removeCallbacks(run);
                        finish();
                        if (Utils.isMyServiceRunning(UpdateMapaAuto.class, Linares.this)){
                            Intent termino = new Intent(Linares.this, UpdateMapaAuto.class);
                            stopService(termino);
                        }
                    }
                })
                .create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Develop", "onResume");
        // inicia el auto update
        handler.removeCallbacks(run);
        run.run();
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSDisabledAlertToUser();
        }
        // Starts UpdateMapaAuto on every resume whatever the state; in state "4" the following
        // refresh() stops it again.
        if (!Utils.isMyServiceRunning(UpdateMapaAuto.class, this)){
            startService(new Intent(Linares.this, UpdateMapaAuto.class));
        }
    }

    /**
     * Sends action=cierra_sesion. Whatever the reply, onPostExecute only stops UpdateMapaAuto; the
     * local record has already been deleted by the click handler.
     */
    private class CerrarSesion extends AsyncTask<ArrayList<String>, Void, Void> {
        ProgressDialog pDialog;
        String accion = "";
        String DATA = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            // Building Parameters
            ArrayList<String> data = params[0];

            WebRequest webreq = new WebRequest();

            String URL = "http://203.0.113.10/central/choferesLinares/movimientos/turno.php?" +
                    "login=" + Uri.encode(data.get(0)) + "&pass=" + Uri.encode(data.get(1)) +
                    "&action=cierra_sesion";

            // Logs the URL only up to "&pass=", so the encoded password is not written to the log.
            Log.d("Develop", URL.substring(0, URL.indexOf("&pass=")));

            // Making a request to url and getting response
            try {
                DATA = webreq.makeWebServiceCall(URL, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (Utils.isMyServiceRunning(UpdateMapaAuto.class, Linares.this)){
                Intent termino = new Intent(Linares.this, UpdateMapaAuto.class);
                stopService(termino);
            }
        }
    }

    // conexion con el boton Termino de Turno
    private class terminoManager extends AsyncTask<ArrayList<String>, Void, Void> {
        ProgressDialog pDialog;
        String accion = "";
        String DATA = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display progress dialog
            masterDialog.setMessage("Actualizando");
            masterDialog.setCancelable(true);
            masterDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            // Building Parameters
            ArrayList<String> data = params[0];

            WebRequest webreq = new WebRequest();

            String URL = "http://203.0.113.10/central/choferesLinares/movimientos/turno.php?" +
                    "login=" + Uri.encode(data.get(0)) + "&pass=" + Uri.encode(data.get(1));

            Log.d("Develop", URL.substring(0, URL.indexOf("&pass=")));

            // Making a request to url and getting response
            try {
                DATA = webreq.makeWebServiceCall(URL, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // On "true", position, vehicle code and vehicle id become "-" and the state
                // becomes "4", the same values processConsultaFichero writes when the server
                // reports state "4".
                masterDialog.dismiss();
                // updating UI from Background Thread
                if (DATA.equals("true")){
                    // cambia el nuevo estado
                    chofer.setPosFichero("-");
                    chofer.setEstado("4");
                    chofer.setCodigoMovil("-");
                    chofer.setMovil("-");
                    chofer.updateChofer(bd);

                    // Seteamos los nuevos campos y por consecuencia quedan en pantalla
                    setDatosChofer();

                    setBotones();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this);
                    builder.setTitle("Error");
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.appicon_2);
                    builder.setMessage(DATA);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }

                // quitamos el location update en service por estar fuera de fichero.
                if (Utils.isMyServiceRunning(UpdateMapaAuto.class, Linares.this)){
                    // Runs after both the success and the error branch, so the location service
                    // stops even when the server refused.
                    Intent termino = new Intent(Linares.this, UpdateMapaAuto.class);
                    stopService(termino);
                }

            } catch (Exception e) {
                // Vamos mostrar un mensaje para que se conecte a internet.
                AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this)
                        .setTitle("Problema de Conexion")
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon_2)
                        .setMessage("Hubo un problema al intentar conectarse a Internet.")
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Detener auto update
                                handler.removeCallbacks(run);
                                // Cerrar app
                                finish();
                            }
                        })
                        .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // reinicia la conexion denuevo
                                ArrayList<String> data2 = new ArrayList();
                                data2.add(chofer.getLogin());
                                data2.add(chofer.getPass());
                                data2.add(chofer.getEstado());
                                new terminoManager().execute(data2);
                            }
                        });
                builder.create().show();
            }
        }
    }


    // conexion con el boton Ocupado
    private class ocupadoManager extends AsyncTask<ArrayList<String>, Void, Void> {
        ProgressDialog pDialog;
        String accion = "";
        String DATA = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display progress dialog
            masterDialog.setMessage("Actualizando");
            masterDialog.setCancelable(true);
            masterDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            // Building Parameters
            ArrayList<String> data = params[0];

            WebRequest webreq = new WebRequest();

            // Picks the action from the state sent with the click: "1" (free) gives "inicia", any
            // other state gives "termina". State "2" therefore sends "termina", and a "true" reply
            // turns it into "1".
            if (data.get(2).equals("1")){
                accion = "inicia";
            }else{
                accion = "termina";
            }
            String URL = "http://203.0.113.10/central/choferesLinares/movimientos/ocupado.php?" +
                    "login=" + Uri.encode(data.get(0)) + "&pass=" + Uri.encode(data.get(1)) +
                    "&id_emp=" + chofer.getId_emp() + "&accion=" + accion;

            Log.d("Develop", URL.substring(0, URL.indexOf("&pass=")));

            // Making a request to url and getting response
            try {
                DATA = webreq.makeWebServiceCall(URL, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                masterDialog.dismiss();
                // updating UI from Background Thread
                if (DATA.equals("true")){
                    // Only an exact "true" changes the state: "inicia" stores "2" (busy),
                    // "termina" stores "1" (free). The record is saved and the screen is redrawn.
                    if (accion.equals("inicia")){
                        // chofer ocupado
                        chofer.setEstado("2");
                    }else{
                        // chofer libre
                        chofer.setEstado("1");
                    }
                    chofer.updateChofer(bd);
                    setDatosChofer();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this);
                    builder.setTitle("Error");
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.appicon_2);
                    builder.setMessage(DATA);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
            } catch (Exception e) {
                // Vamos mostrar un mensaje para que se conecte a internet.
                AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this)
                        .setTitle("Problema de Conexion")
                        .setCancelable(false)
                        .setIcon(R.drawable.appicon_2)
                        .setMessage("Hubo un problema al intentar conectarse a Internet.")
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // reinicia la conexion denuevo
                                ArrayList<String> data2 = new ArrayList();
                                data2.add(chofer.getLogin());
                                data2.add(chofer.getPass());
                                data2.add(chofer.getEstado());
                                new ocupadoManager().execute(data2);
                            }
                        });
                builder.create().show();
            }
        }
    }

    // conexion con el boton Permiso
    private class permisoManager extends AsyncTask<ArrayList<String>, Void, Void> {

        String accion = "";
        String DATA = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            masterDialog.setMessage("Actualizando");
            masterDialog.setCancelable(true);
            masterDialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            // Building Parameters
            ArrayList<String> data = params[0];

            WebRequest webreq = new WebRequest();

            // The same rule as ocupadoManager: state "1" sends "inicia" and becomes "3" on
            // success, and any other state sends "termina" and becomes "1". setBotones shows the
            // permiso button only in states "1" and "3".
            if (data.get(2).equals("1")){
                accion = "inicia";
            }else{
                accion = "termina";
            }
            String URL = "http://203.0.113.10/central/choferesLinares/movimientos/permiso.php?" +
                    "login=" + Uri.encode(data.get(0)) + "&pass=" + Uri.encode(data.get(1)) +
                    "&accion=" + accion;

            Log.d("Develop", URL.substring(0, URL.indexOf("&pass=")));

            // Making a request to url and getting response
            try {
                DATA = webreq.makeWebServiceCall(URL, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                masterDialog.dismiss();
                // updating UI from Background Thread
                if (DATA.equals("true")){
                    if (accion.equals("inicia")){
                        // chofer en permiso
                        chofer.setEstado("3");
                    }else{
                        // chofer libre
                        chofer.setEstado("1");
                    }
                    // The new state is saved before setDatosChofer, which redraws from the same
                    // Chofer instance.
                    chofer.updateChofer(bd);
                    setDatosChofer();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this);
                    builder.setTitle("Error");
                    builder.setIcon(R.drawable.appicon_2);
                    builder.setMessage(DATA);
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
            } catch (Exception e) {
                // Vamos mostrar un mensaje para que se conecte a internet.
                AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this)
                        .setTitle("Problema de Conexion")
                        .setIcon(R.drawable.appicon_2)
                        .setMessage("Hubo un problema al intentar conectarse a Internet.")
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // reinicia la conexion denuevo
                                ArrayList<String> data2 = new ArrayList();
                                data2.add(chofer.getLogin());
                                data2.add(chofer.getPass());
                                data2.add(chofer.getEstado());
                                new permisoManager().execute(data2);
                            }
                        });
                builder.create().show();
            }
        }
    }

    //conexion Cambio de Grupo y Zona
    private class CambioZona extends AsyncTask<Void, Void, Void> {

        String accion = "";
        String DATA = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display progress dialog
            masterDialog.setMessage("Actualizando");
            masterDialog.setCancelable(true);
            masterDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            WebRequest webreq = new WebRequest();

            // Spaces are removed from the chosen group name before it goes into the URL, so "Zona
            // 2" is sent as "Zona2".
            String grupo = GRUPO_ACTUAL.replace(" ", ""); // Grupo Actual.
            String URL = "http://203.0.113.10/central/choferesLinares/movimientos/updateGrupo.php?" +
                    "id_emp=" + chofer.getId_emp() + "&id_movil=" + chofer.getMovil() + "&grupo=" + grupo;

            Log.d("Develop", URL);

            // Making a request to url and getting response
            try {
                DATA = webreq.makeWebServiceCall(URL, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The position is read again whatever the reply. "false" and "no_permission" each
                // get their own error text; any other reply counts as success and is shown as the
                // new group name.
                masterDialog.dismiss();

                // Actualizamos fichero
                new getPosFichero().execute();

                // updating UI from Background Thread
                if (DATA.equals("false")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this);
                    builder.setTitle("Error");
                    builder.setIcon(R.drawable.appicon_2);
                    builder.setMessage("Ocurrió un error al cambiar de Grupo o Zona. Intentelo nuevamente.");
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                } else if (DATA.equals("no_permission")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this);
                    builder.setTitle("Error");
                    builder.setIcon(R.drawable.appicon_2);
                    builder.setMessage("La central no admite el cambio de Grupo o Zona.");
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }else {
                    new AlertDialog.Builder(Linares.this)
                            .setTitle("Ok")
                            .setIcon(R.drawable.appicon_2)
                            .setMessage("Se cambio al Grupo o Zona " + DATA)
                            .setPositiveButton(android.R.string.yes, null)
                            .create().show();
                }
            } catch (Exception e) {
                // Vamos mostrar un mensaje para que se conecte a internet.
                AlertDialog.Builder builder = new AlertDialog.Builder(Linares.this)
                        .setTitle("Problema de Conexion")
                        .setIcon(R.drawable.appicon_2)
                        .setMessage("Hubo un problema al intentar conectarse a Internet.")
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // reinicia la conexion denuevo
                                new CambioZona().execute();

                            }
                        });
                builder.create().show();
            }
        }
    }

    // Obtiene la posicion en el fichero y los grupos
    private class getPosFichero extends AsyncTask<Void, Void, Void> {

        String DATA;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Making a request to url and getting response
            try {
                WebRequest webreq = new WebRequest();

                // The position is asked for by driver, vehicle and company ids taken from the
                // local record.
                String URL = "http://203.0.113.10/central/choferesLinares/getPosFichero.php?id_chofer=" + chofer.getId_chofer() + "&id_movil=" + chofer.getMovil() + "&id_emp=" + chofer.getId_emp();

                Log.d("Develop", URL);

                DATA = webreq.makeWebServiceCall(URL, 1);

            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }
            try {
                // Runs on the background thread even when the request threw and DATA is still
                // null; the list then holds only the placeholder. A JSONException here is only
                // printed.
                processConsultaFichero(DATA);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner gets the list just built and is put back on the "Selecciona"
            // placeholder; setDatosChofer then shows the new position, total and buttons.
            zonas.setItems(GRUPOS);
            zonas.setSelectedIndex(0);
            try {
                setDatosChofer();

            } catch (Exception e) {

            }
        }
    }

    private void initializeData() {
    }

    /**
     * The activity itself is never registered with a LocationManager here, only
     * mLocationListeners, so these four callbacks receive nothing.
     */
    @Override
    public void onLocationChanged(Location location) {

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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMensajeNuevaCarrera(MensajeNuevaCarrera message) {
        Log.d("Develop", "onMensajeNuevaCarrera(738) - REVISADO: " + REVISADO);
        Log.d("Develop", "onMensajeNuevaCarrera(738) - primeraInstancia: " + primeraInstancia);

        // Acts on the first new-trip message only. Unregistering removes this object from EventBus
        // completely, so onMessageEvent stops getting events as well. It then vibrates for 100 ms
        // and checks pending trips.
        if (!REVISADO){
            EventBus.getDefault().unregister(this);
            REVISADO = true;
            Log.d("Develop", "onMensajeNuevaCarrera - REVISADO = TRUE");
            Log.d("Develop", "EsperaDefault.java: onMensajeNuevaCarrera: " + message.toString());
            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);

            revisaCarreraPendiente();
        }


    }
    /**
     * The server reply is parsed as the trip id; a non-numeric id throws NumberFormatException
     * before the try, and getCarreraPendiente's catch turns it into the "Error de Red" toast. New
     * rows start with estado 1, which means not yet accepted. Returns false only when insert
     * throws.
     */
    public boolean insertCarreraPendiente(SQLiteDatabase db, String _id) {
        boolean retorna = true;
        ContentValues registro = new ContentValues();
        registro.put("id", Integer.parseInt(_id));
        registro.put("estado", 1); // por defecto.
        try {
            db.insert("carreras_pendientes", null, registro);
            Log.d("Develop", "CarreraPendienteInsertada: " + registro.toString());

        } catch(Exception e) {
            Log.d("Develop", e.toString());
            retorna = false;
        }
        return retorna;
    }

    /**
     * Returns the row with the lowest id as [id, estado] strings, or null when the table is empty.
     * The cursor is closed on both paths.
     */
    public static ArrayList<String> getCarreraPendienteBD(SQLiteDatabase bd) {
        // devuelve la primera carrera pendiente de la BD
        String sql =  "select id, estado from carreras_pendientes order by id asc";
        Cursor fila = bd.rawQuery(sql, null);

        ArrayList<String> carreraPendiente = new ArrayList();
        if (fila.moveToFirst()) { //si hay un dato devuelve true, si esta libre devuele false
            carreraPendiente.add(fila.getString(0));
            carreraPendiente.add(fila.getString(1));

            fila.close();

        } else {
            fila.close();
            return null;
        }
        return carreraPendiente;
    }

    /**
     * The local table is checked first; only when it is empty and the driver is not out of the
     * queue (state "4") is the server asked for a pending trip.
     */
    public void revisaCarreraPendiente(){
        // revisa si existe o no una carrera pendiente
        ArrayList<String> carreraPendiente = getCarreraPendienteBD(bd);
        if (carreraPendiente != null){ // si existe
            Log.d("Develop", "revisaCarreraPendiente [bd_local] - carreraPendiente != null");
            Log.d("Develop", "revisaCarreraPendiente [bd_local] - carreraPendiente: " + carreraPendiente.toString());
            // Saved here so that getDataCarrera, which runs later on the UI thread, knows whether
            // the trip was waiting to be accepted or already accepted.
            estadoPendiente = carreraPendiente.get(1);

            String idCarrera = carreraPendiente.get(0);
            ArrayList<String> data = new ArrayList();
            data.add(idCarrera);
            new getDataCarrera().execute(data);

        } else {
            Log.d("Develop", "SIN Carrera pendiente: ");
            if(!chofer.getEstado().equals("4")){
                // A propósito, verifica si hay una carrera pendiente en el servidor.
                new getCarreraPendiente().execute();
            }
        }
    }


    /**
     * The update has no WHERE clause, so every row in carreras_pendientes gets the new estado.
     */
    public static void updateEstadoCarreraPendiente(SQLiteDatabase bd, String nuevoEstado) {
        bd.execSQL("update carreras_pendientes set estado=?", new Object[]{nuevoEstado});
    }


    /**
     * Reads posFichero, estado_turno, codigo_movil, id_movil, grupo_actual, total_grupo and the
     * grupos array from the reply. getString throws JSONException when a key is missing; keys read
     * before the missing one have already been assigned, so GRUPO_ACTUAL can change while the
     * group list keeps only its placeholder.
     */
    private void processConsultaFichero(String DATA) throws JSONException {

        // LIMPIAR EL ARRAY
        GRUPOS = new ArrayList<>();
        // A new list on every call, so the groups of the previous reply never remain.
        GRUPOS.add("Selecciona");

        // Crear JSON Object
        if (DATA != null){
            JSONObject jsnobject = new JSONObject(DATA);
            String posFichero   = jsnobject.getString("posFichero");
            String estado_turno = jsnobject.getString("estado_turno");
            String codigo_movil = jsnobject.getString("codigo_movil");
            String id_movil     = jsnobject.getString("id_movil");
            GRUPO_ACTUAL        = jsnobject.getString("grupo_actual");
            TOTAL_GRUPO         = jsnobject.getString("total_grupo");
            JSONArray configZOracle= jsnobject.getJSONArray("grupos");

            // verificamos si sacamos o añadimos.
            if (!estado_turno.equals("4")) {
                // Any state other than "4" copies the server values into the local record. State
                // "4" blanks position, vehicle code and vehicle id to "-" instead.
                chofer.setPosFichero(posFichero);
                chofer.setEstado(estado_turno);
                chofer.setCodigoMovil(codigo_movil);
                chofer.setMovil(id_movil);
                chofer.updateChofer(bd);
            } else {
                chofer.setPosFichero("-");
                chofer.setEstado("4");
                chofer.setCodigoMovil("-");
                chofer.setMovil("-");
                chofer.updateChofer(bd);
            }

            // Each array element is added by its toString() after the placeholder; for ["A","B"]
            // the list becomes Selecciona, A, B.
            for (int i = 0; i < configZOracle.length(); i++) {
                String grupo  = configZOracle.get(i).toString();
                GRUPOS.add(grupo);
            }
        }
    }

    // Consulta en el servidor si hay una carrera pendiente y la guarda en la BD local
    private class getCarreraPendiente extends AsyncTask<Void, Void, Void> {
        String DATA;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // cancel(true) in onPreExecute marks the task as cancelled, and AsyncTask then never
            // calls onPostExecute, so no trip is stored or opened.
            if (REFER.equals("SPLASH")){
                if (comprobar == false){
                    cancel(true);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                WebRequest webreq = new WebRequest();
                String URL = "http://203.0.113.10/central/choferesLinares/carreras/getCarrerasPendientes.php?login=" + Uri.encode(chofer.getLogin()) + "&pass=" + Uri.encode(chofer.getPass()) + "&celular=SI" + "&id_chofer=" + chofer.getId_chofer() + "&id_movil=" + chofer.getMovil();
                Log.d("Develop", "getCarreraPendiente: " + URL.substring(0, URL.indexOf("&pass=")));
                // Making a request to url and getting response
                DATA = webreq.makeWebServiceCall(URL, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Any reply other than "no-data" is taken as a trip id and stored. If the request
                // threw, DATA is null, and the resulting exception ends in the "Error de Red"
                // toast.
                if (!DATA.equals("no-data")) { // si hay una carrera pendiente.
                        boolean respuesta = insertCarreraPendiente(bd, DATA);
                        if (respuesta){
                            // revisamos y devolvemos la posible carrera pendiente.
                            ArrayList <String>  carreraPendiente = getCarreraPendienteBD(bd);
                            if (carreraPendiente != null){
                                Log.d("Develop", "Carrera pendiente: " + carreraPendiente.toString());
                                estadoPendiente = carreraPendiente.get(1);
                                // obtener los datos de la carrera desde el servidor.
                                String idCarrera = carreraPendiente.get(0);
                                ArrayList<String> data = new ArrayList();
                                data.add(idCarrera);
                                new getDataCarrera().execute(data);
                            }

                        }
                }
            } catch (Exception e) {
                // no se muestra un dialogo; solo un aviso para verificar conexion internet.
                Toast.makeText(Linares.this, "Error de Red",
                        Toast.LENGTH_SHORT).show();

            }
        }
    }

    private class getDataCarrera extends AsyncTask<ArrayList<String>, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute; it stays null when the reply could not
         * be parsed.
         */
        MensajeNuevaCarrera mc = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                masterDialog.setMessage("Obteniendo datos ... ");
                masterDialog.setCancelable(true);
                masterDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            // Building Parameters
            ArrayList<String> data = params[0];

            WebRequest webreq = new WebRequest();
            // parametros v3: id_carrera, id_chofer, id_movil
            String URL = "http://203.0.113.10/central/choferesLinares/carreras/getDataCarrera_V3.php?" +
                    "id_carrera=" + data.get(0) + "&id_chofer=" + chofer.getId_chofer() + "&id_movil=" + chofer.getMovil();
            Log.d("Develop", URL);

            // Making a request to url and getting response
            String DATA = "";
            try {
                DATA = webreq.makeWebServiceCall(URL, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }

            // Crear mensaje
            try {
                // A JSONException leaves the field null, and onPostExecute then only dismisses the
                // progress dialog.
                mc = MensajeNuevaCarrera.ParseJSONIntent(DATA);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Develop", e.getMessage().toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                masterDialog.dismiss();
                if (mc != null){
                    Log.d("Develop", "mc.getEstado_carrera(): " + mc.getEstado_carrera() + " - OP.get(\"TERMINO_AUTOMATICO\"): " + OP.get("TERMINO_AUTOMATICO"));
                    // The trip is opened when the server's estado_carrera is "1" or "2", or when
                    // TERMINO_AUTOMATICO is "SI"; otherwise the pending rows are deleted through
                    // Utils.borrarCarreraPendiente.
                    if (mc.getEstado_carrera().equals("1") || mc.getEstado_carrera().equals("2") || OP.get("TERMINO_AUTOMATICO").equals("SI")){
                        // estadoPendiente "1" means not yet accepted: the phone vibrates for 500
                        // ms, the local row is marked "2" and AceptaCarrera opens. "2" opens
                        // EnCamino. Any other value opens AceptaCarrera without vibration or a
                        // table update. Each branch passes the trip as Gson JSON with REFER,
                        // unregisters from EventBus, stops the loop and finishes.
                        if (estadoPendiente.equals("1")){
                            // si es pendiente a aceptar estado = 1
                            // llama a acepta carrera.
                            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                            // Marking the row first means that if this screen later finds the same
                            // row again, it opens EnCamino instead of AceptaCarrera.
                            updateEstadoCarreraPendiente(bd, "2");
                            Intent nc = new Intent(Linares.this, AceptaCarrera.class);
                            Log.d("Develop", "Acepta carrera iniciado en estadoPendiente. Primer IF");
                            nc.putExtra("JSON_CARRERA", new Gson().toJson(mc));
                            nc.putExtra("refer", REFER);
                            startActivity(nc);
                            EventBus.getDefault().unregister(Linares.this);
                            handler.removeCallbacks(run);
                            finish();
                        } else if (estadoPendiente.equals("2")){
                            // si es pendiente a aceptada con estado = 2
                            // llamar a EnCamino
                            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                            Intent nc = new Intent(Linares.this, EnCamino.class);
                            nc.putExtra("JSON_CARRERA", new Gson().toJson(mc));
                            nc.putExtra("refer", REFER);
                            startActivity(nc);
                            EventBus.getDefault().unregister(Linares.this);
                            handler.removeCallbacks(run);
                            finish();
                        } else{
                            // cualquier otro estado pendiente llama a acepta carrera.
                            Intent nc = new Intent(Linares.this, AceptaCarrera.class);
                            nc.putExtra("JSON_CARRERA", new Gson().toJson(mc));
                            nc.putExtra("refer", REFER);
                            startActivity(nc);
                            EventBus.getDefault().unregister(Linares.this);
                            handler.removeCallbacks(run);
                            finish();

                        }
                    } else { // estado_carrera > 2
                        // borrar carrera de bd_local.
                        Utils.borrarCarreraPendiente(bd);
                    }
                }
            } catch (Exception e) {
                Toast.makeText(Linares.this, "Error de Red",
                        Toast.LENGTH_SHORT).show();

            }
        }
    }

    // envia el token FCM al servidor
    private class setToken extends AsyncTask<ArrayList<String>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {
            // Building Parameters
            ArrayList<String> data = params[0];

            WebRequest webreq = new WebRequest();
            // The token and the credentials are URL-encoded; the reply is discarded and failures
            // are only logged.
            String URL = "http://203.0.113.10/central/choferesLinares/set_token.php?" +
                    "login=" + Uri.encode(data.get(0)) +
                    "&pass=" + Uri.encode(data.get(1)) +
                    "&token=" + Uri.encode(data.get(2));

            // Making a request to url and getting response
            try {
                webreq.makeWebServiceCall(URL, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
