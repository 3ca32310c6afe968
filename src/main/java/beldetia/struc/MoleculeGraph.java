package beldetia.struc;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.linalg.V;
import org.openscience.cdk.graph.MinimumCycleBasis;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.Stereocenters;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule graph: atoms and bonds kept in insertion order, with 0-based indices.
 * <p>
 * The neighbour lists (ctab), the N&times;N bond-index matrix (btab) and the bond table are cached; the caches are
 * dropped when atoms or bonds are added or removed. Graphs may share atom and bond objects (a fragment from
 * {@link #findFrags()} holds those of its parent): adding a bond registers it in its atoms only once.
 */
public abstract class MoleculeGraph {
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();
    private int dim;

    /** the document whose main graph this is */
    MDocument document;

    private Map<MolAtom, Integer> atomIndex;
    private int[][] ctab;
    private int[][] btab;
    private BondTable bondTable;
    /** cached invariant ranks and the atom/bond data they were computed from */
    private int[] grinv, grinvKey;

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public MDocument getDocument() {
        return document;
    }

    /** @return the index of the atom (by identity), or -1 */
    public int indexOf(MolAtom a) {
        if (atomIndex == null) {
            atomIndex = new IdentityHashMap<MolAtom, Integer>();
            for (int i = 0; i < atoms.size(); i++) {
                atomIndex.put(atoms.get(i), i);
            }
        }
        Integer i = atomIndex.get(a);
        return i == null ? -1 : i;
    }

    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    /** Appends an atom. */
    public void add(MolAtom a) {
        atoms.add(a);
        if (atomIndex != null) {
            atomIndex.put(a, atoms.size() - 1);
        }
        dropCaches();
    }

    /** Appends a bond and registers it in both atoms (unless they hold it already). */
    public void add(MolBond b) {
        bonds.add(b);
        if (b.graph == null) {
            b.graph = this;
        }
        b.getAtom1().addBond(b);
        b.getAtom2().addBond(b);
        dropCaches();
    }

    /** Removes the atom and its bonds; later atoms and bonds shift down. */
    public void removeAtom(int i) {
        MolAtom a = atoms.get(i);
        for (int b = bonds.size() - 1; b >= 0; b--) {
            MolBond bond = bonds.get(b);
            if (bond.getAtom1() == a || bond.getAtom2() == a) {
                removeBond(b);
            }
        }
        atoms.remove(i);
        atomIndex = null;
        dropCaches();
    }

    /** Removes the bond (also from its atoms); later bonds shift down. */
    public void removeBond(int i) {
        MolBond b = bonds.remove(i);
        b.getAtom1().removeBond(b);
        b.getAtom2().removeBond(b);
        dropCaches();
    }

    private void dropCaches() {
        ctab = null;
        btab = null;
        bondTable = null;
    }

    /**
     * @return the neighbour lists: {@code ctab[i]} holds the indices of the atoms bonded to atom i, in the order of
     *         that atom's bonds. A new copy each call (callers may write into it).
     */
    public int[][] getCtab() {
        int[][] ct = ctab();
        int[][] copy = new int[ct.length][];
        for (int i = 0; i < ct.length; i++) {
            copy[i] = ct[i].clone();
        }
        return copy;
    }

    private int[][] ctab() {
        if (ctab == null) {
            Map<MolBond, Boolean> own = new IdentityHashMap<MolBond, Boolean>();
            for (MolBond b : bonds) {
                own.put(b, Boolean.TRUE);
            }
            int n = atoms.size();
            ctab = new int[n][];
            for (int i = 0; i < n; i++) {
                MolAtom a = atoms.get(i);
                int[] nb = new int[a.getBondCount()];
                int k = 0;
                for (int j = 0; j < nb.length; j++) {
                    MolBond b = a.getBond(j);
                    // only bonds of this graph (an atom may be shared with a larger graph)
                    if (own.containsKey(b)) {
                        nb[k++] = indexOf(b.otherAtom(a));
                    }
                }
                ctab[i] = k == nb.length ? nb : Arrays.copyOf(nb, k);
            }
        }
        return ctab;
    }

    /** @return the N&times;N matrix of bond indices between atoms, -1 for no bond (shared cache: do not modify) */
    public int[][] getBtab() {
        if (btab == null) {
            int n = atoms.size();
            btab = new int[n][n];
            for (int[] row : btab) {
                Arrays.fill(row, -1);
            }
            for (int b = 0; b < bonds.size(); b++) {
                MolBond bond = bonds.get(b);
                int i = indexOf(bond.getAtom1());
                int j = indexOf(bond.getAtom2());
                btab[i][j] = b;
                btab[j][i] = b;
            }
        }
        return btab;
    }

    /** @return the bond table over this graph's own atom and bond indices */
    public BondTable getBondTable() {
        if (bondTable == null) {
            bondTable = new BondTable.Matrix(getBtab());
        }
        return bondTable;
    }

    /** @return the coordinates of all atoms, as new objects */
    public DPoint3[] getPoints() {
        DPoint3[] p = new DPoint3[atoms.size()];
        for (int i = 0; i < p.length; i++) {
            MolAtom a = atoms.get(i);
            p[i] = new DPoint3(a.getX(), a.getY(), a.getZ());
        }
        return p;
    }

    /** @return the connected components as {@link SelectionMolecule}s (see {@link #findFrags(Class)}) */
    public SelectionMolecule[] findFrags() {
        return findFrags(SelectionMolecule.class);
    }

    /**
     * @return the connected components, as graphs of the given class holding the same atom and bond objects as this
     *         graph: fragments ordered by their lowest atom index, atoms and bonds in ascending order of this graph;
     *         each takes this graph's dim
     */
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls) {
        int n = atoms.size();
        int[] frag = new int[n];
        int count = fragmentIds(frag);
        @SuppressWarnings("unchecked")
        C[] frags = (C[]) Array.newInstance(cls, count);
        try {
            for (int f = 0; f < count; f++) {
                frags[f] = cls.getDeclaredConstructor().newInstance();
                frags[f].setDim(dim);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls.getName(), e);
        }
        for (int i = 0; i < n; i++) {
            frags[frag[i]].add(atoms.get(i));
        }
        for (MolBond b : bonds) {
            frags[frag[indexOf(b.getAtom1())]].add(b);
        }
        return frags;
    }

    /** Fills frag[i] with the number of atom i's connected component (numbered by lowest atom); returns the count. */
    private int fragmentIds(int[] frag) {
        int n = atoms.size();
        int[][] ct = ctab();
        Arrays.fill(frag, -1);
        int[] stack = new int[n];
        int count = 0;
        for (int s = 0; s < n; s++) {
            if (frag[s] >= 0) {
                continue;
            }
            frag[s] = count;
            int top = 0;
            stack[top++] = s;
            while (top > 0) {
                int a = stack[--top];
                for (int o : ct[a]) {
                    if (frag[o] < 0) {
                        frag[o] = count;
                        stack[top++] = o;
                    }
                }
            }
            count++;
        }
        return count;
    }

    /** @return the number of connected components */
    public int getFragCount() {
        return fragmentIds(new int[atoms.size()]);
    }

    /**
     * The same as {@link #findFrags(Class)}; only plain connectivity fragments are modelled (type 1), so the type
     * is not used.
     */
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls, int type) {
        return findFrags(cls);
    }

    /**
     * Makes target a copy of this graph: new atoms and bonds in the same order, with coordinates, flags, atom
     * properties and dim. Whatever target held before is dropped.
     */
    public void clonecopy(MoleculeGraph target) {
        target.atoms.clear();
        target.bonds.clear();
        target.atomIndex = null;
        target.dropCaches();
        target.dim = dim;
        copyInto(target);
    }

    /** Appends copies of g's atoms and bonds to this graph (g is not changed). */
    public void fuse(MoleculeGraph g) {
        g.copyInto(this);
    }

    private void copyInto(MoleculeGraph target) {
        int offset = target.atoms.size();
        for (MolAtom a : atoms) {
            target.add(a.copyAtom());
        }
        for (MolBond b : bonds) {
            target.add(b.copyBond(target.getAtom(offset + indexOf(b.getAtom1())),
                    target.getAtom(offset + indexOf(b.getAtom2()))));
        }
    }

    // ---- rings ----

    /**
     * @return the smallest set of smallest rings (a minimum cycle basis): per ring its atom indices in ring order,
     *         consecutive atoms bonded and the last bonded to the first. A new array each call.
     */
    public int[][] getSSSR() {
        int[][] paths = new MinimumCycleBasis(getCtab()).paths();
        int[][] rings = new int[paths.length][];
        for (int r = 0; r < paths.length; r++) {
            // each path repeats its first atom at the end
            rings[r] = Arrays.copyOf(paths[r], paths[r].length - 1);
        }
        return rings;
    }

    /** @return per atom, the indices into {@link #getSSSR()} of the rings holding it, ascending ({} if none) */
    public int[][] getSSSRIdxesForAtoms() {
        int[][] rings = getSSSR();
        int n = atoms.size();
        int[] count = new int[n];
        for (int[] ring : rings) {
            for (int a : ring) {
                count[a]++;
            }
        }
        int[][] idx = new int[n][];
        for (int i = 0; i < n; i++) {
            idx[i] = new int[count[i]];
            count[i] = 0;
        }
        for (int r = 0; r < rings.length; r++) {
            for (int a : rings[r]) {
                idx[a][count[a]++] = r;
            }
        }
        return idx;
    }

    /**
     * Changes the bonds of aromatic rings to type 4, in place (Hückel rule on the SSSR rings). A ring is aromatic if
     * every atom gives pi electrons and their sum is 4n+2: 1 for an atom with a double or aromatic bond to another
     * atom of the ring; 0 for C with an exocyclic double bond to N, O or S; 2 for a lone pair of N with three
     * connections, O or S with two connections, or C-; 0 for C+; any other atom stops the ring. The rings are
     * tried again until nothing changes, so a ring fused to an aromatic ring sees the shared aromatic bond (fused
     * systems). The implicit H counts of a ring's atoms are frozen before its bonds change. Calling it again changes
     * nothing.
     */
    public void aromatize() {
        int[][] rings = getSSSR();
        boolean[] done = new boolean[rings.length];
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int r = 0; r < rings.length; r++) {
                if (done[r] || !isHueckelRing(rings[r])) {
                    continue;
                }
                done[r] = true;
                changed = true;
                int[] ring = rings[r];
                for (int a : ring) {
                    MolAtom atom = getAtom(a);
                    atom.setImplicitHcount(atom.getImplicitHcount());
                }
                int[][] bt = getBtab();
                for (int k = 0; k < ring.length; k++) {
                    getBond(bt[ring[k]][ring[(k + 1) % ring.length]]).setType(4);
                }
            }
        }
    }

    private boolean isHueckelRing(int[] ring) {
        boolean[] in = new boolean[atoms.size()];
        for (int a : ring) {
            in[a] = true;
        }
        int pi = 0;
        for (int a : ring) {
            int e = piElectrons(getAtom(a), in);
            if (e < 0) {
                return false;
            }
            pi += e;
        }
        return pi % 4 == 2;
    }

    /** @return the pi electrons atom a gives to the ring of the atoms marked in, or -1 if it gives none usable */
    private int piElectrons(MolAtom a, boolean[] in) {
        boolean piIn = false, exoArom = false;
        MolAtom exoDouble = null;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            int t = b.getType();
            if (t == 3) {
                return -1;
            }
            if (t == 2 || t == 4) {
                MolAtom o = b.otherAtom(a);
                int oi = indexOf(o);
                if (oi >= 0 && in[oi]) {
                    piIn = true;
                } else if (t == 2) {
                    exoDouble = o;
                } else {
                    exoArom = true;
                }
            }
        }
        if (piIn) {
            return 1;
        }
        if (exoDouble != null) {
            int x = exoDouble.getAtno();
            return a.getAtno() == 6 && (x == 7 || x == 8 || x == 16) ? 0 : -1;
        }
        if (exoArom) {
            return -1;
        }
        int conn = a.getBondCount() + a.getImplicitHcount();
        int charge = a.getCharge();
        switch (a.getAtno()) {
        case 6:
            return charge == -1 ? 2 : charge == 1 ? 0 : -1;
        case 7:
            return charge == 0 && conn == 3 ? 2 : -1;
        case 8:
        case 16:
            return charge == 0 && conn == 2 ? 2 : -1;
        default:
            return -1;
        }
    }

    // ---- hydrogens ----

    /**
     * @param add true: adds explicit H atoms for the implicit H, after all existing atoms, with coordinates (see
     *            {@link Hydrogenize#convertImplicitHToExplicit}); false: removes every explicit H atom, keeping the
     *            order of the other atoms (see {@link Hydrogenize#convertExplicitHToImplicit})
     * @return true
     */
    public boolean hydrogenize(boolean add) {
        if (add) {
            Hydrogenize.convertImplicitHToExplicit(this);
        } else {
            Hydrogenize.convertExplicitHToImplicit(this, MolAtom.ALL_H);
        }
        return true;
    }

    // ---- graph invariants ----

    /** The same as {@link #getGrinv(int[], int)} with options 0. */
    public int getGrinv(int[] gi) {
        return getGrinv(gi, 0);
    }

    /**
     * Fills gi[i] with the graph-invariant class of atom i: ranks 1..k, equal for atoms that symmetry relates, and
     * canonical (isomorphic graphs give corresponding atoms equal values). Refinement of (atno, charge, mass number,
     * bond types) over the neighbours, ranked by sorting. The options (0, 2) change nothing.
     *
     * @return the number of classes k
     */
    public int getGrinv(int[] gi, int options) {
        int[] r = ranks();
        System.arraycopy(r, 0, gi, 0, r.length);
        int k = 0;
        for (int v : r) {
            k = Math.max(k, v);
        }
        return k;
    }

    /** @return the invariant ranks, cached while atno, charge, mass number and bonds stay the same */
    private int[] ranks() {
        int n = atoms.size(), m = bonds.size();
        int[] key = new int[3 * n + 3 * m];
        for (int i = 0; i < n; i++) {
            MolAtom a = atoms.get(i);
            key[3 * i] = a.getAtno();
            key[3 * i + 1] = a.getCharge();
            key[3 * i + 2] = a.getMassno();
        }
        for (int b = 0; b < m; b++) {
            MolBond bond = bonds.get(b);
            key[3 * n + 3 * b] = indexOf(bond.getAtom1());
            key[3 * n + 3 * b + 1] = indexOf(bond.getAtom2());
            key[3 * n + 3 * b + 2] = bond.getType();
        }
        if (grinv == null || !Arrays.equals(key, grinvKey)) {
            grinv = refineRanks(key, n, m);
            grinvKey = key;
        }
        return grinv;
    }

    private static int[] refineRanks(int[] key, int n, int m) {
        int[] deg = new int[n];
        for (int b = 0; b < m; b++) {
            deg[key[3 * n + 3 * b]]++;
            deg[key[3 * n + 3 * b + 1]]++;
        }
        int[][] nbr = new int[n][], type = new int[n][];
        for (int i = 0; i < n; i++) {
            nbr[i] = new int[deg[i]];
            type[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int b = 0; b < m; b++) {
            int i = key[3 * n + 3 * b], j = key[3 * n + 3 * b + 1], t = key[3 * n + 3 * b + 2];
            nbr[i][deg[i]] = j;
            type[i][deg[i]++] = t;
            nbr[j][deg[j]] = i;
            type[j][deg[j]++] = t;
        }
        int[][] tuple = new int[n][];
        for (int i = 0; i < n; i++) {
            int[] bt = type[i].clone();
            Arrays.sort(bt);
            tuple[i] = new int[4 + bt.length];
            System.arraycopy(key, 3 * i, tuple[i], 0, 3);
            tuple[i][3] = deg[i];
            System.arraycopy(bt, 0, tuple[i], 4, bt.length);
        }
        int[] rank = new int[n];
        int classes = rankTuples(tuple, rank);
        while (true) {
            for (int i = 0; i < n; i++) {
                int[] t = new int[1 + deg[i]];
                t[0] = rank[i];
                for (int k = 0; k < deg[i]; k++) {
                    t[1 + k] = rank[nbr[i][k]] * 16 + type[i][k];
                }
                Arrays.sort(t, 1, t.length);
                tuple[i] = t;
            }
            int[] next = new int[n];
            int c = rankTuples(tuple, next);
            if (c == classes) {
                return rank;
            }
            rank = next;
            classes = c;
        }
    }

    /** Ranks the tuples in lexicographic order (1 for the smallest, equal tuples equal ranks); returns the count. */
    private static int rankTuples(final int[][] tuple, int[] rank) {
        Integer[] order = new Integer[tuple.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Comparator<Integer> cmp = new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Arrays.compare(tuple[a], tuple[b]);
            }
        };
        Arrays.sort(order, cmp);
        int r = 0;
        for (int k = 0; k < order.length; k++) {
            if (k == 0 || cmp.compare(order[k - 1], order[k]) != 0) {
                r++;
            }
            rank[order[k]] = r;
        }
        return r;
    }

    // ---- stereo ----

    /**
     * @return the parity of atom i in the molfile convention: 1 odd, 2 even, 3 either (wavy bond), 0 none. The
     *         neighbours are numbered by atom index, an implicit H as the highest; looking with the highest one
     *         pointing away, 1-2-3 clockwise is odd. Taken from 3D coordinates (dim 3), from 2D coordinates and the
     *         wedges starting at atom i (dim 2), else the stored value. 0 unless the atom has four neighbours (or
     *         three and one implicit H) in different invariant classes, or is a ring stereocentre (cis/trans on a
     *         ring, as CDK's Stereocenters tells).
     */
    public int getParity(int i) {
        int[] lig = stereoLigands(i, ranks(), true);
        if (lig == null) {
            return 0;
        }
        int s = orientation(i, lig);
        return s < 0 ? 1 : s == 1 ? 2 : s == EITHER ? 3 : 0;
    }

    /**
     * @return 8 or 16 for the two arrangements of the neighbours of a stereocentre ordered by invariant class (an
     *         implicit H first), 0 if atom i is no stereocentre or its arrangement is unknown. Comparable between
     *         molecules.
     */
    public int getChirality(int i) {
        int[] rank = ranks();
        int[] lig = stereoLigands(i, rank, false);
        if (lig == null) {
            return 0;
        }
        int s = orientation(i, lig);
        if (s != 1 && s != -1) {
            return 0;
        }
        // sorting the ligands from index order to rank order flips the sign once per inversion
        for (int a = 0; a < lig.length; a++) {
            for (int b = a + 1; b < lig.length; b++) {
                int ra = lig[a] < 0 ? 0 : rank[lig[a]], rb = lig[b] < 0 ? 0 : rank[lig[b]];
                if (ra > rb) {
                    s = -s;
                }
            }
        }
        return s < 0 ? 8 : 16;
    }

    private static final int EITHER = 3;

    /**
     * @return the neighbours of atom i in index order, with -1 (an implicit H) last; null unless they are four (or
     *         three and one implicit H), all in different invariant classes (if para: or not a non-stereocentre for
     *         CDK)
     */
    private int[] stereoLigands(int i, int[] rank, boolean para) {
        int[] nb = ctab()[i].clone();
        Arrays.sort(nb);
        MolAtom c = atoms.get(i);
        int h = c.getImplicitHcount();
        if (!(nb.length == 4 && h == 0 || nb.length == 3 && h == 1)) {
            return null;
        }
        for (int a = 0; a < nb.length; a++) {
            for (int b = a + 1; b < nb.length; b++) {
                if (rank[nb[a]] == rank[nb[b]]
                        && (!para || stereocentres().stereocenterType(i) == Stereocenters.Stereocenter.Non)) {
                    return null;
                }
            }
            // a plain explicit H equals the implicit one
            MolAtom o = atoms.get(nb[a]);
            if (h == 1 && o.getAtno() == 1 && o.getMassno() == 0 && o.getCharge() == 0 && o.getBondCount() == 1) {
                return null;
            }
        }
        if (h == 1) {
            nb = Arrays.copyOf(nb, 4);
            nb[3] = -1;
        }
        return nb;
    }

    /**
     * @return false if an end of bond b has two ligands in one invariant class (as {@link #getParity(int)} rules for
     *         centres), else true
     */
    boolean isCisTransBond(MolBond b) {
        int[] rank = ranks();
        for (MolAtom end : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
            int i = indexOf(end), partner = indexOf(b.otherAtom(end));
            for (int x : i < 0 ? new int[0] : ctab()[i]) {
                for (int y : ctab()[i]) {
                    if (x < y && x != partner && y != partner && rank[x] == rank[y]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** @return CDK's stereocentres of this graph: true ones, para ones (cis/trans on rings) and ring fusions */
    private Stereocenters stereocentres() {
        IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
        for (MolAtom a : atoms) {
            c.newAtom(a.getAtno(), a.getImplicitHcount()).setFormalCharge(a.getCharge());
        }
        for (MolBond b : bonds) {
            int t = b.getType();
            c.newBond(c.getAtom(indexOf(b.getAtom1())), c.getAtom(indexOf(b.getAtom2())), t == 1 ? IBond.Order.SINGLE
                    : t == 2 ? IBond.Order.DOUBLE : t == 3 ? IBond.Order.TRIPLE : IBond.Order.UNSET);
        }
        return Stereocenters.of(c);
    }

    /**
     * @return the sign of the signed volume of ligands 0, 1, 2 relative to ligand 3 (or to the centre for an implicit
     *         H): -1 or 1; {@link #EITHER} for a wavy bond; 0 if unknown or flat. In 0D, from the stored parity.
     */
    private int orientation(int i, int[] lig) {
        MolAtom c = atoms.get(i);
        if (dim != 2 && dim != 3) {
            return c.parity == 1 ? -1 : c.parity == 2 ? 1 : c.parity == 3 ? EITHER : 0;
        }
        double[][] v = new double[4][3];
        boolean wedge = false;
        for (int k = 0; k < lig.length; k++) {
            if (lig[k] < 0) {
                continue; // an implicit H: the centre itself stands for it
            }
            MolAtom o = atoms.get(lig[k]);
            v[k][0] = o.getX() - c.getX();
            v[k][1] = o.getY() - c.getY();
            v[k][2] = o.getZ() - c.getZ();
            if (dim == 2) {
                double len = Math.hypot(v[k][0], v[k][1]);
                if (len > 0) {
                    v[k][0] /= len;
                    v[k][1] /= len;
                }
                MolBond b = c.getBondTo(o);
                int st = b.getAtom1() == c ? b.getFlags() & MolBond.WAVY : 0;
                if (st == MolBond.WAVY) {
                    return EITHER;
                }
                v[k][2] = st == MolBond.UP ? 1 : st == MolBond.DOWN ? -1 : 0;
                wedge |= st != 0;
            }
        }
        if (dim == 2 && !wedge) {
            return 0;
        }
        double[] a = V.minus(v[0], v[3]), b = V.minus(v[1], v[3]), d = V.minus(v[2], v[3]);
        double vol = V.dot(a, V.vectProd(b, d));
        double scale = V.vectLen(a) * V.vectLen(b) * V.vectLen(d);
        return Math.abs(vol) <= 1e-4 * scale ? 0 : vol < 0 ? -1 : 1;
    }
}
