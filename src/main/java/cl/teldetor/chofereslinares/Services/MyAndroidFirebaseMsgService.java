/*
 * Handles incoming Firebase data messages for the driver app. Each message's "reason" field
 * selects which payload fields are read and which EventBus event is posted for subscribed screens.
 * A new-ride message also stores the ride id as a pending row in the local SQLite database before
 * its event is posted. When the service is created while the app is in the background, it opens
 * the Espera activity in a new task.
 */
package cl.teldetor.chofereslinares.Services;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.DialogMessage;
import cl.teldetor.chofereslinares.ClasesApp.MensajeNuevaCarrera;
import cl.teldetor.chofereslinares.ClasesApp.MessageEvent;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.Utils;
import cl.teldetor.chofereslinares.Espera;
import cl.teldetor.chofereslinares.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

public class MyAndroidFirebaseMsgService extends FirebaseMessagingService {

    /**
     * Reassigned on every message and in newAct; each use opens a fresh helper.
     */
    public SQLiteDatabase bd;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this,"TELDETOR",null,Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();
        Log.d("DevelopFBASE", "nuevo mensaje remoto (SERVICE) : " + remoteMessage.getData().toString());
        // Only the data payload is read; a missing reason is null, matches no branch, and the
        // message is only logged.
        String reason = remoteMessage.getData().get("reason");
        Log.d("DevelopFBASE", String.valueOf(reason));
        // Both reasons share one event type whose second field is the reason itself, so
        // subscribers can tell them apart.
        if("cambioEstado".equals(reason) || "carrera_cancelada".equals(reason)){
            String mensaje = remoteMessage.getData().get("mensaje");
            EventBus.getDefault().post(new MessageEvent(mensaje, reason));
            Log.d("Develop", "reason mensaje: cambioEstado o carrera_cancelada");
        }else if("nuevaCarrera".equals(reason)){
            Log.d("DevelopFBASE", "reason mensaje remoto: nuevaCarrera. (SERVICE) " + remoteMessage.getData().toString());
            String idCarrera = remoteMessage.getData().get("id_carrera");
            String tokenUsuario = remoteMessage.getData().get("tokenUsuario");
            String nombreReferencia = remoteMessage.getData().get("nombreReferencia");
            String dirInicio = remoteMessage.getData().get("dirInicio");
            String dirDestino = remoteMessage.getData().get("dirDestino");
            String telefono = remoteMessage.getData().get("telefono");
            String ilat = remoteMessage.getData().get("ilat");
            String iLon = remoteMessage.getData().get("iLon");
            String fLat = remoteMessage.getData().get("fLat");
            String fLon = remoteMessage.getData().get("fLon");
            // Stored before the event is posted, so the pending row already exists when
            // subscribers react.
            insertCarreraPendiente(bd, idCarrera);
            // Values are passed as raw payload strings; a key absent from the payload gives null.
            MensajeNuevaCarrera m = new MensajeNuevaCarrera(idCarrera, tokenUsuario, nombreReferencia, dirInicio, dirDestino, telefono, ilat, iLon, fLat, fLon, "");
            // NOTIFICAMOS LA NUEVA CARRERA POR EVENT BUS
            EventBus.getDefault().post(m);
            Log.d("Develop", "isAppIsInBackground? [nuevaCarrera]: " + Utils.isAppIsInBackground(getApplicationContext()));
        }else if("aBordoCliente".equals(reason)){
            Log.d("Develop", "Reason mensaje remoto: aBordoCliente");
            String confirmacion = remoteMessage.getData().get("confirmacion");
            // Posted under the tag "confirmacion", not under the reason name.
            EventBus.getDefault().post(new MessageEvent(confirmacion, "confirmacion"));
        }else if("refresh".equals(reason)){
            Log.d("Develop", "Reason mensaje remoto: REFRESH");
            EventBus.getDefault().post(new MessageEvent("", "refresh"));
        }else if("mensajeCliente".equals(reason)){
            String mensaje_titulo = remoteMessage.getData().get("titulo");
            String mensaje = remoteMessage.getData().get("mensaje");
            Log.d("Develop", "Reason mensaje remoto: mensajeCliente");
            EventBus.getDefault().post(new DialogMessage(mensaje_titulo, mensaje));
        }
        // Closes this message's database helper; the next message opens a new one.
        admin.close();

    }

    public boolean insertCarreraPendiente(SQLiteDatabase bd, String id_carrera) {
        Boolean respuesta;
        ContentValues values = new ContentValues();
        // Parsing happens before the try, so only the insert is guarded; id_carrera must hold a
        // decimal integer.
        values.put("id", Integer.parseInt(id_carrera));
        values.put("estado", 1);
        try {
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so that value maps
            // to false; every new row gets estado 1.
            respuesta = bd.insert("carreras_pendientes", null, values) != -1;

            Log.d("Develop", "CarreraPendienteInsertada en BD LOCAL: " + values.toString());
        } catch (Exception e) {
            Log.d("Develop", e.toString());
            respuesta = false;
        }
        return respuesta;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Develop", "MyAndroidFirebaseMsgService CREATED");
        //preguntar si esta en background o si esta en screen
        //si esta en background, solicitamos un newAct

        Boolean is_in_bg = Utils.isAppIsInBackground(getApplicationContext());
        Log.d("Develop", "isAppIsInBackground? : [onCreate] " + is_in_bg);

        // Checked once per service creation, not once per message.
        if(is_in_bg){
            newAct();
        }else{
            Log.d("Develop", "is_in_bg: (false)" + is_in_bg);
        }
    }



    public void newAct(){
        // Any exception before startActivity completes is swallowed, and no activity opens.
        try{
            AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(getApplicationContext(),"TELDETOR",null,Integer.parseInt(getString(R.string.database_version)));
            bd = admin.getWritableDatabase();
            Log.d("Develop", "NEW ACTIVITY FROM SERVICE");
            Log.d("Develop", "Chofer MSG SERVICE: " + Chofer.getChofer(bd).toString());
            Intent intent = new Intent(getApplicationContext(), Espera.class);
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch(Exception e) {

        }
    }
}
