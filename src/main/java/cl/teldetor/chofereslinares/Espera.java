/*
 * Runs the waiting screen for the logged-in chofer: it shows posFichero, the zone list and the
 * buttons that fit the chofer's estado, and opens another screen once a carrera pendiente is
 * found. Server calls report back through WebCallCallback instances. These change the shared
 * chofer object, save it with updateChofer into the local database opened in onCreate, and redraw
 * through setDatosChofer and setBotones. Carreras pendientes go through the local
 * carreras_pendientes table first: revisaCarreraPendiente reads it, asks the server only when it
 * is empty, and procesarDataCarrera picks AceptaCarrera or EnCamino from the stored estado. A
 * repeating Handler task, EventBus messages and the update button all lead into refresh, which
 * also starts or stops the UpdateMapaAuto service by estado. onCreate has to run first, since it
 * sets bd, chofer, parametro, handler and run, which every later callback reads.
 */
package cl.teldetor.chofereslinares;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.MensajeNuevaCarrera;
import cl.teldetor.chofereslinares.ClasesApp.MessageEvent;
import cl.teldetor.chofereslinares.ClasesApp.Parametro;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.CheckVersion;
import cl.teldetor.chofereslinares.ClassesMain.Utils;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.Listados.ListadoCarreras;
import cl.teldetor.chofereslinares.Listados.LogViewer;
import cl.teldetor.chofereslinares.Listados.Tarifario;
import cl.teldetor.chofereslinares.Services.UpdateMapaAuto;
import cl.teldetor.chofereslinares.webCalls.CambioZona;
import cl.teldetor.chofereslinares.webCalls.CerrarSesion;
import cl.teldetor.chofereslinares.webCalls.GetCarreraPendiente;
import cl.teldetor.chofereslinares.webCalls.GetDataCarrera;
import cl.teldetor.chofereslinares.webCalls.GetPosFichero;
import cl.teldetor.chofereslinares.webCalls.OcupadoManager;
import cl.teldetor.chofereslinares.webCalls.PermisoManager;
import cl.teldetor.chofereslinares.webCalls.SetToken;
import cl.teldetor.chofereslinares.webCalls.TerminoManager;
import cl.teldetor.chofereslinares.webCalls.WebCallCallback;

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
 * The activity implements android.location.LocationListener itself, but the four callbacks it
 * overrides directly are empty; location fixes reach this screen only through the inner
 * LocationListener instances that onCreate registers.
 */
public class Espera extends AppCompatActivity implements android.location.LocationListener {

    /**
     * Spinner items rebuilt by processConsultaFichero on each fichero response; index 0 is always
     * the "Selecciona" placeholder, which the spinner listener ignores.
     */
    public ArrayList<String> GRUPOS;
    public MaterialSpinner zonas;
    public SQLiteDatabase bd;
    public Chofer chofer;
    /**
     * Copy of the estado column of the local pending row, set by revisaCarreraPendiente or
     * solicitarCarreraPendiente just before solicitarDataCarrera. procesarDataCarrera branches on
     * "1", "2" or anything else, so the initial "0" takes the last branch.
     */
    public String estadoPendiente = "0";
    public TextView nombreCentral, codigoChofer, tituloPantalla, codigoMovil;
    public Button inicioTurno, terminoTur, permiso, ocupado, QTH, denuncia;
    /**
     * Value of the "refer" extra from the starting Intent, passed on unchanged to AceptaCarrera or
     * EnCamino; it stays empty when the extra is absent.
     */
    public String REFER = "";
    public ImageView update;
    public LinearLayout botoneraOpciones;
    /**
     * Settings are read from parametro by key: TIEMPO_AUTO_UPDATE for the refresh period,
     * MUESTRA_DETALLE_QTH for the QTH button and TERMINO_AUTOMATICO in procesarDataCarrera.
     */
    public Parametro parametro;
    /**
     * run calls refresh and then reposts itself, so handler keeps one repeating chain until
     * removeCallbacks(run) is called, which the finishing paths and onDestroy do.
     */
    public Handler handler;
    public Runnable run;
    /**
     * One progress dialog shared by mostrarMasterDialog and ocultarMasterDialog for every request
     * that waits on the server.
     */
    public ProgressDialog masterDialog;
    public Dialog settingsDialog;
    /**
     * GRUPO_ACTUAL comes from the fichero response and is overwritten by a spinner pick before
     * solicitarCambioZona sends it. TOTAL_GRUPO is only shown after posFichero and is empty until
     * the first fichero response.
     */
    public String GRUPO_ACTUAL = "", TOTAL_GRUPO = "";
    /**
     * Guard for onMensajeNuevaCarrera, so that only the first MensajeNuevaCarrera this instance
     * receives is handled.
     */
    public boolean REVISADO = false;
    public boolean primeraInstancia = true;
    public boolean comprobar = true;
    /**
     * Passed to requestLocationUpdates as the minimum time between updates in milliseconds (10)
     * and the minimum distance in metres (2).
     */
    private static final int LOCATION_INTERVAL = 10;
    private static final float LOCATION_DISTANCE = 2f;

    public Espera() {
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

    /**
     * Keeps the latest fix from one provider. Both instances also write the shared mainLocation,
     * lat and lon, so those fields hold whichever provider reported last.
     */
    public class LocationListener implements android.location.LocationListener {
        public Location mLastLocation;

        public LocationListener(String provider) {
            // Starts from an empty Location for the provider, so mLastLocation.set always has an
            // object to copy into.
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            mLastLocation.set(location);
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

    public boolean datos_enviados = false;
    public boolean envia_datos = false;

    private void initializeData() {

    }

    public LocationManager manager;
    /**
     * Index 0 listens to GPS and index 1 to the network provider. onCreate registers them and
     * onDestroy removes them by these indexes, so the order must stay as it is.
     */
    public LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };
    public Location mainLocation = new Location("");
    /**
     * Both stay 0 until the first fix reaches one of the listeners.
     */
    public Double lat = 0d;
    public Double lon = 0d;

    /**
     * Separate LocationManager, taken from the application context, used for the listener
     * registrations; manager above serves the GPS enabled checks in onCreate and onResume.
     */
    private LocationManager mLocationManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar can return null, which requireNonNull turns into an exception caught
        // here, so a theme without an action bar does not stop onCreate.
        try {
            Objects.requireNonNull(getSupportActionBar()).hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_linares);
        Log.d("Develop", "------------------ ON CREATE EN LINARES.JAVA ------------------");
        new CheckVersion(this);
        // The database version comes from the database_version string resource, which must parse
        // as an integer for parseInt.
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null, Integer.parseInt(this.getString(R.string.database_version)));
        bd = admin.getWritableDatabase();
        // chofer is loaded once from the local database here. After that, this screen changes it
        // in memory and writes it back with updateChofer after each change.
        chofer = Chofer.getChofer(bd);
        masterDialog = new ProgressDialog(this);
        parametro = new Parametro(getApplicationContext());

        // A missing "refer" extra gives null, so toString throws and the catch leaves REFER as it
        // was initialised.
        try {
            REFER = this.getIntent().getStringExtra("refer").toString();
        } catch (Exception e) {
            Log.d("Develop", "no REFER");
        }

        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        inicioTurno = findViewById(R.id.inicioTurno);
        terminoTur = findViewById(R.id.terminoTur);
        permiso = findViewById(R.id.permiso);
        ocupado = findViewById(R.id.ocupado);
        QTH = findViewById(R.id.QTH);
        update = findViewById(R.id.update);
        botoneraOpciones = findViewById(R.id.botoneraOpciones);
        tituloPantalla = findViewById(R.id.tituloPantalla);
        zonas = findViewById(R.id.zonas);
        // Picking any entry other than the placeholder stores it in GRUPO_ACTUAL and asks the
        // server to move the chofer there; selecting the placeholder does nothing.
        zonas.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                if (!item.equals("Selecciona")) {
                    GRUPO_ACTUAL = item;
                    solicitarCambioZona();
                }
            }
        });
        handler = new Handler();
        // Each run calls refresh and then schedules itself again after TIEMPO_AUTO_UPDATE seconds.
        // For example, a value of "30" gives 30 * 1000 = 30000 ms between runs.
        run = new Runnable() {
            @Override
            public void run() {
                Log.d("Develop", "AutoUpdate");
                refresh();
                handler.postDelayed(this, (Integer.parseInt(parametro.get("TIEMPO_AUTO_UPDATE")) * 1000));
            }
        };
        // setDatosChofer must come after the findViewById calls above, because setBotones changes
        // the visibility and text of those buttons and of tituloPantalla.
        setDatosChofer();
        addButtonListener();
        addListenerBotonera();
        // Sends the chofer's login and pass together with the current Firebase instance token
        // through SetToken.
        solicitarSetToken();

        // Registration is what lets onMessageEvent and onMensajeNuevaCarrera receive events. It
        // lasts until onMensajeNuevaCarrera, procesarDataCarrera or onDestroy unregisters this
        // activity.
        EventBus.getDefault().register(this);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            showGPSDisabledAlertToUser();

        // startService on a service that is already running delivers another start command, so the
        // service is only started when Utils reports it is not running.
        if (!Utils.isMyServiceRunning(UpdateMapaAuto.class, this))
            startService(new Intent(this, UpdateMapaAuto.class));

        if (mLocationManager == null)
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // The network and GPS registrations are tried separately, so a failure on one, such as a
        // SecurityException when location permission is not granted or an unknown provider, does
        // not stop the other.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.d("Develop", ex.getMessage().toString());
        } catch (IllegalArgumentException ex) {
            Log.d("Develop", ex.getMessage().toString());
        } catch (Exception ex) {
            Log.d("Develop", ex.getMessage().toString());
        }

        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.d("Develop", ex.getMessage().toString());
        } catch (IllegalArgumentException ex) {
            Log.d("Develop", ex.getMessage().toString());
        } catch (Exception ex) {
            Log.d("Develop", ex.getMessage().toString());
        }

    }

    @Override
    public void onPause() {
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
        // Removing run stops the refresh chain from calling refresh on a destroyed activity.
        // Removing both listeners stops them from writing mainLocation, lat and lon.
        handler.removeCallbacks(run);
        EventBus.getDefault().unregister(this);
        mLocationManager.removeUpdates(mLocationListeners[0]);
        mLocationManager.removeUpdates(mLocationListeners[1]);
    }

    /**
     * Non-cancelable dialog shown from onCreate and onResume whenever the GPS provider is off. One
     * button opens the system location settings; the other removes the refresh chain, finishes the
     * screen and stops UpdateMapaAuto. Coming back from the settings screen goes through onResume,
     * which checks again and shows the dialog again if GPS is still off.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("El GPS de este dispositivo está deshabilitado. ¿Desea habilitarlo?")
                .setCancelable(false)
                .setPositiveButton("Ir a Configuración para activar el GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancelar y Salir.",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        handler.removeCallbacks(run);
                        finish();
                        Intent i = new Intent(Espera.this,UpdateMapaAuto.class);
                        stopService(i);
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Wires the estado buttons. Each confirmation dialog only calls the matching solicitar method,
     * and the estado changes only in that method's success callback.
     */
    public void addButtonListener() {
        inicioTurno.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing ScanMovil in the task is brought to
                // the top and the activities above it are closed. This screen then stops its
                // refresh chain and finishes.
                startActivity(new Intent(Espera.this, ScanMovil.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                handler.removeCallbacks(run);
                finish();
            }
        });

        terminoTur.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Espera.this);
                builder.setTitle("Terminar Turno");
                builder.setIcon(R.drawable.appicon_2);
                builder.setMessage("¿Desea terminar el turno?");
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        solicitarTerminoTurno();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                builder.create().show();
            }
        });

        ocupado.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg;
                // The question depends on the current estado: "2" offers to become available
                // again, and any other estado offers to become ocupado. solicitarOcupado works out
                // the new estado from the server reply.
                if (chofer.getEstado().equals("2")) {
                    msg = "¿Desea volver a quedar disponible?";
                } else {
                    msg = "¿Desea quedar ocupado en la central?";
                }

                new AlertDialog.Builder(Espera.this)
                        .setTitle("Movil Ocupado")
                        .setMessage(msg)
                        .setIcon(R.drawable.appicon_2)
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nada, se cierra el dialogo automáticamente
                            }
                        })
                        .setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                solicitarOcupado();
                            }
                        }).create().show();
            }
        });

        QTH.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With MUESTRA_DETALLE_QTH at "SI" the zone popup opens; at "NO" the QTH button is
                // hidden and a dialog explains why; any other value does nothing.
                String detalleQTH = parametro.get("MUESTRA_DETALLE_QTH");

                if (detalleQTH.equals("SI")) {
                    showPopUpQTH();
                } else if (detalleQTH.equals("NO")) {
                    QTH.setVisibility(View.GONE);
                    new AlertDialog.Builder(Espera.this)
                            .setIcon(R.drawable.appicon_2)
                            .setTitle("Detalle Zona")
                            .setMessage("La central no autoriza esta "
                                    + "accion")
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Nada por aca.
                                }
                            }).create().show();
                }

            }
        });

        permiso.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg;
                // Estado "3" offers to return from the permiso, and any other estado offers to ask
                // for one.
                if (chofer.getEstado().equals("3")) {
                    msg = "¿Desea volver del permiso?";
                } else {
                    msg = "¿Desea pedir un permiso a la central?";
                }

                new AlertDialog.Builder(Espera.this)
                        .setTitle("Pedir Permiso")
                        .setMessage(msg)
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nada, se cierra el dialogo automáticamente
                            }
                        })
                        .setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                solicitarPermiso();
                            }
                        }).create().show();

            }
        });

        update.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rotates from -3600 to 0 degrees, which is ten full turns, around the centre of
                // the view over 3000 ms. It plays once while refresh starts its requests.
                final RotateAnimation rotate = new RotateAnimation(-360 * 10, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                rotate.setDuration(3000);
                rotate.setRepeatCount(0);
                update.startAnimation(rotate);
                refresh();

            }
        });

    }

    /**
     * Asks for posFichero, checks for a carrera pendiente, and then syncs UpdateMapaAuto with
     * estado. A running service is stopped in estado "4", and a stopped one is started in any
     * other estado. The check uses the estado that chofer holds at this moment.
     */
    public void refresh() {
        solicitarGetPosFichero();
        revisaCarreraPendiente();

        if (Utils.isMyServiceRunning(UpdateMapaAuto.class, this)) {
            if (chofer.getEstado().equals("4"))
                stopService(new Intent(this, UpdateMapaAuto.class));
        } else {
            if (!chofer.getEstado().equals("4"))
                startService(new Intent(this, UpdateMapaAuto.class));
        }
    }

    /**
     * Builds a new Dialog on each call, using the dialog_qth layout. Its WebView loads the zone
     * page for chofer.getMovil(), after the address has been passed through WebRequest.servidor.
     * The volver_qth button only dismisses the dialog.
     */
    public void showPopUpQTH() {
        settingsDialog = new Dialog(this);

        // requestFeature has to be called before setContentView or Android throws, so removing the
        // title comes first here.
        settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_qth, null));
        Button close = settingsDialog.findViewById(R.id.volver_qth);

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsDialog.dismiss();
            }
        });

        WebView wv = settingsDialog.findViewById(R.id.webview);

        String URL = "http://203.0.113.10/teldetor/teldetor/choferesLinares/get_moviles_zona.php?id_movil=" + chofer.getMovil();
        Log.d("Develop", URL);
        wv.loadUrl(WebRequest.servidor(URL));

        settingsDialog.show();
    }

    /**
     * Runs on the main thread for each MessageEvent. "cambioEstado" fetches posFichero again and
     * shows the message; "refresh" and "print" both run refresh; any other tipo only shows the
     * message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        Log.d("Develop", "Mensaje recibido en EsperaDefault.java: " + event.message);
        Dialog dialog;
        if (event.tipo.equals("cambioEstado")) {
            solicitarGetPosFichero();
            AlertDialog.Builder builder = new AlertDialog.Builder(Espera.this);
            builder.setTitle("Aviso");
            builder.setIcon(R.drawable.appicon_2);
            builder.setMessage(event.message);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            dialog = builder.create();
            // show can fail when the activity window is no longer valid. The exception is ignored,
            // so the handler still reaches the service check below.
            try {
                dialog.show();
            } catch (Exception e) {

            }
        } else if (event.tipo.equals("refresh")) {
            refresh();
        } else if (event.tipo.equals("print")) {
            refresh();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Espera.this);
            builder.setTitle("Aviso");
            builder.setIcon(R.drawable.appicon_2);
            builder.setMessage(event.message);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception e) {

            }
        }

        // The same estado rule as in refresh. For "refresh" and "print" it has already run inside
        // refresh and runs again here.
        if (Utils.isMyServiceRunning(UpdateMapaAuto.class, this)) {
            if (chofer.getEstado().equals("4"))
                stopService(new Intent(this, UpdateMapaAuto.class));
        } else {
            if (!chofer.getEstado().equals("4"))
                startService(new Intent(this, UpdateMapaAuto.class));
        }
    }

    /**
     * Redraws the header from chofer and then the buttons through setBotones. It is called after
     * each change to chofer, so the screen shows what updateChofer saved.
     */
    private void setDatosChofer() {

        nombreCentral = findViewById(R.id.nombreCentral);
        codigoChofer = findViewById(R.id.codigoChofer);

        String nombre = "";
        try {
            // substring(0, 20) throws for a name shorter than 20 characters, and the catch then
            // uses the whole name. For example, a 12-character name is shown in full and a
            // 25-character one is cut to its first 20.
            nombre = chofer.getNombre().substring(0, 20);
        } catch (Exception e) {
            nombre = chofer.getNombre();
        }

        nombreCentral.setText(chofer.getNombreEmp());
        codigoChofer.setText(nombre);

        TextView pendiente = findViewById(R.id.pendiente_asignada);
        TextView codMovilTv = findViewById(R.id.cod_movil);
        codMovilTv.setText(chofer.getCodigoMovil());

        TextView posFicheroTv = findViewById(R.id.fichero);
        // Shows posFichero, then " de ", then TOTAL_GRUPO, for example "3 de 12". Before the first
        // fichero response TOTAL_GRUPO is empty, so the text ends in " de ".
        posFicheroTv.setText(chofer.getPosFichero() + " de " + TOTAL_GRUPO);
        // A pending carrera turns the position box blue with white text and shows the
        // pendiente_asignada label. Otherwise the box is grey with black text and the label is
        // removed from the layout.
        if (chofer.getPendiente()) {
            posFicheroTv.setBackgroundColor(Color.parseColor("#0006FF"));
            posFicheroTv.setTextColor(Color.parseColor("#FFFFFF"));
            pendiente.setVisibility(View.VISIBLE);
        } else {
            pendiente.setVisibility(View.GONE);
            posFicheroTv.setBackgroundColor(Color.parseColor("#efefef"));
            posFicheroTv.setTextColor(Color.parseColor("#000000"));
        }

        setBotones();
    }

    /**
     * Each estado from "1" to "4" sets its own visibility, labels and title colour. The four
     * checks are separate ifs on the same value, so at most one matches, and an estado outside
     * these four leaves the views as they were.
     */
    public void setBotones() {
        if (chofer.getEstado().equals("1")) {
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

        if (chofer.getEstado().equals("2")) {
            terminoTur.setVisibility(View.GONE);
            botoneraOpciones.setVisibility(View.VISIBLE);
            permiso.setVisibility(View.GONE);
            ocupado.setVisibility(View.VISIBLE);
            inicioTurno.setVisibility(View.GONE);
            // In estado "2" the ocupado button reads LIBRE and the permiso and termino buttons are
            // hidden.
            ocupado.setText("LIBRE");
            tituloPantalla.setText("CARRERA EN CURSO");
            tituloPantalla.setBackgroundColor(Color.parseColor("#ff9800"));
        }

        if (chofer.getEstado().equals("3")) {
            botoneraOpciones.setVisibility(View.VISIBLE);
            terminoTur.setVisibility(View.GONE);
            permiso.setVisibility(View.VISIBLE);
            ocupado.setVisibility(View.GONE);
            inicioTurno.setVisibility(View.GONE);
            permiso.setText("VOLVER");
            tituloPantalla.setText("PERMISO ACTIVO");
            tituloPantalla.setBackgroundColor(Color.parseColor("#ff9800"));
        }

        if (chofer.getEstado().equals("4")) {
            terminoTur.setVisibility(View.GONE);
            permiso.setVisibility(View.GONE);
            ocupado.setVisibility(View.GONE);
            botoneraOpciones.setVisibility(View.VISIBLE);
            inicioTurno.setVisibility(View.VISIBLE);
            inicioTurno.setText("INICIO");
            tituloPantalla.setText("INICIAR TURNO");
            tituloPantalla.setBackgroundColor(Color.parseColor("#6d6767"));

            // In estado "4" a running UpdateMapaAuto is also stopped here, as in refresh.
            if (Utils.isMyServiceRunning(UpdateMapaAuto.class, this)) {
                if (chofer.getEstado().equals("4"))
                    stopService(new Intent(this, UpdateMapaAuto.class));
            } else {
                if (!chofer.getEstado().equals("4"))
                    startService(new Intent(this, UpdateMapaAuto.class));
            }
        }
    }

    /**
     * Tarifario, LogViewer and ListadoCarreras each replace this screen. The activity finishes and
     * the refresh chain is removed, so back from them does not return to this instance.
     */
    public void addListenerBotonera() {
        Button tarifario = findViewById(R.id.tarifario);
        Button movimientos = findViewById(R.id.movimientos);
        Button listaCarreras = findViewById(R.id.lista_carreras);
        Button cerrarSesion = findViewById(R.id.cerrar_sesion);

        tarifario.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                comprobar = false;
                startActivity(new Intent(Espera.this, Tarifario.class));
                handler.removeCallbacks(run);
                finish();
            }
        });

        movimientos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Espera.this, LogViewer.class));
                finish();
                handler.removeCallbacks(run);
                comprobar = false;
            }
        });

        listaCarreras.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Espera.this, ListadoCarreras.class));
                finish();
                handler.removeCallbacks(run);
                comprobar = false;
            }
        });

        cerrarSesion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Espera.this);
                builder.setTitle("Cerrar Sesion");
                builder.setIcon(R.drawable.appicon_2);
                builder.setMessage("¿Desea terminar el turno y cerrar sesion?");
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // solicitarCerrarSesion reads login and pass while it builds its request,
                        // which happens before deleteChofer is called. The server reply arrives
                        // through its callbacks and only stops UpdateMapaAuto.
                        solicitarCerrarSesion();
                        chofer.deleteChofer(bd);
                        startActivity(new Intent(Espera.this, Splash.class));
                        handler.removeCallbacks(run);
                        finish();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                builder.create().show();
            }
        });

        if (!Utils.isMyServiceRunning(UpdateMapaAuto.class, this))
            startService(new Intent(this, UpdateMapaAuto.class));

    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. Confirming ends the refresh chain, finishes and
        // stops UpdateMapaAuto if it is running; declining keeps the screen.
        new AlertDialog.Builder(this).setTitle("Salir").setMessage("¿Estás seguro que deseas salir?").setNegativeButton(android.R.string.no, null).setIcon(R.drawable.appicon_2).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                handler.removeCallbacks(run);
                finish();
                if (Utils.isMyServiceRunning(UpdateMapaAuto.class, Espera.this)) {
                    Intent i = new Intent(Espera.this,UpdateMapaAuto.class);
                    stopService(i);
                }
            }
        }).create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Develop", "onResume");
        // Removing run before calling it keeps a single chain; without this, each resume would add
        // one more repeating task. run.run() executes refresh right away and schedules the next
        // run.
        handler.removeCallbacks(run);
        run.run();
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            showGPSDisabledAlertToUser();

        if (!Utils.isMyServiceRunning(UpdateMapaAuto.class, this))
            startService(new Intent(this, UpdateMapaAuto.class));
    }

    /**
     * Local rows come first. With a row, its estado goes into estadoPendiente and its id is
     * fetched with solicitarDataCarrera. With no row, the server is asked only when estado is not
     * "4".
     */
    public void revisaCarreraPendiente() {
        ArrayList<String> carreraPendiente = getCarreraPendienteBD(bd);

        if (carreraPendiente != null) {
            Log.d("Develop", "revisaCarreraPendiente [bd_local] - carreraPendiente != null");
            Log.d("Develop", "revisaCarreraPendiente [bd_local] - carreraPendiente: " + carreraPendiente.toString());
            estadoPendiente = carreraPendiente.get(1);
            solicitarDataCarrera(carreraPendiente.get(0));
        } else {
            Log.d("Develop", "SIN Carrera pendiente: ");
            if (!chofer.getEstado().equals("4"))
                solicitarCarreraPendiente();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMensajeNuevaCarrera(MensajeNuevaCarrera mensajeNuevaCarrera) {
        Log.d("Develop", "onMensajeNuevaCarrera(738) - REVISADO: " + REVISADO);
        Log.d("Develop", "onMensajeNuevaCarrera(738) - primeraInstancia: " + primeraInstancia);
        if (!REVISADO) {
            EventBus.getDefault().unregister(this);
            REVISADO = true;
            Log.d("Develop", "onMensajeNuevaCarrera - REVISADO = TRUE");
            Log.d("Develop", "EsperaDefault.java: onMensajeNuevaCarrera: " + mensajeNuevaCarrera.toString());
            Vibrator vibrator;
            vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(100);
            revisaCarreraPendiente();
        }
    }

    /**
     * Stores the carrera id with estado 1 in carreras_pendientes. parseInt runs before the try, so
     * a non-numeric id throws to the caller, and done is false only when insert itself throws.
     */
    public boolean insertCarreraPendiente(SQLiteDatabase db, String id_carrera) {
        ContentValues cv = new ContentValues();
        cv.put("id", Integer.parseInt(id_carrera));
        cv.put("estado", Integer.valueOf(1));
        boolean done;
        try {
            db.insert("carreras_pendientes", null, cv);
            done = true;
            Log.d("Develop", "CarreraPendienteInsertada: " + cv.toString());
        } catch (Exception e) {
            done = false;
            Log.d("Develop", e.toString());
        }

        return done;
    }

    /**
     * Returns the row with the lowest id as a two-element list [id, estado] of strings, or null
     * when the table is empty. The cursor is closed on both paths.
     */
    public static ArrayList<String> getCarreraPendienteBD(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select id, estado from carreras_pendientes order by id asc", null);

        ArrayList<String> datos = new ArrayList<>();
        if (cursor.moveToFirst()) {
            datos.add(cursor.getString(0)); // id
            datos.add(cursor.getString(1)); // estado
            cursor.close();
            return datos;

        } else {
            cursor.close();
            return null;
        }
    }

    public static void updateEstadoCarreraPendiente(SQLiteDatabase db, String estado) {
        // There is no WHERE clause, so the new estado is written to every row of
        // carreras_pendientes.
        db.execSQL("update carreras_pendientes set estado=?", new Object[]{estado});
    }

    /**
     * Parses the fichero JSON into chofer and GRUPOS. A null body leaves GRUPOS with only the
     * placeholder and chofer unchanged. All keys are read before chofer is touched, so a missing
     * key throws JSONException and leaves chofer as it was.
     */
    private void processConsultaFichero(String datos) throws JSONException {
        GRUPOS = new ArrayList<String>();
        GRUPOS.add("Selecciona");
        if (datos != null) {
            JSONObject jsonObject = new JSONObject(datos);

            String posFichero = jsonObject.getString("posFichero");
            String estado = jsonObject.getString("estado_turno");
            String codigoMovil = jsonObject.getString("codigo_movil");
            String idMovil = jsonObject.getString("id_movil");
            Boolean pendiente = jsonObject.getBoolean("pendiente");

            GRUPO_ACTUAL = jsonObject.getString("grupo_actual");
            TOTAL_GRUPO = jsonObject.getString("total_grupo");

            JSONArray jsonArr = jsonObject.getJSONArray("grupos");

            // Estado "4" sets posFichero, codigoMovil and movil to "-" and keeps the previous
            // pendiente flag. These are the same values solicitarTerminoTurno writes after a
            // successful termino.
            if (!estado.equals("4")) {
                chofer.setPosFichero(posFichero);
                chofer.setEstado(estado);
                chofer.setCodigoMovil(codigoMovil);
                chofer.setMovil(idMovil);
                chofer.setPendiente(pendiente);

                chofer.updateChofer(bd);

            } else {
                chofer.setPosFichero("-");
                chofer.setEstado("4");
                chofer.setCodigoMovil("-");
                chofer.setMovil("-");
                chofer.updateChofer(bd);
            }
            if (jsonArr != null) {
                // Grupos are appended after the placeholder in server order, so spinner index n +
                // 1 holds grupos[n]. For example, ["A", "B"] gives Selecciona, A, B.
                for (int i = 0; i < jsonArr.length(); i++) {
                    String grupo = jsonArr.get(i).toString();
                    GRUPOS.add(grupo);
                }
            }


        }
    }

    /**
     * Reuses the single ProgressDialog with a new message each time. setCancelable(true) lets the
     * user close it with back, and any exception from show is ignored.
     */
    private void mostrarMasterDialog(String message) {
        try {
            masterDialog.setMessage(message);
            masterDialog.setCancelable(true);
            masterDialog.show();
        } catch (Exception e) {

        }
    }

    private void ocultarMasterDialog() {
        try {
            // dismiss is wrapped the same way, so a callback that arrives after the window is gone
            // does not throw here.
            masterDialog.dismiss();
        } catch (Exception e) {

        }
    }

    private void solicitarSetToken() {
        // No callback is passed, so this screen does not see the result of the token request.
        SetToken stTk = new SetToken(chofer.getLogin(),
                chofer.getPass(),
                FirebaseInstanceId.getInstance().getToken()
        );
        stTk.execute();
    }

    /**
     * On success the spinner gets the rebuilt GRUPOS and is reset to the placeholder.
     * setDatosChofer runs in both callbacks, so a parse failure or a network error still redraws
     * from what chofer already holds.
     */
    private void solicitarGetPosFichero() {
        GetPosFichero getPosFichero = new GetPosFichero(
                chofer.getId_chofer(),
                chofer.getMovil(),
                chofer.getId_emp(),
                new WebCallCallback<String>() {
                    @Override
                    public void onSuccess(String result) {

                        try {
                            processConsultaFichero(result);
                            zonas.setItems(GRUPOS);
                            zonas.setSelectedIndex(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            setDatosChofer();
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Log.d("Develop", errorMessage == null ? "GetPosFichero error" : errorMessage);
                        try {
                            setDatosChofer();
                        } catch (Exception e) {

                        }
                    }
                });

        getPosFichero.execute();

    }

    /**
     * A body of "no-data" means nothing is pending. Any other body is treated as a carrera id: it
     * is stored locally with estado 1 and read back through getCarreraPendienteBD, which returns
     * the lowest id, before solicitarDataCarrera is called. Any exception, such as a non-numeric
     * id, shows "Error de Red".
     */
    private void solicitarCarreraPendiente() {
        GetCarreraPendiente getCarreraPendiente = new GetCarreraPendiente(
                chofer.getLogin(),
                chofer.getPass(),
                chofer.getId_chofer(),
                chofer.getMovil(),
                new WebCallCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            if (!"no-data".equals(result)) {
                                boolean response = insertCarreraPendiente(bd, result);
                                if (response) {
                                    ArrayList<String> carreraPendiente = getCarreraPendienteBD(bd);
                                    if (carreraPendiente != null) {
                                        Log.d("Develop", "Carrera pendiente: " + carreraPendiente.toString());
                                        estadoPendiente = carreraPendiente.get(1);
                                        String id_carrera = carreraPendiente.get(0);
                                        solicitarDataCarrera(id_carrera);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(Espera.this, "Error de Red", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Toast.makeText(Espera.this, "Error de Red", Toast.LENGTH_SHORT).show();
                    }
                });

        getCarreraPendiente.execute();

    }

    /**
     * Shows the progress dialog first. procesarDataCarrera hides it on success, and onError hides
     * it before showing the toast.
     */
    private void solicitarDataCarrera(String idCarrera) {
        mostrarMasterDialog("Obteniendo datos ... ");

        GetDataCarrera getDataCarrera = new GetDataCarrera(
                idCarrera,
                chofer.getId_chofer(),
                chofer.getMovil(),
                new WebCallCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        procesarDataCarrera(result);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ocultarMasterDialog();
                        Toast.makeText(Espera.this, "Error de Red", Toast.LENGTH_SHORT).show();
                    }
                });

        getDataCarrera.execute();

    }

    /**
     * A null body or a null parse result does nothing. Otherwise the carrera opens when
     * estado_carrera is "1" or "2" or TERMINO_AUTOMATICO is "SI".
     */
    private void procesarDataCarrera(String result) {
        try {
            ocultarMasterDialog();
            Intent intent;
            MensajeNuevaCarrera openingCarrera = null;

            if (result != null) {
                openingCarrera = MensajeNuevaCarrera.ParseJSONIntent(result);
            }

            if (openingCarrera != null) {

                Log.d("Develop", "mc.getEstado_carrera(): " + openingCarrera.getEstado_carrera() + " - OP.get(\"TERMINO_AUTOMATICO\"): " + parametro.get("TERMINO_AUTOMATICO"));

                // Con estado_carrera 1 o 2, o con termino automatico, se abre la carrera; si no, se borra la pendiente.
                if (openingCarrera.getEstado_carrera().equals("1") || openingCarrera.getEstado_carrera().equals("2") || parametro.get("TERMINO_AUTOMATICO").equals("SI")) {
                    // Sigo en Espera pero Estado Pendiente es 1.
                    if (estadoPendiente.equals("1")) {
                        // estadoPendiente "1": the stored row is moved to "2", so a later
                        // revisaCarreraPendiente reads "2" and opens EnCamino instead of
                        // AceptaCarrera.
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(500);
                        updateEstadoCarreraPendiente(bd, "2");
                        intent = new Intent(this, AceptaCarrera.class);
                        Log.d("Develop", "Acepta carrera iniciado en estadoPendiente. Primer IF");
                        // The parsed carrera is sent as Gson JSON under JSON_CARRERA, together
                        // with REFER. EventBus is unregistered and the chain removed before
                        // finish, so no event or refresh reaches this screen while it closes.
                        intent.putExtra("JSON_CARRERA", new Gson().toJson(openingCarrera));
                        intent.putExtra("refer", REFER);
                        startActivity(intent);
                        EventBus.getDefault().unregister(this);
                        handler.removeCallbacks(run);
                        finish();
                    } else if (estadoPendiente.equals("2")) { // Sigo en Espera pero Estado Pendiente es 2.
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(500);
                        // Estado "2" opens EnCamino and leaves the stored row as it is.
                        intent = new Intent(this, EnCamino.class);
                        intent.putExtra("JSON_CARRERA", new Gson().toJson(openingCarrera));
                        intent.putExtra("refer", REFER);
                        startActivity(intent);
                        EventBus.getDefault().unregister(this);
                        handler.removeCallbacks(run);
                        finish();
                    } else {
                        // Sigo en Espera pero Estado Pendiente es otra.
                        intent = new Intent(this, AceptaCarrera.class);
                        // Any other estadoPendiente, such as the initial "0", opens AceptaCarrera
                        // without vibrating or updating the stored row.
                        intent.putExtra("JSON_CARRERA", new Gson().toJson(openingCarrera));
                        intent.putExtra("refer", REFER);
                        startActivity(intent);
                        EventBus.getDefault().unregister(this);
                        handler.removeCallbacks(run);
                        finish();
                    }

                } else {
                    // Neither opening condition holds, for example estado_carrera "3" with
                    // TERMINO_AUTOMATICO "NO". The local pending row is removed and this screen
                    // stays open.
                    Utils.borrarCarreraPendiente(bd);
                }
            }
        } catch (Exception e) {
            // An exception while parsing or starting the next screen shows "Error de Red" and
            // leaves the stored row unchanged.
            Toast.makeText(this, "Error de Red", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends GRUPO_ACTUAL to the server. On any reply, posFichero is fetched again, which also
     * resets the spinner. "false" and "no_permission" show their own errors; any other body is
     * shown as the new grupo. Reintentar repeats the whole request with the current GRUPO_ACTUAL.
     */
    private void solicitarCambioZona() {
        mostrarMasterDialog("Actualizando");

        CambioZona cambioZona = new CambioZona(
                chofer.getId_emp(),
                chofer.getMovil(),
                GRUPO_ACTUAL,
                new WebCallCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            ocultarMasterDialog();
                            solicitarGetPosFichero();

                            if ("false".equals(result)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Espera.this);
                                builder.setTitle("Error");
                                builder.setIcon(R.drawable.appicon_2);
                                builder.setMessage("Ocurrió un error al cambiar de Grupo o Zona. Intentelo nuevamente.");
                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                builder.create().show();
                            } else if ("no_permission".equals(result)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Espera.this);
                                builder.setTitle("Error");
                                builder.setIcon(R.drawable.appicon_2);
                                builder.setMessage("La central no admite el cambio de Grupo o Zona.");
                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                builder.create().show();
                            } else {
                                // The raw reply is shown as the grupo name. For example, a reply
                                // of "5" reads "Se cambio al Grupo o Zona 5".
                                new AlertDialog.Builder(Espera.this)
                                        .setTitle("Ok")
                                        .setIcon(R.drawable.appicon_2)
                                        .setMessage("Se cambio al Grupo o Zona " + result)
                                        .setPositiveButton(android.R.string.yes, null)
                                        .create().show();
                            }
                        } catch (Exception e) {
                            new AlertDialog.Builder(Espera.this)
                                    .setTitle("Problema de Conexion")
                                    .setIcon(R.drawable.appicon_2)
                                    .setMessage("Hubo un problema al intentar conectarse a Internet.")
                                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Nada por aca.
                                        }
                                    })
                                    .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            solicitarCambioZona();
                                        }
                                    }).create().show();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ocultarMasterDialog();
                        new AlertDialog.Builder(Espera.this)
                                .setTitle("Problema de Conexion")
                                .setIcon(R.drawable.appicon_2)
                                .setMessage("Hubo un problema al intentar conectarse a Internet.")
                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Nada por aca.
                                    }
                                })
                                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        solicitarCambioZona();
                                    }
                                }).create().show();

                    }
                });

        cambioZona.execute();

    }

    private void solicitarPermiso() {
        // ESTADO_ACTUAL is captured before the request, so the callback toggles from the estado at
        // the moment of the press. On "true", "1" becomes "3" and any other estado becomes "1".
        // Any other reply is shown as the error text.
        final String ESTADO_ACTUAL = chofer.getEstado();

        mostrarMasterDialog("Actualizando");

        PermisoManager permisoManager = new PermisoManager(
                chofer.getLogin(),
                chofer.getPass(),
                ESTADO_ACTUAL,
                chofer.getId_emp(),
                new WebCallCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            ocultarMasterDialog();
                            if ("true".equals(result)) {

                                if (ESTADO_ACTUAL.equals("1")) {
                                    chofer.setEstado("3");
                                } else {
                                    chofer.setEstado("1");
                                }

                                chofer.updateChofer(bd);
                                setDatosChofer();

                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Espera.this);
                                builder.setTitle("Error");
                                builder.setIcon(R.drawable.appicon_2);
                                builder.setMessage(result);
                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                builder.create().show();
                            }
                        } catch (Exception e) {
                            new AlertDialog.Builder(Espera.this)
                                    .setTitle("Problema de Conexion")
                                    .setIcon(R.drawable.appicon_2)
                                    .setMessage("Hubo un problema al intentar conectarse a Internet.")
                                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Nada por aca.
                                        }
                                    })
                                    .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            solicitarPermiso();
                                        }
                                    }).create().show();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ocultarMasterDialog();
                        new AlertDialog.Builder(Espera.this)
                                .setTitle("Problema de Conexion")
                                .setIcon(R.drawable.appicon_2)
                                .setMessage("Hubo un problema al intentar conectarse a Internet.")
                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Nada por aca.
                                    }
                                })
                                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        solicitarPermiso();
                                    }
                                }).create().show();

                    }
                });

        permisoManager.execute();

    }

    private void solicitarOcupado() {
        // Same pattern as solicitarPermiso, but with "2" instead of "3": on "true", "1" becomes
        // "2" and any other estado becomes "1".
        final String ESTADO_ACTUAL = chofer.getEstado();

        mostrarMasterDialog("Actualizando");

        OcupadoManager ocupadoManager = new OcupadoManager(
                chofer.getLogin(),
                chofer.getPass(),
                ESTADO_ACTUAL,
                chofer.getId_emp(),
                new WebCallCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            ocultarMasterDialog();
                            if ("true".equals(result)) {

                                if (ESTADO_ACTUAL.equals("1")) {
                                    chofer.setEstado("2");
                                } else {
                                    chofer.setEstado("1");
                                }

                                chofer.updateChofer(bd);
                                setDatosChofer();

                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Espera.this);
                                builder.setTitle("Error");
                                // setCancelable(false) means the dialog can only be closed through
                                // its button.
                                builder.setCancelable(false);
                                builder.setIcon(R.drawable.appicon_2);
                                builder.setMessage(result);

                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                builder.create().show();
                            }
                        } catch (Exception e) {
                            new AlertDialog.Builder(Espera.this)
                                    .setTitle("Problema de Conexion")
                                    .setCancelable(false)
                                    .setIcon(R.drawable.appicon_2)
                                    .setMessage("Hubo un problema al intentar conectarse a Internet.")
                                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Nada por aca.
                                        }
                                    })
                                    .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            solicitarOcupado();
                                        }
                                    }).create().show();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ocultarMasterDialog();
                        new AlertDialog.Builder(Espera.this)
                                .setTitle("Problema de Conexion")
                                .setCancelable(false)
                                .setIcon(R.drawable.appicon_2)
                                .setMessage("Hubo un problema al intentar conectarse a Internet.")
                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Nada por aca.
                                    }
                                })
                                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        solicitarOcupado();
                                    }
                                }).create().show();

                    }
                });

        ocupadoManager.execute();

    }

    /**
     * On "true", chofer is reset to estado "4" with "-" in posFichero, codigoMovil and movil, then
     * saved and redrawn; any other reply is shown as the error. In both cases of a successful
     * reply, UpdateMapaAuto is stopped if it is running.
     */
    private void solicitarTerminoTurno() {
        final String USERNAME = chofer.getLogin();
        final String PASSWORD = chofer.getPass();

        mostrarMasterDialog("Actualizando");

        TerminoManager terminoManager = new TerminoManager(
                USERNAME,
                PASSWORD,
                new WebCallCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            ocultarMasterDialog();

                            if ("true".equals(result)) {
                                chofer.setPosFichero("-");
                                chofer.setEstado("4");
                                chofer.setCodigoMovil("-");
                                chofer.setMovil("-");
                                chofer.updateChofer(bd);
                                setDatosChofer();
                                setBotones();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Espera.this);
                                builder.setTitle("Error");
                                builder.setCancelable(false);
                                builder.setIcon(R.drawable.appicon_2);
                                builder.setMessage(result);

                                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });

                                builder.create().show();
                            }

                            if (Utils.isMyServiceRunning(UpdateMapaAuto.class, Espera.this)) {
                                Intent i = new Intent(Espera.this,UpdateMapaAuto.class);
                                stopService(i);
                            }
                        } catch (Exception e) {
                            new AlertDialog.Builder(Espera.this)
                                    .setTitle("Problema de Conexion")
                                    .setCancelable(false)
                                    .setIcon(R.drawable.appicon_2)
                                    .setMessage("Hubo un problema al intentar conectarse a Internet.")
                                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Here Cancelar also removes the refresh chain and
                                            // finishes the screen, while in the other connection
                                            // dialogs Cancelar only closes the dialog.
                                            handler.removeCallbacks(run);
                                            finish();
                                        }
                                    })
                                    .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            solicitarTerminoTurno();
                                        }
                                    }).create().show();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ocultarMasterDialog();
                        new AlertDialog.Builder(Espera.this)
                                .setTitle("Problema de Conexion")
                                .setCancelable(false)
                                .setIcon(R.drawable.appicon_2)
                                .setMessage("Hubo un problema al intentar conectarse a Internet.")
                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        handler.removeCallbacks(run);
                                        finish();
                                    }
                                })
                                .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        solicitarTerminoTurno();
                                    }
                                }).create().show();

                    }
                });

        terminoManager.execute();

    }

    private void solicitarCerrarSesion() {
        // Both callbacks stop UpdateMapaAuto if it is running, so the service ends whether the
        // request succeeds or fails.
        CerrarSesion cerrarSesion = new CerrarSesion(
                chofer.getLogin(),
                chofer.getPass(),
                new WebCallCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (Utils.isMyServiceRunning(UpdateMapaAuto.class, Espera.this)) {
                            Intent i = new Intent(Espera.this,UpdateMapaAuto.class);
                            stopService(i);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (Utils.isMyServiceRunning(UpdateMapaAuto.class, Espera.this)) {
                            Intent i = new Intent(Espera.this,UpdateMapaAuto.class);
                            stopService(i);
                        }

                    }
                });

        cerrarSesion.execute();
    }

}
