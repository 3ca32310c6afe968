package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.U;

/**
 * The growth order of the atom-by-atom build (FuseBuilder): command 0 places the first bonded atom pair
 * (OP_Type -1), every further command adds one atom to the fragment built so far (OP_Type -2).
 * <p>
 * Heavy atoms come first, hydrogens last. An open ring (a ring with placed and unplaced atoms) is walked to its end
 * before anything else is added, so that the atoms of a ring follow each other and the last one closes it;
 * otherwise the growth is breadth first along the bonds.
 * <p>
 * The fragment an atom is fused to is named by the command that finished it: command i fuses atom OP1_Ref[i] to
 * fragment OP2_Ref[i] = i-1, which holds the atoms of commands 0..i-1.
 */
public class FuseCommandSequence {

    /** OP_Type: atom-atom fuse (the first pair). */
    public static final int OP_ATOMATOM = -1;
    /** OP_Type: atom to fragment fuse. */
    public static final int OP_ATOMFRAGMENT = -2;

    /** OP_Flags: chain atom. */
    public static final int F_CHAIN = 1;
    /** OP_Flags: ring atom. */
    public static final int F_RING = 2;
    /** OP_Flags: ring closure (the atom has two or more placed neighbours). */
    public static final int F_RINGCLOSE = 3;
    /** OP_Flags: ring atom reached over a chain bond from another ring. */
    public static final int F_INTERRING = 4;
    /** OP_Flags: ring atom in more than one ring. */
    public static final int F_RINGSETCENTER = 5;

    /** OP_Desc bit: the atom is in an aromatic ring. */
    public static final int D_AROMATIC = 1;

    /** The molecule. */
    public myMolecule mol;
    /** Number of commands. */
    public int cmds;

    /** Per command: OP_ATOMATOM or OP_ATOMFRAGMENT. */
    public int[] OP_Type;
    /** Per command: the first atom of the pair, or the atom added. */
    public int[] OP1_Ref;
    /** Per command: the second atom of the pair, or the fragment (command) the atom is added to. */
    public int[] OP2_Ref;
    /** Per command: F_* of the atom added. */
    public int[] OP_Flags;
    /** Per command: D_AROMATIC (bit 2, "optimize the ring step at once", which FuseBuilder reads, is never set). */
    public int[] OP_Desc;
    /** Per atom: the command that places it. */
    public int[] ATOM_Ref;

    /**
     * @param mol the molecule
     * @param stereo its stereo requirements (the order does not depend on them)
     * @param debug printout, or null
     * @param dim the dimension of the build (3)
     */
    public FuseCommandSequence(myMolecule mol, StereoCriteriaList stereo, debugPrintout debug, int dim) {
        this.mol = mol;
        int n = mol.a;
        ATOM_Ref = new int[n];
        U.fill(ATOM_Ref, -1);
        cmds = n < 2 ? 0 : n - 1;
        OP_Type = new int[cmds];
        OP1_Ref = new int[cmds];
        OP2_Ref = new int[cmds];
        OP_Flags = new int[cmds];
        OP_Desc = new int[cmds];
        if (cmds == 0) {
            return;
        }
        boolean[] placed = new boolean[n];
        int[] placedAt = new int[n];
        int[] pair = startPair();
        placed[pair[0]] = placed[pair[1]] = true;
        placedAt[pair[0]] = 0;
        placedAt[pair[1]] = 1;
        OP_Type[0] = OP_ATOMATOM;
        OP1_Ref[0] = pair[0];
        OP2_Ref[0] = pair[1];
        OP_Flags[0] = mol.rings[pair[0]] > 0 && mol.bonds[pair[0]][pair[1]] >= 0
                && (mol.bdesc[mol.bonds[pair[0]][pair[1]]] & myMoleculeConstants.B_R_INRING) != 0 ? F_RING : F_CHAIN;
        ATOM_Ref[pair[0]] = ATOM_Ref[pair[1]] = 0;
        for (int cmd = 1; cmd < cmds; cmd++) {
            int x = nextAtom(placed, placedAt);
            int placedNeighbours = 0;
            int parent = -1;
            for (int k = 0; k < mol.ctab[x].length; k++) {
                int y = mol.ctab[x][k];
                if (placed[y]) {
                    placedNeighbours++;
                    if (parent < 0 || placedAt[y] < placedAt[parent]) {
                        parent = y;
                    }
                }
            }
            OP_Type[cmd] = OP_ATOMFRAGMENT;
            OP1_Ref[cmd] = x;
            OP2_Ref[cmd] = cmd - 1;
            OP_Flags[cmd] = flag(x, parent, placedNeighbours);
            OP_Desc[cmd] = isInAromaticRing(x) ? D_AROMATIC : 0;
            ATOM_Ref[x] = cmd;
            placed[x] = true;
            placedAt[x] = cmd + 1;
        }
    }

    /** @return the first pair: two atoms of the first ring, else the most connected heavy atom and a neighbour */
    private int[] startPair() {
        if (mol.SSSR.length > 0) {
            return new int[] {mol.SSSR[0][0], mol.SSSR[0][1]};
        }
        int best = 0;
        int bestDegree = -1;
        for (int i = 0; i < mol.a; i++) {
            int d = heavyDegree(i);
            if (mol.anum[i] != 1 && d > bestDegree) {
                best = i;
                bestDegree = d;
            }
        }
        int other = -1;
        for (int k = 0; k < mol.ctab[best].length; k++) {
            int y = mol.ctab[best][k];
            if (other < 0 || mol.anum[other] == 1 && mol.anum[y] != 1) {
                other = y;
            }
        }
        if (other < 0) {
            other = best == 0 ? 1 : 0;
        }
        return new int[] {best, other};
    }

    private int heavyDegree(int i) {
        int d = 0;
        for (int k = 0; k < mol.ctab[i].length; k++) {
            if (mol.anum[mol.ctab[i][k]] != 1) {
                d++;
            }
        }
        return d;
    }

    /**
     * @return the next atom: the continuation of an open ring, else a heavy atom bonded to the fragment, else a
     *         hydrogen bonded to it (each time the one whose placed neighbour was placed first), else any
     */
    private int nextAtom(boolean[] placed, int[] placedAt) {
        // 1) open rings: the one with most atoms placed
        int bestRing = -1;
        int bestPlaced = 0;
        for (int r = 0; r < mol.SSSR.length; r++) {
            int p = 0;
            for (int k = 0; k < mol.SSSR[r].length; k++) {
                p += placed[mol.SSSR[r][k]] ? 1 : 0;
            }
            if (p > bestPlaced && p < mol.SSSR[r].length) {
                bestRing = r;
                bestPlaced = p;
            }
        }
        if (bestRing >= 0) {
            int[] ring = mol.SSSR[bestRing];
            int n = ring.length;
            int best = -1;
            int bestAt = -1;
            for (int k = 0; k < n; k++) {
                int x = ring[k];
                if (placed[x]) {
                    continue;
                }
                int prev = ring[(k + n - 1) % n];
                int next = ring[(k + 1) % n];
                int at = Math.max(placed[prev] ? placedAt[prev] : -1, placed[next] ? placedAt[next] : -1);
                if (at > bestAt) {
                    best = x;
                    bestAt = at;
                }
            }
            if (best >= 0) {
                return best;
            }
        }
        // 2) heavy atoms, 3) hydrogens
        for (int pass = 0; pass < 2; pass++) {
            int best = -1;
            int bestAt = Integer.MAX_VALUE;
            for (int x = 0; x < mol.a; x++) {
                if (placed[x] || (mol.anum[x] == 1) == (pass == 0)) {
                    continue;
                }
                for (int k = 0; k < mol.ctab[x].length; k++) {
                    int y = mol.ctab[x][k];
                    if (placed[y] && placedAt[y] < bestAt) {
                        best = x;
                        bestAt = placedAt[y];
                    }
                }
            }
            if (best >= 0) {
                return best;
            }
        }
        // 4) an atom not connected to the fragment
        for (int x = 0; x < mol.a; x++) {
            if (!placed[x]) {
                return x;
            }
        }
        throw new IllegalStateException("No atom left");
    }

    private int flag(int x, int parent, int placedNeighbours) {
        if (placedNeighbours >= 2) {
            return F_RINGCLOSE;
        }
        if (mol.rings[x] == 0) {
            return F_CHAIN;
        }
        if (parent >= 0 && mol.rings[parent] > 0
                && (mol.bdesc[mol.bonds[x][parent]] & myMoleculeConstants.B_R_INRING) == 0) {
            return F_INTERRING;
        }
        return mol.rings[x] >= 2 ? F_RINGSETCENTER : F_RING;
    }

    private boolean isInAromaticRing(int x) {
        for (int r = 0; r < mol.atomToRing[x].length; r++) {
            if ((mol.ringflags[mol.atomToRing[x][r]] & myMoleculeConstants.R_AROMATIC) != 0) {
                return true;
            }
        }
        return false;
    }

    /** @return the atoms of fragment fragId (the atoms placed by commands 0..fragId), ascending */
    public int[] getAtomsForCommand(int fragId) {
        int count = 0;
        for (int i = 0; i < mol.a; i++) {
            if (ATOM_Ref[i] >= 0 && ATOM_Ref[i] <= fragId) {
                count++;
            }
        }
        int[] res = new int[count];
        count = 0;
        for (int i = 0; i < mol.a; i++) {
            if (ATOM_Ref[i] >= 0 && ATOM_Ref[i] <= fragId) {
                res[count++] = i;
            }
        }
        return res;
    }

    /** Prints the command table. */
    public void printout(debugPrintout debug) {
        if (debug == null) {
            return;
        }
        debug.Tstart();
        debug.Trow();
        debug.TprintBC(6, "Fuse command sequence: " + cmds + " commands");
        debug.Trow();
        debug.TprintBC("#");
        debug.TprintBC("Type");
        debug.TprintBC("OP1");
        debug.TprintBC("OP2");
        debug.TprintBC("Flags");
        debug.TprintBC("Desc");
        for (int i = 0; i < cmds; i++) {
            debug.Trow();
            debug.Tprint("" + i);
            debug.Tprint(OP_Type[i] == OP_ATOMATOM ? "A-A" : "A-F");
            debug.Tprint("" + OP1_Ref[i]);
            debug.Tprint((OP_Type[i] == OP_ATOMATOM ? "A " : "F ") + OP2_Ref[i]);
            debug.Tprint("" + OP_Flags[i]);
            debug.Tprint("" + OP_Desc[i]);
        }
        debug.Tstop();
    }
}
