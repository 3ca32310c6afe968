package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.util.U;

/**
 * One wished distance of the atom being placed to a placed atom: a 1-2 (bond), 1-3 (over a bond angle) or 1-4
 * (over a torsion) distance, with the path of atoms it goes along.
 */
public class WishListItem {

    /** 2, 3 or 4: the wish is a 1-2, 1-3 or 1-4 distance. */
    public int type;
    /** The placed atom. */
    public int target;
    /** The atoms from the new atom to the target. */
    public int[] path;
    /** The wished distance (&Aring;). */
    public double d;
    /** Weight of the wish in a triangulation (0: not used there). */
    public double w;
    /** 1-4 wishes: the torsions (degrees) wished for path[0]-path[1]-path[2]-path[3], best first. */
    public double[] torsions;

    public WishListItem(int type, int[] path, double d, double w) {
        this.type = type;
        this.path = path;
        this.target = path[path.length - 1];
        this.d = d;
        this.w = w;
    }

    /**
     * The distance of atoms 1 and 4 of a chain 1-2-3-4.
     *
     * @param b12 bond length 1-2
     * @param b23 bond length 2-3
     * @param b34 bond length 3-4
     * @param ang123 angle at 2 (degrees)
     * @param ang234 angle at 3 (degrees)
     * @param torsion torsion 1-2-3-4 (degrees; 0: cis)
     * @return the distance 1-4
     */
    public static double calcTorsion14MD(double b12, double b23, double b34, double ang123, double ang234,
                                         double torsion) {
        double a = M.deg2rad(ang123);
        double b = M.deg2rad(ang234);
        double t = M.deg2rad(torsion);
        double[] p1 = {b12 * Math.cos(a), b12 * Math.sin(a), 0.0};
        double[] p4 = {b23 - b34 * Math.cos(b), b34 * Math.sin(b) * Math.cos(t), b34 * Math.sin(b) * Math.sin(t)};
        return Math.sqrt(M.sqr(p4[0] - p1[0]) + M.sqr(p4[1] - p1[1]) + M.sqr(p4[2] - p1[2]));
    }

    public void printout(debugPrintout debug) {
        debug.Trow();
        debug.Tprint("1-" + type);
        debug.Tprint("" + target);
        debug.Tprint(U.sel(path));
        debug.Tprint(debugPrintout.formatNumber(d));
        debug.Tprint(debugPrintout.formatNumber(w));
        debug.Tprint(torsions == null ? "" : U.sel(torsions));
    }
}
