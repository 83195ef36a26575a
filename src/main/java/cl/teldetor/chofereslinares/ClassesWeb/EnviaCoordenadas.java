/*
 * Sends the driver's current position to the server, together with the road distance and travel
 * time to a second point. The constructor reads the stored driver and starts calculaUbicacion only
 * when its estado is "2". calculaUbicacion asks the Google Distance Matrix service for the driving
 * distance and time from (lat, lon) to (iLat, iLon), and ParseJSON stores them in the shared
 * distancia and tiempo fields. When both fields are set, calculaUbicacion's onPostExecute starts
 * enviaUbicacion, which sends every value in one GET request. If the lookup fails, nothing is
 * sent.
 */
package cl.teldetor.chofereslinares.ClassesWeb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.Utils;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnviaCoordenadas {
    public String lat;
    public String lon;
    public String iLat;
    public String iLon;
    public String distancia;
    public String tiempo;
    public String token;
    public String id_carrera;
    public Context ctx;

    public EnviaCoordenadas(String lat, String lon, String iLat, String iLon, String token, String id_carrera, Context context) {
        this.lat = lat;
        this.lon = lon;
        this.iLat = iLat;
        this.iLon = iLon;
        this.token = token;
        this.id_carrera = id_carrera;
        this.ctx = context;
        // The driver row is read synchronously on the calling thread, so building this object does
        // database work before any task starts.
        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(ctx, "TELDETOR", null, Integer.parseInt(ctx.getString(R.string.database_version)));
        SQLiteDatabase db = admin.getWritableDatabase();
        Chofer chofer = Chofer.getChofer(db);
        String estado = chofer.getEstado();
        admin.close();
        // Any estado other than "2" leaves both tasks unstarted, so the object exists but sends
        // nothing.
        if (estado.equals("2")) {
            new calculaUbicacion().execute();
        }
    }

    @Override
    public String toString() {
        return "EnviaCoordenadas{" +
                "lat='" + lat + '\'' +
                ", lon='" + lon + '\'' +
                ", iLat='" + iLat + '\'' +
                ", iLon='" + iLon + '\'' +
                ", token='" + token + '\'' +
                ", id_carrera='" + id_carrera + '\'' +
                ", distancia='" + distancia + '\'' +
                ", tiempo='" + tiempo + '\'' +
                '}';
    }

    public class enviaUbicacion extends AsyncTask<Void, Void, Void> {
        public String DATA;

        private enviaUbicacion() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            WebRequest webreq = new WebRequest();
            String url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/carreras/envia_coord.php?lat=" + lat + "&lon=" + lon;

            // dist and tiempo are non-null here, because this task is only started after the null
            // check in calculaUbicacion.onPostExecute.
            String data = url + "&tokenCl=" + token + "&iLat=" + iLat + "&iLon=" + iLon + "&id_carrera=" + id_carrera + "&dist=" + distancia + "&tiempo=" + tiempo;
            String finalUrl = Utils.removeEspUrl(data);
            // The token is masked in the log
            Log.d("Develop", "Envia Cord: " + finalUrl.replace("&tokenCl=" + token, "&tokenCl=***"));
            try {
                // A failed call is only logged; there is no retry.
                DATA = webreq.makeWebServiceCall(finalUrl, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    public class calculaUbicacion extends AsyncTask<Void, Void, Void> {

        public String DATA;

        private calculaUbicacion() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            WebRequest webreq = new WebRequest();
            // Each end is sent as a "lat,lon" pair in driving mode with Chilean Spanish text, so
            // distancia and tiempo come back as display strings, not numbers.
            String url = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + lat + "," + lon + "&destinations=" + iLat + "," + iLon + "&mode=driving&language=es-CL";
            String response;

            try {
                response = webreq.makeWebServiceCall(url, 1);
            } catch (Exception e) {
                Log.d("Develop", String.valueOf(e.getMessage()));
                // An empty string makes ParseJSON throw a JSONException, which is caught below, so
                // a network failure leaves distancia and tiempo null.
                response = "";
            }

            try {
                ParseJSON(response);
            } catch (JSONException f) {
                f.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This runs on the main thread after doInBackground, so it sees the fields written in
            // the background; only a complete distance and time pair triggers the upload.
            if (tiempo != null && distancia != null) {
                new enviaUbicacion().execute();
            }
        }
    }

    /**
     * Reads rows[0].elements[0], which is only the first origin and destination pair. A missing
     * key or an empty array throws JSONException. Because distancia is written first, a reply with
     * a distance but no duration leaves tiempo null, and the send is skipped.
     */
    private void ParseJSON(String json) throws JSONException {
        if (json != null) {
            JSONObject object_rows = new JSONObject(json);
            JSONArray array_rows = object_rows.getJSONArray("rows");
            JSONObject object_elements = array_rows.getJSONObject(0);
            JSONArray array_elements = object_elements.getJSONArray("elements");
            JSONObject object_elements2 = array_elements.getJSONObject(0);
            JSONObject object2 = object_elements2.getJSONObject("distance");
            distancia = object2.getString("text");
            JSONObject object3 = object_elements2.getJSONObject("duration");
            tiempo = object3.getString("text");
        }
    }
}
