/*
 * Keeps one tariff row (destination, price and distance) as strings that the constructor stores
 * and the getters read back, so prices are not numbers here.
 */
package cl.teldetor.chofereslinares.ClasesApp;

// Una fila del tarifario de la empresa

public class Tarifa
{
    public String destino;
    public String precio;
    public String distancia;

    public Tarifa(String destino, String precio, String distancia)
    {
        this.destino = destino;
        this.precio = precio;
        this.distancia = distancia;
    }

    public String getDestino() {
        return destino;
    }

    public String getPrecio() {
        return precio;
    }

    public String getDistancia() {
        return distancia;
    }
}
