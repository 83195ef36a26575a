/*
 * Reports a new estado for a carrera to the server. The constructor stores both values and
 * immediately starts updateEstado, which sends them as query parameters in one GET request off the
 * main thread. The reply is ignored and a failure is only logged, so callers get no result or
 * error back.
 */
package cl.teldetor.chofereslinares.ClassesWeb;

import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

public class UpdateEstadoTeldetor {

    public String id_carrera;
    public String estado;

    public UpdateEstadoTeldetor(String id_carrera,String estado) {
        this.id_carrera = id_carrera;
        this.estado = estado;
        new updateEstado().execute();
    }

    public class updateEstado extends AsyncTask<Void, Void, Void> {

        private updateEstado() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            WebRequest webreq = new WebRequest();
            String url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/carreras/updateEstadoTeldetor.php?id_carrera=" + id_carrera + "&estado=" + estado;
            Log.d("Develop","UPDATE-ESTADO-TELDETOR: " + url);
            try {
                webreq.makeWebServiceCall(url, 1);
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
}
