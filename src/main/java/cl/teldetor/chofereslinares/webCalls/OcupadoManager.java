/*
 * Starts or ends the busy status of a driver for a company on the server, using login and
 * password, and reports the raw response or an error message to an optional callback on the UI
 * thread.
 */
package cl.teldetor.chofereslinares.webCalls;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

public class OcupadoManager extends AsyncTask<Void, Void, String> {

    private final String login;
    private final String pass;
    private final String estado;
    private final String idEmp;
    private final WebCallCallback<String> callback;
    private String errorMessage;

    public OcupadoManager(String login, String pass, String estado, String idEmp, WebCallCallback<String> callback) {
        this.login = login;
        this.pass = pass;
        this.estado = estado;
        this.idEmp = idEmp;
        this.callback = callback;
    }

    @Override
    public String doInBackground(Void... params) {
        WebRequest req = new WebRequest();
        // Only "1" maps to inicia; any other value, such as "0" or "", maps to termina. estado
        // must not be null, because equals is called before the try.
        String accion = estado.equals("1") ? "inicia" : "termina";
        // The credentials are encoded; id_emp is appended as it is.
        String url = "http://203.0.113.10/servicio/choferes/movimientos/ocupado.php?login=" + Uri.encode(login) + "&pass=" + Uri.encode(pass) + "&id_emp=" + idEmp + "&accion=" + accion;
        // The logged URL hides the password by replacing its encoded form with asterisks.
        Log.d("Develop", url.replace("&pass=" + Uri.encode(pass), "&pass=***"));
        try {
            return req.makeWebServiceCall(url, 1);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            Log.d("Develop", errorMessage != null ? errorMessage : "OcupadoManager error");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        // Without a callback, the task runs for its side effect only.
        if (callback == null) return;
        if (result != null) {
            callback.onSuccess(result);
        } else {
            // A null result is reported with the exception message, or "Error de Red" as the
            // fallback.
            callback.onError(errorMessage != null ? errorMessage : "Error de Red");
        }
    }
}
