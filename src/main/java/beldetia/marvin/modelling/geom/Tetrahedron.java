package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.linalg.V;

/**
 * The extreme points of a point set: A1, A2 the farthest pair, A3 the point
 * farthest from the line A1A2 and A4 the point farthest from the plane
 * A1A2A3. The set is a point (type 1), collinear (2), planar (3) or spatial
 * (4) when the respective distance falls below the separation limit.
 * Also judges the parity of four ligands around a centre.
 */
public class Tetrahedron {

    public static final int TYPE_NOPARITY = 0;
    public static final int TYPE_PARITYA = 1;
    public static final int TYPE_PARITYB = 2;

    /** Default separation limit (Angstrom). */
    private static final double DEFAULT_SEP = 0.3;

    /**
     * Ligand volume (relative to the cube of the mean ligand distance) below
     * which four ligands are taken as flat; an ideal tetrahedron gives about 3.1.
     */
    private static final double PARITY_LIMIT = 0.3;

    private final double[][] pts;
    private int a1 = -1;
    private int a2 = -1;
    private int a3 = -1;
    private int a4 = -1;
    private int type;

    public Tetrahedron(double[][] pts) {
        this(pts, DEFAULT_SEP, null);
    }

    /**
     * @param pts the points
     * @param sep separation limit: distances below it count as zero
     * @param sb receives a description of the selection steps if not null
     */
    public Tetrahedron(double[][] pts, double sep, StringBuffer sb) {
        this.pts = pts;
        type = 1;
        if (pts.length == 0) {
            return;
        }
        a1 = 0;
        double best = -1;
        for (int i = 1; i < pts.length; i++) {
            for (int j = 0; j < i; j++) {
                double d = V.vectLenSquare(pts[i], pts[j]);
                if (d > best) {
                    best = d;
                    a1 = j;
                    a2 = i;
                }
            }
        }
        if (sb != null) sb.append(" a1=" + a1 + " a2=" + a2 + " d=" + Math.sqrt(Math.max(best, 0)));
        if (a2 < 0 || Math.sqrt(best) < sep) {
            a2 = -1;
            return;
        }
        type = 2;
        double[] u = V.minus(pts[a2], pts[a1]);
        V.normalize(u);
        best = -1;
        for (int i = 0; i < pts.length; i++) {
            double[] w = V.minus(pts[i], pts[a1]);
            double along = V.dot(w, u);
            double d = V.dot(w, w) - along * along;
            if (d > best) {
                best = d;
                a3 = i;
            }
        }
        if (sb != null) sb.append(" a3=" + a3 + " d=" + Math.sqrt(Math.max(best, 0)));
        if (Math.sqrt(Math.max(best, 0)) < sep) {
            a3 = -1;
            return;
        }
        type = 3;
        double[] n = V.vectProd(u, V.minus(pts[a3], pts[a1]));
        V.normalize(n);
        best = -1;
        for (int i = 0; i < pts.length; i++) {
            double d = Math.abs(V.dot(n, V.minus(pts[i], pts[a1])));
            if (d > best) {
                best = d;
                a4 = i;
            }
        }
        if (sb != null) sb.append(" a4=" + a4 + " d=" + best);
        if (best < sep) {
            a4 = -1;
            return;
        }
        type = 4;
    }

    /** @return 1 point, 2 collinear, 3 planar, 4 spatial */
    public int getType() {
        return type;
    }

    public int getA1() {
        return a1;
    }

    public int getA2() {
        return a2;
    }

    public int getA3() {
        return a3;
    }

    public int getA4() {
        return a4;
    }

    /** @return the signed volume (A2-A1).((A3-A1)x(A4-A1)), 0 unless spatial */
    public double getGenP() {
        return getGenP(pts);
    }

    /** @return the signed volume of the points A1..A4 taken from <code>other</code> (0 unless spatial) */
    public double getGenP(double[][] other) {
        if (type != 4) {
            return 0.0;
        }
        return volume(other[a1], other[a2], other[a3], other[a4]);
    }

    /**
     * @return TYPE_PARITYA or TYPE_PARITYB by the sign of the signed volume of
     *         the four ligands, TYPE_NOPARITY when they are nearly flat compared
     *         with their distance from the centre
     */
    public static int checkConfiguration(double[] l1, double[] l2, double[] l3, double[] l4, double[] centre) {
        double r = (V.vectLen(l1, centre) + V.vectLen(l2, centre)
                + V.vectLen(l3, centre) + V.vectLen(l4, centre)) / 4;
        double v = volume(l1, l2, l3, l4);
        if (r == 0.0 || Math.abs(v) < PARITY_LIMIT * r * r * r) {
            return TYPE_NOPARITY;
        }
        return v > 0 ? TYPE_PARITYA : TYPE_PARITYB;
    }

    @Override
    public String toString() {
        return "type=" + type + " A1=" + a1 + " A2=" + a2 + " A3=" + a3 + " A4=" + a4 + " genP=" + getGenP();
    }

    private static double volume(double[] p1, double[] p2, double[] p3, double[] p4) {
        return V.dot(V.minus(p2, p1), V.vectProd(V.minus(p3, p1), V.minus(p4, p1)));
    }
}
