package cl.teldetor.chofereslinares.Listados;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import cl.teldetor.chofereslinares.ClasesApp.Chofer;
import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.R;
import cl.teldetor.chofereslinares.Splash;

public class Bitacora extends AppCompatActivity {

    public static String TAG = "DEVELOP";
    public SQLiteDatabase bd;
    public Chofer chofer;
    public Button volver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bitacora);
        getSupportActionBar().hide();

        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(this, "TELDETOR", null, Integer.parseInt(getString(R.string.database_version)));
        bd = admin.getWritableDatabase();
        chofer = Chofer.getChofer(bd);
        // Only the driver values are needed, so the helper is closed right after reading them.
        admin.close();
        volver = findViewById(R.id.volver_qth);

        WebView webView = findViewById(R.id.webviewBitacora);

        String url = "http://203.0.113.10/teldetor/teldetor/choferesLinares/bitacora/get_listado_bitacora.php?id_chofer=" + chofer.getId_chofer() + "&id_movil=" + chofer.getMovil();
        Log.d("Develop",url);
        webView.loadUrl(WebRequest.servidor(url));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Develop",url);
                // Returning false lets the WebView load each link itself, so navigation stays
                // inside this screen and every URL reaches onPageFinished, including the exit
                // address.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: " + url);
                // The page signals exit by navigating to this pseudo URL
                if (url.equals("http://salir/")) { salir(); }
            }
        });
    }

    /**
     * Starting Splash and then finishing removes this screen from the back stack, so Back cannot
     * return to it.
     */
    public void salir() {
        Intent intent = new Intent(Bitacora.this, Splash.class);
        startActivity(intent);
        finish();
    }

}
