package cl.teldetor.chofereslinares.ClasesApp;

// Mensaje del cliente que se muestra en un dialogo (EventBus)

public class DialogMessage
{
    public final String titulo;
    public final String mensaje;

    public DialogMessage(String titulo, String mensaje)
    {
        this.titulo = titulo;
        this.mensaje = mensaje;
    }
}
