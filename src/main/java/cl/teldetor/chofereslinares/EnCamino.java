/*
 * Drives the screen for a ride in progress, from the moment it is assigned until the passenger
 * boards or the service is finished. On creation it reads the local driver record, marks the
 * driver with state "2", makes sure the map update service is running, subscribes to event bus
 * messages and starts getCarreraActual, which fetches the current ride from the central. When that
 * ride arrives, showData fills the views, starts the location service for riders who have a client
 * token, and starts a Runnable that re-fetches the ride every UPDATE_TIME seconds through
 * refreshState. The click listeners, the event handlers and the AsyncTasks all share the ride
 * field mc. Each network task retries by launching a fresh instance of itself from onPostExecute.
 */
package cl.teldetor.chofereslinares;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.DialogMessage;
import cl.teldetor.chofereslinares.ClasesApp.MensajeNuevaCarrera;
import cl.teldetor.chofereslinares.ClasesApp.MessageEvent;
import cl.teldetor.chofereslinares.ClasesApp.NetErrorLog;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.Utils;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.ClassesWeb.UpdateEstadoTeldetor;
import cl.teldetor.chofereslinares.Services.Ubicacion;
import cl.teldetor.chofereslinares.Services.UpdateMapaAuto;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Pantalla usada mientras el chofer tiene una carrera activa, hasta que
 * el Cliente aborda el móvil o se finaliza el servicio.
 */

public class EnCamino extends AppCompatActivity {
  /**
   * Holds the "refer" intent extra. When the extra is absent, getStringExtra returns null and the
   * toString call throws; the empty catch then leaves this as "". Only the value "NOTIF" changes
   * where a cancellation leads.
   */
  public String REFER = "";
  public ProgressDialog pDialog;
  public TextView nombre, fono, direccion, empresa;
  public ImageView verRuta, llamada, here;
  public Chofer chofer;
  /**
   * Stays null until getCarreraActual parses the ride. refreshState may later replace it, or set
   * it to null when the central no longer reports a ride. Every listener checks it before reading
   * its fields.
   */
  public MensajeNuevaCarrera mc = null;
  public Button a_bordo;
  public CheckBox usar_taximetro;
  public String fonoCL;
  /**
   * handler2 schedules run, the periodic refresh. The same Runnable must be passed to
   * removeCallbacks wherever the screen closes, so no refresh fires after finish.
   */
  public Handler handler, handler2;
  public Runnable run, runnable;
  public MediaPlayer mp;
  // check GPS enabled
  public LocationManager manager;
  public ProgressDialog pDialogConfirmacionABordo;
  public Intent service;
  public ImageView verTarifario;
  public Dialog settingsDialog;

  /**
   * False until the first call of run. That first call happens at the end of showData, so the flag
   * also tells showData whether it is drawing the ride for the first time.
   */
  public boolean flag_inicio = false;
  /**
   * Given in seconds and multiplied by 1000 for postDelayed: 40 becomes a 40000 ms delay between
   * refreshes.
   */
  public static final int UPDATE_TIME = 40;

  public SQLiteDatabase bd;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d("Develop", "------------------ ON CREATE EN_CAMINO.JAVA ------------------");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_en_camino);
    getSupportActionBar().hide();

    pDialog = new ProgressDialog(this);

    try {
      REFER = getIntent().getStringExtra("refer").toString();
    } catch (Exception e) {

    }

    // The schema version comes from a string resource and is parsed as an int, so that resource
    // must hold a plain integer or parseInt throws NumberFormatException here.
    AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null, Integer.parseInt(getString(R.string.database_version)));
    bd = admin.getWritableDatabase();
    // The driver's ids, mobile and company read here are used to build every web service URL
    // below.
    chofer = Chofer.getChofer(bd);

    mp = MediaPlayer.create(this, R.raw.nueva_carrera);

    manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    // The fetch starts before the listeners are attached. A tap that arrives before the ride is
    // parsed hits the mc == null guards and does nothing.
    new getCarreraActual().execute();
    setListerners();

    // State "2" is written to the local driver row here. The same code goes to carreras_pendientes
    // in updateCarreraLocal_en_camino and to the server through UpdateEstadoTeldetor.
    chofer.setEstado("2");
    chofer.updateChofer(bd);

    // The map service is started only when Utils reports it is not already running, so an existing
    // instance is left alone.
    if (!Utils.isMyServiceRunning(UpdateMapaAuto.class, this)) {
      Log.d("Develop", "service NOT running");
      startService(new Intent(this, UpdateMapaAuto.class));
    }

    // From here on, MessageEvent and DialogMessage posts are delivered to the two @Subscribe
    // methods on the main thread.
    EventBus.getDefault().register(this);

    handler2 = new Handler();
    // La primera ejecución solo marca el inicio; las siguientes refrescan el estado cada UPDATE_TIME segundos.
    run = new Runnable() {
      @Override
      public void run() {
        // Timeline: if showData calls run at t=0, it only sets the flag and reschedules. The first
        // refreshState runs at t=40 s, the next at t=80 s, and so on until removeCallbacks.
        if (flag_inicio) {
          new refreshState().execute();
          handler2.postDelayed(this, (1000 * UPDATE_TIME));
        } else {
          flag_inicio = true;
          handler2.postDelayed(this, (1000 * UPDATE_TIME));
        }
      }
    };
  }


  /**
   * Builds a title-less dialog whose WebView shows the tariff page for the driver's company. A new
   * Dialog replaces settingsDialog on every call; the "volver" button only dismisses it.
   */
  public void showPopUpQTH() {
    settingsDialog = new Dialog(this);
    settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    LayoutInflater inflater = getLayoutInflater();
    View convertView = inflater.inflate(R.layout.dialog_qth, null);
    settingsDialog.setContentView(convertView);
    android.widget.Button dialogButton = settingsDialog.findViewById(R.id.volver_qth);

    dialogButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        settingsDialog.dismiss();
      }
    });

    WebView dataQT = settingsDialog.findViewById(R.id.webview);
    // The page is chosen by the chofer's company id. The URL is passed through WebRequest.servidor
    // before it is loaded.
    String base_url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/getTarifas.php?id_emp=" + chofer.getId_emp();

    Log.d("Develop", base_url);

    dataQT.getSettings().setJavaScriptEnabled(true);
    dataQT.loadUrl(WebRequest.servidor(base_url));
    settingsDialog.show();
    // The layout is set after show, when the dialog window exists, so that it spans the full
    // screen width.
    settingsDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Binds the five action views. The map, call, arrival and finish handlers need a loaded ride and
   * return early while mc is null.
   */
  public void setListerners() {

    verRuta = findViewById(R.id.verRuta);
    verRuta.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mc == null) return; // the ride is not loaded yet
        // Coordinates arrive as text, and the literal "null" means the ride has no pickup
        // location. For example, iLat "-35.84" with iLon "null" shows the alert instead of
        // navigating.
        if (!mc.iLat.equals("null") && !mc.iLon.equals("null")) {
          // A google.navigation URI of the form q=lat,lon, with the package fixed so that the
          // Google Maps app handles the turn-by-turn route.
          Uri gmmIntentUri = Uri.parse("google.navigation:q=" + mc.iLat + "," + mc.iLon);
          Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
          mapIntent.setPackage("com.google.android.apps.maps");
          startActivity(mapIntent);
        } else {
          AlertDialog.Builder dialog = new AlertDialog.Builder(EnCamino.this);
          dialog.setTitle("¡UPS!");
          dialog.setMessage("La carrera no tiene una ubicacion registrada.");
          dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
          AlertDialog alertDialog = dialog.create();
          alertDialog.show();
        }
      }
    });


    llamada = findViewById(R.id.llamada);
    llamada.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mc == null) return; // the ride is not loaded yet
        Intent marcador = new Intent(Intent.ACTION_DIAL);
        // An empty telefono means no number was given. The number dialed is fonoCL, which showData
        // copied from the same telefono field.
        if (!mc.telefono.equals("")) {
          marcador.setData(Uri.parse("tel:" + fonoCL));
          startActivity(marcador);
        } else {
          AlertDialog.Builder dialog = new AlertDialog.Builder(EnCamino.this);
          dialog.setTitle("¡UPS!");
          dialog.setMessage("La carrera no tiene un telefono registrado.");
          dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
          AlertDialog alertDialog = dialog.create();
          alertDialog.show();
        }
      }
    });

    here = findViewById(R.id.here);
    here.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mc == null) return; // the ride is not loaded yet
        // A tokenCl of "null" marks a ride without an app client. Only rides that have a client
        // token can receive the arrival notice.
        if (!mc.tokenCl.equals("null")) {
          ArrayList values = new ArrayList();
          values.add(mc.id_carrera);
          new Avisa().execute(values);
        } else {
          AlertDialog.Builder dialog = new AlertDialog.Builder(EnCamino.this);
          dialog.setTitle("¡UPS!");
          dialog.setMessage("La carrera no tiene un Cliente Teldetor registrado.");
          dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
          AlertDialog alertDialog = dialog.create();
          alertDialog.show();
        }
      }
    });

    a_bordo = findViewById(R.id.finaliza);
    a_bordo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mc == null) return; // the ride is not loaded yet
        // Two outcomes. With no app client, the driver closes the ride directly after a GPS check
        // and a confirmation. With an app client, the button instead reports the passenger on
        // board through PasajeroABordo.
        if (mc.tokenCl.equals("null")) {
          // check GPS enabled

          if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSDisabledAlertToUser();
          } else {

            AlertDialog.Builder ConfirmAlert = new AlertDialog.Builder(EnCamino.this);
            ConfirmAlert
                    .setTitle("Finalizar el Servicio")
                    .setIcon(R.drawable.appicon_2)
                    .setMessage("¿Confirma que finaliza el servicio?")
                    .setNegativeButton("NO", null)
                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the driver confirms with "SI". "NO" has a null listener
                        // and just closes the dialog.
                        new FinalizaCarrera().execute();
                      }
                    }).create().show();
          }
        } else {
          new PasajeroABordo().execute();
        }
      }
    });
    verTarifario = findViewById(R.id.verTarifario);
    verTarifario.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPopUpQTH();
      }
    });
  }

  /**
   * Shows a non-cancelable alert with two choices: open the location settings, or leave the ride
   * screen. Leaving stops the refresh cycle and the map service.
   */
  private void showGPSDisabledAlertToUser() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder
            .setMessage("El GPS de este dispositivo está deshabilitado. ¿Desea habilitarlo?")
            .setCancelable(false)
            .setPositiveButton("Activar el GPS",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        Intent callGPSSettingIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                      }
                    });

    alertDialogBuilder.setNegativeButton("Cancelar y Salir.",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // The refresh callback is removed before finish so run does not fire against a
                // closing activity.
                handler2.removeCallbacks(run);
                finish();
                Intent mapaService = new Intent(EnCamino.this, UpdateMapaAuto.class);
                stopService(mapaService);
              }
            });

    AlertDialog alert = alertDialogBuilder.create();
    alert.show();
  }

  /**
   * Only events whose tipo is "carrera_cancelada" are acted on. Any other type is just logged.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MessageEvent event) {
    Log.d("Develop", "Mensaje recibido en EnCamino.java: " + event.message);
    if (event.tipo.equals("carrera_cancelada")) {
      // The local pending ride is deleted as soon as the cancellation arrives, and again when the
      // driver presses OK.
      Utils.borrarCarreraPendiente(bd);

      AlertDialog.Builder dialogo1 = new AlertDialog.Builder(EnCamino.this);
      dialogo1.setTitle("Carrera Cancelada");
      dialogo1.setIcon(R.drawable.appicon_2);
      dialogo1.setMessage(event.message);
      dialogo1.setCancelable(false);
      dialogo1.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogo1, int id) {
          Utils.borrarCarreraPendiente(bd);
          EventBus.getDefault().unregister(EnCamino.this);

          // Ubicacion was started only in showData and only for rides with a client token, so
          // service is set whenever this condition holds.
          if (mc != null && !mc.tokenCl.equals("null")) {
            stopService(service);
          }

          // When the screen was opened from a notification (REFER "NOTIF"), it just closes. In
          // every other case it opens Espera first.
          if (!REFER.equals("NOTIF")) {
            EventBus.getDefault().unregister(EnCamino.this);
            EventBus.getDefault().unregister(EnCamino.this);
            Intent i = new Intent(EnCamino.this, Espera.class);
            startActivity(i);
            handler2.removeCallbacks(run);
            finish();
          } else {
            EventBus.getDefault().unregister(EnCamino.this);
            handler2.removeCallbacks(run);
            finish();
            handler2.removeCallbacks(run);
          }
        }
      });
      dialogo1.create().show();
      // Music volume is raised to the stream maximum before the sound plays, so the driver hears
      // the cancellation. The volume is not restored afterwards.
      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

      // This local player shadows the field mp; the field keeps the player created in onCreate.
      MediaPlayer mp = MediaPlayer.create(this, R.raw.carrera_cancelada);
      mp.start();
    }
  }

  /**
   * Shows any message sent by the client in a non-cancelable dialog with the given title, plays
   * the same alert sound at full volume and stores the new player in the field mp.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onDialogMessage(DialogMessage message) {
    Log.d("Develop", "Mensaje recibido en EnCamino.java - mensaje de cliente " + message.mensaje);

    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
    dialogo1.setTitle(message.titulo);
    dialogo1.setIcon(R.drawable.appicon_2);
    dialogo1.setMessage(message.mensaje);
    dialogo1.setCancelable(false);
    dialogo1.setPositiveButton("OK", null);

    dialogo1.create().show();
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

    mp = MediaPlayer.create(this, R.raw.carrera_cancelada);
    mp.start();
  }


  /**
   * Shows a non-cancelable "Esperando Confirmación" dialog, calls the on-board notification
   * service with the client token and this device's Firebase token, and one second later posts
   * runnable on handler.
   */
  public class EnviaNotificacionABordoDesdeChofer extends AsyncTask<Void, Void, Void> {
    public boolean NO_INTERNET = false;

    private EnviaNotificacionABordoDesdeChofer() {}

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      try {
        pDialogConfirmacionABordo = new ProgressDialog(EnCamino.this);
        pDialogConfirmacionABordo.setMessage("Esperando Confirmación");
        pDialogConfirmacionABordo.setCancelable(false);
        pDialogConfirmacionABordo.show();
      } catch (Exception e) {

      }
    }

    @Override
    public Void doInBackground(Void... voids) {
      WebRequest webreq = new WebRequest();
      // Seteo la URL y consumo el WS.
      String URL = "http://203.0.113.10/teldetor/teldetor/choferesLinares/carreras/EnviaNotificacionABordoDesdeChofer.php?tokenCl=" + mc.tokenCl + "&tokenChofer=" + FirebaseInstanceId.getInstance().getToken();
      Log.d("Develop", "URL EnviaNotificacionABordoDesdeChofer: " + URL);
      try {
        webreq.makeWebServiceCall(URL, 1);
      } catch (Exception ex) {
        // No hay conexión a internet o el WS no se encuentra disponible.
        NO_INTERNET = true;
        // A failed call is recorded in the local network error log with the label "cambioZona" and
        // zero coordinates.
        NetErrorLog.InsertNewError(getApplicationContext(), chofer, "cambioZona", 0.0, 0.0, bd);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      handler.postDelayed(runnable, 1000);
    }
  }

  /**
   * Fills the name, phone, address and company views using fallback texts for the sentinel values,
   * keeps the phone for dialing, marks the local ride en route, starts location sharing for app
   * clients and starts the refresh cycle.
   */
  public void showData(final MensajeNuevaCarrera mensaje) {
    nombre = findViewById(R.id.nombre);
    fono = findViewById(R.id.fono);
    direccion = findViewById(R.id.mensaje);
    empresa = findViewById(R.id.empresa);


    // A single space in nombre_referencia stands for "no reference name", shown as a regular
    // client.
    if (mensaje.nombre_referencia.equals(" ")) {
      nombre.setText("CLIENTE NORMAL");
    } else {
      nombre.setText(mensaje.nombre_referencia);
    }


    // The getter returns "FALSE" when there is no display address, and then the raw dir_inicio is
    // shown.
    if (mensaje.getDireccion_inicio_mostrar().equals("FALSE"))
      direccion.setText(mensaje.dir_inicio);
    else {
      direccion.setText(mensaje.getDireccion_inicio_mostrar());
    }

    if (mensaje.telefono.equals("")) {
      fono.setText("NO INDICADO");
    } else {
      fono.setText(mensaje.telefono);
    }

    fonoCL = mensaje.telefono;

    // A company value of "0" means the client has no agreement.
    if (!mensaje.getEmpresa().equals("0")) {
      empresa.setText(mensaje.getEmpresa());
    } else {
      empresa.setText("Cliente no Convenio");
    }


    updateCarreraLocal_en_camino(bd);

    if (!mensaje.tokenCl.equals("null")) {
      if (!flag_inicio) {
        // Guarded by flag_inicio, which the run.run() call below sets to true, so this is done
        // before the periodic refresh starts and not on later calls.
        new UpdateEstadoTeldetor(mensaje.id_carrera, "2");
      }

      // Ubicacion receives the pickup coordinates, the client token and the ride id. The intent is
      // kept in service so a cancellation can stop the same service.
      service = new Intent(EnCamino.this, Ubicacion.class);
      service.putExtra("iLat", mensaje.iLat);
      service.putExtra("iLon", mensaje.iLon);
      service.putExtra("token", mensaje.tokenCl);
      service.putExtra("id_carrera", mensaje.id_carrera);
      startService(service);
    }
    // Starts the periodic refresh. This first call only sets flag_inicio and schedules the next
    // run UPDATE_TIME seconds later.
    run.run();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
    handler2.removeCallbacks(run);
  }

  @Override
  public void onBackPressed() {
    new AlertDialog.Builder(this)
            .setTitle("No Permitido")
            .setIcon(R.drawable.appicon_2)
            .setMessage("No puede retroceder con una carrera Activa")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            })
            .create().show();
  }

  /**
   * Notifies the central that the driver has arrived. The request uses mc.id_carrera directly. On
   * a network failure it logs the error and starts a new Avisa right away, so it keeps trying
   * until a response arrives.
   */
  public class Avisa extends AsyncTask<ArrayList<String>, Void, Void> {
    public boolean NO_INTERNET = false;
    public String DATA;

    private Avisa() {}

    @Override
    public void onPreExecute() {
      super.onPreExecute();

      pDialog.setIcon(R.drawable.appicon_2);
      pDialog.setMessage("Enviando Aviso");
      pDialog.setCancelable(true);
      pDialog.show();
    }

    @Override
    public Void doInBackground(ArrayList<String>... arrayLists) {

      ArrayList<String> values = arrayLists[0];


      WebRequest webreq = new WebRequest();
      // Seteo la URL y consumo el WS.

      String base_url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/carreras/avisa_llegada.php?id_carrera=" + mc.id_carrera;
      try {
        DATA = webreq.makeWebServiceCall(base_url, 1);
      } catch (Exception e) {
        NO_INTERNET = true;
        NetErrorLog.InsertNewError(getApplicationContext(), chofer, "Aviso de Llegada", 0.0, 0.0, bd);
      }

      return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      if (!NO_INTERNET) {
        try {
          pDialog.dismiss();
        } catch (Exception e) {

        }
        // The service answers "true" when the client was notified. Any other answer is shown as
        // the client app being unavailable.
        if (DATA.equals("true")) {
          Toast.makeText(EnCamino.this.getApplicationContext(), "El Cliente fue Avisado.", Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(EnCamino.this.getApplicationContext(), "APLICACION TELDETOR NO DISPONIBLE.", Toast.LENGTH_SHORT).show();
        }
      } else {
        // On retry the progress dialog stays open with this message while the next Avisa runs.
        // There is no delay between attempts.
        pDialog.setMessage("Error de Internet, Reintentando");
        ArrayList values = new ArrayList();
        values.add(mc.id_carrera);
        new Avisa().execute(values);
      }
    }
  }

  /**
   * Closes a ride that has no app client. It sends the driver, mobile, company, ride id and client
   * token. On "true" it returns to Splash and clears the local pending ride. Any other answer is
   * shown as a toast so the driver can try again.
   */
  public class FinalizaCarrera extends AsyncTask<Void, Void, Void> {
    public boolean NO_INTERNET = false;
    public String DATA;

    private FinalizaCarrera() {}

    @Override
    public Void doInBackground(Void... voids) {
      WebRequest webreq = new WebRequest();
      // Seteo la URL y consumo el WS.
      String base_url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/carreras/finalizar.php?id_chofer=" + chofer.getId_chofer() + "&id_movil=" + chofer.getMovil() + "&id_emp=" + chofer.getId_emp() + "&id_carrera=" + mc.id_carrera + "&tokenCl=" + mc.tokenCl;
      try {
        DATA = webreq.makeWebServiceCall(base_url, 1);
        Log.d("Develop", base_url);
      } catch (Exception e) {
        NO_INTERNET = true;
      }
      return null;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      pDialog.setTitle("Finalizando Servicio");
      pDialog.setIcon(R.drawable.appicon_2);
      // A retry starts while the dialog is still showing, so the message and the show call are
      // skipped and the "Reintentando" text stays visible.
      if (!pDialog.isShowing()) {
        try {
          pDialog.setMessage("Finalizando");
          pDialog.setCancelable(false);
          pDialog.show();
        } catch (Exception e) {
          Log.d("Develop", e.getMessage().toString());
        }
      }
    }

    @Override
    public void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      if (NO_INTERNET) {

        Toast.makeText(EnCamino.this, "Error de Internet", Toast.LENGTH_LONG).show();

        pDialog.setMessage("Error de Internet, Reintentando");
        // Network failures retry at once with a new task. The same pDialog is reused, so the
        // dialog stays open during the retries.
        new FinalizaCarrera().execute();

      } else {
        try {
          Log.d("Develop", "Termino de carrera: " + DATA);
          if (DATA.equals("true")) {
            if (pDialog.isShowing()) {
              pDialog.dismiss();
            }

            // Splash is started, the local pending ride is cleared, and only then does this screen
            // finish.
            Intent i = new Intent(EnCamino.this, Splash.class);
            startActivity(i);
            Utils.borrarCarreraPendiente(bd);
            finish();
          } else {
            // the central refused: the driver sees why and may finish again
            pDialog.dismiss();
            Toast.makeText(EnCamino.this, DATA, Toast.LENGTH_LONG).show();
          }
        } catch (Exception e) {
          // Any exception while handling the answer, such as a missing response string, also
          // starts another attempt.
          new FinalizaCarrera().execute();
        }
      }
    }
  }

  /**
   * Reports to the central that the passenger is on board. The response text is stored but not
   * checked. Any answer that arrives just closes the progress dialog, while a network failure is
   * logged and starts another attempt.
   */
  public class PasajeroABordo extends AsyncTask<Void, Void, Void> {
    public String DATA = "";
    public boolean NO_INTERNET = false;

    private PasajeroABordo() {}

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      pDialog.setTitle("Confirmando Datos");
      pDialog.setIcon(R.drawable.appicon_2);
      // While a retry is in progress the dialog is still showing, so the "Reintentando" message
      // set by the failed attempt is kept.
      if (!pDialog.isShowing()) {

        pDialog.setMessage("Esperando la confirmación de datos.");
      }

      pDialog.setCancelable(false);

      // show is called even when the dialog is already visible. This is what happens on each
      // retry.
      pDialog.show();
    }

    @Override
    public Void doInBackground(Void... voids) {

      WebRequest webreq = new WebRequest();
      // Seteo la URL y consumo el WS.
      String base_url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/carreras/pasajeroABordo.php?id_carrera=" + mc.id_carrera;
      Log.d("Develop", base_url);
      try {
        DATA = webreq.makeWebServiceCall(base_url, 1);
      } catch (Exception e) {
        NO_INTERNET = true;
        NetErrorLog.InsertNewError(getApplicationContext(), chofer, "PasajeroABordo", 0.0, 0.0, bd);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      if (NO_INTERNET) {
        pDialog.setMessage("Error de Internet, Reintentando");
        new PasajeroABordo().execute();
      } else {
        try {
          pDialog.dismiss();
        } catch (Exception e) {
          Log.d("Develop", e.getMessage());
        }
      }
    }
  }

  /**
   * The statement has no WHERE clause, so every row of carreras_pendientes gets estado 2, whatever
   * ride it holds.
   */
  public void updateCarreraLocal_en_camino(SQLiteDatabase bd) {
    bd.execSQL("update carreras_pendientes set estado=2 ;");
  }

  /**
   * Loads the ride assigned to this mobile and driver. It parses the JSON in the background, then
   * either shows the ride, or clears the local ride and sends the driver to Splash when none is
   * assigned. A network failure restarts the task.
   */
  public class getCarreraActual extends AsyncTask<Void, Void, Void> {
    public String jsonStr = "";
    public boolean NO_INTERNET = false;

    private getCarreraActual() {}

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      try {
        pDialog.setMessage("Obteniendo datos ... ");
        pDialog.setCancelable(true);
        pDialog.show();
      } catch (Exception e) {
        Log.d("Develop", e.getMessage().toString());
      }
    }

    @Override
    public Void doInBackground(Void... params) {

      WebRequest webreq = new WebRequest();
      // Seteo la URL y consumo el WS.
      String base_url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/carreras/get_carrera_actual.php?id_movil=" + chofer.getMovil() + "&id_chofer=" + chofer.getId_chofer();
      Log.d("Develop", base_url);
      try {
        jsonStr = webreq.makeWebServiceCall(base_url, 1);
      } catch (Exception ex) {
        // No hay conexión a internet o el WS no se encuentra disponible.
        NO_INTERNET = true;
        NetErrorLog.InsertNewError(EnCamino.this, chofer, "getDataCarrera", 0.0, 0.0, bd);
      }

      try {
        // The service answers "no-data" when nothing is assigned, which sets mc to null. When
        // parsing throws JSONException, the exception is only logged and mc keeps its previous
        // value.
        if (!jsonStr.equals("no-data")) {
          mc = MensajeNuevaCarrera.ParseJSONIntent(jsonStr);
        } else {
          mc = null;
        }
      } catch (JSONException e) {
        Log.d("Develop", e.getMessage().toString());
      }

      return null;
    }

    @Override
    public void onPostExecute(Void feed) {

      super.onPostExecute(feed);
      if (!NO_INTERNET) {
        // With a ride, the loading dialog is closed before the views are filled. Without one, the
        // local pending ride is removed, an alert sound plays and a non-cancelable alert leads to
        // Splash.
        if (mc != null) {
          pDialog.dismiss();

          showData(mc);
        } else {

          Utils.borrarCarreraPendiente(bd);
          AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

          MediaPlayer mp = MediaPlayer.create(EnCamino.this, R.raw.carrera_cancelada);
          mp.start();


          new AlertDialog.Builder(EnCamino.this)
                  .setTitle("Carrera No Encontrada")
                  .setCancelable(false)
                  .setIcon(R.drawable.appicon_2)
                  .setMessage("No hay carreras asignadas a este Movil. Para mas info consulte a la central.")
                  .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      startActivity(new Intent(EnCamino.this, Splash.class));
                      // The refresh is removed here as well, so a run scheduled earlier cannot
                      // fire after this screen closes.
                      handler2.removeCallbacks(run);
                      finish();
                    }
                  })
                  .create().show();
        }
      } else {
        // No hay conexión a internet o el WS no se encuentra disponible.
        new getCarreraActual().execute();
      }
    }
  }

  /**
   * Runs the same request as getCarreraActual, scheduled by run every UPDATE_TIME seconds. When a
   * ride comes back it only replaces mc and does not redraw the views. When none comes back it
   * plays the alert and sends the driver to Splash. A network failure starts another refresh
   * immediately, outside the 40 second schedule.
   */
  public class refreshState extends AsyncTask<Void, Void, Void> {
    public String jsonStr = "";
    public boolean NO_INTERNET = false;

    private refreshState() {}

    @Override
    public void onPreExecute() {
      super.onPreExecute();

    }

    @Override
    public Void doInBackground(Void... params) {

      WebRequest webreq = new WebRequest();
      // Seteo la URL y consumo el WS.
      String base_url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/carreras/get_carrera_actual.php?id_movil=" + chofer.getMovil() + "&id_chofer=" + chofer.getId_chofer();
      Log.d("Develop", base_url);
      try {
        jsonStr = webreq.makeWebServiceCall(base_url, 1);
      } catch (Exception ex) {
        // No hay conexión a internet o el WS no se encuentra disponible.
        NO_INTERNET = true;
        NetErrorLog.InsertNewError(EnCamino.this, chofer, "getDataCarrera", 0.0, 0.0, bd);
      }

      try {
        if (!jsonStr.equals("no-data")) {
          mc = MensajeNuevaCarrera.ParseJSONIntent(jsonStr);
        } else {
          mc = null;
        }
      } catch (JSONException e) {
        Log.d("Develop", e.getMessage().toString());
      }

      return null;
    }

    @Override
    public void onPostExecute(Void feed) {

      super.onPostExecute(feed);
      if (!NO_INTERNET) {
        // mc is null when the central no longer has a ride for this mobile, for example after a
        // cancellation that was not received as an event.
        if (mc == null) {

          // The alert and sound are wrapped in a try block, and any exception from building them
          // is ignored.
          try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            MediaPlayer mp = MediaPlayer.create(EnCamino.this, R.raw.carrera_cancelada);
            mp.start();

            new AlertDialog.Builder(EnCamino.this)
                    .setTitle("Carrera No Encontrada")
                    .setCancelable(false)
                    .setIcon(R.drawable.appicon_2)
                    .setMessage("No hay carreras asignadas a este Movil. Para mas info consulte a la central.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(EnCamino.this, Splash.class));
                        handler2.removeCallbacks(run);
                        finish();
                      }
                    })
                    .create().show();
          } catch (Exception e) {

          }


        }
      } else {
        // No hay conexión a internet o el WS no se encuentra disponible.
        new refreshState().execute();
      }
    }
  }

}
