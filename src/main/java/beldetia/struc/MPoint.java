package beldetia.struc;

/**
 * A point of a graphical object (plain data holder).
 */
public class MPoint {
    public final double x, y, z;

    public MPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
