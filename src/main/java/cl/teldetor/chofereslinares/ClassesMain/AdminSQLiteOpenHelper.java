/*
 * Defines the app's local SQLite schema and one helper that resets the taximeter state.
 * SQLiteOpenHelper calls onCreate when the database file is new, and onUpgrade when the version
 * passed to the constructor is higher than the stored one. Both build the same nine tables and
 * seed the same two rows, so later code can rely on taximetro and pausa_tax each holding a row
 * with id 1. reiniciaTaximetro puts those two rows back to their starting values and touches no
 * other table.
 */
package cl.teldetor.chofereslinares.ClassesMain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AdminSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * name, factory and version go straight to SQLiteOpenHelper, which opens the database lazily,
     * so onCreate or onUpgrade runs on the first getReadableDatabase or getWritableDatabase call
     * rather than here.
     */
    public AdminSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("Develop", "On Create");
        // These tables are dropped first so that their create statements below start from nothing.
        db.execSQL("drop table if exists chofer");
        db.execSQL("drop table if exists carreras_pendientes");
        db.execSQL("drop table if exists net_error_log");
        db.execSQL("drop table if exists taximetro");
        db.execSQL("drop table if exists carreraApp");
        db.execSQL("create table chofer(login varchar(25) primary key,pass varchar(25), nombre varchar(25), fono varchar(25), movil varchar(25), id_emp varchar(25), nombreEmp varchar(25), posFichero varchar(25), codigoMovil varchar(25), codigoChofer varchar(25), estado varchar(20),id_chofer varchar(20),modo_trabajo varchar(5),estado_bitacora varchar(10))");
        db.execSQL("create table carreras_pendientes (id int , estado int)");
        db.execSQL("create table opciones (opciones text)");
        db.execSQL("create table net_error_log(id int primary key,id_emp int,id_movil int,id_chofer int,fecha varchar(10),hora varchar(5),lat text,lon text,descripcion text);");
        // Every taximeter counter is stored as text, and only the row with id 1 is seeded here; it
        // is the row that reiniciaTaximetro resets.
        db.execSQL("create table taximetro (id int int primary key, TAX_tiempo_pausado varchar(15), TAX_distancia_recorrida varchar(15), TAX_tiempo_detenido varchar(15),TAX_tiempo_movimiento varchar(15), hora_inicial varchar(15), TAX_tiempo_total varchar(15))");
        db.execSQL("insert into taximetro(id, TAX_tiempo_pausado, TAX_distancia_recorrida, TAX_tiempo_detenido, TAX_tiempo_movimiento, hora_inicial, TAX_tiempo_total)values('1', '0', '0', '0', '0', '0', '0');");
        // The UNIQUE constraint on (id_carrera, lat, lon) makes a repeated point for the same
        // carrera a constraint violation, so each position is kept once per carrera.
        db.execSQL("create table puntos_carrera(id INTEGER PRIMARY KEY AUTOINCREMENT, id_carrera varchar(15), lat varchar(25), lon varchar(25),stamp varchar(25),CONSTRAINT puntos_carrera_unique UNIQUE (id_carrera, lat, lon))");
        db.execSQL("create table pausa_tax(id int primary key, estado int not null)");
        // Seeds the pause row with id 1 and estado 1, the same value reiniciaTaximetro restores.
        db.execSQL("insert into pausa_tax (estado, id) values(1, 1)");
        // parametros and carreraApp are name/value tables, and the primary key on nombre allows
        // one value per name.
        db.execSQL("create table parametros (nombre varchar(50) primary key, valor varchar(20))");
        db.execSQL("create table carreraApp (nombre varchar(50) primary key, valor varchar(100))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every table and rebuilds the schema and seed rows as onCreate does, so
        // no stored driver, route or parameter data survives a version change.
        db.execSQL("drop table if exists chofer");
        db.execSQL("drop table if exists carreras_pendientes");
        db.execSQL("drop table if exists opciones");
        db.execSQL("drop table if exists net_error_log");
        db.execSQL("drop table if exists puntos_carrera");
        db.execSQL("drop table if exists taximetro");
        db.execSQL("drop table if exists pausa_tax");
        db.execSQL("drop table if exists parametros");
        db.execSQL("drop table if exists carreraApp");
        db.execSQL("create table chofer(login varchar(25) primary key,pass varchar(25), nombre varchar(25), fono varchar(25), movil varchar(25), id_emp varchar(25), nombreEmp varchar(25), posFichero varchar(25), codigoMovil varchar(25), codigoChofer varchar(25), estado varchar(20),id_chofer varchar(20),modo_trabajo varchar(5),estado_bitacora varchar(10))");
        db.execSQL("create table carreras_pendientes (id int , estado int)");
        db.execSQL("create table opciones (opciones text)");
        db.execSQL("create table net_error_log(id int primary key,id_emp int,id_movil int,id_chofer int,fecha varchar(10),hora varchar(5),lat text,lon text,descripcion text);");
        db.execSQL("create table taximetro (id int int primary key, TAX_tiempo_pausado varchar(15), TAX_distancia_recorrida varchar(15), TAX_tiempo_detenido varchar(15),TAX_tiempo_movimiento varchar(15), hora_inicial varchar(15), TAX_tiempo_total varchar(15))");
        db.execSQL("insert into taximetro(id, TAX_tiempo_pausado, TAX_distancia_recorrida, TAX_tiempo_detenido, TAX_tiempo_movimiento, hora_inicial, TAX_tiempo_total)values('1', '0', '0', '0', '0', '0', '0');");
        db.execSQL("create table puntos_carrera(id INTEGER PRIMARY KEY AUTOINCREMENT, id_carrera varchar(15), lat varchar(25), lon varchar(25),stamp varchar(25),CONSTRAINT puntos_carrera_unique UNIQUE (id_carrera, lat, lon))");
        db.execSQL("create table pausa_tax(id int primary key, estado int not null)");
        db.execSQL("insert into pausa_tax (estado, id) values(1, 1)");
        db.execSQL("create table parametros (nombre varchar(50) primary key, valor varchar(20))");
        db.execSQL("create table carreraApp (nombre varchar(50) primary key, valor varchar(100))");
    }

    /**
     * Each update sits in its own try block, so a failure in the first is only logged and the
     * second still runs. Nothing is thrown to the caller, and if the id 1 row is missing the
     * update changes nothing.
     */
    public static void reiniciaTaximetro(SQLiteDatabase db) {

        try {
            db.execSQL(
                    "update taximetro" +
                            " set TAX_tiempo_pausado = '0', " +
                            "TAX_distancia_recorrida = '0', " +
                            "TAX_tiempo_detenido = '0', " +
                            "TAX_tiempo_movimiento = '0', " +
                            "hora_inicial = '0', " +
                            "TAX_tiempo_total = '0' where id='" + "1" + "'");
        } catch (Exception e) {
            Log.d("Develop", e.toString());
        }

        try {
            //Habilito el Pause Tax
            db.execSQL("update pausa_tax set estado='1' where id='" + "1" + "'");
        } catch (Exception e) {
            Log.d("Develop", e.toString());
        }
    }
}
