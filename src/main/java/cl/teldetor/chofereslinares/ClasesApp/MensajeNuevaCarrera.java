/*
 * Turns a JSON text describing a new ride into a MensajeNuevaCarrera whose values are all kept as
 * strings. ParseJSONIntent accepts either a long form with descriptive keys or a short form with
 * one-letter keys. It builds the object through the eleven-argument constructor and fills the
 * remaining fields through their setters. The constructor fixes eleven values as final, while the
 * other fields start as "" and can be changed later. toString renders all twenty-six fields, and
 * the parser logs that text once the object is complete.
 */
package cl.teldetor.chofereslinares.ClasesApp;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MensajeNuevaCarrera
{
    /**
     * These eleven fields are final and set only by the constructor, so code that needs a
     * different value for any of them must build a new instance.
     */
    public final String id_carrera;
    public final String tokenCl;
    public final String nombre_referencia;
    public final String dir_inicio;
    public final String dir_destino;
    public final String telefono;
    public final String iLat;
    public final String iLon;
    public final String fLat;
    public final String fLon;
    public final String valorCarrera;

    /**
     * Mutable fields default to "" rather than null, so an instance made only through the
     * constructor can be concatenated or compared with equals until a setter stores something
     * else.
     */
    public  String ACCION_POST_20_SEG = "";
    public  String tipo_carrera = "";
    public  String id_cliente = "";
    public  String estado_carrera = "";
    public  String empresa = "";
    public  String forma_pago = "";
    public  String p_desc = "";
    public  String direccion_inicio_mostrar = "";
    public  String promocion_activa = "";
    public  String usuario = "";

    /**
     * In the long JSON form, these three and the two below are never read and stay ""; only the
     * short form fills them.
     */
    public  String pintaxi = "";
    public  String pintaxi_obl = "";
    public  String vale_obl = "";

    public  String cod_empresa = "";

    public  String cliente_forma_cobro = "";



    /**
     * Argument order must match the order of the final fields; all eleven are strings, so swapping
     * two of them still compiles.
     */
    public MensajeNuevaCarrera(String idCarrera, String tokenCl, String nombreReferencia, String dirInicio, String dirDestino, String telefono, String iLat, String iLon,  String fLat, String fLon, String valorCarrera)
    {
        this.id_carrera = idCarrera;
        this.tokenCl = tokenCl;
        this.nombre_referencia = nombreReferencia;
        this.dir_inicio = dirInicio;
        this.dir_destino = dirDestino;
        this.telefono = telefono;
        this.iLat = iLat;
        this.iLon = iLon;
        this.fLat = fLat;
        this.fLon = fLon;
        this.valorCarrera = valorCarrera;
    }


    public String getACCION_POST_20_SEG() {
        return ACCION_POST_20_SEG;
    }

    public void setACCION_POST_20_SEG(String ACCION_POST_20_SEG) {
        this.ACCION_POST_20_SEG = ACCION_POST_20_SEG;
    }

    public String getTipo_carrera() {
        return tipo_carrera;
    }

    public void setTipo_carrera(String tipo_carrera) {
        this.tipo_carrera = tipo_carrera;
    }

    public String getId_cliente() {
        return id_cliente;
    }

    public void setId_cliente(String id_cliente) {
        this.id_cliente = id_cliente;
    }

    public String getEstado_carrera() {
        return estado_carrera;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public void setEstado_carrera(String estado_carrera) {
        this.estado_carrera = estado_carrera;
    }

    public String getForma_pago() {
        return forma_pago;
    }

    public void setForma_pago(String forma_pago) {
        this.forma_pago = forma_pago;
    }

    public String getP_desc() {
        return p_desc;
    }

    public void setP_desc(String p_desc) {
        this.p_desc = p_desc;
    }

    public String getDireccion_inicio_mostrar() {
        return direccion_inicio_mostrar;
    }

    public void setDireccion_inicio_mostrar(String direccion_inicio_mostrar) {
        this.direccion_inicio_mostrar = direccion_inicio_mostrar;
    }

    public String getPromocion_activa() {
        return promocion_activa;
    }

    public void setPromocion_activa(String promocion_activa) {
        this.promocion_activa = promocion_activa;
    }

    public String getPintaxi() { return pintaxi; }
    public void setPintaxi(String pintaxi) { this.pintaxi = pintaxi; }

    public String getPintaxi_obl() { return pintaxi_obl; }
    public void setPintaxi_obl(String pintaxi_obl) { this.pintaxi_obl = pintaxi_obl; }

    public String getVale_obl() { return vale_obl; }
    public void setVale_obl(String vale_obl) { this.vale_obl = vale_obl; }


    public String getId_carrera() {
        return id_carrera;
    }

    public String getCod_empresa() { return cod_empresa; }
    public void setCod_empresa(String cod_empresa) { this.cod_empresa = cod_empresa; }

    public String getCliente_forma_cobro() { return cliente_forma_cobro; }
    public void setCliente_forma_cobro(String cliente_forma_cobro) { this.cliente_forma_cobro = cliente_forma_cobro; }


    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a field holding "" prints as '' and a null
        // prints as 'null'.
        return "MensajeNuevaCarrera{" +
                "id_carrera='" + id_carrera + '\'' +
                ", tokenCl='" + tokenCl + '\'' +
                ", nombre_referencia='" + nombre_referencia + '\'' +
                ", dir_inicio='" + dir_inicio + '\'' +
                ", dir_destino='" + dir_destino + '\'' +
                ", telefono='" + telefono + '\'' +
                ", iLat='" + iLat + '\'' +
                ", iLon='" + iLon + '\'' +
                ", fLat='" + fLat + '\'' +
                ", fLon='" + fLon + '\'' +
                ", valorCarrera='" + valorCarrera + '\'' +
                ", ACCION_POST_20_SEG='" + ACCION_POST_20_SEG + '\'' +
                ", tipo_carrera='" + tipo_carrera + '\'' +
                ", id_cliente='" + id_cliente + '\'' +
                ", estado_carrera='" + estado_carrera + '\'' +
                ", empresa='" + empresa + '\'' +
                ", forma_pago='" + forma_pago + '\'' +
                ", p_desc='" + p_desc + '\'' +
                ", direccion_inicio_mostrar='" + direccion_inicio_mostrar + '\'' +
                ", promocion_activa='" + promocion_activa + '\'' +
                ", usuario='" + usuario + '\'' +
                ", pintaxi='" + pintaxi + '\'' +
                ", pintaxi_obl='" + pintaxi_obl + '\'' +
                ", vale_obl='" + vale_obl + '\'' +
                ", cod_empresa='" + cod_empresa + '\'' +
                ", cliente_forma_cobro='" + cliente_forma_cobro + '\'' +
                '}';
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    /**
     * Returns null without touching the JSON parser when sData is null. A text that is not valid
     * JSON makes the JSONObject constructor throw JSONException, which reaches the caller.
     */
    public static MensajeNuevaCarrera ParseJSONIntent(String sData) throws JSONException
    {
        if ( sData != null )
        {
            JSONObject jObject  = new JSONObject(sData);
            Log.d("Develop", "Instancia nueva carrera JSON : "+sData);

            String id_carrera, tokenCl, nombre_referencia, dir_inicio, dir_destino, telefono, iLat, iLon, fLat, fLon, valorCarrera;
            String ACCION_POST_20_SEG, tipo_carrera, id_cliente, estado_carrera, empresa, forma_pago, p_desc, direccion_inicio_mostrar, promocion_activa, usuario;
            String pintaxi, pintaxi_obl, vale_obl, cod_empresa, cliente_forma_cobro;
            // The long form is tried first. Any exception while reading it, such as one missing
            // key, discards every value read so far, and the whole set is read again from the
            // short keys.
            try
            {
                id_carrera = jObject.getString("id_carrera");
                tokenCl = jObject.getString("tokenCl");
                nombre_referencia = jObject.getString("nombre_referencia");
                dir_inicio = jObject.getString("dir_inicio");
                dir_destino = jObject.getString("dir_destino");
                telefono = jObject.getString("telefono");
                iLat = jObject.getString("iLat");
                iLon = jObject.getString("iLon");
                fLat = jObject.getString("fLat");
                fLon = jObject.getString("fLon");
                valorCarrera = jObject.getString("valorCarrera");

                ACCION_POST_20_SEG = jObject.getString("ACCION_POST_20_SEG");
                tipo_carrera = jObject.getString("tipo_carrera");
                id_cliente = jObject.getString("id_cliente");
                estado_carrera = jObject.getString("estado_carrera");
                empresa = jObject.getString("empresa");
                forma_pago = jObject.getString("forma_pago");
                p_desc = jObject.getString("p_desc");
                direccion_inicio_mostrar = jObject.getString("direccion_inicio_mostrar");
                promocion_activa = jObject.getString("promocion_activa");
                usuario = jObject.getString("usuario");

                // The long form carries no keys for these five fields, so they are set to "" here.
                pintaxi = "";
                pintaxi_obl = "";
                vale_obl = "";
                cod_empresa = "";
                cliente_forma_cobro = "";


            }
            catch (Exception e)
            {
                // Formato abreviado: claves de una letra
                Log.d("Develop", e.getMessage().toString());
                // Keys "a" through "z" map in alphabetical order onto the same twenty-six fields
                // read above. A missing short key throws JSONException out of the method, since
                // this block has no catch of its own. Example: a message with "id_carrera" but no
                // "usuario" fails the long read at usuario, and must then supply every key from
                // "a" to "z".
                id_carrera = jObject.getString("a");
                tokenCl = jObject.getString("b");
                nombre_referencia = jObject.getString("c");
                dir_inicio = jObject.getString("d");
                dir_destino = jObject.getString("e");
                telefono = jObject.getString("f");
                iLat = jObject.getString("g");
                iLon = jObject.getString("h");
                fLat = jObject.getString("i");
                fLon = jObject.getString("j");
                valorCarrera = jObject.getString("k");
                ACCION_POST_20_SEG = jObject.getString("l");
                tipo_carrera = jObject.getString("m");
                id_cliente = jObject.getString("n");
                estado_carrera = jObject.getString("o");
                empresa = jObject.getString("p");
                forma_pago = jObject.getString("q");
                p_desc = jObject.getString("r");
                direccion_inicio_mostrar = jObject.getString("s");
                promocion_activa = jObject.getString("t");
                usuario = jObject.getString("u");

                pintaxi = jObject.getString("v");
                pintaxi_obl = jObject.getString("w");
                vale_obl = jObject.getString("x");

                cod_empresa = jObject.getString("y");
                cliente_forma_cobro = jObject.getString("z");


            }

            // Only a name that is exactly one space is replaced; an empty string or several spaces
            // pass through unchanged.
            if (nombre_referencia.equals(" "))
            {
                nombre_referencia = "NO INDICADO";
            }
            // nombre_referencia is passed after the blank check, so the replacement text reaches
            // the final field.
            MensajeNuevaCarrera carrera = new MensajeNuevaCarrera(id_carrera, tokenCl, nombre_referencia, dir_inicio, dir_destino, telefono, iLat, iLon, fLat, fLon, valorCarrera);
            // Setters run after construction because these fields are not final; their order does
            // not matter, since each writes a separate field.
            carrera.setACCION_POST_20_SEG(ACCION_POST_20_SEG);
            carrera.setTipo_carrera(tipo_carrera);
            carrera.setId_cliente(id_cliente);
            carrera.setEstado_carrera(estado_carrera);
            // An empresa given as the text "null", which getString yields for a JSON null value,
            // is stored as "0"; any other value, including "", is kept.
            carrera.setEmpresa(empresa.equals("null") ? "0" : empresa );
            carrera.setForma_pago(forma_pago);
            carrera.setP_desc(p_desc);
            carrera.setDireccion_inicio_mostrar(direccion_inicio_mostrar);
            carrera.setPromocion_activa(promocion_activa);
            carrera.setUsuario(usuario);

            carrera.setPintaxi(pintaxi);
            carrera.setPintaxi_obl(pintaxi_obl);
            carrera.setVale_obl(vale_obl);

            carrera.setCod_empresa(cod_empresa);
            carrera.setCliente_forma_cobro(cliente_forma_cobro);


            // Logged just before returning, so every successfully parsed message appears under the
            // "Develop" tag with all its fields.
            Log.d("Develop", "Carrera Parseada (CLASS): " +  carrera.toString());
            return carrera;
        }
        // Reached only for null input.
        Log.d("Develop", "NO JSON DATA");
        return null;
    }
}
