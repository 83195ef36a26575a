/*
 * Stores the coordinate points of one ride in the puntos_carrera table and sends them to a web
 * service as JSON. addPoint appends a point to the in-memory list and writes it to the table,
 * trimming the coordinates to a length read from parametros. upload starts an AsyncTask that reads
 * the points of id_carrera back in id order, encodes them and calls the service. Only a reply of
 * exactly "success" deletes those rows and stops the SaveRoute service. setId_carrera must run
 * before upload, since the task reads that field.
 */
package cl.teldetor.chofereslinares.ClasesApp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.ClassesMain.Utils;
import cl.teldetor.chofereslinares.ClassesMain.WebRequest;
import cl.teldetor.chofereslinares.R;
import cl.teldetor.chofereslinares.Services.SaveRoute;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Route
{
    public SQLiteDatabase bd;
    public Context ctx;

    public String id_carrera="";

    public ArrayList<RoutePoint> ruta;
    public Route ( Context context )
    {
        this.ruta = new ArrayList<>();
        this.ctx = context;
        SQLiteOpenHelper admin = new AdminSQLiteOpenHelper(context, "TELDETOR", null, Integer.parseInt(context.getString(R.string.database_version)));
        bd = admin.getWritableDatabase();
    }

    public void setId_carrera(String id_carrera){ this.id_carrera = id_carrera; }

    public String getJson( String id_carrera )
    {
        // Puntos ordenados por id
        ArrayList<LatLon> arrayRuta= getRuta(bd, id_carrera);

        ArrayList<PuntoCompleto> fullRuta = new ArrayList<>();
        for ( int i=0; i<arrayRuta.size(); i++ )
        {
            LatLon l = arrayRuta.get(i);
            PuntoCompleto p = new PuntoCompleto(l);
            fullRuta.add(p);
        }
        // Each stored point becomes an object with a single p member. A point whose lt is
        // "-33.45", ln "-70.66" and st "900" serializes as [{"p":"-33.45;-70.66;900"}].
        Gson gson = new Gson();
        String json = gson.toJson(fullRuta);

        Log.d("Develop", "getJson>>>> "+json);

        return json;
    }

    public class PuntoCompleto
    {
        public String p;
        public PuntoCompleto(LatLon l)
        {
            p = l.lt+";"+l.ln+";"+l.st;
        }
    }

    public void addPoint(RoutePoint point)
    {
        // The database row written below, not this list, is what getJson later reads for upload.
        ruta.add(point);
        Log.d("Develop","addPoint: "+point.toString());
        insertBd(bd,point);
    }



    public class Upload extends AsyncTask<Void, Void, Void>
    {
        public String DATA;

        private Upload() {}

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids)
        {
            WebRequest webreq = new WebRequest();
            // The JSON is appended to the URL as it is, and the whole string goes through
            // Utils.removeEspUrl before the request.
            String req = "http://203.0.113.21/taxi/choferes/carreras/upload_route.php?"+
                "id_carrera="+id_carrera+
                "&json="+getJson(id_carrera);

            String URL = Utils.removeEspUrl(req);
            Log.d("Develop","Envia Cord: "+URL);

            try
            {
                // An exception leaves DATA null, which onPostExecute treats like any non-success
                // reply, so the points stay stored.
                DATA = webreq.makeWebServiceCall(URL, 1);
            }
            catch (Exception e)
            {
                Log.d("Develop", String.valueOf(e.getMessage()));
            }

            return null;
        }

        @Override
        public void onPostExecute(Void resultado)
        {
            super.onPostExecute(resultado);
            // "success".equals(DATA) tolerates a null DATA. This runs on the UI thread after
            // doInBackground finishes.
            if ( "success".equals(DATA))
            {
                delete_route(bd,id_carrera);
            }
        }

    }

    public void upload(){
        new Upload().execute();
    }


    private void insertBd(SQLiteDatabase bd, RoutePoint routePoint)
    {
        Parametro parametro = new Parametro(ctx);

        // The trim length is read from PRECISION_COORD_RUTA on every call. This Parametro has its
        // own connection, which is closed right after the value is read.
        int tot_int = Integer.parseInt(parametro.get("PRECISION_COORD_RUTA"));
        parametro.bd.close();

        String c_lat, c_lon;

        // Recorta las coordenadas a la precisión configurada
        try {
            // substring keeps the first tot_int characters of the text, sign and point included:
            // with tot_int 8, -33.456789 becomes "-33.4567". If tot_int exceeds the text length,
            // substring throws and the catch stores the full text.
            c_lat = String.valueOf(routePoint.getLat()).substring(0, tot_int);
            c_lon = String.valueOf(routePoint.getLon()).substring(0, tot_int);
        } catch (Exception e) {
            c_lat = String.valueOf(routePoint.getLat());
            c_lon = String.valueOf(routePoint.getLon());
        }

        // INSERT OR IGNORE skips a row that would break a constraint of puntos_carrera instead of
        // throwing.
        bd.execSQL("INSERT OR IGNORE  into puntos_carrera(id_carrera, lat, lon, stamp) values(?,?,?,?)",
                new Object[]{String.valueOf(routePoint.getId_carrera()), c_lat, c_lon, String.valueOf(routePoint.getStamp())});
    }

    private static ArrayList<LatLon> getRuta ( SQLiteDatabase bd, String id_carrera)
    {
        ArrayList<LatLon> puntos = new ArrayList<>();

        Cursor file = bd.rawQuery("select lat, lon, stamp, id_carrera from puntos_carrera where id_carrera=? order by id", new String[]{String.valueOf(id_carrera)});
        while ( file.moveToNext())
        {
            puntos.add(new LatLon(file.getString(0), file.getString(1), file.getString(2)));
        }
        file.close();
        return puntos;
    }

    private void delete_route(SQLiteDatabase bd, String id_carrera)
    {
        // delete
        bd.delete("puntos_carrera", "id_carrera=?", new String[]{String.valueOf(id_carrera)});


        // Runs only after the service has confirmed the upload, so the deleted points have already
        // been sent.
        Intent intent = new Intent(ctx, SaveRoute.class);
        intent.putExtra("id_carrera", id_carrera);
        ctx.stopService(intent);

    }

}
