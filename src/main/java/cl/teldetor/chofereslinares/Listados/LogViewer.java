/*
 * Shows the driver's log entries for one day, fetched from a web service, in a RecyclerView.
 * onCreate opens the local SQLite database and reads the stored Chofer from it. It then starts one
 * getLog task with an empty date, and each date picked in the DatePickerDialog starts another task
 * with that date. Each task builds the request from login, password and date and calls WebRequest
 * off the main thread. It parses the reply with ParseJSON, then on the main thread sets a new
 * AdapterLogItem over the parsed list. Network failures are recorded through NetErrorLog, and an
 * exception while showing the result opens a dialog that leads back to Espera.
 */
package cl.teldetor.chofereslinares.Listados;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.teldetor.chofereslinares.Adapters.AdapterLogItem;
import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.LogItem;
import cl.teldetor.chofereslinares.ClasesApp.NetErrorLog;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.Espera;
import cl.teldetor.chofereslinares.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogViewer extends AppCompatActivity {

    public SQLiteDatabase bd;
    public Chofer chofer;
    private RecyclerView rv;
    private AdapterLogItem adapter;
    /**
     * Reassigned as a whole by each finished getLog task rather than edited in place.
     */
    private List<LogItem> logs = new ArrayList<LogItem>();
    public Button cambiarFecha;
    /**
     * Built near the end of onCreate; the cambiarFecha listener only reads it when clicked, so it
     * exists by then.
     */
    public DatePickerDialog datePickerDialog;
    public TextView no_resultado;
    public TextView fecha;
    public Button volver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        this.getSupportActionBar().hide();
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null, Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();

        volver = findViewById(R.id.volver);
        // Goes back to Espera and finishes, so this screen is not left on the back stack.
        volver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LogViewer.this, Espera.class);
                startActivity(intent);
                finish();
            }
        });
        cambiarFecha = findViewById(R.id.cambiarFecha);
        cambiarFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        no_resultado = findViewById(R.id.no_resultado);
        no_resultado.setVisibility(View.GONE);
        // Builds today's date as dd-MM-yyyy for the label. Calendar.MONTH is zero-based, so mes <
        // 9 means a shown month of 1 to 9, which needs a leading zero; e.g. day 5 with MONTH 2
        // gives "05-03-".
        String currentDate = "";
        Calendar calendar = Calendar.getInstance();

        int dia = calendar.get(Calendar.DAY_OF_MONTH);
        if (dia < 10) {
            currentDate += "0" + String.valueOf(dia) + "-";
        } else {
            currentDate += String.valueOf(dia) + "-";
        }
        int mes = calendar.get(Calendar.MONTH);
        if (mes < 9) {
            currentDate += "0" + String.valueOf(mes + 1) + "-";
        } else {
            currentDate += String.valueOf(mes + 1) + "-";
        }
        int year = calendar.get(Calendar.YEAR);
        currentDate += String.valueOf(year);

        fecha = findViewById(R.id.fecha);
        fecha.setText(currentDate);

        // Opens preset to today; it takes the zero-based mes directly, as DatePickerDialog
        // expects.
        datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int myear,
                                          int monthOfYear, int dayOfMonth) {
                        // Label text is padded dd-MM-yyyy, the same format that onCreate uses.
                        String insercionDate = "";
                        if (dayOfMonth < 10) {
                            insercionDate += "0" + String.valueOf(dayOfMonth) + "-";
                        } else {
                            insercionDate += String.valueOf(dayOfMonth) + "-";
                        }
                        if (monthOfYear < 9) {
                            insercionDate += "0" + String.valueOf(monthOfYear + 1) + "-";
                        } else {
                            insercionDate += String.valueOf(monthOfYear + 1) + "-";
                        }
                        insercionDate += String.valueOf(myear);
                        fecha = findViewById(R.id.fecha);
                        fecha.setText(insercionDate);

                        // The server date is year-month-day without padding, with the month
                        // shifted from zero-based; e.g. monthOfYear 0 and dayOfMonth 7 give the
                        // year followed by "-1-7".
                        String date = String.valueOf(myear) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth);
                        // Order matters: doInBackground reads login, pass and date by index 0, 1
                        // and 2.
                        ArrayList<String> dataLog = new ArrayList<String>();
                        dataLog.add(chofer.getLogin());
                        dataLog.add(chofer.getPass());
                        dataLog.add(date);
                        new getLog().execute(dataLog);
                        // The task runs asynchronously, so the shown list only changes when
                        // onPostExecute sets a new adapter.
                        adapter.notifyDataSetChanged();
                    }
                }, year, mes, dia);

        rv = findViewById(R.id.rv);

        adapter = new AdapterLogItem(logs);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        rv.setAdapter(adapter);
        adapter = new AdapterLogItem(logs);
        rv.setAdapter(adapter);

        // chofer is loaded before the first request and before the dialog can be shown. The empty
        // third entry sends an empty fecha parameter.
        chofer = Chofer.getChofer(bd);
        ArrayList<String> dataLog = new ArrayList<String>();
        dataLog.add(chofer.getLogin());
        dataLog.add(chofer.getPass());
        dataLog.add("");
        new getLog().execute(dataLog);
        adapter.notifyDataSetChanged();

    }

    /**
     * Returns the parsed list only when "result" is "success", and null for a null response or any
     * other result. "registros" is read before the result check, so a reply without that key
     * throws JSONException. An empty string is not valid JSON and also throws, which leaves the
     * caller's list null.
     */
    private List<LogItem> ParseJSON(String response) throws JSONException {
        List<LogItem> listaLog = new ArrayList<>();
        if (response != null) {
            JSONObject jsonObj = new JSONObject(response);
            String result = jsonObj.getString("result");
            JSONArray registros = jsonObj.getJSONArray("registros");
            if (result.equals("success")) {
                for (int i = 0; i < registros.length(); i++) {
                    JSONObject c = registros.getJSONObject(i);
                    String mensaje = c.getString("mensaje");
                    String fecha = c.getString("fecha");
                    String hora = c.getString("hora");
                    listaLog.add(new LogItem(mensaje, fecha, hora));
                }
                return listaLog;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // Codifica un valor para usarlo como parametro de la URL
    private String codificar(String valor) {
        // A null value is sent as the literal text "null", not encoded.
        if (valor == null) {
            return "null";
        }
        try {
            // Form encoding keeps a value from breaking the query; e.g. a space becomes "+" and
            // "&" becomes "%26".
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the JVM, so this fallback to the raw value is not
            // reached in practice.
            return valor;
        }
    }


    /**
     * Takes one list [login, pass, date]. Because the result type is Void, the parsed list travels
     * to onPostExecute through the logsLeidos field.
     */
    public class getLog extends AsyncTask<ArrayList<String>, Void, Void> {

        private List<LogItem> logsLeidos;
        public ProgressDialog pDialog;

        /**
         * Private constructor, so only LogViewer creates these tasks.
         */
        private getLog() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LogViewer.this);
            pDialog.setMessage("Obteniendo registros ... ");
            // Cancelable lets the user dismiss the dialog; this code does not cancel the task
            // itself.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        public Void doInBackground(ArrayList<String>... dataLog) {

            // Only the first argument list is used.
            ArrayList<String> data = dataLog[0];
            WebRequest webreq = new WebRequest();
            String base = "http://203.0.113.10/teldetor/teldetor/choferesLinares/log/getLog.php?login=" + codificar(data.get(0));
            // The password goes only into the URL actually requested.
            String url = base + "&pass=" + codificar(data.get(1)) + "&fecha=" + codificar(data.get(2));
            // Se registra la URL sin la clave
            Log.d("Develop", base + "&fecha=" + codificar(data.get(2)));
            String Stringjson = "";
            try {
                Stringjson = webreq.makeWebServiceCall(url, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
                // Records the failure under this screen's tag with 0.0 coordinates. The empty
                // string set next then makes ParseJSON throw, so logsLeidos stays null.
                NetErrorLog.InsertNewError(getApplicationContext(), chofer, "Logviewer", 0.0, 0.0, bd);
                Stringjson = "";
            }
            try {
                logsLeidos = ParseJSON(Stringjson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                pDialog.dismiss();
                // logs takes whatever the task produced, null included when the request or parse
                // failed. A new adapter is set instead of notifying the old one.
                logs = logsLeidos;
                adapter = new AdapterLogItem(logs);
                rv.setAdapter(adapter);
            } catch (Exception e) {
                // Any exception in the steps above shows a dialog whose only button returns to
                // Espera and finishes this screen.
                new AlertDialog.Builder(LogViewer.this).setTitle("Problema de Conexion").setMessage("Hubo un problema al intentar conectarse a Internet.")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(LogViewer.this, Espera.class);
                                startActivity(intent);
                                finish();
                            }
                        }).create().show();
            }
        }
    }
}
