/*
 * Fetches the details of one trip for a driver and vehicle from the server in the background and
 * reports the raw response, or an error message, to an optional callback on the UI thread.
 */
package cl.teldetor.chofereslinares.webCalls;

import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

public class GetDataCarrera extends AsyncTask<Void, Void, String> {

    private final String idCarrera;
    private final String idChofer;
    private final String idMovil;
    private final WebCallCallback<String> callback;
    private String errorMessage;

    public GetDataCarrera(String idCarrera, String idChofer, String idMovil, WebCallCallback<String> callback) {
        this.idCarrera = idCarrera;
        this.idChofer = idChofer;
        this.idMovil = idMovil;
        this.callback = callback;
    }

    @Override
    public String doInBackground(Void... params) {
        WebRequest rq = new WebRequest();
        // All three ids are appended as they are, without encoding, so they must already be
        // query-safe.
        String url = "http://203.0.113.10/servicio/choferes/carreras/getDataCarrera_V3.php?id_carrera=" + idCarrera + "&id_chofer=" + idChofer + "&id_movil=" + idMovil;
        // The full URL is logged; it carries no credentials.
        Log.d("Develop", url);
        try {
            return rq.makeWebServiceCall(url, 1);
        } catch (Exception e) {
            // Stored for onPostExecute, which reports it on the UI thread; it may be null.
            errorMessage = e.getMessage();
            Log.d("Develop", errorMessage != null ? errorMessage : "GetDataCarrera error");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null callback turns the call into fire and forget.
        if (callback == null) return;
        if (result != null) {
            callback.onSuccess(result);
        } else {
            // A null result, from an exception or from the call itself, is reported with "Error de
            // Red" as the fallback text.
            callback.onError(errorMessage != null ? errorMessage : "Error de Red");
        }
    }
}
