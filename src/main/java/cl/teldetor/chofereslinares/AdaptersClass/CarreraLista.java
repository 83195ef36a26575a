/*
 * Holds one ride of the driver's list as six strings (id, date, start address, time, client and
 * value), set once by the constructor and read back through getters. No field is parsed or
 * checked, so a null passed in comes back as null.
 */
package cl.teldetor.chofereslinares.AdaptersClass;

// Una carrera del listado del chofer (getListadoCarrerasFecha)

public class CarreraLista
{
    public String id;
    public String fecha;
    public String dir_inicio;
    public String hora;
    public String cliente;
    public String valor;

    public CarreraLista(String id, String fecha, String dir_inicio, String hora, String cliente, String valor)
    {
        this.id = id;
        this.fecha = fecha;
        this.dir_inicio = dir_inicio;
        this.hora = hora;
        this.cliente = cliente;
        this.valor = valor;
    }

    public String getId() {
        return id;
    }

    public String getFecha() {
        return fecha;
    }

    public String getDir_inicio() {
        return dir_inicio;
    }

    public String getHora() {
        return hora;
    }

    public String getCliente() {
        return cliente;
    }

    public String getValor() {
        return valor;
    }
}
