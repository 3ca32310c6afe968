package beldetia.marvin.modelling.linalg.internals;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate.BMatrixLine;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of internal coordinates of a molecule, all sharing one flat Cartesian array
 * (x0,y0,z0,x1,...; taken from the atoms at construction).
 * <p>
 * Unless coordinates are given with {@link #setInternalCoordinates} or
 * {@link #addInternalCoordinate}, the set is the primitive (redundant) one generated from the
 * connection table by {@link #run()} on first use: bond lengths, bond angles (a linear angle,
 * above {@link #getLinearBondAngleLimit()}, gives a pair of linear bends instead), cosines of the
 * angles, dihedrals and out-of-plane angles, as enabled.
 */
public class InternalCoordinateSystem {

    /** Relative residual below which a B-matrix row counts as linearly dependent. */
    static final double DEPENDENCE_LIMIT = 0.1;

    /** Distance (A) from the line of a linear angle above which an atom serves as reference. */
    private static final double REFERENCE_OFFSET = 0.1;

    private final Molecule molecule;

    private double[] cartesians;

    private InternalCoordinate[] internals = null;

    private boolean generatedByRun = false;

    private boolean bondAngleEnabled = true;

    private boolean dihedralEnabled = true;

    private boolean outOfPlaneEnabled = true;

    private boolean cosAngleEnabled = false;

    private double linearBondAngleLimit = Math.toRadians(175.0);

    public InternalCoordinateSystem(Molecule molecule) {
        this.molecule = molecule;
        this.cartesians = cartesiansOf(molecule);
    }

    public void setBondAngleEnabled(boolean enabled) {
        bondAngleEnabled = enabled;
        invalidate();
    }

    public void setDihedralEnabled(boolean enabled) {
        dihedralEnabled = enabled;
        invalidate();
    }

    public void setOutOfPlaneEnabled(boolean enabled) {
        outOfPlaneEnabled = enabled;
        invalidate();
    }

    public void setCosAngleEnabled(boolean enabled) {
        cosAngleEnabled = enabled;
        invalidate();
    }

    /** A generated set is rebuilt on next use when the enabled types change. */
    private void invalidate() {
        if (generatedByRun) {
            internals = null;
        }
    }

    /** @return the limit (radians) above which a bond angle is treated as linear */
    public double getLinearBondAngleLimit() {
        return linearBondAngleLimit;
    }

    /**
     * Generates the primitive internal coordinates of the enabled types from the connection table.
     */
    public void run() {
        int[][] ctab = molecule.getCtab();
        double[] x = cartesians;
        List<InternalCoordinate> list = new ArrayList<InternalCoordinate>();
        int[][] bonds = bondsOf(ctab);
        for (int[] b : bonds) {
            list.add(new Internals.InternalBondLength(x, new int[] { b[0], b[1] }));
        }
        if (bondAngleEnabled || cosAngleEnabled) {
            for (int c = 0; c < ctab.length; c++) {
                for (int j = 0; j < ctab[c].length; j++) {
                    for (int k = j + 1; k < ctab[c].length; k++) {
                        int a = ctab[c][j];
                        int b = ctab[c][k];
                        if (angle(x, a, c, b) > linearBondAngleLimit) {
                            if (bondAngleEnabled) {
                                addAll(list, linearBends(x, ctab, a, c, b));
                            }
                            continue;
                        }
                        if (bondAngleEnabled) {
                            list.add(new Internals.InternalBondAngle(x, new int[] { a, c, b }));
                        }
                        if (cosAngleEnabled) {
                            list.add(new Internals.InternalCosAngle(x, new int[] { a, c, b }));
                        }
                    }
                }
            }
        }
        if (dihedralEnabled) {
            for (int[] bc : bonds) {
                int b = bc[0];
                int c = bc[1];
                for (int a : ctab[b]) {
                    if (a == c || angle(x, a, b, c) > linearBondAngleLimit) {
                        continue;
                    }
                    for (int d : ctab[c]) {
                        if (d == b || d == a || angle(x, b, c, d) > linearBondAngleLimit) {
                            continue;
                        }
                        list.add(new Internals.InternalDihedralAngle(x, new int[] { a, b, c, d }));
                    }
                }
            }
        }
        if (outOfPlaneEnabled) {
            for (int c = 0; c < ctab.length; c++) {
                if (ctab[c].length == 3) {
                    list.add(new Internals.InternalOutOfPlaneAngle(x,
                            new int[] { ctab[c][0], c, ctab[c][1], ctab[c][2] }));
                }
            }
        }
        internals = list.toArray(new InternalCoordinate[list.size()]);
        generatedByRun = true;
    }

    /** @return the internal coordinates (generated by {@link #run()} if none were given) */
    public InternalCoordinate[] getInternalCoordinates() {
        if (internals == null) {
            run();
        }
        return internals;
    }

    /**
     * @param type one of the {@code Internals.INTERNALTYPE_*} codes
     * @return the coordinates of that type
     */
    public InternalCoordinate[] getInternalsForType(int type) {
        List<InternalCoordinate> list = new ArrayList<InternalCoordinate>();
        for (InternalCoordinate ic : getInternalCoordinates()) {
            if (ic.getType() == type) {
                list.add(ic);
            }
        }
        return list.toArray(new InternalCoordinate[list.size()]);
    }

    /** Adds a coordinate, bound to this system's Cartesian array. */
    public void addInternalCoordinate(InternalCoordinate ic) {
        bind(ic, cartesians);
        InternalCoordinate[] old = (internals == null) ? new InternalCoordinate[0] : internals;
        InternalCoordinate[] n = new InternalCoordinate[old.length + 1];
        System.arraycopy(old, 0, n, 0, old.length);
        n[old.length] = ic;
        internals = n;
        generatedByRun = false;
    }

    /** Replaces the set; the coordinates are bound to this system's Cartesian array. */
    public void setInternalCoordinates(InternalCoordinate[] ics) {
        for (InternalCoordinate ic : ics) {
            bind(ic, cartesians);
        }
        internals = ics.clone();
        generatedByRun = false;
    }

    /** Makes flat (x0,y0,z0,x1,...) the Cartesian array of the system and of every coordinate. */
    public void setCartesianCoordinates(double[] flat) {
        cartesians = flat;
        if (internals != null) {
            for (InternalCoordinate ic : internals) {
                bind(ic, flat);
            }
        }
    }

    /** @return the B-matrix rows of all coordinates at the current Cartesians */
    public BMatrixLine[] getBMatrix() {
        InternalCoordinate[] ics = getInternalCoordinates();
        BMatrixLine[] lines = new BMatrixLine[ics.length];
        for (int i = 0; i < ics.length; i++) {
            lines[i] = ics[i].getBMatrixLine();
        }
        return lines;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (InternalCoordinate ic : getInternalCoordinates()) {
            sb.append(ic.toString()).append('\n');
        }
        return sb.toString();
    }

    /**
     * The coordinates to keep fixed ("cool") in a projected molecular dynamics: all bond lengths
     * and the bond angles (a linear angle as a pair of linear bends), reduced to a set whose B-matrix
     * rows are linearly independent at the molecule's geometry, so that B·Bt is regular. At a ring
     * atom only the angles between a ring and a non-ring neighbour are taken (as in the primitive
     * branch of the MD projection), so that rings can still deform.
     *
     * @param linearLimit angle (radians) above which a bond angle is linear
     */
    public static InternalCoordinate[] getCoolInternals(Molecule molecule, double linearLimit) {
        int[][] ctab = molecule.getCtab();
        double[] x = cartesiansOf(molecule);
        boolean[] inRing = new boolean[ctab.length];
        int[][] sssr = molecule.getSSSR();
        for (int r = 0; sssr != null && r < sssr.length; r++) {
            for (int a : sssr[r]) {
                inRing[a] = true;
            }
        }
        List<InternalCoordinate> candidates = new ArrayList<InternalCoordinate>();
        for (int[] b : bondsOf(ctab)) {
            candidates.add(new Internals.InternalBondLength(x, new int[] { b[0], b[1] }));
        }
        for (int c = 0; c < ctab.length; c++) {
            for (int j = 0; j < ctab[c].length; j++) {
                for (int k = j + 1; k < ctab[c].length; k++) {
                    int a = ctab[c][j];
                    int b = ctab[c][k];
                    if (inRing[c] && inRing[a] == inRing[b]) {
                        continue;
                    }
                    if (angle(x, a, c, b) > linearLimit) {
                        addAll(candidates, linearBends(x, ctab, a, c, b));
                    } else {
                        candidates.add(new Internals.InternalBondAngle(x, new int[] { a, c, b }));
                    }
                }
            }
        }
        List<InternalCoordinate> kept = independent(candidates, x.length);
        return kept.toArray(new InternalCoordinate[kept.size()]);
    }

    // ---- helpers shared with NaturalInternalCoordinateSystem ----------------------------------

    /** @return the flat Cartesian array of the atoms */
    static double[] cartesiansOf(Molecule molecule) {
        int n = molecule.getAtomCount();
        double[] x = new double[3 * n];
        for (int i = 0; i < n; i++) {
            x[3 * i] = molecule.getAtom(i).getX();
            x[3 * i + 1] = molecule.getAtom(i).getY();
            x[3 * i + 2] = molecule.getAtom(i).getZ();
        }
        return x;
    }

    /** @return the bonds {i,j}, i &lt; j, from the connection table */
    static int[][] bondsOf(int[][] ctab) {
        List<int[]> list = new ArrayList<int[]>();
        for (int i = 0; i < ctab.length; i++) {
            for (int j : ctab[i]) {
                if (i < j) {
                    list.add(new int[] { i, j });
                }
            }
        }
        return list.toArray(new int[list.size()][]);
    }

    /** @return the angle a-c-b (radians) at c */
    static double angle(double[] x, int a, int c, int b) {
        double[] u = Internals.unitBondVector(c, a, x, new double[3]);
        double[] v = Internals.unitBondVector(c, b, x, new double[3]);
        double d = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        return Math.acos(Math.max(-1.0, Math.min(1.0, d)));
    }

    /**
     * The two linear bends of the linear angle a-c-b, referred to an atom off the line (a neighbour
     * of a or b if there is one, else the atom farthest from the line).
     *
     * @return {LinearBend1, LinearBend2}, or null if every atom is on the line
     */
    static InternalCoordinate[] linearBends(double[] x, int[][] ctab, int a, int c, int b) {
        int r = -1;
        double best = REFERENCE_OFFSET;
        for (int e : new int[] { a, b }) {
            for (int cand : ctab[e]) {
                double d = offLine(x, a, b, cand);
                if (cand != c && d > best) {
                    best = d;
                    r = cand;
                }
            }
        }
        if (r < 0) {
            for (int cand = 0; cand < ctab.length; cand++) {
                double d = offLine(x, a, b, cand);
                if (cand != a && cand != b && cand != c && d > best) {
                    best = d;
                    r = cand;
                }
            }
        }
        if (r < 0) {
            return null;
        }
        int[] atoms = { a, c, b, r };
        return new InternalCoordinate[] {
                new Internals.InternalLinearBendI(x, atoms.clone()),
                new Internals.InternalLinearBendII(x, atoms.clone()) };
    }

    /** @return the distance of atom p from the line through atoms a and b */
    private static double offLine(double[] x, int a, int b, int p) {
        double[] u = Internals.unitBondVector(a, b, x, new double[3]);
        double[] w = Internals.bondVector(a, p, x, new double[3]);
        double t = u[0] * w[0] + u[1] * w[1] + u[2] * w[2];
        return Math.sqrt(Math.max(0.0, w[0] * w[0] + w[1] * w[1] + w[2] * w[2] - t * t));
    }

    static void addAll(List<InternalCoordinate> list, InternalCoordinate[] ics) {
        if (ics != null) {
            for (InternalCoordinate ic : ics) {
                list.add(ic);
            }
        }
    }

    /**
     * Keeps, in order, the coordinates whose B-matrix row is not (nearly) a linear combination of the
     * rows kept before (Gram-Schmidt on the dense rows).
     *
     * @param n3 length of the Cartesian array
     */
    static List<InternalCoordinate> independent(List<InternalCoordinate> candidates, int n3) {
        List<InternalCoordinate> kept = new ArrayList<InternalCoordinate>();
        List<double[]> basis = new ArrayList<double[]>();
        for (InternalCoordinate ic : candidates) {
            double[] row = denseRow(ic.getBMatrixLine(), n3);
            double norm0 = Math.sqrt(dot(row, row));
            if (!(norm0 > 0.0)) {
                continue;
            }
            for (int pass = 0; pass < 2; pass++) {
                for (double[] q : basis) {
                    double f = dot(row, q);
                    for (int i = 0; i < n3; i++) {
                        row[i] -= f * q[i];
                    }
                }
            }
            double norm = Math.sqrt(dot(row, row));
            if (norm > DEPENDENCE_LIMIT * norm0) {
                for (int i = 0; i < n3; i++) {
                    row[i] /= norm;
                }
                basis.add(row);
                kept.add(ic);
            }
        }
        return kept;
    }

    private static double[] denseRow(BMatrixLine line, int n3) {
        double[] row = new double[n3];
        int[] atoms = line.getAtomIndeces();
        double[] v = line.getLineArray();
        for (int j = 0; j < atoms.length; j++) {
            row[3 * atoms[j]] += v[3 * j];
            row[3 * atoms[j] + 1] += v[3 * j + 1];
            row[3 * atoms[j] + 2] += v[3 * j + 2];
        }
        return row;
    }

    private static double dot(double[] a, double[] b) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /** Binds a coordinate, and the components of a combined one, to the Cartesian array x. */
    static void bind(InternalCoordinate ic, double[] x) {
        ic.setCartesianCoordinates(x);
        if (ic instanceof CombinedInternalCoordinate) {
            for (InternalCoordinate c : ((CombinedInternalCoordinate) ic).getComponentInternals()) {
                bind(c, x);
            }
        }
    }
}
