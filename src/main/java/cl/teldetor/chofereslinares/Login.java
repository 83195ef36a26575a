/*
 * Signs a driver in. The button collects the trimmed login and the raw password, getLogin sends
 * both to the central on a background thread, and onPostExecute reads the JSON reply on the main
 * thread. On success the user object becomes a Chofer stored in the database opened in onCreate,
 * and Splash takes over. Otherwise a dialog shows the central's error, a connection problem or an
 * unreadable reply.
 */
package cl.teldetor.chofereslinares;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ingreso del chofer: valida usuario y clave en la central, guarda el chofer en la BD local y
 * vuelve a Splash.
 */
public class Login extends AppCompatActivity {

    /**
     * Opened writable in onCreate and used by getLogin to store the driver, so it must be set
     * before any click.
     */
    public SQLiteDatabase bd;
    public EditText login, pass;
    public Button ingresar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Develop", "------------------ ON CREATE EN LOGIN.JAVA ------------------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();

        // The schema version comes from the database_version string resource; a non-numeric value
        // there makes parseInt throw at startup.
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null,
                Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();

        login = findViewById(R.id.login);
        pass = findViewById(R.id.pass);
        ingresar = findViewById(R.id.ingresar);
        ingresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: doInBackground reads index 0 as the login and index 1 as the
                // password.
                ArrayList<String> list = new ArrayList<>();
                list.add(login.getText().toString().trim());
                // The password is not trimmed, so leading or trailing spaces reach the central.
                list.add(pass.getText().toString());
                new getLogin().execute(list);
            }
        });
    }

    private void mostrarError(String titulo, String mensaje) {
        new AlertDialog.Builder(Login.this)
                .setTitle(titulo)
                .setIcon(R.drawable.appicon_2)
                .setMessage(mensaje)
                .setPositiveButton(getString(android.R.string.ok), null)
                .create().show();
    }

    public class getLogin extends AsyncTask<ArrayList<String>, Void, Void> {

        public String DATA = "";
        public String login, pass;
        /**
         * Set on any exception from the call, including a non-200 answer, so those cases also show
         * as a connection problem.
         */
        public boolean NO_INTERNET = false;

        private getLogin() {}

        @Override
        public Void doInBackground(ArrayList<String>... params) {
            ArrayList<String> list = params[0];
            login = list.get(0);
            pass = list.get(1);
            WebRequest wr = new WebRequest();
            // Uri.encode stops signs such as & or # in the login from splitting the query.
            String URL_BASE = "http://203.0.113.10/taxi/choferes/login/login.php?login=" + Uri.encode(login);
            // Se registra la URL sin la clave
            Log.d("Develop", URL_BASE);
            try {
                DATA = wr.makeWebServiceCall(URL_BASE + "&pass=" + Uri.encode(pass), 1);
            } catch (Exception e) {
                NO_INTERNET = true;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (NO_INTERNET) {
                mostrarError("Problema de Conexion", "Hubo un problema al intentar conectarse a Internet.");
                // Returns before parsing, since DATA is still empty.
                return;
            }
            try {
                JSONObject json = new JSONObject(DATA);
                if (json.getString("result").equals("success")) {
                    JSONObject user = json.getJSONObject("user");
                    Chofer chofer = new Chofer(user.getString("login"), pass, user.getString("nombre"),
                            user.getString("fono"), user.getString("movil"), user.getString("id_emp"),
                            user.getString("nombreEmp"), user.getString("posFichero"), user.getString("codigoMovil"),
                            user.getString("codigoChofer"), user.getString("estado"), user.getString("id_chofer"),
                            user.getString("estado_bitacora"));
                    chofer.setModo_trabajo(user.getString("modo_trabajo"));
                    chofer.insertChofer(bd);

                    startActivity(new Intent(Login.this, Splash.class));
                    finish();
                } else {
                    // A reply without success must carry an error field; if it lacks one,
                    // getString throws and the generic message below is shown.
                    mostrarError("Error", json.getString("error"));
                }
            } catch (JSONException e) {
                // Catches malformed JSON and any missing field in user, such as estado_bitacora.
                mostrarError("Error", "Respuesta no valida de la central.");
            }
        }
    }
}
