/*
 * Asks the server for a driver's pending trips, authenticated by login and password, and hands the
 * raw response or an error message to an optional callback on the UI thread.
 */
package cl.teldetor.chofereslinares.webCalls;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

public class GetCarreraPendiente extends AsyncTask<Void, Void, String> {

    private final String login;
    private final String pass;
    private final String idChofer;
    private final String idMovil;
    private final WebCallCallback<String> callback;
    private String errorMessage;

    public GetCarreraPendiente(String login, String pass, String idChofer, String idMovil, WebCallCallback<String> callback) {
        this.login = login;
        this.pass = pass;
        this.idChofer = idChofer;
        this.idMovil = idMovil;
        this.callback = callback;
    }

    @Override
    public String doInBackground(Void... params) {
        // The try also covers building the URL, so an exception there also ends in onError instead
        // of crashing the task.
        try {
            WebRequest rq = new WebRequest();
            // celular=SI is always sent; the driver and vehicle ids are appended without encoding,
            // while the credentials are encoded.
            String url = "http://203.0.113.10/servicio/choferes/carreras/getCarrerasPendientes.php?login=" + Uri.encode(login) + "&pass=" + Uri.encode(pass) + "&celular=SI&id_chofer=" + idChofer + "&id_movil=" + idMovil;
            // The password is masked in the log by replacing its encoded form with asterisks.
            Log.d("Develop", "getCarreraPendiente: " + url.replace("&pass=" + Uri.encode(pass), "&pass=***"));
            return rq.makeWebServiceCall(url, 1);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            Log.d("Develop", errorMessage != null ? errorMessage : "GetCarreraPendiente error");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // With no callback, the response is dropped.
        if (callback == null) return;
        if (result != null) {
            callback.onSuccess(result);
        } else {
            // Without a captured exception message, the fallback text "Error de Red" is used.
            callback.onError(errorMessage != null ? errorMessage : "Error de Red");
        }
    }
}
