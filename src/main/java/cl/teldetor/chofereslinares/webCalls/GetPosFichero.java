/*
 * Requests the driver's position in a queue for a vehicle and company from the server, then
 * reports the raw response or an error message to an optional callback on the UI thread.
 */
package cl.teldetor.chofereslinares.webCalls;

import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

public class GetPosFichero extends AsyncTask<Void, Void, String> {

    private final String idChofer;
    private final String idMovil;
    private final String idEmp;
    private final WebCallCallback<String> callback;
    private String errorMessage;

    public GetPosFichero(String idChofer, String idMovil, String idEmp, WebCallCallback<String> callback) {
        this.idChofer = idChofer;
        this.idMovil = idMovil;
        this.idEmp = idEmp;
        this.callback = callback;
    }

    @Override
    public String doInBackground(Void... params) {
        // Building the URL is inside the try, so any failure there is reported as well as a
        // failure of the call.
        try {
            WebRequest rq = new WebRequest();
            // The ids are appended without encoding.
            String url = "http://203.0.113.10/servicio/choferes/getPosFichero_v2.php?id_chofer=" + idChofer + "&id_movil=" + idMovil + "&id_emp=" + idEmp;
            Log.d("Develop", url);
            return rq.makeWebServiceCall(url, 1);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            Log.d("Develop", errorMessage != null ? errorMessage : "GetPosFichero error");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // With no callback, the result is ignored.
        if (callback == null) return;
        if (result != null) {
            callback.onSuccess(result);
        } else {
            // A null result is reported as the exception message, or as "Error de Red" when none
            // was captured.
            callback.onError(errorMessage != null ? errorMessage : "Error de Red");
        }
    }
}
