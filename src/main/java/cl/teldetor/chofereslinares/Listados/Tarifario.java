/*
 * Lists fare entries (destination, price, distance) for the driver's company from a web service
 * and filters them live as the user types. onCreate loads the stored Chofer and starts one
 * getTarifas task with its id_emp. It also attaches a TextWatcher that calls filtrarTarifario.
 * tarifasCompleto keeps every fetched entry, while tarifas is the list given to AdapterTarifa,
 * cleared and refilled by each filter pass. When the task finishes it refills both lists and
 * reapplies the current search text; errors lead to the same dialog back to Espera as in
 * LogViewer.
 */
package cl.teldetor.chofereslinares.Listados;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cl.teldetor.chofereslinares.Adapters.AdapterTarifa;
import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClasesApp.NetErrorLog;
import cl.teldetor.chofereslinares.ClasesApp.Tarifa;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.Espera;
import cl.teldetor.chofereslinares.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tarifario extends AppCompatActivity {

    public SQLiteDatabase bd;
    public Chofer chofer;
    private RecyclerView rv;
    private AdapterTarifa adapter;
    /**
     * The list handed to the adapter; it is only cleared and refilled, never reassigned.
     */
    private List<Tarifa> tarifas = new ArrayList<Tarifa>();
    /**
     * Full unfiltered result of the last fetch, the source for every filter pass.
     */
    private List<Tarifa> tarifasCompleto = new ArrayList<Tarifa>();
    public Button volver;
    private EditText buscadorTarifario;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarifario);
        getSupportActionBar().hide();
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null, Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();

        volver = findViewById(R.id.volver);
        volver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Tarifario.this, Espera.class);
                startActivity(intent);
                finish();
            }
        });

        rv = findViewById(R.id.rv);

        // Bound once to tarifas; later updates edit that same list object and then notify.
        adapter = new AdapterTarifa(tarifas);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        rv.setAdapter(adapter);

        buscadorTarifario = findViewById(R.id.buscador_tarifario);
        buscadorTarifario.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every text change, so each keystroke rebuilds the visible list.
                filtrarTarifario(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        chofer = Chofer.getChofer(bd);
        ArrayList<String> dataLog = new ArrayList<String>();
        dataLog.add(chofer.getId_emp());
        // Sends only the company id; the list stays empty until onPostExecute fills it.
        new getTarifas().execute(dataLog);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds tarifas from tarifasCompleto. A null or blank query restores everything; otherwise
     * it does a case-insensitive substring match over destino, precio and distancia. E.g. the
     * query "  AB " trims to "ab" and matches a destino "Cabo". Null fields count as "", so they
     * never match a non-empty query.
     */
    private void filtrarTarifario(String query) {
        tarifas.clear();

        if (query == null || query.trim().isEmpty()) {
            tarifas.addAll(tarifasCompleto);
        } else {
            // Locale.ROOT keeps the lowercasing the same whatever the device language is.
            String textoBusqueda = query.toLowerCase(Locale.ROOT).trim();
            for (Tarifa item : tarifasCompleto) {
                String destino = item.getDestino() != null ? item.getDestino().toLowerCase(Locale.ROOT) : "";
                String precio = item.getPrecio() != null ? item.getPrecio().toLowerCase(Locale.ROOT) : "";
                String distancia = item.getDistancia() != null ? item.getDistancia().toLowerCase(Locale.ROOT) : "";
                if (destino.contains(textoBusqueda) || precio.contains(textoBusqueda) || distancia.contains(textoBusqueda)) {
                    tarifas.add(item);
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same rules as LogViewer's parser; the server key "valor" becomes the Tarifa price.
     */
    private List<Tarifa> ParseJSON(String response) throws JSONException {
        List<Tarifa> listaLog = new ArrayList<>();
        if (response != null) {
            JSONObject jsonObj = new JSONObject(response);
            String result = jsonObj.getString("result");
            JSONArray registros = jsonObj.getJSONArray("registros");
            if (result.equals("success")) {
                for (int i = 0; i < registros.length(); i++) {
                    JSONObject c = registros.getJSONObject(i);
                    String destino = c.getString("destino");
                    String precio = c.getString("valor");
                    String distancia = c.getString("distancia");
                    listaLog.add(new Tarifa(destino, precio, distancia));
                }
                return listaLog;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    public class getTarifas extends AsyncTask<ArrayList<String>, Void, Void> {

        /**
         * Stays null when the request or parsing failed.
         */
        private List<Tarifa> tarifasLeidas;
        public ProgressDialog pDialog;

        private getTarifas() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Tarifario.this);
            pDialog.setMessage("Obteniendo registros ... ");
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        public Void doInBackground(ArrayList<String>... dataLog) {

            ArrayList<String> data = dataLog[0];
            WebRequest webreq = new WebRequest();
            // id_emp is appended as is, without URL encoding.
            String url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/getTarifario_v2.php?id_emp=" + data.get(0);
            Log.d("Develop", url);
            String Stringjson = "";
            try {
                Stringjson = webreq.makeWebServiceCall(url, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
                // Records the failure with 0.0 coordinates; the empty string then fails parsing
                // and leaves tarifasLeidas null.
                NetErrorLog.InsertNewError(getApplicationContext(), chofer, "Tarifario", 0.0, 0.0, bd);
                Stringjson = "";
            }
            try {
                tarifasLeidas = ParseJSON(Stringjson);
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
                // Both lists are cleared first, so a failed fetch shows an empty list instead of
                // old entries.
                tarifasCompleto.clear();
                tarifas.clear();
                if (tarifasLeidas != null) {
                    tarifasCompleto.addAll(tarifasLeidas);
                    tarifas.addAll(tarifasLeidas);
                }
                // Reapplies text typed while loading. filtrarTarifario clears tarifas again and
                // refills it from tarifasCompleto, so the filter decides the final contents.
                filtrarTarifario(buscadorTarifario != null ? buscadorTarifario.getText().toString() : "");
            } catch (Exception e) {
                // Any exception above shows a dialog whose only button returns to Espera and
                // finishes this screen.
                new AlertDialog.Builder(Tarifario.this).setTitle("Problema de Conexion").setMessage("Hubo un problema al intentar conectarse a Internet.")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Tarifario.this, Espera.class);
                                startActivity(intent);
                                finish();
                            }
                        }).create().show();
            }
        }
    }
}
