package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

/**
 * The wished distances of the atom being placed (fuseNo) to the atoms already placed in fragment fragNo, from the
 * ideal geometry of the molecule: 1-2 distances (bond lengths) to its placed neighbours, 1-3 distances over the
 * ideal angle at a placed neighbour, and 1-4 distances over a torsion, with the torsions wished there.
 * <p>
 * The 1-2 and 1-3 wishes place the atom by triangulation; the 1-4 torsions choose its positions where the others
 * leave it free to turn about a bond.
 */
public class WishList {

    /** 1-3 wishes weigh less than bonds in a triangulation. */
    private static final double W13 = 0.5;

    /** The molecule. */
    myMolecule mol;
    /** The atom being placed and the fragment it is placed onto. */
    int fuseNo, fragNo;
    /** The wishes (WishListItem). */
    Vector items = new Vector();
    /** The placed atoms the wishes refer to (after saveParticipants). */
    int[] participants = new int[0];

    private final boolean[] placed;
    private final debugPrintout debug;

    /**
     * @param mol the molecule
     * @param fuseNo the atom being placed
     * @param fragNo the fragment (command) it is placed onto
     * @param fragStore the fragment store
     * @param debug printout, or null
     */
    public WishList(myMolecule mol, int fuseNo, int fragNo, FragmentStore fragStore, debugPrintout debug) {
        this.mol = mol;
        this.fuseNo = fuseNo;
        this.fragNo = fragNo;
        this.debug = debug;
        placed = new boolean[mol.a];
        int[] atoms = fragStore.seq.getAtomsForCommand(fragNo);
        for (int i = 0; i < atoms.length; i++) {
            placed[atoms[i]] = true;
        }
        int x = fuseNo;
        // 1-2
        for (int k = 0; k < mol.ctab[x].length; k++) {
            int m = mol.ctab[x][k];
            if (placed[m]) {
                double d = mol.getBlen(x, m);
                items.add(new WishListItem(2, new int[] {x, m}, d, 1.0));
            }
        }
        // 1-3, then 1-4: in-ring paths first, then over heavy atoms, then the rest
        Vector ring = new Vector();
        Vector heavy = new Vector();
        Vector rest = new Vector();
        for (int k = 0; k < mol.ctab[x].length; k++) {
            int m = mol.ctab[x][k];
            if (!placed[m]) {
                continue;
            }
            for (int l = 0; l < mol.ctab[m].length; l++) {
                int y = mol.ctab[m][l];
                if (y == x || !placed[y] || mol.bonds[x][y] >= 0) {
                    continue;
                }
                double b1 = mol.getBlen(x, m);
                double b2 = mol.getBlen(m, y);
                double ang = mol.getBangl(x, m, y);
                items.add(new WishListItem(3, new int[] {x, m, y}, dist13(b1, b2, ang), W13));
                for (int j = 0; j < mol.ctab[y].length; j++) {
                    int z = mol.ctab[y][j];
                    if (z == m || !placed[z] || isWithinTwoBonds(x, z)) {
                        continue;
                    }
                    WishListItem it = item14(x, m, y, z);
                    if (commonRing(x, m, y, z) >= 0) {
                        ring.add(it);
                    } else if (mol.anum[z] != 1) {
                        heavy.add(it);
                    } else {
                        rest.add(it);
                    }
                }
            }
        }
        items.addAll(ring);
        items.addAll(heavy);
        items.addAll(rest);
    }

    private static double dist13(double b1, double b2, double angle) {
        return Math.sqrt(b1 * b1 + b2 * b2 - 2 * b1 * b2 * Math.cos(M.deg2rad(angle)));
    }

    /** @return true if z is x, bonded to x, or bonded to a placed neighbour of x (a 1-3 wish binds it then) */
    private boolean isWithinTwoBonds(int x, int z) {
        if (x == z || mol.bonds[x][z] >= 0) {
            return true;
        }
        for (int k = 0; k < mol.ctab[x].length; k++) {
            if (placed[mol.ctab[x][k]] && mol.bonds[mol.ctab[x][k]][z] >= 0) {
                return true;
            }
        }
        return false;
    }

    private WishListItem item14(int x, int m, int y, int z) {
        double b1 = mol.getBlen(x, m);
        double b2 = mol.getBlen(m, y);
        double b3 = mol.getBlen(y, z);
        double a1 = mol.getBangl(x, m, y);
        double a2 = mol.getBangl(m, y, z);
        double[] t = torsionChoices(x, m, y, z);
        WishListItem it = new WishListItem(4, new int[] {x, m, y, z},
                WishListItem.calcTorsion14MD(b1, b2, b3, a1, a2, t[0]), 0);
        it.torsions = t;
        return it;
    }

    /**
     * @return the torsions x-m-y-z wished: planar in aromatic or unsaturated rings, puckered in saturated rings by
     *         their size, cis or trans about double bonds, also twisted by 40 degrees between conjugated atoms,
     *         staggered between sp3 atoms, and both at an sp2-sp3 bond
     */
    private double[] torsionChoices(int x, int m, int y, int z) {
        int bmy = mol.bonds[m][y];
        if ((mol.bdesc[bmy] & myMoleculeConstants.B_O_TRIPLE) != 0 || isLinear(m) || isLinear(y)) {
            return new double[] {180};
        }
        int r = commonRing(x, m, y, z);
        if (r >= 0) {
            int n = mol.SSSR[r].length;
            if ((mol.ringflags[r] & myMoleculeConstants.R_AROMATIC) != 0 || n <= 3) {
                return new double[] {0};
            }
            if (isUnsaturated(bmy)) {
                // a double bond in a ring is cis, from 8 atoms on it may be trans
                return n >= 8 ? new double[] {0, 180} : new double[] {0};
            }
            boolean sp2 = hasUnsaturatedBond(m) || hasUnsaturatedBond(y);
            switch (n) {
                case 4:
                    return new double[] {0, 20, -20};
                case 5:
                    return new double[] {0, 30, -30};
                case 6:
                    return sp2 ? new double[] {0, 30, -30, 60, -60} : new double[] {60, -60, 0};
                case 7:
                    return sp2 ? new double[] {0, 60, -60, 90, -90} : new double[] {60, -60, 90, -90};
                default:
                    return sp2 ? new double[] {0, 60, -60, 120, -120, 180} : new double[] {60, -60, 180};
            }
        }
        if (isUnsaturated(bmy)) {
            return new double[] {180, 0};
        }
        boolean pm = isPlanar(m);
        boolean py = isPlanar(y);
        if (pm && py) {
            // conjugated: planar, or twisted where ortho groups clash (aryl on a crowded alkene)
            return new double[] {180, 0, 140, -140, 40, -40};
        }
        if (pm || py) {
            return new double[] {180, 60, -60, 0, 120, -120};
        }
        return new double[] {180, 60, -60};
    }

    private boolean isUnsaturated(int bond) {
        return (mol.bdesc[bond] & (myMoleculeConstants.B_O_DOUBLE | myMoleculeConstants.B_O_AROMATIC)) != 0;
    }

    /** @return true for an atom with a triple bond, or with two double bonds and no other neighbour */
    private boolean isLinear(int i) {
        int doubles = 0;
        for (int k = 0; k < mol.blist[i].length; k++) {
            int f = mol.bdesc[mol.blist[i][k]];
            if ((f & myMoleculeConstants.B_O_TRIPLE) != 0) {
                return true;
            }
            doubles += (f & myMoleculeConstants.B_O_DOUBLE) != 0 ? 1 : 0;
        }
        return doubles >= 2 && mol.ctab[i].length == 2;
    }

    /** @return true for an atom with a double or aromatic bond, and for an N or O conjugated with such an atom */
    private boolean isPlanar(int i) {
        if (hasUnsaturatedBond(i)) {
            return true;
        }
        if ((mol.anum[i] == 7 || mol.anum[i] == 8) && mol.ctab[i].length <= 3) {
            for (int k = 0; k < mol.ctab[i].length; k++) {
                if (hasUnsaturatedBond(mol.ctab[i][k])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasUnsaturatedBond(int i) {
        for (int k = 0; k < mol.blist[i].length; k++) {
            if (isUnsaturated(mol.blist[i][k])) {
                return true;
            }
        }
        return false;
    }

    /** @return an SSSR ring in which x-m-y-z are consecutive, else -1 */
    private int commonRing(int x, int m, int y, int z) {
        for (int k = 0; k < mol.atomToRing[m].length; k++) {
            int r = mol.atomToRing[m][k];
            int[] ring = mol.SSSR[r];
            int n = ring.length;
            int pm = U.indexOf(ring, m);
            int py = U.indexOf(ring, y);
            int px = U.indexOf(ring, x);
            int pz = U.indexOf(ring, z);
            if (px < 0 || py < 0 || pz < 0) {
                continue;
            }
            boolean fwd = (pm + 1) % n == py && (px + 1) % n == pm && (py + 1) % n == pz;
            boolean bwd = (py + 1) % n == pm && (pm + 1) % n == px && (pz + 1) % n == py;
            if (fwd || bwd) {
                return r;
            }
        }
        return -1;
    }

    /** Collects the placed atoms the wishes refer to. */
    public void saveParticipants() {
        int[] p = new int[0];
        for (int i = 0; i < items.size(); i++) {
            p = U.appendUnique(p, new int[] {get(i).target});
        }
        participants = p;
    }

    /** @return the number of wishes */
    int getSize() {
        return items.size();
    }

    WishListItem get(int i) {
        return (WishListItem) items.get(i);
    }

    /** Prints the wishes to the debug printout given to the constructor. */
    public void printout() {
        if (debug == null) {
            return;
        }
        debug.println("Atom " + fuseNo + " to fragment " + fragNo + "; participants: " + U.sel(participants));
        debug.Tstart();
        debug.Trow();
        debug.TprintBC("Type");
        debug.TprintBC("Target");
        debug.TprintBC("Path");
        debug.TprintBC("d");
        debug.TprintBC("Weight");
        debug.TprintBC("Torsions");
        for (int i = 0; i < items.size(); i++) {
            get(i).printout(debug);
        }
        debug.Tstop();
    }

    /**
     * Merges the wishes that refer to the same placed atom, as a bridging (ring closing) atom reaches it along
     * several paths: the shortest kind of wish stays, the distances of the paths of that kind are averaged and
     * their weights added.
     *
     * @param debug printout, or null
     * @param store the store of the step (not needed for the merge)
     */
    public void groupByTarget(debugPrintout debug, FragmentAtomFuseStore store) {
        Vector grouped = new Vector();
        boolean[] done = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (done[i]) {
                continue;
            }
            WishListItem a = get(i);
            int type = a.type;
            for (int j = i + 1; j < items.size(); j++) {
                if (get(j).target == a.target) {
                    type = Math.min(type, get(j).type);
                }
            }
            WishListItem g = null;
            int count = 0;
            for (int j = i; j < items.size(); j++) {
                WishListItem b = get(j);
                if (b.target != a.target) {
                    continue;
                }
                done[j] = true;
                if (b.type != type) {
                    continue;
                }
                if (g == null) {
                    g = new WishListItem(b.type, b.path, b.d, b.w);
                    g.torsions = b.torsions;
                } else {
                    g.d += b.d;
                    g.w += b.w;
                }
                count++;
            }
            g.d /= count;
            if (debug != null && count > 1) {
                debug.println("Atom " + g.target + ": " + count + " wishes of 1-" + type + " merged");
            }
            grouped.add(g);
        }
        items = grouped;
        saveParticipants();
    }
}
