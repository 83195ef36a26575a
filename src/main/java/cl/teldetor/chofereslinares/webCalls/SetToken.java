/*
 * Registers a token on the server for the given login and password. The task is fire and forget:
 * there is no callback, the response is discarded, and a failure is only logged.
 */
package cl.teldetor.chofereslinares.webCalls;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.WebRequest;

public class SetToken extends AsyncTask<Void, Void, Void> {

    private final String login;
    private final String pass;
    private final String token;

    public SetToken(String login, String pass, String token) {
        this.login = login;
        this.pass = pass;
        this.token = token;
    }

    @Override
    public Void doInBackground(Void... params) {
        WebRequest rq = new WebRequest();
        // All three values are encoded, so a token containing reserved characters such as ':'
        // stays inside its query parameter.
        String url = "http://203.0.113.10/servicio/choferes/set_token.php?login=" + Uri.encode(this.login) + "&pass=" + Uri.encode(this.pass) + "&token=" + Uri.encode(this.token);
        try {
            // The response string is ignored; only an exception shows up, and only in the log.
            rq.makeWebServiceCall(url, 1);
        } catch (Exception e) {
            Log.d("Develop", e.getMessage() != null ? e.getMessage() : "SetToken error");
        }
        return null;
    }
}
