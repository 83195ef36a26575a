/*
 * Starts or ends a leave request for a driver on the server, using login and password, and reports
 * the raw response or an error message to an optional callback on the UI thread.
 */
package cl.teldetor.chofereslinares.webCalls;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

public class PermisoManager extends AsyncTask<Void, Void, String> {

    private final String login;
    private final String pass;
    private final String estado;
    private final String idEmp;
    private final WebCallCallback<String> callback;
    private String errorMessage;

    public PermisoManager(String login, String pass, String estado, String idEmp, WebCallCallback<String> callback) {
        this.login = login;
        this.pass = pass;
        this.estado = estado;
        this.idEmp = idEmp;
        this.callback = callback;
    }

    @Override
    public String doInBackground(Void... params) {
        WebRequest req = new WebRequest();
        String accion;
        // "1" selects inicia; every other value selects termina. A null estado throws here,
        // outside the try, so the exception is not turned into an onError call.
        if (estado.equals("1")) {
            accion = "inicia";
        } else {
            accion = "termina";
        }
        // Only login, password and action are sent; the credentials are URL-encoded.
        String url = "http://203.0.113.10/servicio/choferes/movimientos/permiso.php?login=" + Uri.encode(login) + "&pass=" + Uri.encode(pass) + "&accion=" + accion;
        // The logged copy masks the password as asterisks by replacing its encoded substring.
        Log.d("Develop", url.replace("&pass=" + Uri.encode(pass), "&pass=***"));
        try {
            return req.makeWebServiceCall(url, 1);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            Log.d("Develop", errorMessage != null ? errorMessage : "PermisoManager error");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // With no callback, the outcome is dropped.
        if (callback == null) return;
        if (result != null) {
            callback.onSuccess(result);
        } else {
            // A null result, from an exception or from the call, is reported, falling back to
            // "Error de Red".
            callback.onError(errorMessage != null ? errorMessage : "Error de Red");
        }
    }
}
