/*
 * Holds an angle in gon, where a full circle is 400, and converts it to and from radians. toGon
 * turns a radian angle into a gon value by negating it, adding a 100-gon offset and reducing
 * modulo 400. toRadiant first brings the stored value into [0, 400) and then scales it. Instances
 * are never changed after construction: convertToUpdastanding returns a new object.
 */
package veltarel.math;

/**
 * Winkelklasse.<br>
 * Interne Maßeinheit ist das Gon, welches dezimal unterteilt wird. Die
 * Konstanten erlauben das Arbeiten mit Grad umzurechnen.:
 * <ul>
 * <li>1 Gon = 100 Gradminuten = 10 000 Gradsekunden.</li>
 * <li>1 Hz = 100 Gon </li>
 * <li>1 Vollkreis = 400 Gon </li>
 * </ul>
 */
public class Gon {
    /**
     * Offset added by toGon, so that a radian angle of 0 maps to 100 gon.
     */
    public final static double HORIZONTAL = 100;
    /** Konstante, um mit Gon rechnen zu können. */
    public final static double FULLCIRLCE = 400;
    /** Konstante, um mit Gon rechnen zu können. */
    public final static double HALFCIRCLE = 200;
    private double _gonAngle;

    /**
     * Konvertiere das Bogenmaß in neue Gon-Instanz
     * @param radiant Winkelwert in Bogenmaß
     * @return neue Winkelklasse in Gon
     */
    public static Gon toGon(double radiant) {
        // Examples: radiant 0 gives (400 + 100 - 0) % 400 = 100, π/2 gives 400 % 400 = 0, and π
        // gives 300. The added 400 keeps the dividend positive for radiants up to 2.5π. Beyond
        // that the dividend turns negative, and Java's % keeps its sign.
        return new Gon((FULLCIRLCE + HORIZONTAL - (HALFCIRCLE * radiant / Math.PI)) % FULLCIRLCE);
    }

    /**
     * @param gonAngle Winkel in Gon
     */
    public Gon(double gonAngle) {
        this._gonAngle = gonAngle;
    }

    /**
     * Hole den Winkel in Gon.
     * @return Winkel als Double.
     */
    public double angle() {
        return _gonAngle;
    }

    /**
     * Konvertiere Gon in ein Bogenmaß.<br>
     * 0 bis unter 400 Gon entspricht 0 bis unter 2PI. Die Werte
     * außerhalb des Intervalls werden zurückgerechnet!
     * @return Winkel im Bogenmaß
     */
    public double toRadiant() {
        // Each loop shifts by whole circles until the value lies in [0, 400). For example, 450
        // becomes 50 and -100 becomes 300.
        double d = _gonAngle;
        //Normalisiere zwischen 0 und 400
        while (d >= FULLCIRLCE) {
            d = d - FULLCIRLCE;

            if ((d >= 0) && (d < FULLCIRLCE)) {
                break;
            }
        }

        while (d < 0) {
            d = d + FULLCIRLCE;

            if ((d >= 0) && (d < FULLCIRLCE)) {
                break;
            }
        }

        // A normalised value of 0 is returned directly, without the scaling step.
        if (d == 0) {
            return d;
        }

        // 400 gon equals 2π, so the value is multiplied by π/200. For example, 50 gives π/4 and
        // 300 gives 1.5π.
        return (d * Math.PI) / HALFCIRCLE;
    }

    /**
     * Konvertiert einen Winkel so, dass der Wert zwischen 0 und 200 Gon liegt (0 und Pi).
     * @return Winkel als neues Objekt.
     */
    public Gon convertToUpdastanding() {
        // Java's % keeps the sign of the stored angle: 250 gives 50, but -50 stays -50.
        return new Gon(_gonAngle % HALFCIRCLE);
    }
}
