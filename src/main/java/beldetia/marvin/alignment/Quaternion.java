package beldetia.marvin.alignment;

/**
 * A unit rotation quaternion about an axis through the origin; rotates 3D
 * points in place (right-handed, by the given angle in radians).
 */
public class Quaternion {

    private double w = 1.0;
    private double x;
    private double y;
    private double z;

    /**
     * Sets the rotation about the axis (ax, ay, az), which need not be of unit
     * length, by <code>angle</code> radians.
     */
    public void setAxisAndAngle(double ax, double ay, double az, double angle) {
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        double s = Math.sin(angle / 2) / len;
        w = Math.cos(angle / 2);
        x = ax * s;
        y = ay * s;
        z = az * s;
    }

    /**
     * Rotates <code>v</code> in place: v = q v q*.
     * @return v
     */
    public double[] rotate(double[] v) {
        // t = 2 (q x v); v' = v + w t + q x t
        double tx = 2 * (y * v[2] - z * v[1]);
        double ty = 2 * (z * v[0] - x * v[2]);
        double tz = 2 * (x * v[1] - y * v[0]);
        double rx = v[0] + w * tx + (y * tz - z * ty);
        double ry = v[1] + w * ty + (z * tx - x * tz);
        double rz = v[2] + w * tz + (x * ty - y * tx);
        v[0] = rx;
        v[1] = ry;
        v[2] = rz;
        return v;
    }
}
