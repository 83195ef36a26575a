/*
 * Reads named configuration values from the parametros table of the local TELDETOR database. The
 * constructor opens a writable connection whose schema version comes from the database_version
 * string resource. get looks up one valor by nombre, while toString dumps every pair. The
 * connection stays open, so callers close bd when done, as Route.insertBd does.
 */
package cl.teldetor.chofereslinares.ClasesApp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cl.teldetor.chofereslinares.ClassesMain.AdminSQLiteOpenHelper;
import cl.teldetor.chofereslinares.R;

import java.util.ArrayList;

public class Parametro
{
    public SQLiteDatabase bd;
    public Context ctx;

    public ArrayList<Param> lista;

    public boolean ready;

    public Parametro ( Context context )
    {
        this.lista = new ArrayList<>();
        this.ready = false;

        this.ctx = context;
        SQLiteOpenHelper admin = new AdminSQLiteOpenHelper(context, "TELDETOR", null, Integer.parseInt(context.getString(R.string.database_version)));
        bd = admin.getWritableDatabase();
    }

    @Override
    public String toString()
    {
        ArrayList<Param> parametros = new ArrayList<>();
        Cursor file = bd.rawQuery("select nombre, valor from parametros",null);
        while (file.moveToNext())
        {
             parametros.add(new Param(file.getString(0), file.getString(1)));
        }
        file.close();

        return parametros.toString();
    }

    /**
     * Returns the first matching valor, or "" when nombre has no row. A null nombre is bound as
     * the text "null" through String.valueOf.
     */
    public String get( String nombre )
    {
        String valor;
        String select = "select valor from parametros where nombre=? limit 1";
        Cursor registro = bd.rawQuery(select, new String[]{String.valueOf(nombre)});
        if ( registro.moveToFirst()) valor = registro.getString(0);
        else {
            valor = "";
            Log.d("Develop", "Clave no encontrada >>> " + nombre);
        }
        registro.close();
        return valor;
    }


}
