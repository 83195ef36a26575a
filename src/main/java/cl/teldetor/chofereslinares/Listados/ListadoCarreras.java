/*
 * Lists the driver's carreras for one day, with their count and total amount. onCreate reads the
 * stored driver, shows today's date as dd-MM-yyyy and starts getCarreras with login, password and
 * an empty date. Picking another day in the date dialog starts getCarreras again with that day as
 * year-month-day. getCarreras fetches the list in the background, and ParseJSON turns the reply
 * into CarreraLista items while also setting cantidadCarreras and valorTotal. onPostExecute then
 * puts the count, the total and a new adapter on screen; the volver button goes back to Espera.
 */
package cl.teldetor.chofereslinares.Listados;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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

import cl.teldetor.chofereslinares.Adapters.AdapterCarreraLista;
import cl.teldetor.chofereslinares.AdaptersClass.CarreraLista;
import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.NetErrorLog;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.Espera;
import cl.teldetor.chofereslinares.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoCarreras extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    public SQLiteDatabase bd;
    public Chofer chofer;
    public Button volver;
    public DatePickerDialog datePickerDialog;
    public Button cambiarFecha;
    public TextView fecha;
    /**
     * Filled by ParseJSON from the reply's cantidad on a "success" reply; otherwise it keeps its
     * earlier value.
     */
    public String cantidadCarreras;
    public String valorTotal;
    public TextView no_resultado;
    public TextView vTotal;
    public TextView cCarreras;
    private RecyclerView rv;
    /**
     * Replaced by each query's result in onPostExecute, and null there when the reply is not a
     * success.
     */
    private List<CarreraLista> logs = new ArrayList<>();
    private AdapterCarreraLista adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_carreras);
        getSupportActionBar().hide();

        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null, Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();
        volver = findViewById(R.id.volver);
        volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListadoCarreras.this, Espera.class);
                startActivity(intent);
                finish();
            }
        });

        cambiarFecha = findViewById(R.id.cambiarFecha);
        cambiarFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created further down in onCreate, which finishes before any click
                // can be handled.
                datePickerDialog.show();
            }
        });
        no_resultado = findViewById(R.id.no_resultado);
        no_resultado.setVisibility(View.GONE);

        // Calendar months are zero-based, hence allMes < 9 and allMes + 1 below. March gives
        // allMes 2, shown as "03"; October gives 9, shown as "10". Day 7 of March becomes "07-03-"
        // followed by the year.
        final Calendar c = Calendar.getInstance();
        final int allAño = c.get(Calendar.YEAR);
        final int allMes = c.get(Calendar.MONTH);
        final int allDia = c.get(Calendar.DAY_OF_MONTH);
        String allFecha = "";
        if (allDia < 10) {
            allFecha = allFecha + "0" + String.valueOf(allDia) + "-";
        } else {
            allFecha = allFecha + String.valueOf(allDia) + "-";
        }
        if (allMes < 9) {
            allFecha = allFecha + "0" + String.valueOf(allMes + 1) + "-";
        } else {
            allFecha = allFecha + String.valueOf(allMes + 1) + "-";
        }
        allFecha = allFecha + String.valueOf(allAño);
        fecha = findViewById(R.id.fecha);
        fecha.setText(allFecha);

        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String dia = "";
                if (dayOfMonth < 10) {
                    dia = dia + "0" + String.valueOf(dayOfMonth) + "-";
                } else {
                    dia = dia + String.valueOf(dayOfMonth) + "-";
                }
                if (monthOfYear < 9) {
                    dia = dia + "0" + String.valueOf(monthOfYear + 1) + "-";
                } else {
                    dia = dia + String.valueOf(monthOfYear + 1) + "-";
                }
                dia = dia + String.valueOf(year);
                fecha = findViewById(R.id.fecha);
                fecha.setText(dia);
                // The server gets an unpadded year-month-day form, so 5 March becomes the year
                // followed by "-3-5", while the label uses the padded day-month-year form.
                String dia2 = String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth);

                ArrayList listado = new ArrayList();

                // The values go in a fixed order (login, password, date), which doInBackground
                // reads at indexes 0, 1 and 2.
                listado.add(chofer.getLogin());
                listado.add(chofer.getPass());
                listado.add(dia2);

                new getCarreras().execute(listado);
                // This runs as soon as execute returns, before the task has loaded anything; the
                // list is refreshed by the adapter set in onPostExecute.
                adapter.notifyDataSetChanged();
            }
        }, allAño, allMes, allDia);

        rv = findViewById(R.id.rv);
        adapter = new AdapterCarreraLista(logs);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        rv.setAdapter(adapter);

        adapter = new AdapterCarreraLista(logs);
        rv.setAdapter(adapter);

        // The driver must be loaded before the first query below; the date listener reads chofer
        // only when a date is picked, after onCreate has returned.
        chofer = Chofer.getChofer(bd);

        ArrayList listado = new ArrayList();

        listado.add(chofer.getLogin());
        listado.add(chofer.getPass());
        // The first load sends an empty fecha, while the label already shows today's date.
        listado.add("");

        new getCarreras().execute(listado);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

    }

    public class getCarreras extends AsyncTask<ArrayList<String>, Void, Void> {

        private List<CarreraLista> carrerasLeidas;
        public ProgressDialog pDialog;

        private getCarreras() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(ListadoCarreras.this);
            pDialog.setMessage("Obteniendo registros ... ");
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public Void doInBackground(ArrayList<String>... listados) {
            String DATA = "";
            ArrayList<String> listado = listados[0];

            WebRequest webreq = new WebRequest();
            // login and pass are URL-encoded; fecha is appended unchanged because it holds only
            // digits and dashes.
            String url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/carreras/getListadoCarrerasFecha.php?login=" + Uri.encode(listado.get(0)) + "&pass=" + Uri.encode(listado.get(1)) + "&fecha=" + listado.get(2);
            // The password is masked in the log
            Log.d("Develop", url.replace("&pass=" + Uri.encode(listado.get(1)), "&pass=***"));
            try {
                DATA = webreq.makeWebServiceCall(url, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
                // A network failure is recorded locally with zero coordinates. DATA then stays "",
                // so ParseJSON throws and carrerasLeidas stays null.
                NetErrorLog.InsertNewError(getApplicationContext(), chofer, "ListadoCarreras", 0.0, 0.0, bd);
            }

            try {
                // ParseJSON runs on the background thread and also writes cantidadCarreras and
                // valorTotal, which onPostExecute reads on the main thread.
                carrerasLeidas = ParseJSON(DATA);
            } catch (JSONException f) {
                f.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                pDialog.dismiss();

                // A null result, from a failed request or a non-success reply, makes logs.size()
                // throw below. The catch then shows the connection dialog, whose button returns to
                // Espera. By then the count and total labels already show their previous values.
                logs = carrerasLeidas;
                vTotal = findViewById(R.id.vTotal);
                vTotal.setText(valorTotal);
                cCarreras = findViewById(R.id.cCarreras);
                cCarreras.setText(cantidadCarreras);
                rv = findViewById(R.id.rv);
                // Each non-empty result gets a fresh adapter instead of updating the old one,
                // because logs now points to a new list.
                if (logs.size() > 0) {
                    adapter = new AdapterCarreraLista(logs);

                    LinearLayoutManager llm = new LinearLayoutManager(ListadoCarreras.this);
                    rv.setLayoutManager(llm);
                    rv.setHasFixedSize(true);
                    rv.setAdapter(adapter);

                    adapter = new AdapterCarreraLista(logs);
                    rv.setAdapter(adapter);
                    no_resultado.setVisibility(View.GONE);
                } else {
                    rv.setAdapter(new AdapterCarreraLista(logs));
                    no_resultado.setText("No se encontraron registros.");
                    no_resultado.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                new AlertDialog.Builder(ListadoCarreras.this)
                        .setTitle("Problema de Conexion")
                        .setMessage("Hubo un problema al intentar conectarse a Internet.")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                                Intent intent = new Intent(ListadoCarreras.this, Espera.class);
                                startActivity(intent);
                            }
                        }).create().show();
            }

        }
    }

    /**
     * Returns the parsed list only when result is "success"; any other result returns null.
     * registros is read before result is checked, so a reply without that array throws
     * JSONException even when it is not a success. A success with zero registros gives an empty
     * list, which the screen shows as "No se encontraron registros."
     */
    private List<CarreraLista> ParseJSON(String json) throws JSONException {
        List<CarreraLista> listado = new ArrayList<>();
        if (json != null) {
            boolean flag = true;
            JSONObject jsnobject = new JSONObject(json);
            String result = jsnobject.getString("result");
            JSONArray jsnobjarr = jsnobject.getJSONArray("registros");
            if (result.equals("success")) {
                cantidadCarreras = jsnobject.getString("cantidad");
                valorTotal = jsnobject.getString("valorTotal");
                for (int i = 0; i < jsnobjarr.length(); i++) {
                    JSONObject jsonobject = jsnobjarr.getJSONObject(i);
                    String dirInicio = jsonobject.getString("dir_inicio");
                    String fecha = jsonobject.getString("fecha");
                    String id = jsonobject.getString("id");
                    String cliente = jsonobject.getString("cliente");
                    String hora = jsonobject.getString("hora");
                    String valor = jsonobject.getString("valor_cobrado");
                    listado.add(new CarreraLista(id, fecha, dirInicio, hora, cliente, valor));
                }
            } else {
                flag = false;
            }
            if (flag) {
                return listado;
            }
        }
        return null;
    }
}
