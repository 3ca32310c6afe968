package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JacobiTransformation;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.Matrix;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;

import java.io.Serializable;

/**
 * One attempt to place the new atom of a fuse step on one source conformer (confNo) of the fragment.
 * <p>
 * Triangulation: the 1-2 and 1-3 wishes give distances to placed reference atoms. If the references lie on a
 * line, the atom may turn on a circle about it; in-space placement then puts it at the torsions the 1-4 wishes
 * ask for (one selection each). If they span a plane or the space, the distances are solved in least squares from
 * both sides of the plane: one solution is placed at once, a mirror pair (the +/- of the height over the plane,
 * "mres") in round II. When no position meets the wishes (a strained ring closure), RICT refines the whole
 * fragment with the new atom to the wished distances.
 * <p>
 * An item that gets a position appends a FragmentAtomFinalItem to the store's finals and is ready.
 */
public class FragmentAtomFuseItem {

    /** state: created */
    public static final int S_NEW = 0;
    /** state: triangulated, not placed yet */
    public static final int S_TRIANGULATED = 1;
    /** state: placed by triangulation, in-space or +/- placement */
    public static final int S_PLACED = 2;
    /** state: placed by RICT refinement */
    public static final int S_RICTED = 3;
    /** state: no position found */
    public static final int S_FAILED = 4;

    /** kinds of triangulation results */
    static final int K_NONE = 0;
    static final int K_UNIQUE = 1;
    static final int K_CIRCLE = 2;
    static final int K_PAIR = 3;

    /** Solutions whose RMS deviation from the wished distances is at most this are accepted (&Aring;). */
    static final double TOL_RMS = 0.2;
    /** ... and whose bonds deviate at most this (&Aring;). */
    static final double TOL_BOND = 0.15;
    /** Above this RMS deviation an accepted solution asks for optimization (&Aring;). */
    static final double TOL_EXACT = 0.05;
    /** Eigenvalue (&Aring;^2) of the reference spread below which a direction does not count. */
    private static final double SPAN_LIMIT = 0.01;

    /** The source conformer. */
    public int confNo;
    /** One of the S_* states. */
    public int state = S_NEW;

    /** index of the item in the store */
    int index;
    private boolean ready = false;

    /** triangulation result */
    int kind = K_NONE;
    /** best position, and the second of a mirror pair */
    double[] point, point2;
    /** RMS deviations of point and point2 from the wished 1-2, 1-3 distances */
    double rms = Double.MAX_VALUE, rms2 = Double.MAX_VALUE;
    /** circle: centre, axis, radius, and the atoms of the axis (bonded one first; -1 if unknown) */
    private double[] center, circleAxis;
    private double rho;
    private int axisA = -1, axisB = -1;

    public FragmentAtomFuseItem(int confNo, int index) {
        this.confNo = confNo;
        this.index = index;
    }

    /** @return true if the item has a position (a final item) */
    public boolean getReady() {
        return ready;
    }

    // ------------------------------------------------------------------ triangulation

    /**
     * Solves the 1-2 and 1-3 wishes on the source conformer.
     *
     * @param wl the wishes
     * @param store the store of the step
     * @param debug printout, or null
     */
    public void doTriangulation(WishList wl, FragmentAtomFuseStore store, debugPrintout debug) {
        state = S_TRIANGULATED;
        int m = 0;
        for (int i = 0; i < wl.getSize(); i++) {
            if (wl.get(i).w > 0) {
                m++;
            }
        }
        double[][] p = new double[m][];
        double[] d = new double[m];
        double[] w = new double[m];
        int[] t = new int[m];
        m = 0;
        for (int i = 0; i < wl.getSize(); i++) {
            WishListItem it = wl.get(i);
            if (it.w > 0) {
                p[m] = store.getBaseCoordinate(confNo, it.target);
                d[m] = it.d;
                w[m] = it.w;
                t[m++] = it.type;
            }
        }
        if (m == 0) {
            // nothing to bind to: beside the fragment
            double[] far = null;
            for (int i = 0; i < store.base.length; i++) {
                double[] q = store.getBaseCoordinate(confNo, store.base[i]);
                if (far == null || q[0] > far[0]) {
                    far = q;
                }
            }
            point = far == null ? new double[3] : V.plus(far, new double[] {4.0, 0, 0});
            rms = 0;
            kind = K_UNIQUE;
            return;
        }
        double[] c = new double[3];
        for (int i = 0; i < m; i++) {
            c = V.plus(c, p[i]);
        }
        c = V.dot(1.0 / m, c);
        double[][] cov = new double[3][3];
        for (int i = 0; i < m; i++) {
            double[] q = V.minus(p[i], c);
            for (int k = 0; k < 3; k++) {
                for (int l = 0; l < 3; l++) {
                    cov[k][l] += q[k] * q[l] / m;
                }
            }
        }
        JacobiTransformation jt = new JacobiTransformation(new Matrix(cov));
        int[] ord = {0, 1, 2};
        for (int k = 0; k < 3; k++) {
            for (int l = k + 1; l < 3; l++) {
                if (jt.d[ord[l]] > jt.d[ord[k]]) {
                    int tmp = ord[k];
                    ord[k] = ord[l];
                    ord[l] = tmp;
                }
            }
        }
        double[][] e = new double[3][3];
        int rank = 0;
        for (int k = 0; k < 3; k++) {
            for (int l = 0; l < 3; l++) {
                e[k][l] = jt.v[l][ord[k]];
            }
            if (jt.d[ord[k]] > SPAN_LIMIT) {
                rank++;
            }
        }
        if (rank == 0) {
            // one reference point: along the direction away from the fragment
            double[] away = V.minus(p[0], store.getBaseCentroid(confNo));
            if (V.vectLen(away) < 0.1) {
                away = new double[] {1, 0, 0};
            }
            V.normalize(away);
            point = V.plus(p[0], V.dot(d[0], away));
            rms = 0;
            kind = K_UNIQUE;
        } else if (rank == 1) {
            triangulateOnLine(p, d, w, c, e[0], wl, store);
        } else {
            triangulateInSpace(p, d, w, t, c, e);
        }
        if (debug != null && debug.getWillPrint()) {
            debug.println("Triangulation on " + m + " references, rank " + rank + ": kind " + kind + " rms "
                    + debugPrintout.formatNumber(rms) + (kind == K_PAIR ? " / " + debugPrintout.formatNumber(rms2)
                    : ""));
        }
    }

    /** The references lie on a line: the atom lies on a circle about it (or on it). */
    private void triangulateOnLine(double[][] p, double[] d, double[] w, double[] c, double[] axis, WishList wl,
                                   FragmentAtomFuseStore store) {
        // (t - t_i)^2 + rho^2 = d_i^2, linear in t and s = t^2 + rho^2: -2 t_i t + s = d_i^2 - t_i^2
        double[][] a = new double[2][2];
        double[] b = new double[2];
        for (int i = 0; i < p.length; i++) {
            double ti = V.dot(V.minus(p[i], c), axis);
            double[] row = {-2 * ti, 1};
            double rhs = d[i] * d[i] - ti * ti;
            for (int k = 0; k < 2; k++) {
                for (int l = 0; l < 2; l++) {
                    a[k][l] += w[i] * row[k] * row[l];
                }
                b[k] += w[i] * row[k] * rhs;
            }
        }
        double det = a[0][0] * a[1][1] - a[0][1] * a[1][0];
        double tt;
        double s;
        if (Math.abs(det) < 1e-9) {
            tt = V.dot(V.minus(p[0], c), axis) + d[0];
            s = tt * tt;
        } else {
            tt = (b[0] * a[1][1] - a[0][1] * b[1]) / det;
            s = (a[0][0] * b[1] - a[1][0] * b[0]) / det;
        }
        double rho2 = s - tt * tt;
        center = V.plus(c, V.dot(tt, axis));
        if (rho2 < -M.sqr(TOL_RMS)) {
            point = center;
            rms = rms(point, p, d);
            kind = K_NONE;
            return;
        }
        rho = Math.sqrt(Math.max(rho2, 0));
        circleAxis = axis;
        if (rho < TOL_EXACT) {
            point = center;
            rms = rms(point, p, d);
            kind = K_UNIQUE;
            return;
        }
        // the axis atoms: the placed neighbour, and the next atom of the first torsion wish over it
        for (int i = 0; i < wl.getSize() && axisA < 0; i++) {
            WishListItem it = wl.get(i);
            if (it.type == 4) {
                axisA = it.path[1];
                axisB = it.path[2];
            }
        }
        for (int i = 0; i < wl.getSize() && axisA < 0; i++) {
            WishListItem it = wl.get(i);
            if (it.type == 3) {
                axisA = it.path[1];
                axisB = it.path[2];
            }
        }
        // a point on the circle for the rms
        double[] u = perpendicular(axis, null);
        point = V.plus(center, V.dot(rho, u));
        rms = rms(point, p, d);
        kind = K_CIRCLE;
    }

    /** The references span a plane or the space: least squares from both sides of the best plane. */
    private void triangulateInSpace(double[][] p, double[] d, double[] w, int[] t, double[] c, double[][] e) {
        // |x - p_i|^2 = d_i^2 with x = c + a e0 + b e1 + h e2, linear in a, b and s = a^2 + b^2 + h^2
        double[][] a = new double[3][3];
        double[] r = new double[3];
        for (int i = 0; i < p.length; i++) {
            double[] q = V.minus(p[i], c);
            double ai = V.dot(q, e[0]);
            double bi = V.dot(q, e[1]);
            double[] row = {-2 * ai, -2 * bi, 1};
            double rhs = d[i] * d[i] - V.dot(q, q);
            for (int k = 0; k < 3; k++) {
                for (int l = 0; l < 3; l++) {
                    a[k][l] += w[i] * row[k] * row[l];
                }
                r[k] += w[i] * row[k] * rhs;
            }
        }
        double[] sol = solve3(a, r);
        double aa = 0;
        double bb = 0;
        double h = 0;
        if (sol != null) {
            aa = sol[0];
            bb = sol[1];
            h = Math.sqrt(Math.max(sol[2] - aa * aa - bb * bb, 0));
        }
        double[] base = V.plus(c, V.plus(V.dot(aa, e[0]), V.dot(bb, e[1])));
        // both sides; at least a little off the plane so that the refinement can find the side
        double hh = Math.max(h, 0.3);
        double[] x1 = refine(V.plus(base, V.dot(hh, e[2])), p, d, w);
        double[] x2 = refine(V.minus(base, V.dot(hh, e[2])), p, d, w);
        double r1 = rms(x1, p, d);
        double r2 = rms(x2, p, d);
        boolean ok1 = r1 <= TOL_RMS && bondsOK(x1, p, d, t);
        boolean ok2 = r2 <= TOL_RMS && bondsOK(x2, p, d, t);
        if (ok2 && (!ok1 || r2 < r1)) {
            double[] tx = x1;
            x1 = x2;
            x2 = tx;
            double tr = r1;
            r1 = r2;
            r2 = tr;
            boolean tb = ok1;
            ok1 = ok2;
            ok2 = tb;
        }
        point = x1;
        rms = r1;
        if (!ok1) {
            kind = K_NONE;
        } else if (ok2 && V.vectLen(x1, x2) > 0.1) {
            point2 = x2;
            rms2 = r2;
            kind = K_PAIR;
        } else {
            kind = K_UNIQUE;
        }
    }

    private static boolean bondsOK(double[] x, double[][] p, double[] d, int[] t) {
        for (int i = 0; i < p.length; i++) {
            if (t[i] == 2 && Math.abs(V.vectLen(x, p[i]) - d[i]) > TOL_BOND) {
                return false;
            }
        }
        return true;
    }

    /** @return the RMS deviation of the distances of x to p from d */
    private static double rms(double[] x, double[][] p, double[] d) {
        double s = 0;
        for (int i = 0; i < p.length; i++) {
            s += M.sqr(V.vectLen(x, p[i]) - d[i]);
        }
        return Math.sqrt(s / p.length);
    }

    /** Damped Gauss-Newton on the weighted distance deviations. */
    private static double[] refine(double[] x0, double[][] p, double[] d, double[] w) {
        double[] x = x0.clone();
        double lambda = 1e-3;
        double f = objective(x, p, d, w);
        for (int iter = 0; iter < 50; iter++) {
            double[][] jtj = new double[3][3];
            double[] jtr = new double[3];
            for (int i = 0; i < p.length; i++) {
                double[] u = V.minus(x, p[i]);
                double len = V.vectLen(u);
                if (len < 1e-9) {
                    continue;
                }
                double res = len - d[i];
                for (int k = 0; k < 3; k++) {
                    double jk = u[k] / len;
                    jtr[k] += w[i] * jk * res;
                    for (int l = 0; l < 3; l++) {
                        jtj[k][l] += w[i] * jk * u[l] / len;
                    }
                }
            }
            boolean improved = false;
            while (lambda < 1e6) {
                double[][] a = new double[3][3];
                for (int k = 0; k < 3; k++) {
                    a[k] = jtj[k].clone();
                    a[k][k] += lambda * (jtj[k][k] + 1e-6);
                }
                double[] step = solve3(a, jtr);
                if (step == null) {
                    lambda *= 10;
                    continue;
                }
                double[] xn = V.minus(x, step);
                double fn = objective(xn, p, d, w);
                if (fn < f) {
                    improved = f - fn > 1e-12;
                    x = xn;
                    f = fn;
                    lambda = Math.max(lambda / 10, 1e-7);
                    break;
                }
                lambda *= 10;
            }
            if (!improved) {
                break;
            }
        }
        return x;
    }

    private static double objective(double[] x, double[][] p, double[] d, double[] w) {
        double f = 0;
        for (int i = 0; i < p.length; i++) {
            f += w[i] * M.sqr(V.vectLen(x, p[i]) - d[i]);
        }
        return f;
    }

    /** @return the solution of the 3x3 system, null if it is singular */
    private static double[] solve3(double[][] a, double[] b) {
        double det = a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1])
                - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
                + a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
        if (Math.abs(det) < 1e-12) {
            return null;
        }
        double[] x = new double[3];
        for (int k = 0; k < 3; k++) {
            double[][] m = {a[0].clone(), a[1].clone(), a[2].clone()};
            for (int i = 0; i < 3; i++) {
                m[i][k] = b[i];
            }
            x[k] = (m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                    - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                    + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])) / det;
        }
        return x;
    }

    /** @return a unit vector perpendicular to axis, towards ref if it has a perpendicular part, else fixed */
    private static double[] perpendicular(double[] axis, double[] ref) {
        double[][] tries = {ref, {0, 1, 0}, {0, 0, 1}, {1, 0, 0}};
        for (int i = 0; i < tries.length; i++) {
            if (tries[i] == null) {
                continue;
            }
            double[] u = V.minus(tries[i], V.dot(V.dot(tries[i], axis), axis));
            if (V.vectLen(u) > 0.1 * V.vectLen(tries[i])) {
                V.normalize(u);
                return u;
            }
        }
        return new double[] {1, 0, 0};
    }

    // ------------------------------------------------------------------ placement

    /**
     * Places the atom if triangulation determined it: a single position, or positions on a circle at the
     * torsions wished (in-space placement). Mirror pairs wait for round II, failures for RICT.
     */
    public void doInSpacePlacement(FragmentAtomFuseStore store, WishList wl, debugPrintout debug) {
        if (kind == K_UNIQUE) {
            FragmentAtomFinalItem fi = new FragmentAtomFinalItem(index);
            if (rms > TOL_EXACT) {
                fi.setOptRequired(0);
            }
            finish(store, fi, S_PLACED);
        } else if (kind == K_CIRCLE) {
            placeOnCircle(store, wl, debug);
        }
    }

    private void placeOnCircle(FragmentAtomFuseStore store, WishList wl, debugPrintout debug) {
        double[] pa = axisA < 0 ? null : store.getBaseCoordinate(confNo, axisA);
        double[] pb = axisA < 0 ? null : store.getBaseCoordinate(confNo, axisB);
        double[] axis = circleAxis;
        if (pa != null) {
            axis = V.minus(pa, pb);
            V.normalize(axis);
        }
        // the torsion reference: the first 1-4 wish over this axis
        WishListItem ref = null;
        for (int i = 0; i < wl.getSize() && ref == null && pa != null; i++) {
            WishListItem it = wl.get(i);
            if (it.type == 4 && it.path[1] == axisA && it.path[2] == axisB) {
                ref = it;
            }
        }
        double[] pr = ref == null ? null : store.getBaseCoordinate(confNo, ref.target);
        double[] u = perpendicular(axis, pr == null ? null : V.minus(pr, pb));
        double[] v = V.vectProd(axis, u);
        double[] angles;
        if (ref == null) {
            angles = new double[] {0};
        } else {
            double[] torsions = ref.torsions;
            boolean cisTrans = true;
            for (int i = 0; i < torsions.length; i++) {
                cisTrans &= torsions[i] == 0 || torsions[i] == 180;
            }
            if (store.hin3 || store.hin2 && cisTrans) {
                // equivalent hydrogens: one orientation of the first stands for all
                torsions = new double[] {torsions[0]};
            }
            // the sense of the angle on the circle that increases the torsion
            double[] probe = V.plus(center, V.dot(rho, v));
            double sense = CoordinateCalculation.getDihedral(0, 1, 2, 3, new double[][] {pr, pb, pa, probe}, false) > 0
                    ? 1 : -1;
            angles = new double[torsions.length];
            for (int i = 0; i < torsions.length; i++) {
                angles[i] = sense * torsions[i];
            }
        }
        multiDim orthoBase = new multiDim(3, 3);
        orthoBase.putV(0, center);
        orthoBase.putV(1, u);
        orthoBase.putV(2, v);
        multiDim orthoC = new multiDim(angles.length, 2);
        for (int i = 0; i < angles.length; i++) {
            double an = M.deg2rad(angles[i]);
            orthoC.putV(i, new double[] {rho * Math.cos(an), rho * Math.sin(an)});
        }
        if (debug != null && debug.getWillPrint()) {
            debug.println("In-space placement about " + axisB + "-" + axisA + ": " + angles.length + " positions");
        }
        FragmentAtomFinalItem fi = new FragmentAtomFinalItem(index, orthoBase, orthoC);
        if (rms > TOL_EXACT) {
            fi.setOptRequired(0);
        }
        finish(store, fi, S_PLACED);
    }

    /** Round II: places a mirror pair of positions as +/- about their middle. */
    public void placeMresInSpace(FragmentAtomFuseStore store, debugPrintout debug) {
        if (kind != K_PAIR) {
            return;
        }
        double[] mid = V.dot(0.5, V.plus(point, point2));
        multiDim extrac = new multiDim(1, 3);
        extrac.putV(0, V.dot(0.5, V.minus(point, point2)));
        // for equivalent hydrogens one side stands for both
        boolean plusMinus = !(store.hin2 || store.hin3);
        FragmentAtomFinalItem fi = new FragmentAtomFinalItem(index, extrac, mid, plusMinus);
        if (rms > TOL_EXACT) {
            fi.setOptRequired(0);
        }
        if (plusMinus && rms2 > TOL_EXACT) {
            fi.setOptRequired(1);
        }
        if (debug != null && debug.getWillPrint()) {
            debug.println("Placed " + (plusMinus ? "+/-" : "+") + " about the middle");
        }
        finish(store, fi, S_PLACED);
    }

    private void finish(FragmentAtomFuseStore store, FragmentAtomFinalItem fi, int newState) {
        store.finals.add(fi);
        state = newState;
        ready = true;
    }

    /** @return the position of a P_DONE final of this item */
    double[] getPosition() {
        return point;
    }

    // ------------------------------------------------------------------ RICT

    /**
     * Refines the fragment with the new atom at its best triangulated position to the wished bond lengths and
     * 1-3 distances of the whole fragment, keeping non-bonded atoms apart. The item is ready if the bonds come
     * within 0.1 &Aring; and the 1-3 distances within 0.7 &Aring; of the wishes; the result needs optimization.
     *
     * @return the number of function evaluations
     */
    public int doRICT(FuseCommandSequence seq, FragmentStore fragStore, FragmentAtomFuseStore store, WishList wl,
                      debugPrintout debug) {
        double[][] x = store.getBaseArray(confNo);
        x[store.newIdx] = point.clone();
        Refinement r = new Refinement(seq.mol, store.fused, x);
        GradientOptimization opt = new GradientOptimization(r);
        opt.setGradientRMSLimit(1e-4);
        try {
            opt.run();
        } catch (GradientOptimization.GradientOptimizationException e) {
            state = S_FAILED;
            return r.evaluations;
        }
        double[][] res = r.coordinates();
        if (r.isWithinTolerance(res)) {
            FragmentAtomFinalItem fi = new FragmentAtomFinalItem(index, res, new double[] {1.0, 1.0, 1.0});
            fi.setOptRequired(0);
            finish(store, fi, S_RICTED);
        } else {
            state = S_FAILED;
        }
        if (debug != null && debug.getWillPrint()) {
            debug.println("RICT in " + r.evaluations + " evaluations: " + (ready ? "OK" : "failed"));
        }
        return r.evaluations;
    }

    /** @return RMS deviation of the best position from the wishes of the given kinds (2: bonds, 3: 1-3) */
    double wishRMS(FragmentAtomFuseStore store, WishList wl, int maxType) {
        double s = 0;
        int n = 0;
        for (int i = 0; i < wl.getSize(); i++) {
            WishListItem it = wl.get(i);
            if (it.type <= maxType && it.w > 0) {
                s += M.sqr(V.vectLen(point, store.getBaseCoordinate(confNo, it.target)) - it.d);
                n++;
            }
        }
        return n == 0 ? 0 : Math.sqrt(s / n);
    }

    /**
     * Distance refinement of a fragment: squared deviations from the ideal bond lengths and 1-3 distances, and
     * a soft repulsion of the other pairs.
     */
    private static class Refinement implements GradientOptimization.FunctionToMinimize {
        private final int n;
        private final int[] pi, pj;
        private final double[] target, weight;
        private final boolean[] repulsive;
        private final int[] kind;
        private double[] x;
        int evaluations = 0;

        Refinement(myMolecule mol, int[] atoms, double[][] start) {
            n = atoms.length;
            x = new double[3 * n];
            for (int i = 0; i < n; i++) {
                System.arraycopy(start[i], 0, x, 3 * i, 3);
            }
            int pairs = n * (n - 1) / 2;
            pi = new int[pairs];
            pj = new int[pairs];
            target = new double[pairs];
            weight = new double[pairs];
            repulsive = new boolean[pairs];
            kind = new int[pairs];
            int k = 0;
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    int a = atoms[i];
                    int b = atoms[j];
                    pi[k] = i;
                    pj[k] = j;
                    if (mol.bonds[a][b] >= 0) {
                        target[k] = mol.blen[mol.bonds[a][b]];
                        weight[k] = 1.0;
                        kind[k] = 2;
                    } else {
                        int mid = -1;
                        for (int l = 0; l < n && mid < 0; l++) {
                            if (mol.bonds[a][atoms[l]] >= 0 && mol.bonds[atoms[l]][b] >= 0) {
                                mid = atoms[l];
                            }
                        }
                        if (mid >= 0) {
                            double b1 = mol.getBlen(a, mid);
                            double b2 = mol.getBlen(mid, b);
                            double ang = M.deg2rad(mol.getBangl(a, mid, b));
                            target[k] = Math.sqrt(b1 * b1 + b2 * b2 - 2 * b1 * b2 * Math.cos(ang));
                            weight[k] = 0.2;
                            kind[k] = 3;
                        } else {
                            boolean h = mol.anum[a] == 1 || mol.anum[b] == 1;
                            target[k] = mol.anum[a] == 1 && mol.anum[b] == 1 ? 1.8 : h ? 2.2 : 2.6;
                            weight[k] = 0.1;
                            repulsive[k] = true;
                            kind[k] = 0;
                        }
                    }
                    k++;
                }
            }
        }

        double[][] coordinates() {
            double[][] c = new double[n][3];
            for (int i = 0; i < n; i++) {
                System.arraycopy(x, 3 * i, c[i], 0, 3);
            }
            return c;
        }

        boolean isWithinTolerance(double[][] c) {
            for (int k = 0; k < pi.length; k++) {
                double dev = Math.abs(V.vectLen(c[pi[k]], c[pj[k]]) - target[k]);
                if (kind[k] == 2 && dev > 0.1 || kind[k] == 3 && dev > 0.7) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public double[] getVariables() {
            return x.clone();
        }

        @Override
        public double getFunctionValue() {
            evaluations++;
            double f = 0;
            for (int k = 0; k < pi.length; k++) {
                double r = dist(pi[k], pj[k]);
                if (!repulsive[k] || r < target[k]) {
                    f += weight[k] * M.sqr(r - target[k]);
                }
            }
            return f;
        }

        @Override
        public double[] getFunctionGradient() {
            double[] g = new double[x.length];
            for (int k = 0; k < pi.length; k++) {
                int i = pi[k];
                int j = pj[k];
                double r = dist(i, j);
                if (r < 1e-9 || repulsive[k] && r >= target[k]) {
                    continue;
                }
                double f = 2 * weight[k] * (r - target[k]) / r;
                for (int l = 0; l < 3; l++) {
                    double dl = x[3 * i + l] - x[3 * j + l];
                    g[3 * i + l] += f * dl;
                    g[3 * j + l] -= f * dl;
                }
            }
            return g;
        }

        private double dist(int i, int j) {
            double s = 0;
            for (int l = 0; l < 3; l++) {
                s += M.sqr(x[3 * i + l] - x[3 * j + l]);
            }
            return Math.sqrt(s);
        }

        @Override
        public boolean setVariables(double[] variables) {
            x = variables.clone();
            return true;
        }
    }

    // ------------------------------------------------------------------ RICT list

    /** The items left unplaced after rounds I and II, to be tried by RICT in the order of their deviations. */
    public static class RICTdescList {

        /** The number of items in the list. */
        public int valids;
        /** The items. */
        public RICTdescItem[] it;

        public RICTdescList(FragmentAtomFuseStore store) {
            int n = 0;
            for (int i = 0; i < store.getSize(); i++) {
                if (!store.get(i).getReady() && store.get(i).point != null) {
                    n++;
                }
            }
            it = new RICTdescItem[n];
            n = 0;
            for (int i = 0; i < store.getSize(); i++) {
                if (!store.get(i).getReady() && store.get(i).point != null) {
                    it[n] = new RICTdescItem();
                    it[n++].a = i;
                }
            }
            valids = n;
        }

        /** Fills in the deviations of the best positions: RMSD0 of all distance wishes, RMSD1 of the bonds. */
        public void fillRMSDs(FragmentAtomFuseStore store, WishList wl, FragmentStore fragStore) {
            for (int i = 0; i < valids; i++) {
                FragmentAtomFuseItem item = store.get(it[i].a);
                it[i].RMSD0 = item.wishRMS(store, wl, 3);
                it[i].RMSD1 = item.wishRMS(store, wl, 2);
            }
        }

        /** Sorts by RMSD0 and fills in the ranks RMSD0p and RMSD1p. */
        public void sortByRMSD() {
            sort(true);
            for (int i = 0; i < valids; i++) {
                it[i].RMSD1p = i;
            }
            sort(false);
            for (int i = 0; i < valids; i++) {
                it[i].RMSD0p = i;
            }
        }

        /** stable insertion sort by RMSD1 (byBonds) or RMSD0 */
        private void sort(boolean byBonds) {
            for (int i = 1; i < valids; i++) {
                RICTdescItem x = it[i];
                int j = i - 1;
                while (j >= 0 && (byBonds ? it[j].RMSD1 > x.RMSD1 : it[j].RMSD0 > x.RMSD0)) {
                    it[j + 1] = it[j];
                    j--;
                }
                it[j + 1] = x;
            }
        }

        public void printout(debugPrintout debug) {
            debug.Tstart();
            RICTdescItem.printoutHeaderRow(debug);
            for (int i = 0; i < valids; i++) {
                it[i].printoutRow(i, debug);
            }
            debug.Tstop();
        }
    }

    /** One entry of the RICT list. */
    public static class RICTdescItem implements Serializable {
        private static final long serialVersionUID = 1L;

        /** The item index in the store. */
        public int a;
        /** Evaluations RICT took (0: not tried). */
        public int steps;
        /** RMS deviation of the best position from the bond and 1-3 wishes, and from the bond wishes. */
        public double RMSD0, RMSD1;
        /** Ranks by RMSD0 and by RMSD1. */
        public int RMSD0p, RMSD1p;

        public static void printoutHeaderRow(debugPrintout debug) {
            debug.Trow();
            debug.TprintBC("#");
            debug.TprintBC("Item");
            debug.TprintBC("RMSD0");
            debug.TprintBC("pos");
            debug.TprintBC("RMSD1");
            debug.TprintBC("pos");
            debug.TprintBC("Steps");
        }

        public void printoutRow(int i, debugPrintout debug) {
            debug.Trow();
            debug.Tprint("" + i);
            debug.Tprint("" + a);
            debug.Tprint(debugPrintout.formatNumber(RMSD0));
            debug.Tprint("" + RMSD0p);
            debug.Tprint(debugPrintout.formatNumber(RMSD1));
            debug.Tprint("" + RMSD1p);
            debug.Tprint("" + steps);
        }
    }
}
