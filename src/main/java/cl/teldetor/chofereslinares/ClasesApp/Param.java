package cl.teldetor.chofereslinares.ClasesApp;

// Un parametro de la central: nombre y valor, como se guarda en la tabla parametros

public class Param
{
    public String nombre;
    public String valor;

    public Param(String nombre, String valor)
    {
        this.nombre = nombre;
        this.valor = valor;
    }

    @Override
    public String toString()
    {
        return "Param{" +
                "nombre='" + nombre + '\'' +
                ", valor='" + valor + '\'' +
                '}';
    }
}
