/*
 * Each construction checks whether the server reports a newer app version and offers an update if
 * it does. The constructor starts a getVersion task. Its doInBackground asks a web service for the
 * version code of this package and stores it in the static serverVersionCode. Its onPostExecute
 * runs on the UI thread, compares that code with the built-in currentVersionCode, and shows a
 * dialog that opens the store page.
 */
package cl.teldetor.chofereslinares.ClassesMain;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import cl.teldetor.chofereslinares.R;

public class CheckVersion {

    /**
     * Version code of this build; an update is offered only when the server reports a strictly
     * larger number.
     */
    public static int currentVersionCode = 54;
    public static int serverVersionCode;
    public Context ctx;

    public CheckVersion(Context ctx) {
        this.ctx = ctx;
        try {
            // Any exception while starting the task is swallowed, so construction does not fail
            // and the check is simply skipped.
            new getVersion().execute("");
        } catch (Exception ex) {
        }
    }

    public class getVersion extends AsyncTask<String, Void, Void> {
        private getVersion() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(String... arg0) {
            String pname  = ctx.getPackageName();
            WebRequest webreq = new WebRequest();
            String reponse = "";
            String url = "http://203.0.113.10/servicio/servicio/checkAppVersion.php?app=" + pname;
            Log.d("Develop",url);
            try {
                reponse = webreq.makeWebServiceCall(url, 1);
            } catch (Exception ex) {
                Log.d("Develop",String.valueOf(ex.getMessage()));
            }
            try {
                // An empty, non-numeric or failed response falls back to currentVersionCode, which
                // makes the comparison false so no dialog appears: a reply of "55" offers an
                // update against 54, while an empty reply ends quietly.
                serverVersionCode = Integer.parseInt(reponse);
            }catch (Exception ex){
                serverVersionCode = currentVersionCode;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (serverVersionCode>currentVersionCode){
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Actualizacion Disponible")
                        .setIcon(R.drawable.appicon_2)
                        .setMessage("Hay una actualizacion disponible para la aplicación.")
                        .setPositiveButton("Actualizar AHORA", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String pname  = ctx.getPackageName();
                                try {
                                    // Tries the store app's market: URI first, and if no activity
                                    // can handle it, opens the same package on the store website
                                    // instead.
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + pname)));
                                } catch (ActivityNotFoundException e) {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + pname)));
                                }
                            }
                        })
                        .setNegativeButton("Mas Tarde", null)
                        .create()
                        .show();
            }
        }
    }
}
