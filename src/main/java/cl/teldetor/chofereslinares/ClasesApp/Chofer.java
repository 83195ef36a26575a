/*
 * Holds a driver's session data in memory and stores it as a row in the SQLite table chofer,
 * treating the first row as the current record. someoneLogued checks whether any row exists,
 * insertChofer and updateChofer write every persisted field, deleteChofer removes rows by login,
 * and getChofer rebuilds an object from the first row. Each database method works on an open
 * SQLiteDatabase from the caller and does not close it. pendiente lives only in memory, and
 * modo_trabajo is filled after construction, so a round trip through the table keeps every field
 * except pendiente.
 */
package cl.teldetor.chofereslinares.ClasesApp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Chofer {

    public String login;
    public String pass;
    public String nombre;
    public String fono;
    public String movil;
    public String id_emp;
    public String nombreEmp;
    public String posFichero;
    public String codigoMovil;
    public String codigoChofer;
    public String estado;
    public String id_chofer;
    public String modo_trabajo;
    public String estado_bitacora;
    /**
     * This field is never written to or read from the table. The constructor starts it at false,
     * so a Chofer read back by getChofer is never pending.
     */
    public Boolean pendiente;

    /**
     * modo_trabajo is not a parameter and stays null until setModo_trabajo is called; getChofer
     * calls it right after construction.
     */
    public Chofer(String login, String pass, String nombre, String fono,
                  String movil, String id_emp, String nombreEmp, String posFichero,
                  String codigoMovil, String codigoChofer, String estado,String id_chofer,String estado_bitacora) {
        this.login = login;
        this.pass = pass;
        this.nombre = nombre;
        this.fono = fono;
        this.movil = movil;
        this.id_emp = id_emp;
        this.nombreEmp = nombreEmp;
        this.posFichero = posFichero;
        this.codigoMovil = codigoMovil;
        this.codigoChofer = codigoChofer;
        this.estado = estado;
        this.id_chofer = id_chofer;
        this.estado_bitacora = estado_bitacora;
        pendiente = false;
    }

    /**
     * Returns the Boolean object, so a caller that unboxes it gets a NullPointerException after
     * setPendiente(null).
     */
    public Boolean getPendiente() {
        return pendiente;
    }

    public void setPendiente(Boolean pendiente) {
        this.pendiente = pendiente;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getFono() {
        return fono;
    }

    public void setFono(String fono) {
        this.fono = fono;
    }

    public String getMovil() {
        return movil;
    }

    public void setMovil(String movil) {
        this.movil = movil;
    }

    public String getId_emp() {
        return id_emp;
    }

    public void setId_emp(String id_emp) {
        this.id_emp = id_emp;
    }

    public String getNombreEmp() {
        return nombreEmp;
    }

    public void setNombreEmp(String nombreEmp) {
        this.nombreEmp = nombreEmp;
    }

    public String getPosFichero() {
        return posFichero;
    }

    public void setPosFichero(String posFichero) {
        this.posFichero = posFichero;
    }

    public String getCodigoMovil() {
        return codigoMovil;
    }

    public void setCodigoMovil(String codigoMovil) {
        this.codigoMovil = codigoMovil;
    }

    public String getCodigoChofer() {
        return codigoChofer;
    }

    public void setCodigoChofer(String codigoChofer) {
        this.codigoChofer = codigoChofer;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getId_chofer() {
        return id_chofer;
    }

    public void setId_chofer(String id_chofer) {
        this.id_chofer = id_chofer;
    }

    public String getModo_trabajo() {
        return modo_trabajo;
    }

    public void setModo_trabajo(String modo_trabajo) {
        this.modo_trabajo = modo_trabajo;
    }

    public String getEstado_bitacora() {
        return estado_bitacora;
    }

    public void setEstado_bitacora(String estado_bitacora) {
        this.estado_bitacora = estado_bitacora;
    }

    @Override
    public String toString() {
        return "Chofer{" +
                "login='" + login + '\'' +
                ", pass='" + pass + '\'' +
                ", nombre='" + nombre + '\'' +
                ", fono='" + fono + '\'' +
                ", movil='" + movil + '\'' +
                ", id_emp='" + id_emp + '\'' +
                ", nombreEmp='" + nombreEmp + '\'' +
                ", posFichero='" + posFichero + '\'' +
                ", codigoMovil='" + codigoMovil + '\'' +
                ", codigoChofer='" + codigoChofer + '\'' +
                ", estado='" + estado + '\'' +
                ", id_chofer='" + id_chofer + '\'' +
                ", modo_trabajo='" + modo_trabajo + '\'' +
                ", estado_bitacora='" + estado_bitacora + '\'' +
                '}';
    }

    public static boolean someoneLogued(SQLiteDatabase db){

        // Because of limit 1, any row at all counts, whatever its login. The cursor is closed on
        // both branches before returning.
        Cursor fila = db.rawQuery(
                "select login from chofer limit 1", null);
        // existe ?
        if (fila.moveToFirst()) {
            fila.close();
            return true;
        }
        else{
            fila.close();
            return false;
        }

    }


    /**
     * Writes every field except pendiente. The result is false when the row was not written.
     */
    public boolean insertChofer(SQLiteDatabase db){

        Boolean resp ;
        ContentValues values = new ContentValues();

        values.put("login", login);
        values.put("pass", pass);
        values.put("nombre", nombre);
        values.put("fono", fono);
        values.put("movil", movil);
        values.put("id_emp", id_emp);
        values.put("nombreEmp", nombreEmp);
        values.put("posFichero", posFichero);
        values.put("codigoMovil", codigoMovil);
        values.put("codigoChofer", codigoChofer);
        values.put("estado", estado);
        values.put("id_chofer",id_chofer);
        values.put("modo_trabajo",modo_trabajo);
        values.put("estado_bitacora",estado_bitacora);

        try{
            // SQLiteDatabase.insert reports failure by returning -1, and a thrown exception is
            // mapped to false as well.
            resp = db.insert("chofer", null, values) != -1;
        }catch (Exception e){
            resp = false;
        }



        return resp;


    }

    /**
     * Writes the same 14 columns as insertChofer. The null where clause applies the update to
     * every row in the table, and any exception is caught and dropped, so the result is true
     * whether or not a row changed.
     */
    public boolean updateChofer(SQLiteDatabase db){

        ContentValues values = new ContentValues();

        values.put("login", login);
        values.put("pass", pass);
        values.put("nombre", nombre);
        values.put("fono", fono);
        values.put("movil", movil);
        values.put("id_emp", id_emp);
        values.put("nombreEmp", nombreEmp);
        values.put("posFichero", posFichero);
        values.put("codigoMovil", codigoMovil);
        values.put("codigoChofer", codigoChofer);
        values.put("estado", estado);
        values.put("id_chofer",id_chofer);
        values.put("modo_trabajo",modo_trabajo);
        values.put("estado_bitacora",estado_bitacora);

        try {
            db.update("chofer", values, null, null);
        }catch (Exception e){

        }

        return true;

    }


    public boolean deleteChofer(SQLiteDatabase db){
        Boolean resp;

        try{
            // String.valueOf turns a null login into the text "null", so the match is against that
            // literal. The result is true even when no row matched; only an exception gives false.
            db.delete("chofer","login=?", new String[]{String.valueOf(login)});
            resp = true;
        }catch (Exception e){
            resp = false;
        }


        return resp;


    }

    public static  Chofer getChofer(SQLiteDatabase db){

        Chofer chofer;

        // The select order fixes the indices used below: 0 is login, 11 is id_chofer, 12 is
        // modo_trabajo and 13 is estado_bitacora.
        Cursor fila = db.rawQuery("select login, pass, nombre, " +
                "fono, movil, id_emp, nombreEmp, posFichero, codigoMovil, codigoChofer, estado, id_chofer, modo_trabajo, estado_bitacora from chofer limit 1", null);

        if(fila.moveToFirst()){

            // The constructor's last parameter is estado_bitacora, so index 13 goes there. Index
            // 12 is skipped here and set through setModo_trabajo on the next line.
            chofer = new Chofer(fila.getString(0),fila.getString(1),fila.getString(2), fila.getString(3),
                    fila.getString(4), fila.getString(5), fila.getString(6), fila.getString(7), fila.getString(8),
                    fila.getString(9),fila.getString(10),fila.getString(11),fila.getString(13));

            chofer.setModo_trabajo(fila.getString(12));


        }else{
            // An empty table yields null, so callers must check the result before using it.
            chofer = null;

        }

        fila.close();

        return chofer;


    }




}
