/*
 * Records network error entries as rows of the local SQLite table net_error_log and reads them
 * back. InsertNewError stamps the current date and minute, builds a full NetErrorLog and stores it
 * through insertNetLog. getNetErrorLogs later rebuilds one object per stored row. Rows are
 * addressed by the pair fecha and hora, which updateNetLog and deleteNetLog both use as their
 * match condition. Every database method takes the SQLiteDatabase from its caller, so opening and
 * closing it stays with the caller.
 */
package cl.teldetor.chofereslinares.ClasesApp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NetErrorLog
{
    /**
     * Assigned only by the nine-argument constructor; objects built with the four-argument one
     * keep ctx null.
     */
    public Context ctx;

    //------------ ATRIBUTOS ------------
    public String id_emp;
    public String id_movil;
    public String id_chofer;
    public String fecha;
    public String hora;
    public String lat;
    public String lon;
    public String descripcion;

    //------------ CONSTRUCTOR ------------
    public NetErrorLog(Context ctx, String id_emp, String id_movil, String id_chofer)
    {
        // The ctx argument is not stored here, and fecha, hora, lat, lon and descripcion stay null
        // until their setters run.
        this.id_emp = id_emp;
        this.id_movil = id_movil;
        this.id_chofer = id_chofer;
    }

    // Completo
    public NetErrorLog(Context context, String id_emp, String id_movil, String id_chofer, String fecha, String hora, String lat, String lon, String descripcion)
    {
        this.id_emp = id_emp;
        this.id_movil = id_movil;
        this.id_chofer = id_chofer;
        this.fecha = fecha;
        this.hora = hora;
        this.lat = lat;
        this.lon = lon;
        this.descripcion = descripcion;

        this.ctx = context;
    }

    //------------ GETTERS Y SETTERS ------------
    public String getId_emp() {
        return id_emp;
    }

    public void setId_emp(String id_emp) {
        this.id_emp = id_emp;
    }

    public String getId_movil() {
        return id_movil;
    }

    public void setId_movil(String id_movil) {
        this.id_movil = id_movil;
    }

    public String getId_chofer() {
        return id_chofer;
    }

    public void setId_chofer(String id_chofer) {
        this.id_chofer = id_chofer;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    //------------ METODOS  ------------
    @Override
    public String toString() {
        return "NetErrorLog{" +
                "id_emp='" + id_emp + '\'' +
                ", id_movil='" + id_movil + '\'' +
                ", id_chofer='" + id_chofer + '\'' +
                ", fecha='" + fecha + '\'' +
                ", hora='" + hora + '\'' +
                ", lat='" + lat + '\'' +
                ", lon='" + lon + '\'' +
                ", descripcion='" + descripcion + '\'' +
                '}';
    }

    /**
     * Values are concatenated without any encoding, so a null field appears as the text null. For
     * id_emp "3" and id_movil "12" the result starts "?id_emp=3&id_movil=12&id_chofer=", and
     * descripcion comes last.
     */
    public String getUrlParams() {
        return "?"+ "id_emp="+id_emp +"&"+    "id_movil="+id_movil +"&"+    "id_chofer="+id_chofer +"&"+    "fecha="+fecha +"&"+    "hora="+hora +"&"+    "lat="+lat +"&"+    "lon="+lon +"&"+    "descripcion="+descripcion;
    }

    public void Upload()
    {
        if ( !this.id_movil.equals("0"))
        {
            ArrayList<NetErrorLog> net_error_logs = new ArrayList<>();
            net_error_logs.add(this);
        }
    }

    //------------ LLENADO BD INTERNA  ------------
    public static boolean someNetLog(SQLiteDatabase bd)
    {
        // Asks for at least one row, which is enough to decide the result; true means one or more
        // entries exist in net_error_log.
        boolean someNetLog;
        Cursor file = bd.rawQuery("select id_chofer from net_error_log limit 1",null);
        if ( file.moveToFirst())
        {
            someNetLog = true;

        }
        else someNetLog = false;
        file.close();
        return someNetLog;
    }

    /**
     * Returns false only when building or running the insert throws, including a null id_movil. A
     * record whose id_movil is "0" is not stored, yet still returns true.
     */
    public boolean insertNetLog(SQLiteDatabase bd)
    {
        Boolean result;
        ContentValues register = new ContentValues();

        register.put("id_emp", this.id_emp);
        register.put("id_movil", this.id_movil);
        register.put("id_chofer", this.id_chofer);
        register.put("fecha", this.fecha);
        register.put("hora", this.hora);
        register.put("lat", this.lat);
        register.put("lon", this.lon);
        register.put("descripcion", this.descripcion);
        try
        {
            if ( !id_movil.equals("0"))
            {

                bd.insert("net_error_log", null, register);
                result = true;
                Log.d("Develop", " NET ERROR LOG"+"insert local bd");
            }
            else {
                Log.d("Develop", "id movil = 0");
                result = true;
            }
        }
        catch ( Exception e )
        {
            Log.d("Develop", e.getMessage().toString());
            result = false;
        }
        return result;
    }

    public boolean updateNetLog(SQLiteDatabase bd)
    {
        Boolean result;
        ContentValues register = new ContentValues();

        register.put("id_emp", this.id_emp);
        register.put("id_movil", this.id_movil);
        register.put("id_chofer", this.id_chofer);
        register.put("fecha", this.fecha);
        register.put("hora", this.hora);
        register.put("lat", this.lat);
        register.put("lon", this.lon);
        register.put("descripcion", this.descripcion);
        try
        {
            // fecha and hora are the only match condition, and InsertNewError writes hora at
            // minute resolution. Every row sharing that date and minute is therefore overwritten
            // with this object's values.
            bd.update("net_error_log", register, "fecha=? and hora=?", new String[]{String.valueOf(this.fecha), String.valueOf(this.hora)});
            result = true;
        }
        catch ( Exception e )
        {
            result = false;
        }
        return result;
    }

    public boolean deleteNetLog(SQLiteDatabase bd)
    {
        Boolean result;
        try
        {
            // Uses the same key as updateNetLog: all rows logged on this date and minute are
            // removed together, and a delete that matches nothing still returns true.
            bd.delete("net_error_log", "fecha=? and hora=?", new String[]{String.valueOf(this.fecha), String.valueOf(this.hora)});
            result = true;
        }
        catch ( Exception e )
        {
            result = false;
        }
        return result;
    }

    public static ArrayList<NetErrorLog> getNetErrorLogs(SQLiteDatabase bd, Context context)
    {
        ArrayList<NetErrorLog> netErrorLogs = new ArrayList<>();

        String id_emp, id_movil, id_chofer, fecha, hora, lat, lon, descripcion;

        // There is no ORDER BY, so the list follows whatever order SQLite returns the rows in.
        Cursor file = bd.rawQuery("select id_emp, id_movil, id_chofer, fecha, hora, lat, lon, descripcion from net_error_log",null);
        while ( file.moveToNext())
        {
            id_emp = file.getString(0);
            id_movil = file.getString(1);
            id_chofer = file.getString(2);
            fecha = file.getString(3);
            hora = file.getString(4);
            lat = file.getString(5);
            lon = file.getString(6);
            descripcion = file.getString(7);

            // Each row becomes a full object built with the given context, so ctx is set on these.
            netErrorLogs.add(new NetErrorLog(context, id_emp,id_movil,id_chofer,fecha,hora,lat,lon,descripcion));
        }
        file.close();

        return netErrorLogs;
    }


    public static void InsertNewError(Context context, Chofer chofer, String lit_error, double lat, double lon, SQLiteDatabase bd)
    {
        String hora, fecha;
        // For lit_error "timeout" the description becomes "Error___on___timeout".
        String descripcion = "Error___on___" + lit_error;
        // Both formats use the default time zone. With hora kept to minutes, two errors in the
        // same minute get the same fecha and hora key.
        DateFormat hourFormat = new SimpleDateFormat("HH:mm");
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        fecha = dateFormat.format(new Date());
        hora = hourFormat.format(new Date());

        // lat and lon are stored as String.valueOf of the doubles, so -33.45 becomes "-33.45" with
        // no rounding.
        final NetErrorLog netErrorLog = new NetErrorLog(
                context,
                chofer.getId_emp(),
                chofer.getMovil(),
                chofer.getId_chofer(),
                fecha,
                hora,
                String.valueOf(lat),
                String.valueOf(lon),
                descripcion);


        // The boolean result is not checked, and when chofer's movil is "0" nothing is stored.
        netErrorLog.insertNetLog(bd);
        Log.d("Develop","INSERT: " + netErrorLog.toString());

    }



}
