/*
 * Static scalar helpers: degree-to-radian conversion, clamping negatives to zero, squaring, and
 * the minimum of three or four values through nested Math.min calls.
 */
package beldetia.marvin.modelling.linalg;

public class M {
    public static double deg2rad(double ang) {
        return ang * Math.PI / 180.0D;
    }

    public static double clipMinus(double d) {
        return d < 0.0D ? 0.0D : d;
    }

    public static double sqr(double d) {
        return d * d;
    }

    public static double min(double a, double b, double c) {
        return Math.min(a, Math.min(b, c));
    }

    public static double min(double a, double b, double c, double d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }
}
