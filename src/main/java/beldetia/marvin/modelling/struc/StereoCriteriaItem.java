package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.linalg.V;

import java.util.Vector;

/**
 * One stereo requirement of a build (an item of {@link StereoCriteriaList}).
 * <p>
 * CIS (1) and TRANS (2): {@code atoms} = i1, i2, i3, i4 around the double bond i2=i3; met when the torsion
 * i1-i2-i3-i4 is below (CIS) or above (TRANS) 90&deg;.
 * <p>
 * EVEN (3) and ODD (4): {@code atoms} = centre, then its four ligands in the order the parity refers to; -1 is an
 * absent ligand (an implicit H, or a fake H left out of a sub-fragment). The parity follows the molfile
 * convention of MoleculeGraph.getParity: with ligand 4 pointing away from the viewer, ligands 1, 2, 3 run
 * clockwise for ODD and counterclockwise for EVEN; an absent ligand lies opposite the other three. The
 * constructor orders the ligands by atom index, an absent one last, as the molfile convention does; copies made
 * by {@link #cloneWithPermutation} keep the order.
 * <p>
 * Fake ligands are explicit H atoms (atno 1, mass number 0). During a build they may still be unplaced: a
 * coordinate query then takes their implied position, and a phantom atom can stand in for them
 * ({@link #addPhantomAtomDescriptors}).
 */
public class StereoCriteriaItem {

    public static final int CIS = 1;
    public static final int TRANS = 2;
    public static final int EVEN = 3;
    public static final int ODD = 4;

    /** Length of the bond to a phantom atom (&Aring;). */
    private static final double PHANTOM_BOND = 1.1;

    /** The atoms; see the class comment. */
    public int[] atoms;

    /** 1 CIS, 2 TRANS, 3 EVEN, 4 ODD. */
    public int type;

    /** fakes[k]: atoms[k] is a fake ligand (parity items only). */
    boolean[] fakes;

    /** A CIS or TRANS requirement on i1-i2=i3-i4. */
    public StereoCriteriaItem(int i1, int i2, int i3, int i4, int type) {
        this.atoms = new int[] {i1, i2, i3, i4};
        this.type = type;
        this.fakes = new boolean[4];
    }

    /**
     * A parity requirement.
     *
     * @param center the stereocentre
     * @param ct its neighbours (three of them: the fourth is an implicit H)
     * @param fakes fakes[k]: ct[k] is an explicit H (null: none)
     * @param type EVEN or ODD
     */
    public StereoCriteriaItem(int center, int[] ct, boolean[] fakes, int type) {
        this.type = type;
        this.atoms = new int[] {center, -1, -1, -1, -1};
        this.fakes = new boolean[5];
        int[] order = new int[ct.length];
        for (int k = 0; k < ct.length; k++) {
            order[k] = k;
        }
        for (int k = 1; k < ct.length; k++) {
            for (int m = k; m > 0 && ct[order[m]] < ct[order[m - 1]]; m--) {
                int t = order[m];
                order[m] = order[m - 1];
                order[m - 1] = t;
            }
        }
        for (int k = 0; k < ct.length; k++) {
            atoms[k + 1] = ct[order[k]];
            this.fakes[k + 1] = fakes != null && fakes[order[k]];
        }
    }

    private StereoCriteriaItem(int[] atoms, boolean[] fakes, int type) {
        this.atoms = atoms;
        this.fakes = fakes;
        this.type = type;
    }

    public boolean isTypeParity() {
        return type == EVEN || type == ODD;
    }

    /** @return the stereocentre of a parity item, else -1 */
    public int getCenterAtom() {
        return isTypeParity() ? atoms[0] : -1;
    }

    /** @return true if atom i takes part in the requirement */
    public boolean isInvolved(int i) {
        if (i < 0) {
            return false;
        }
        for (int k = 0; k < atoms.length; k++) {
            if (atoms[k] == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the requirement on complete coordinates.
     *
     * @param c coordinates, indexed by atom
     * @param strict true: a stereocentre must also be clearly three-dimensional (not nearly flat)
     * @param debug printout, or null
     * @return true if it is met
     */
    public boolean check(double[][] c, boolean strict, debugPrintout debug) {
        double[][] p = new double[atoms.length][];
        for (int k = 0; k < atoms.length; k++) {
            p[k] = atoms[k] < 0 ? null : c[atoms[k]];
        }
        return checkPoints(p, strict, debug);
    }

    /**
     * Checks the requirement on the placed atoms of a build; unplaced fake ligands take their implied position.
     * See {@link #canCheck}.
     */
    public boolean check(StereoCriteriaList.coordinateQuery q, debugPrintout debug) {
        double[][] p = new double[atoms.length][];
        for (int k = 0; k < atoms.length; k++) {
            p[k] = atoms[k] >= 0 && q.isPlaced(atoms[k]) ? q.get(atoms[k]) : null;
        }
        return checkPoints(p, false, debug);
    }

    /** @return true if all atoms needed are placed: all but the fake ligands */
    public boolean canCheck(StereoCriteriaList.coordinateQuery q, debugPrintout debug) {
        for (int k = 0; k < atoms.length; k++) {
            if (atoms[k] >= 0 && !fakes[k] && !q.isPlaced(atoms[k])) {
                if (debug != null) {
                    debug.println("Atom " + atoms[k] + " is not placed.");
                }
                return false;
            }
        }
        return true;
    }

    private boolean checkPoints(double[][] p, boolean strict, debugPrintout debug) {
        boolean ok;
        if (isTypeParity()) {
            double[][] lig = ligandPoints(p);
            int conf = lig == null ? Tetrahedron.TYPE_NOPARITY : configuration(lig, p[0], strict);
            ok = conf == (type == ODD ? Tetrahedron.TYPE_PARITYA : Tetrahedron.TYPE_PARITYB);
            if (debug != null) {
                debug.println(this + ": configuration " + conf + " ok=" + ok);
            }
        } else {
            double cos = ctCosine(p[0], p[1], p[2], p[3]);
            ok = type == CIS ? cos > 0 : cos < 0;
            if (debug != null) {
                debug.println(this + ": cos(torsion)=" + debugPrintout.formatNumber(cos) + " ok=" + ok);
            }
        }
        return ok;
    }

    /**
     * @return Tetrahedron.TYPE_PARITYA (molfile ODD) or TYPE_PARITYB (EVEN) for the four ligand points around the
     *         centre; strict: TYPE_NOPARITY when they are nearly flat; else only an exactly flat set gives it
     */
    private static int configuration(double[][] lig, double[] centre, boolean strict) {
        if (strict) {
            return Tetrahedron.checkConfiguration(lig[0], lig[1], lig[2], lig[3], centre);
        }
        double v = V.dot(V.minus(lig[1], lig[0]), V.vectProd(V.minus(lig[2], lig[0]), V.minus(lig[3], lig[0])));
        return v > 0 ? Tetrahedron.TYPE_PARITYA : v < 0 ? Tetrahedron.TYPE_PARITYB : Tetrahedron.TYPE_NOPARITY;
    }

    /**
     * @param p points of atoms (null: absent or unplaced)
     * @return the four ligand points, an absent or unplaced fake one at its implied position; null if the centre
     *         or a ligand that is no fake is missing
     */
    private double[][] ligandPoints(double[][] p) {
        if (p[0] == null) {
            return null;
        }
        double[][] lig = new double[4][];
        int missing = -1;
        for (int k = 0; k < 4; k++) {
            lig[k] = p[k + 1];
            if (lig[k] == null) {
                if (atoms[k + 1] >= 0 && !fakes[k + 1] || missing >= 0) {
                    return null;
                }
                missing = k;
            }
        }
        if (missing >= 0) {
            lig[missing] = impliedPosition(p[0], lig, missing, 0.0);
        }
        return lig;
    }

    /**
     * @return the position opposite the other ligands (at their mean distance from the centre, or at length if it
     *         is positive); the centre itself if they leave no direction
     */
    private static double[] impliedPosition(double[] centre, double[][] lig, int missing, double length) {
        double[] sum = new double[3];
        double dist = 0;
        int n = 0;
        for (int k = 0; k < lig.length; k++) {
            if (k == missing || lig[k] == null) {
                continue;
            }
            double[] u = V.minus(lig[k], centre);
            double len = V.vectLen(u);
            if (len > 0) {
                sum = V.plus(sum, V.dot(1.0 / len, u));
                dist += len;
                n++;
            }
        }
        double s = V.vectLen(sum);
        if (n == 0 || s < 0.1) {
            return centre.clone();
        }
        double d = length > 0 ? length : dist / n;
        return V.minus(centre, V.dot(d / s, sum));
    }

    /** @return the cosine of the torsion p1-p2-p3-p4; 0 if undefined (a missing atom or one on the axis) */
    private static double ctCosine(double[] p1, double[] p2, double[] p3, double[] p4) {
        if (p1 == null || p2 == null || p3 == null || p4 == null) {
            return 0;
        }
        double[] axis = V.minus(p3, p2);
        double aa = V.dot(axis, axis);
        if (aa == 0) {
            return 0;
        }
        double[] a = V.minus(p1, p2);
        double[] b = V.minus(p4, p3);
        a = V.minus(a, V.dot(V.dot(a, axis) / aa, axis));
        b = V.minus(b, V.dot(V.dot(b, axis) / aa, axis));
        double n = V.vectLen(a) * V.vectLen(b);
        return n < 1e-12 ? 0 : V.dot(a, b) / n;
    }

    /**
     * Adds a phantom atom descriptor for each fake ligand that is not placed while the centre is; the phantom
     * stands in for it during optimizations so that the centre keeps (or takes) the required parity.
     *
     * @param q the placed atoms (parent numbering)
     * @param out receives StereoCriteriaList.PhantomAtomDescriptor objects
     * @param debug printout, or null
     */
    public void addPhantomAtomDescriptors(StereoCriteriaList.coordinateQuery q, Vector out, debugPrintout debug) {
        if (!isTypeParity() || !q.isPlaced(atoms[0])) {
            return;
        }
        for (int k = 1; k < atoms.length; k++) {
            if (fakes[k] && !q.isPlaced(atoms[k])) {
                StereoCriteriaList.PhantomAtomDescriptor d = new StereoCriteriaList.PhantomAtomDescriptor(
                        new double[3], atoms[0]);
                d.type = type;
                d.indices = atoms.clone();
                d.indices[0] = k; // the slot of the phantom
                refreshPhantomAtom(q, d, debug);
                out.add(d);
                if (debug != null) {
                    debug.println("Phantom atom for fake ligand " + atoms[k] + " of centre " + atoms[0]);
                }
            }
        }
    }

    /**
     * Recomputes the position of a phantom atom from the current ligands of its centre: opposite them, on the
     * side that gives the required parity when the other three ligands are placed.
     *
     * @param q the placed atoms (parent numbering)
     * @param d the descriptor: bIndex the centre, type EVEN or ODD, indices[0] the phantom's ligand slot (1-4),
     *            indices[1..4] the ligands
     */
    public static void refreshPhantomAtom(StereoCriteriaList.coordinateQuery q, StereoCriteriaList.PhantomAtomDescriptor d,
                                          debugPrintout debug) {
        double[] centre = q.get(d.bIndex);
        int slot = d.indices[0] - 1;
        double[][] lig = new double[4][];
        boolean complete = true;
        for (int k = 0; k < 4; k++) {
            int a = d.indices[k + 1];
            if (k != slot) {
                lig[k] = a >= 0 && q.isPlaced(a) ? q.get(a) : null;
                complete &= lig[k] != null;
            }
        }
        double[] pos = impliedPosition(centre, lig, slot, PHANTOM_BOND);
        double[] n = null;
        if (complete) {
            double[] l1 = lig[(slot + 1) % 4];
            n = V.vectProd(V.minus(lig[(slot + 2) % 4], l1), V.minus(lig[(slot + 3) % 4], l1));
            double nl = V.vectLen(n);
            n = nl > 0 ? V.dot(1.0 / nl, n) : null;
        }
        if (V.vectLen(pos, centre) == 0) {
            // the ligands leave no direction (flat, or none placed): the normal of their plane, else any
            pos = V.plus(centre, n != null ? V.dot(PHANTOM_BOND, n) : new double[] {PHANTOM_BOND, 0, 0});
        }
        if (n != null) {
            lig[slot] = pos;
            int want = d.type == ODD ? Tetrahedron.TYPE_PARITYA : Tetrahedron.TYPE_PARITYB;
            if (configuration(lig, centre, false) != want) {
                // the mirror image through the plane of the other three ligands
                double off = V.dot(n, V.minus(pos, lig[(slot + 1) % 4]));
                pos = V.minus(pos, V.dot(2 * off, n));
            }
        }
        d.coord = pos;
        if (debug != null && debug.getWillPrint()) {
            debug.println("Phantom of centre " + d.bIndex + " at " + debugPrintout.formatNumber(pos[0]) + " "
                    + debugPrintout.formatNumber(pos[1]) + " " + debugPrintout.formatNumber(pos[2]));
        }
    }

    /**
     * The requirement in the numbering of a sub-fragment.
     *
     * @param reverse atom index -&gt; index in the sub-fragment, -1 if not in it
     * @param compressed sub-fragment index -&gt; atom index (the projection needs only reverse)
     * @param ct neighbour lists of the sub-fragment
     * @param debug printout, or null
     * @return the copy, or null if the sub-fragment lacks an atom needed or a stereocentre has other neighbours
     *         there; a stereocentre of four ligands may lack one of them, which then takes its implied position
     *         (so the centre gets its configuration before a substituent is placed)
     */
    public StereoCriteriaItem cloneWithPermutation(int[] reverse, int[] compressed, int[][] ct, debugPrintout debug) {
        int[] a = new int[atoms.length];
        int present = 0;
        for (int k = 0; k < atoms.length; k++) {
            a[k] = atoms[k] < 0 || atoms[k] >= reverse.length ? -1 : reverse[atoms[k]];
            boolean ligand = k > 0 && isTypeParity() && atoms[atoms.length - 1] >= 0;
            if (a[k] < 0 && atoms[k] >= 0 && !ligand) {
                if (debug != null) {
                    debug.println(this + " dropped: atom " + atoms[k] + " not in the fragment");
                }
                return null;
            }
            if (k > 0 && a[k] >= 0) {
                present++;
            }
        }
        if (isTypeParity() && (ct[a[0]].length != present || present < 3)) {
            if (debug != null) {
                debug.println(this + " dropped: other neighbours of the centre in the fragment");
            }
            return null;
        }
        return new StereoCriteriaItem(a, fakes.clone(), type);
    }

    public void printout(debugPrintout dp) {
        if (dp == null) {
            return;
        }
        dp.Tstart();
        dp.Trow();
        dp.TprintBC(2, "Stereo criterion");
        dp.Trow();
        dp.TprintBC("Type:");
        dp.Tprint(typeName());
        dp.Trow();
        dp.TprintBC("Atoms:");
        dp.Tprint(atomsString());
        dp.Tstop();
    }

    private String typeName() {
        switch (type) {
            case CIS:
                return "CIS";
            case TRANS:
                return "TRANS";
            case EVEN:
                return "EVEN";
            case ODD:
                return "ODD";
            default:
                return "type " + type;
        }
    }

    private String atomsString() {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < atoms.length; k++) {
            if (k > 0) {
                sb.append(isTypeParity() && k == 1 ? ": " : " ");
            }
            sb.append(atoms[k] < 0 ? "H" : Integer.toString(atoms[k]));
            if (fakes[k]) {
                sb.append('*');
            }
        }
        return sb.toString();
    }

    /** @return e.g. "CIS 0 1 2 3" or "ODD 4: 1 5 7 H" (* marks a fake ligand, H an absent one) */
    @Override
    public String toString() {
        return typeName() + " " + atomsString();
    }
}
