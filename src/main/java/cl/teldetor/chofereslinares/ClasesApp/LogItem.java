/*
 * Carries one driver log entry as three strings (message, date and time), which the constructor
 * stores unchanged and the getters read back; nothing is parsed or validated.
 */
package cl.teldetor.chofereslinares.ClasesApp;

// Un movimiento del chofer, como lo entrega getLog

public class LogItem
{
    public String mensaje;
    public String fecha;
    public String hora;

    public LogItem(String mensaje, String fecha, String hora)
    {
        this.mensaje = mensaje;
        this.fecha = fecha;
        this.hora = hora;
    }

    public String getMensaje() {
        return mensaje;
    }

    public String getFecha() {
        return fecha;
    }

    public String getHora() {
        return hora;
    }
}
