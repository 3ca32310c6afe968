package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.SelectionMolecule;

import java.util.Arrays;

/**
 * The molecule as the 3D build sees it: topology tables, rings, ideal bond lengths and angles, and the current
 * coordinates. Atom and bond indices are those of the molecule it was made from.
 * <p>
 * The ideal geometry follows the DREIDING force field (mm.Dreiding), with which the build optimizes: a bond is
 * R_I + R_J - 0.01 &Aring; from the bond radii of the atom types, an angle is the equilibrium angle of the
 * central atom's type, or the angle of the regular polygon in rings of up to 5 atoms.
 */
public class myMolecule {

    /** Atom count (two names for one value). */
    public int a, atomCount;
    /** Bond count. */
    public int b;
    /** Atomic numbers. */
    public int[] anum;
    /** Neighbours of each atom. */
    public int[][] ctab;
    /** blist[i][k]: the bond between i and ctab[i][k]. */
    public int[][] blist;
    /** bonds[i][j]: the bond between i and j, -1 if none. */
    public int[][] bonds;
    /** The end atoms of each bond: bat[0][bond], bat[1][bond]. */
    public int[][] bat;
    /** Bond flags: myMoleculeConstants.B_O_* of the bond type, or'ed with the B_R_* ring flags. */
    public int[] bdesc;
    /** Ideal bond lengths (&Aring;). */
    public double[] blen;
    /** Current coordinates [atom][3] (&Aring;). */
    public double[][] coord;
    /** The smallest set of smallest rings, each in ring order. */
    public int[][] SSSR;
    /** Per SSSR ring: myMoleculeConstants.R_AROMATIC, R_SMALL. */
    public int[] ringflags;
    /** Per atom: the number of SSSR rings through it. */
    public int[] rings;
    /** Per atom: the SSSR rings through it. */
    public int[][] atomToRing;
    /** atomToRingNextP[i][k], atomToRingPrevP[i][k]: the next and the previous atom along ring atomToRing[i][k]. */
    public int[][] atomToRingNextP, atomToRingPrevP;
    /** Atoms with preset positions (none). */
    public int[] presetAtoms = new int[0];

    /** Rings of fewer atoms are small (cis double bonds only), of fewer than MEDIUM_RING medium. */
    private static final int SMALL_RING = 8;
    private static final int MEDIUM_RING = 12;

    /** the molecule this one was made from (own copy) */
    private Molecule source;
    /** type hybridization of each atom: '1', '2', 'R' (resonant/aromatic), '3' */
    private char[] hyb;
    /** for a sub-molecule: the molecule it is part of, and its atoms there */
    private myMolecule parent = null;
    private int[] parentAtoms = null;

    /**
     * @param m the molecule; its coordinates become {@link #coord}
     * @param d debug printout, or null
     * @param s clean settings, or null
     */
    public myMolecule(SelectionMolecule m, debugPrintout d, CleanSettings s) {
        Molecule mol = new Molecule();
        m.clonecopy(mol);
        init(mol);
        hyb = types(mol);
        for (int i = 0; i < b; i++) {
            blen[i] = idealLength(bat[0][i], bat[1][i]);
        }
    }

    /**
     * The sub-molecule of parent made of some of its atoms, in ascending parent order. Its ideal geometry is that
     * of the atoms in parent.
     *
     * @param coords one row per atom of parent: the coordinates of the atoms taken, null for the others
     * @param atoms the parent atoms to take, ascending; null: those with a coordinate row
     * @param parent the whole molecule
     * @param d debug printout, or null
     */
    public myMolecule(double[][] coords, int[] atoms, myMolecule parent, debugPrintout d) {
        if (atoms == null) {
            int n = 0;
            atoms = new int[parent.a];
            for (int i = 0; i < parent.a; i++) {
                if (coords[i] != null) {
                    atoms[n++] = i;
                }
            }
            atoms = Arrays.copyOf(atoms, n);
        }
        Molecule mol = parent.source.cloneMolecule();
        int[] inv = U.genInverse(atoms, parent.a);
        for (int i = parent.a - 1; i >= 0; i--) {
            if (inv[i] < 0) {
                mol.removeAtom(i);
            }
        }
        for (int k = 0; k < atoms.length; k++) {
            if (coords[atoms[k]] != null) {
                mol.getAtom(k).setXYZ(coords[atoms[k]][0], coords[atoms[k]][1], coords[atoms[k]][2]);
            }
        }
        this.parent = parent;
        this.parentAtoms = atoms;
        init(mol);
        for (int i = 0; i < b; i++) {
            blen[i] = parent.blen[parent.bonds[atoms[bat[0][i]]][atoms[bat[1][i]]]];
        }
    }

    private void init(Molecule mol) {
        source = mol;
        a = atomCount = mol.getAtomCount();
        b = mol.getBondCount();
        anum = ConformersDescriptor.calcAnumArray(mol);
        bat = batOf(mol);
        bdesc = ConformersDescriptor.calcBdescArray(mol);
        ctab = mol.getCtab();
        bonds = constructBonds(a, bat);
        blist = new int[a][];
        coord = new double[a][3];
        for (int i = 0; i < a; i++) {
            blist[i] = new int[ctab[i].length];
            for (int k = 0; k < ctab[i].length; k++) {
                blist[i][k] = bonds[i][ctab[i][k]];
            }
            MolAtom at = mol.getAtom(i);
            coord[i][0] = at.getX();
            coord[i][1] = at.getY();
            coord[i][2] = at.getZ();
        }
        blen = new double[b];
        initRings(mol);
    }

    private void initRings(Molecule mol) {
        SSSR = mol.getSSSR();
        ringflags = new int[SSSR.length];
        rings = new int[a];
        for (int r = 0; r < SSSR.length; r++) {
            for (int k = 0; k < SSSR[r].length; k++) {
                rings[SSSR[r][k]]++;
            }
        }
        atomToRing = new int[a][];
        atomToRingNextP = new int[a][];
        atomToRingPrevP = new int[a][];
        for (int i = 0; i < a; i++) {
            atomToRing[i] = new int[rings[i]];
            atomToRingNextP[i] = new int[rings[i]];
            atomToRingPrevP[i] = new int[rings[i]];
        }
        int[] filled = new int[a];
        Molecule arom = SSSR.length > 0 ? mol.cloneMolecule() : null;
        if (arom != null) {
            arom.aromatize();
        }
        for (int r = 0; r < SSSR.length; r++) {
            int[] ring = SSSR[r];
            int n = ring.length;
            boolean aromatic = true;
            int flag = myMoleculeConstants.B_R_INRING | (n < SMALL_RING ? myMoleculeConstants.B_R_INSMALLRING
                    : n < MEDIUM_RING ? myMoleculeConstants.B_R_INMEDIUMRING : 0);
            for (int k = 0; k < n; k++) {
                int i = ring[k];
                int f = filled[i]++;
                atomToRing[i][f] = r;
                atomToRingNextP[i][f] = ring[(k + 1) % n];
                atomToRingPrevP[i][f] = ring[(k + n - 1) % n];
                int bond = bonds[i][ring[(k + 1) % n]];
                bdesc[bond] |= flag;
                aromatic &= arom.getBond(bond).getType() == 4;
            }
            ringflags[r] = (aromatic ? myMoleculeConstants.R_AROMATIC : 0)
                    | (n < SMALL_RING ? myMoleculeConstants.R_SMALL : 0);
        }
    }

    /** @return for a sub-molecule its atoms in the whole molecule, else null */
    int[] getParentAtoms() {
        return parentAtoms;
    }

    /** @return a copy of the molecule this one was made from (same atom order, the original coordinates) */
    public Molecule getOriginalMolCopy() {
        return source.cloneMolecule();
    }

    /** @return the ideal length (&Aring;) of the bond i-j (of the two atom types if they are not bonded) */
    public double getBlen(int i, int j) {
        if (parent != null) {
            return parent.getBlen(parentAtoms[i], parentAtoms[j]);
        }
        return bonds[i][j] >= 0 ? blen[bonds[i][j]] : idealLength(i, j);
    }

    /** @return the ideal angle i-j-k at j, in degrees (of an octahedron or trigonal bipyramid at 6 or 5 neighbours) */
    public double getBangl(int i, int j, int k) {
        if (parent != null) {
            return parent.getBangl(parentAtoms[i], parentAtoms[j], parentAtoms[k]);
        }
        int pi = U.indexOf(ctab[j], i), pk = U.indexOf(ctab[j], k);
        if (ctab[j].length == 6 && pi >= 0 && pk >= 0) {
            // octahedron: neighbours 3 apart in ctab are trans
            return Math.abs(pi - pk) == 3 ? 180.0 : 90.0;
        }
        if (ctab[j].length == 5 && pi >= 0 && pk >= 0) {
            // trigonal bipyramid: the first two neighbours axial
            return pi < 2 && pk < 2 ? 180.0 : pi < 2 || pk < 2 ? 90.0 : 120.0;
        }
        double theta = theta0(j);
        for (int r = 0; r < atomToRing[j].length; r++) {
            int n = SSSR[atomToRing[j][r]].length;
            int next = atomToRingNextP[j][r], prev = atomToRingPrevP[j][r];
            if (n <= 5 && (i == next && k == prev || i == prev && k == next)) {
                // tetrahedral atoms pucker a 5-ring (cyclopentane 104.5), the pentagon's 108 keeps it flat
                theta = Math.min(theta, n == 5 && theta > 109 ? 104.5 : 180.0 * (n - 2) / n);
            }
        }
        return theta;
    }

    // ---- ideal geometry ----

    /**
     * @return per atom the hybridization of its DREIDING type, from the bonds of an aromatized copy: '3' four or
     *         more neighbours (sulfonyl S, phosphate P), '1' a triple bond or two double bonds and two neighbours,
     *         'R' an aromatic bond, '2' a double bond, else '3'; an N or O of type 3 next to a '2' or 'R' atom is
     *         'R' (amide, aniline, ester)
     */
    private static char[] types(Molecule mol) {
        Molecule arom = mol.cloneMolecule();
        arom.aromatize();
        int n = arom.getAtomCount();
        int[][] ct = arom.getCtab();
        char[] h = new char[n];
        for (int i = 0; i < n; i++) {
            MolAtom at = arom.getAtom(i);
            int doubles = 0;
            boolean triple = false, aromatic = false;
            for (int k = 0; k < at.getBondCount(); k++) {
                int t = at.getBond(k).getType();
                triple |= t == 3;
                aromatic |= t == 4;
                doubles += t == 2 ? 1 : 0;
            }
            int nb = at.getBondCount();
            h[i] = nb >= 4 ? '3'
                    : triple || doubles >= 2 && nb == 2 ? '1' : aromatic ? 'R' : doubles >= 1 ? '2' : '3';
        }
        char[] res = h.clone();
        for (int i = 0; i < n; i++) {
            int z = arom.getAtom(i).getAtno();
            if (h[i] == '3' && (z == 7 || z == 8) && arom.getAtom(i).getCharge() <= 0) {
                for (int k = 0; k < ct[i].length; k++) {
                    if (h[ct[i][k]] == '2' || h[ct[i][k]] == 'R') {
                        res[i] = 'R';
                    }
                }
            }
        }
        return res;
    }

    /** @return R_I + R_J - 0.01 (&Aring;) */
    private double idealLength(int i, int j) {
        return radius(anum[i], hyb[i]) + radius(anum[j], hyb[j]) - 0.01;
    }

    /** @return the DREIDING bond radius (&Aring;); the covalent radius for elements without a type */
    private static double radius(int z, char h) {
        switch (z) {
            case 1:
                return 0.330;
            case 5:
                return h == '3' ? 0.880 : 0.790;
            case 6:
                return h == '3' ? 0.770 : h == 'R' ? 0.700 : h == '2' ? 0.670 : 0.602;
            case 7:
                return h == '3' ? 0.702 : h == 'R' ? 0.650 : h == '2' ? 0.615 : 0.556;
            case 8:
                return h == '3' || h == 'R' ? 0.660 : h == '2' ? 0.560 : 0.528;
            case 9:
                return 0.611;
            case 13:
                return 1.047;
            case 14:
                return 0.937;
            case 15:
                return 0.890;
            case 16:
                return 1.040;
            case 17:
                return 0.997;
            case 31:
            case 32:
            case 33:
            case 34:
                return 1.210;
            case 35:
                return 1.167;
            case 50:
                return 1.373;
            case 51:
                return 1.432;
            case 52:
                return 1.280;
            case 53:
                return 1.360;
            default:
                double r = PeriodicSystem.getCovalentRadius(z);
                return r > 0 ? r : 0.77;
        }
    }

    /** @return the equilibrium angle (degrees) at atom j by its type; tetrahedral with four or more neighbours */
    private double theta0(int j) {
        char h = hyb[j];
        if (h == '1') {
            return 180.0;
        }
        if (h == '2' || h == 'R') {
            return 120.0;
        }
        if (ctab[j].length < 4) {
            switch (anum[j]) {
                case 7:
                    return 106.7;
                case 8:
                    return 104.51;
                case 15:
                    return 93.3;
                case 16:
                case 33:
                    return 92.1;
                case 34:
                    return 90.6;
                case 51:
                    return 91.6;
                case 52:
                    return 90.3;
                default:
                    break;
            }
        }
        return 109.471;
    }

    // ---- topology statics ----

    /** @return the end atoms of the bonds of m: [0][bond], [1][bond] */
    public static int[][] constuctBat(SelectionMolecule m) {
        return batOf(m);
    }

    private static int[][] batOf(MoleculeGraph m) {
        int[][] bt = new int[2][m.getBondCount()];
        for (int i = 0; i < bt[0].length; i++) {
            MolBond bond = m.getBond(i);
            bt[0][i] = m.indexOf(bond.getAtom1());
            bt[1][i] = m.indexOf(bond.getAtom2());
        }
        return bt;
    }

    /** @return the n x n matrix of bond indices (-1: no bond) from the bond end atoms */
    public static int[][] constructBonds(int n, int[][] bat) {
        int[][] bt = new int[n][n];
        for (int i = 0; i < n; i++) {
            Arrays.fill(bt[i], -1);
        }
        for (int i = 0; i < bat[0].length; i++) {
            bt[bat[0][i]][bat[1][i]] = i;
            bt[bat[1][i]][bat[0][i]] = i;
        }
        return bt;
    }

    /**
     * @return true if the bond i-j lies in a ring of fewer than 8 atoms, so that a double bond there is cis
     */
    public static boolean isInSmallRing(int i, int j, int[][] bat, int[][] ct, int[][] bonds) {
        int d = pathLength(i, j, -1, -1, true, ct, SMALL_RING - 2);
        return d >= 0;
    }

    /**
     * @return true if the path l1-a=b-l2 closes a ring of fewer than 8 atoms (through neither a nor b), so that l1
     *         and l2 cannot be trans
     */
    public static boolean isInSmallRing(int l1, int a, int b, int l2, int[][] bat, int[][] ct, int[][] bonds) {
        if (l1 == l2) {
            return true;
        }
        return pathLength(l1, l2, a, b, false, ct, SMALL_RING - 4) >= 0;
    }

    /**
     * @return true for an anti-Bredt double bond: the bond i-j lies in a ring and one of its atoms is a bridgehead
     *         (three ring bonds), so a cis/trans requirement on it cannot be met freely
     */
    public static boolean isStrainedCT(int i, int j, int[][] bat, int[][] ct, int[][] bonds) {
        if (pathLength(i, j, -1, -1, true, ct, Integer.MAX_VALUE) < 0) {
            return false;
        }
        return ringBondCount(i, ct) >= 3 || ringBondCount(j, ct) >= 3;
    }

    private static int ringBondCount(int i, int[][] ct) {
        int n = 0;
        for (int k = 0; k < ct[i].length; k++) {
            if (pathLength(i, ct[i][k], -1, -1, true, ct, Integer.MAX_VALUE) >= 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Breadth first search.
     *
     * @param from start atom
     * @param to target atom
     * @param skip1 atom not to pass (-1: none)
     * @param skip2 atom not to pass (-1: none)
     * @param noDirect true: the bond from-to itself is not used
     * @param max the longest path wanted (bonds)
     * @return the number of bonds of the shortest path, -1 if there is none of at most max bonds
     */
    private static int pathLength(int from, int to, int skip1, int skip2, boolean noDirect, int[][] ct, int max) {
        int n = ct.length;
        int[] dist = new int[n];
        Arrays.fill(dist, -1);
        int[] queue = new int[n];
        int head = 0, tail = 0;
        dist[from] = 0;
        queue[tail++] = from;
        if (skip1 >= 0) {
            dist[skip1] = Integer.MAX_VALUE;
        }
        if (skip2 >= 0) {
            dist[skip2] = Integer.MAX_VALUE;
        }
        while (head < tail) {
            int x = queue[head++];
            if (dist[x] >= max) {
                continue;
            }
            for (int k = 0; k < ct[x].length; k++) {
                int y = ct[x][k];
                if (noDirect && x == from && y == to) {
                    continue;
                }
                if (y == to) {
                    return dist[x] + 1;
                }
                if (dist[y] == -1) {
                    dist[y] = dist[x] + 1;
                    queue[tail++] = y;
                }
            }
        }
        return -1;
    }

    /** @return a molecule of m's atoms and bonds with m's current coordinates (dim 3) */
    public static Molecule constructMolecule(myMolecule m) {
        return m.constructCopy(m.coord);
    }

    // ---- debug output ----

    /** Prints the atom, bond and ring tables. */
    public void printout(debugPrintout dp) {
        if (dp == null) {
            return;
        }
        dp.Tstart();
        dp.Trow();
        dp.TprintBC(4, "Atoms: " + a);
        dp.Trow();
        dp.TprintBC("#");
        dp.TprintBC("anum");
        dp.TprintBC("neighbours");
        dp.TprintBC("coordinates");
        for (int i = 0; i < a; i++) {
            dp.Trow();
            dp.Tprint("" + i);
            dp.Tprint("" + anum[i]);
            dp.Tprint(U.sel(ctab[i]));
            dp.Tprint(debugPrintout.formatNumber(coord[i][0]) + " " + debugPrintout.formatNumber(coord[i][1]) + " "
                    + debugPrintout.formatNumber(coord[i][2]));
        }
        dp.Tstop();
        dp.Tstart();
        dp.Trow();
        dp.TprintBC(4, "Bonds: " + b);
        dp.Trow();
        dp.TprintBC("#");
        dp.TprintBC("atoms");
        dp.TprintBC("bdesc");
        dp.TprintBC("blen");
        for (int i = 0; i < b; i++) {
            dp.Trow();
            dp.Tprint("" + i);
            dp.Tprint(bat[0][i] + "-" + bat[1][i]);
            dp.Tprint("" + bdesc[i]);
            dp.Tprint(debugPrintout.formatNumber(blen[i]));
        }
        dp.Tstop();
        for (int r = 0; r < SSSR.length; r++) {
            dp.println("Ring " + r + " (flags " + ringflags[r] + "): " + U.sel(SSSR[r]));
        }
    }

    private static boolean visualise() {
        return CleanArgs.cltracer != null && CleanArgs.cltracer.getVisualisationStateWithNotification(2)
                && CleanArgs.getDebug() != null;
    }

    private String store(double[][] c) {
        Molecule m = c == null ? getOriginalMolCopy() : constructCopy(c);
        return Printouts.storeStructure(m.toFormat("sdf"), null, ".sdf");
    }

    private Molecule constructCopy(double[][] c) {
        Molecule m = getOriginalMolCopy();
        for (int i = 0; i < a; i++) {
            m.getAtom(i).setXYZ(c[i][0], c[i][1], c[i][2]);
        }
        m.setDim(3);
        return m;
    }

    /** Debug view of the molecule. */
    public void placeApplet(String caption) {
        placeApplet(caption, null);
    }

    /** Debug view of the molecule with the atoms of sel (U.sel format) selected. */
    public void placeApplet(String caption, String sel) {
        placeApplets(caption, new String[] {sel}, new String[] {caption});
    }

    /** Debug view of the molecule, one cell per selection. */
    public void placeApplets(String caption, String[] sels, String[] captions) {
        if (!visualise()) {
            return;
        }
        Printouts.placeApplet(new String[] {store(null)}, caption, captions, sels, sels.length, caption,
                CleanArgs.getDebug());
    }

    /** Debug view of the molecule with the coordinates c. */
    public void place3DApplet(String caption, double[][] c) {
        place3DApplets(caption, new double[][][] {c}, null, new String[] {caption});
    }

    /** Debug view of conformers; sels: selection per conformer (U.sel format), or null. */
    public void place3DApplets(String caption, double[][][] cs, String[] sels) {
        place3DApplets(caption, cs, sels, null);
    }

    /** Debug view of conformers with captions; sels: selection per conformer (U.sel format), or null. */
    public void place3DApplets(String caption, double[][][] cs, String[] sels, String[] captions) {
        if (!visualise() || cs == null || cs.length == 0) {
            return;
        }
        String[] names = new String[cs.length];
        for (int i = 0; i < cs.length; i++) {
            names[i] = store(cs[i]);
        }
        Printouts.placeApplet(names, caption, captions, sels, cs.length, caption, CleanArgs.getDebug());
    }

    /** Debug view of this molecule with c1 beside other with c2. */
    public void place3DApplets(String caption, double[][] c1, String[] sels, myMolecule other, double[][] c2) {
        if (!visualise()) {
            return;
        }
        Printouts.placeApplet(new String[] {store(c1), other.store(c2)}, caption, null, sels, 2, caption,
                CleanArgs.getDebug());
    }
}
