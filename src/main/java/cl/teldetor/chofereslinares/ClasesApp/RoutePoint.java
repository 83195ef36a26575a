/*
 * Records one route position of a ride: latitude, longitude and ride id, plus a timestamp taken
 * when the object is built. The getters and toString expose all four values.
 */
package cl.teldetor.chofereslinares.ClasesApp;

// Un punto de la ruta de una carrera, con el momento en que se tomo

public class RoutePoint
{
    public double lat;
    public double lon;
    public int id_carrera;
    public long stamp;

    public RoutePoint(double lat, double lon, int id_carrera)
    {
        this.lat = lat;
        this.lon = lon;
        this.id_carrera = id_carrera;
        // This is wall-clock milliseconds since the epoch at construction, not a time supplied
        // with the position.
        this.stamp = System.currentTimeMillis();
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getId_carrera() {
        return id_carrera;
    }

    public long getStamp() {
        return stamp;
    }

    @Override
    public String toString() {
        return "RoutePoint{" +
                "lat=" + lat +
                ", lon=" + lon +
                ", id_carrera=" + id_carrera +
                ", stamp=" + stamp +
                '}';
    }
}
