package beldetia.struc;

/**
 * A point or vector in 3D space (coordinates in &Aring;).
 */
public class DPoint3 {
    public double x, y, z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
