/*
 * Shows a ride offer that Gson decodes from the JSON_CARRERA extra, filling four TextViews with
 * the client name, start address, destination and value. Pressing aceptar opens EnCamino and
 * passes on only the refer extra.
 */
package cl.teldetor.chofereslinares;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cl.teldetor.chofereslinares.ClasesApp.MensajeNuevaCarrera;

import com.google.gson.Gson;

/**
 * Muestra la carrera ofrecida (extra JSON_CARRERA) y, al aceptarla, abre EnCamino.
 */
public class AceptaCarrera extends AppCompatActivity {

    public String REFER = "";
    public MensajeNuevaCarrera mc;
    public Button aceptar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Develop", "------------------ ON CREATE EN ACEPTA_CARRERA.JAVA ------------------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acepta_carrera);
        getSupportActionBar().hide();

        try {
            // getStringExtra returns null when refer is absent; the NullPointerException from
            // toString is swallowed and REFER stays empty.
            REFER = getIntent().getStringExtra("refer").toString();
        } catch (Exception e) {

        }
        mc = new Gson().fromJson(getIntent().getStringExtra("JSON_CARRERA"), MensajeNuevaCarrera.class);

        ((TextView) findViewById(R.id.nombre)).setText(mc.nombre_referencia);
        TextView direccion = findViewById(R.id.direccion);
        // When the getter returns the text FALSE, the raw dir_inicio is shown; any other value is
        // shown as it is.
        if (mc.getDireccion_inicio_mostrar().equals("FALSE")) {
            direccion.setText(mc.dir_inicio);
        } else {
            direccion.setText(mc.getDireccion_inicio_mostrar());
        }
        ((TextView) findViewById(R.id.destino)).setText(mc.dir_destino);
        ((TextView) findViewById(R.id.valor)).setText("$" + mc.valorCarrera);

        aceptar = findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AceptaCarrera.this, EnCamino.class);
                intent.putExtra("refer", REFER);
                startActivity(intent);
                // finish() takes the offer screen off the back stack.
                finish();
            }
        });
    }
}
