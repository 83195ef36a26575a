/*
 * Sends a vehicle's new group to the server in the background and reports the raw response, or an
 * error message, to an optional callback on the UI thread.
 */
package cl.teldetor.chofereslinares.webCalls;

import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

public class CambioZona extends AsyncTask<Void, Void, String> {

    private final String idEmp;
    private final String idMovil;
    private final String grupoActual;
    private final WebCallCallback<String> callback;
    private String errorMessage;

    public CambioZona(String idEmp, String idMovil, String grupoActual, WebCallCallback<String> callback) {
        this.idEmp = idEmp;
        this.idMovil = idMovil;
        this.grupoActual = grupoActual;
        this.callback = callback;
    }

    @Override
    public String doInBackground(Void... params) {
        WebRequest rq = new WebRequest();
        // Spaces are stripped from the group value, so "Zona 3" becomes "Zona3"; the other values
        // are appended without encoding.
        String url = "http://203.0.113.10/servicio/choferes/movimientos/updateGrupo.php?id_emp=" + this.idEmp + "&id_movil=" + this.idMovil + "&grupo=" + this.grupoActual.replace(" ", "");
        Log.d("Develop", url);
        try {
            return rq.makeWebServiceCall(url, 1);
        } catch (Exception e) {
            // Kept in a field so that onPostExecute, which runs later on the UI thread, can report
            // it; it may be null.
            errorMessage = e.getMessage();
            Log.d("Develop", errorMessage != null ? errorMessage : "CambioZona error");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // With no callback, the result is discarded.
        if (callback == null) return;
        if (result != null) {
            callback.onSuccess(result);
        } else {
            // Any null result goes here, whether from an exception or from the call itself, with
            // "Error de Red" used when no message was captured.
            callback.onError(errorMessage != null ? errorMessage : "Error de Red");
        }
    }
}
