package beldetia.marvin.io.formats.gaussian.calculations;

import beldetia.struc.Molecule;

/**
 * 3D vector helpers on {@code double[3]} arrays and atom coordinate tables
 * ({@code double[atom][3]}), used through {@code MolGeom}. Angles are in radians.
 * A dihedral that cannot be defined because one of its bond angles is linear raises
 * an {@link IllegalArgumentException} (MolGeom turns it into its LinearBondAngleException).
 */
public class CoordinateCalculation {

    /** Cosine limit above which (in absolute value) a bond angle counts as linear (about 0.26 degrees). */
    private static final double LINEAR_COS = 0.99999;

    /** Absolute limit below which a value counts as zero. */
    private static final double ZERO = 1e-10;

    public static boolean ifzero(double x) {
        return Math.abs(x) < ZERO;
    }

    /**
     * @param cos cosine of a bond angle
     * @return true if the angle is (nearly) 0 or 180 degrees
     */
    public static boolean ifLinear(double cos) {
        return cos > LINEAR_COS || cos < -LINEAR_COS;
    }

    /** Cross product: targ = b x a. */
    public static void getVector3D(double[] b, double[] a, double[] targ) {
        double x = b[1] * a[2] - b[2] * a[1];
        double y = b[2] * a[0] - b[0] * a[2];
        double z = b[0] * a[1] - b[1] * a[0];
        targ[0] = x;
        targ[1] = y;
        targ[2] = z;
    }

    public static double getLength(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    public static double getDistSq(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    /** Copies the 3 components of src into targ. */
    public static void cpVec(double[] src, double[] targ) {
        targ[0] = src[0];
        targ[1] = src[1];
        targ[2] = src[2];
    }

    /** v *= m, in place. */
    public static void mul(double[] v, double m) {
        v[0] *= m;
        v[1] *= m;
        v[2] *= m;
    }

    /** result = a - b (result may be a or b); returns result. */
    public static double[] minusVec(double[] a, double[] b, double[] result) {
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        result[2] = a[2] - b[2];
        return result;
    }

    /** a -= b, in place; returns a. */
    public static double[] substr(double[] a, double[] b) {
        a[0] -= b[0];
        a[1] -= b[1];
        a[2] -= b[2];
        return a;
    }

    /** Fills coords[i] with the coordinates of atom i; returns coords. */
    public static double[][] getCoordniates(Molecule molecule, double[][] coords) {
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            coords[i][0] = molecule.getAtom(i).getX();
            coords[i][1] = molecule.getAtom(i).getY();
            coords[i][2] = molecule.getAtom(i).getZ();
        }
        return coords;
    }

    /** @return the angle i-j-k at j */
    public static double getAngle(int i, int j, int k, double[][] crd) {
        return getAngle(i, j, k, crd, new double[3], new double[3]);
    }

    /** @return the angle i-j-k at j, using align1 and align2 as work arrays */
    public static double getAngle(int i, int j, int k, double[][] crd, double[] align1, double[] align2) {
        minusVec(crd[i], crd[j], align1);
        minusVec(crd[k], crd[j], align2);
        double c = (align1[0] * align2[0] + align1[1] * align2[1] + align1[2] * align2[2])
                / (getLength(align1) * getLength(align2));
        return Math.acos(Math.max(-1.0, Math.min(1.0, c)));
    }

    /**
     * Dihedral i-j-k-l (OpenBabel measurement, IUPAC sign): positive when, looking from j to k,
     * l is turned clockwise from i.
     *
     * @param skip if true, a linear bond angle throws IllegalArgumentException; otherwise 0 is returned
     */
    public static double getDihedral(int i, int j, int k, int l, double[][] crd, boolean skip) {
        double[] b1 = minusVec(crd[i], crd[j], new double[3]);
        double[] b2 = minusVec(crd[j], crd[k], new double[3]);
        double[] b3 = minusVec(crd[k], crd[l], new double[3]);
        return getDihedByVec(b1, b2, b3, new double[3], new double[3], skip);
    }

    /**
     * Dihedral from the three bond vectors in the OpenBabel form b1 = a-b, b2 = b-c, b3 = c-d
     * (reversed vectors b-a, c-b, d-c give the opposite sign). The vectors need not be normalized
     * and are not changed.
     *
     * @param tmp  work array (3)
     * @param w    work array (3)
     * @param skip if true, a linear bond angle throws IllegalArgumentException; otherwise 0 is returned
     * @return the dihedral in [-pi, pi]
     */
    public static double getDihedByVec(double[] b1, double[] b2, double[] b3, double[] tmp, double[] w, boolean skip) {
        double l1 = getLength(b1);
        double l2 = getLength(b2);
        double l3 = getLength(b3);
        double cos1 = -(b1[0] * b2[0] + b1[1] * b2[1] + b1[2] * b2[2]) / (l1 * l2);
        double cos2 = -(b2[0] * b3[0] + b2[1] * b3[1] + b2[2] * b3[2]) / (l2 * l3);
        if (ifLinear(cos1) || ifLinear(cos2) || !(l1 > 0 && l2 > 0 && l3 > 0)) {
            if (skip) {
                throw new IllegalArgumentException("linear bond angle in dihedral");
            }
            return 0.0;
        }
        getVector3D(b1, b2, tmp); // c1 = b1 x b2
        getVector3D(b2, b3, w);   // c2 = b2 x b3
        double x = tmp[0] * w[0] + tmp[1] * w[1] + tmp[2] * w[2];
        // b2 . (c1 x c2) = |b2|^2 (b1 . c2) for these normals
        double y = (b1[0] * w[0] + b1[1] * w[1] + b1[2] * w[2]) * l2;
        return -Math.atan2(y, x);
    }
}
