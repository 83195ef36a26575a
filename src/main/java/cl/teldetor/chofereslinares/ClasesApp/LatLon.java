/*
 * Groups three strings, lt, ln and st, which the constructor sets together and which stay public
 * and mutable; toString prints all three.
 */
package cl.teldetor.chofereslinares.ClasesApp;

public class LatLon {


    public String lt;
    public String ln;
    public String st;

    public LatLon(String lt, String ln,String st) {
        this.lt = lt;
        this.ln = ln;
        this.st = st;
    }

    @Override
    public String toString() {
        return "LatLon{" +
                "lt='" + lt + '\'' +
                ", ln='" + ln + '\'' +
                ", st='" + st + '\'' +
                '}';
    }
}
