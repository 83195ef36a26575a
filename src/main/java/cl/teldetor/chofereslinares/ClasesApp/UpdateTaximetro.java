/*
 * Holds four strings fixed at construction, tiempo_detenido, distancia, valor and velocidad, in an
 * immutable object whose toString quotes each value for logging.
 */
package cl.teldetor.chofereslinares.ClasesApp;

// Utilizado para la recuperación de la información del taxímetro

public class UpdateTaximetro
{
    public final String tiempo_detenido;
    public final String distancia;
    public final String valor;
    public final String velocidad;
    /**
     * No parsing or validation happens here, so callers pass already formatted text, and any of
     * the four may be null.
     */
    public UpdateTaximetro(String tiempo_detenido, String distancia, String valor, String velocidad)
    {
        this.tiempo_detenido = tiempo_detenido;
        this.distancia = distancia;
        this.valor = valor;
        this.velocidad = velocidad;
    }

    @Override
    public String toString()
    {
        return "UpdateTaximetro{" +
                "tiempo_detenido='" + tiempo_detenido + '\'' +
                ", distancia='" + distancia + '\'' +
                ", valor='" + valor + '\'' +
                ", velocidad='" + velocidad + '\'' +
                '}';
    }
}
