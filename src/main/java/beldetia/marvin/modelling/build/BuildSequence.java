package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

/**
 * The build tree of a molecule: the molecule is split into fragments that are built atom by atom, and the fragments
 * are fused pairwise up to the whole molecule.
 * <p>
 * A build has core atoms and anchors. The anchors are the atoms bonded to the core that are not in it: they are built
 * with the fragment and give the directions of its bonds to the rest. Two builds are fused on a <i>fuse atom</i>, a
 * core atom of both: one side of its neighbours is core in the first build, the other side in the second, so the
 * fuse atom and all its neighbours are in both builds and the two fragments can be superposed on them. Rules:
 * <ul>
 * <li>A fragment is split while it has more than {@link #MAX_LEAF_HEAVY} heavy atoms or more than one ring system.
 * The fuse atom is a chain atom with single bonds only (never in a ring system, never on a double bond, so rings
 * and cis/trans bonds stay whole in one fragment) whose removal leaves the most balanced two sides, each of at least
 * {@link #MIN_SIDE_HEAVY} heavy atoms; cuts that part two ring systems come first. The hydrogens go with their heavy
 * atom, those of the fuse atom with the first side.</li>
 * <li>A macrocycle (a ring system of one ring of at least {@link #MACROCYCLE} atoms) is opened first: on a ring atom
 * as fuse atom and, across the ring, on an <i>open atom</i> (a ring atom with exactly two neighbours and single bonds,
 * as the O of a crown ether) that belongs to neither core and is an anchor of both halves; or, if there is no such
 * atom, on a <i>ghost bond</i>, a ring bond that neither half holds. The fuse of the halves resolves the open atom
 * (it becomes core) and closes the ghost bond; OABuildCommand builds it.</li>
 * <li>Leaves whose fragments are the same molecule (isomorphic, neither with stereo requirements) are built once:
 * each of them becomes a {@link ProxyBuild} of the first one.</li>
 * </ul>
 * All indices of a build are global, that is atoms of the molecule given to the sequence, except where "local"
 * (position in the build's atom list) is said.
 */
public class BuildSequence {

    /** A fragment of more heavy atoms than this is split. */
    static final int MAX_LEAF_HEAVY = 12;
    /** Each side of a cut has at least this many heavy atoms. */
    static final int MIN_SIDE_HEAVY = 3;
    /** Rings of this size or more are opened. */
    static final int MACROCYCLE = 12;

    private final myMolecule mol;
    private final StereoCriteriaList stereo;
    private final boolean fragmentize;
    /** ring system of each atom, -1 if none */
    private final int[] ringSystem;
    /** number of rings in each ring system */
    private int[] ringSystemRings;
    /** ring systems opened as macrocycles */
    private final BitSet opened = new BitSet();
    /** bonds no fragment holds */
    private final BitSet ghost = new BitSet();
    private final Build tree;

    /**
     * @param mol the molecule (with all its hydrogens)
     * @param stereo its stereo requirements
     * @param settings the clean settings
     * @param fragmentize true: split the molecule into fragments; false: build it as one fragment
     */
    public BuildSequence(myMolecule mol, StereoCriteriaList stereo, CleanSettings settings, boolean fragmentize) {
        this.mol = mol;
        this.stereo = stereo;
        this.fragmentize = fragmentize;
        this.ringSystem = findRingSystems();
        BitSet all = new BitSet(mol.a);
        all.set(0, mol.a);
        Part root = split(all);
        Vector<Part> leaves = new Vector<Part>();
        root.collectLeaves(leaves);
        for (int i = 0; i < leaves.size(); i++) {
            Part p = leaves.get(i);
            int[] core = U.collectSets(p.core);
            int[] anch = anchorsOf(p.core);
            p.build = new BuildFrag(sorted(U.append(core, anch)), anch, core, mol, stereo);
        }
        findProxies(leaves);
        tree = root.makeBuild();
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.incLevel("Build tree");
            tree.printout(debug, mol);
            debug.decLevel();
        }
    }

    /** @return the root of the build tree */
    public Build getTree() {
        return tree;
    }

    // ---- the decomposition ----

    /** A node of the split: its core atoms, and two children or none. */
    private class Part {
        BitSet core;
        Part left, right;
        Build build;

        Part(BitSet core) {
            this.core = core;
        }

        void collectLeaves(Vector<Part> v) {
            if (left == null) {
                v.add(this);
            } else {
                left.collectLeaves(v);
                right.collectLeaves(v);
            }
        }

        Build makeBuild() {
            if (build == null) {
                build = new BuildFuse(left.makeBuild(), right.makeBuild());
            }
            return build;
        }
    }

    private Part split(BitSet core) {
        Part p = new Part(core);
        if (!fragmentize) {
            return p;
        }
        BitSet[] sides = openMacrocycle(core);
        if (sides == null && (heavyCount(core) > MAX_LEAF_HEAVY || ringSystemCount(core) > 1)) {
            sides = bestCut(core);
        }
        if (sides != null) {
            p.left = split(sides[0]);
            p.right = split(sides[1]);
        }
        return p;
    }

    /**
     * @return the two cores of the best cut on a chain atom, or null if there is none
     */
    private BitSet[] bestCut(BitSet core) {
        boolean ringsToPart = ringSystemCount(core) > 1;
        BitSet[] best = null;
        int bestScore = -1;
        for (int x = core.nextSetBit(0); x >= 0; x = core.nextSetBit(x + 1)) {
            if (!isCutAtom(x, core)) {
                continue;
            }
            BitSet[] sides = partition(components(core, x, -1), ringsToPart);
            int small = Math.min(heavyCount(sides[0]), heavyCount(sides[1]));
            if (small < MIN_SIDE_HEAVY) {
                continue;
            }
            int score = small + (ringsToPart && ringSystemCount(sides[0]) > 0 && ringSystemCount(sides[1]) > 0
                    ? mol.a : 0);
            if (score > bestScore) {
                bestScore = score;
                best = new BitSet[] {withFuseAtom(sides[0], x, true), withFuseAtom(sides[1], x, false)};
            }
        }
        return best;
    }

    /**
     * @return true if x can be a fuse atom: a heavy chain atom with single bonds, at least two heavy neighbours, all
     *         its neighbours in the core
     */
    private boolean isCutAtom(int x, BitSet core) {
        if (mol.anum[x] == 1 || (ringSystem[x] >= 0 && !opened.get(ringSystem[x]))) {
            return false;
        }
        int heavy = 0;
        for (int k = 0; k < mol.ctab[x].length; k++) {
            int y = mol.ctab[x][k];
            int bond = mol.blist[x][k];
            if (ghost.get(bond)) {
                continue;
            }
            if (!core.get(y) || (mol.bdesc[bond] & 31) != myMoleculeConstants.B_O_SINGLE) {
                return false;
            }
            heavy += mol.anum[y] == 1 ? 0 : 1;
        }
        return heavy >= 2;
    }

    /**
     * @return the connected parts of the core's heavy atoms without the atoms x and y (y may be -1), through bonds
     *         other than ghost bonds; each part with the hydrogens of its atoms
     */
    private Vector<BitSet> components(BitSet core, int x, int y) {
        Vector<BitSet> comps = new Vector<BitSet>();
        BitSet seen = new BitSet(mol.a);
        seen.set(x);
        if (y >= 0) {
            seen.set(y);
        }
        for (int s = core.nextSetBit(0); s >= 0; s = core.nextSetBit(s + 1)) {
            if (seen.get(s) || mol.anum[s] == 1) {
                continue;
            }
            BitSet comp = new BitSet(mol.a);
            int[] stack = new int[mol.a];
            int top = 0;
            stack[top++] = s;
            seen.set(s);
            while (top > 0) {
                int i = stack[--top];
                comp.set(i);
                for (int k = 0; k < mol.ctab[i].length; k++) {
                    int j = mol.ctab[i][k];
                    if (!core.get(j) || ghost.get(mol.blist[i][k])) {
                        continue;
                    }
                    if (mol.anum[j] == 1) {
                        comp.set(j);
                    } else if (!seen.get(j)) {
                        seen.set(j);
                        stack[top++] = j;
                    }
                }
            }
            comps.add(comp);
        }
        return comps;
    }

    /**
     * Parts the components into two sides, as balanced as possible (the largest components first, each to the
     * lighter side); with ringsToPart, components with ring systems are parted first.
     */
    private BitSet[] partition(Vector<BitSet> comps, boolean ringsToPart) {
        BitSet[] sides = {new BitSet(mol.a), new BitSet(mol.a)};
        int[] weight = new int[2];
        Vector<BitSet> order = new Vector<BitSet>(comps);
        for (int i = 1; i < order.size(); i++) {
            for (int k = i; k > 0 && rank(order.get(k), ringsToPart) > rank(order.get(k - 1), ringsToPart); k--) {
                BitSet t = order.get(k);
                order.set(k, order.get(k - 1));
                order.set(k - 1, t);
            }
        }
        boolean[] hasRing = new boolean[2];
        for (int i = 0; i < order.size(); i++) {
            BitSet c = order.get(i);
            boolean ring = ringsToPart && ringSystemCount(c) > 0;
            int s = weight[0] <= weight[1] ? 0 : 1;
            if (ring && hasRing[s] != hasRing[1 - s]) {
                s = hasRing[0] ? 1 : 0;
            }
            sides[s].or(c);
            weight[s] += heavyCount(c);
            hasRing[s] |= ring;
        }
        return sides;
    }

    private int rank(BitSet c, boolean ringsToPart) {
        return heavyCount(c) + (ringsToPart && ringSystemCount(c) > 0 ? mol.a : 0);
    }

    /** @return the side with the fuse atom x, and its hydrogens if withH */
    private BitSet withFuseAtom(BitSet side, int x, boolean withH) {
        BitSet c = (BitSet) side.clone();
        c.set(x);
        if (withH) {
            for (int k = 0; k < mol.ctab[x].length; k++) {
                if (mol.anum[mol.ctab[x][k]] == 1) {
                    c.set(mol.ctab[x][k]);
                }
            }
        }
        return c;
    }

    /**
     * Opens a macrocycle of the core on a fuse atom and an open atom or a ghost bond across the ring.
     *
     * @return the two cores, or null if the core has no macrocycle to open
     */
    private BitSet[] openMacrocycle(BitSet core) {
        for (int r = 0; r < mol.SSSR.length; r++) {
            int[] ring = mol.SSSR[r];
            int sys = ringSystem[ring[0]];
            if (ring.length < MACROCYCLE || ringSystemRings[sys] != 1 || opened.get(sys) || !U.isAllSet(core, ring)) {
                continue;
            }
            int n = ring.length;
            int bestX = -1, bestY = -1, bestScore = 0;
            boolean openAtom = false;
            for (int i = 0; i < n; i++) {
                if (!singleBondsOnly(ring[i])) {
                    continue;
                }
                for (int j = 0; j < n; j++) {
                    int d1 = (j - i + n) % n;
                    boolean oa = mol.ctab[ring[j]].length == 2 && singleBondsOnly(ring[j]);
                    int d2 = oa ? n - d1 : n - d1 - 1;
                    boolean ghostOk = singleBond(ring[j], ring[(j + 1) % n]);
                    if (d1 < (oa ? 3 : 2) || d2 < (oa ? 3 : 2) || !(oa || ghostOk)) {
                        continue;
                    }
                    int score = Math.min(d1, d2) + (oa ? n : 0);
                    if (score > bestScore) {
                        bestScore = score;
                        bestX = i;
                        bestY = j;
                        openAtom = oa;
                    }
                }
            }
            if (bestX < 0) {
                continue;
            }
            int x = ring[bestX];
            int y = openAtom ? ring[bestY] : -1;
            int ghostBond = -1;
            if (!openAtom) {
                ghostBond = mol.bonds[ring[bestY]][ring[(bestY + 1) % n]];
                ghost.set(ghostBond);
            }
            Vector<BitSet> comps = components(core, x, y);
            BitSet side1 = null, side2 = null;
            BitSet rest = new BitSet(mol.a);
            for (int i = 0; i < comps.size(); i++) {
                BitSet c = comps.get(i);
                if (c.get(ring[(bestX + 1) % n])) {
                    side1 = c;
                } else if (c.get(ring[(bestX + n - 1) % n])) {
                    side2 = c;
                } else {
                    rest.or(c);
                }
            }
            if (side1 == null || side2 == null) {
                if (ghostBond >= 0) {
                    ghost.clear(ghostBond);
                }
                continue;
            }
            opened.set(sys);
            side1.or(rest);
            return new BitSet[] {withFuseAtom(side1, x, true), withFuseAtom(side2, x, false)};
        }
        return null;
    }

    private boolean singleBondsOnly(int i) {
        for (int k = 0; k < mol.blist[i].length; k++) {
            if ((mol.bdesc[mol.blist[i][k]] & 31) != myMoleculeConstants.B_O_SINGLE) {
                return false;
            }
        }
        return true;
    }

    private boolean singleBond(int i, int j) {
        return (mol.bdesc[mol.bonds[i][j]] & 31) == myMoleculeConstants.B_O_SINGLE;
    }

    /** @return the ring system of each atom (rings sharing atoms form one system), -1 for chain atoms */
    private int[] findRingSystems() {
        int nr = mol.SSSR.length;
        int[] parent = U.gen(nr);
        int[] firstRing = new int[mol.a];
        Arrays.fill(firstRing, -1);
        for (int r = 0; r < nr; r++) {
            for (int k = 0; k < mol.SSSR[r].length; k++) {
                int i = mol.SSSR[r][k];
                if (firstRing[i] < 0) {
                    firstRing[i] = r;
                } else {
                    parent[find(parent, r)] = find(parent, firstRing[i]);
                }
            }
        }
        int[] sysOfRing = new int[nr];
        int[] ids = new int[nr];
        Arrays.fill(ids, -1);
        int count = 0;
        for (int r = 0; r < nr; r++) {
            int root = find(parent, r);
            if (ids[root] < 0) {
                ids[root] = count++;
            }
            sysOfRing[r] = ids[root];
        }
        ringSystemRings = new int[count];
        for (int r = 0; r < nr; r++) {
            ringSystemRings[sysOfRing[r]]++;
        }
        int[] sys = new int[mol.a];
        for (int i = 0; i < mol.a; i++) {
            sys[i] = firstRing[i] < 0 ? -1 : sysOfRing[firstRing[i]];
        }
        return sys;
    }

    private static int find(int[] parent, int r) {
        while (parent[r] != r) {
            r = parent[r];
        }
        return r;
    }

    private int heavyCount(BitSet c) {
        int n = 0;
        for (int i = c.nextSetBit(0); i >= 0; i = c.nextSetBit(i + 1)) {
            n += mol.anum[i] == 1 ? 0 : 1;
        }
        return n;
    }

    /** @return the number of ring systems (not opened) with atoms in c */
    private int ringSystemCount(BitSet c) {
        BitSet s = new BitSet();
        for (int i = c.nextSetBit(0); i >= 0; i = c.nextSetBit(i + 1)) {
            if (ringSystem[i] >= 0 && !opened.get(ringSystem[i])) {
                s.set(ringSystem[i]);
            }
        }
        return s.cardinality();
    }

    /** @return the atoms bonded to the core that are not in it (ghost bonds not counted), ascending */
    private int[] anchorsOf(BitSet core) {
        BitSet a = new BitSet(mol.a);
        for (int i = core.nextSetBit(0); i >= 0; i = core.nextSetBit(i + 1)) {
            for (int k = 0; k < mol.ctab[i].length; k++) {
                int j = mol.ctab[i][k];
                if (!core.get(j) && !ghost.get(mol.blist[i][k])) {
                    a.set(j);
                }
            }
        }
        return U.collectSets(a);
    }

    private static int[] sorted(int[] a) {
        int[] s = a.clone();
        Arrays.sort(s);
        return s;
    }

    /**
     * Replaces the leaves whose fragments are the same molecule as an earlier leaf's by proxies of that leaf; the
     * first leaf of such a group becomes a proxy too, so all of them share one build.
     */
    private void findProxies(Vector<Part> leaves) {
        int n = leaves.size();
        Molecule[] frags = new Molecule[n];
        boolean[] free = new boolean[n];
        for (int i = 0; i < n; i++) {
            Build b = leaves.get(i).build;
            frags[i] = b.getFragMol();
            int[] inv = b.getAtomsInv();
            free[i] = stereo == null || stereo.cloneWithProjection(inv, b.getAtoms(), frags[i].getCtab(), null)
                    .getSize() == 0;
        }
        boolean[] done = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (done[i] || !free[i]) {
                continue;
            }
            Build base = leaves.get(i).build;
            for (int j = i + 1; j < n; j++) {
                if (done[j] || !free[j]) {
                    continue;
                }
                int[] perm = isomorphism(frags[i], frags[j]);
                if (perm == null) {
                    continue;
                }
                Build other = leaves.get(j).build;
                leaves.get(j).build = new ProxyBuild(other, base, perm);
                done[j] = true;
                if (!done[i]) {
                    leaves.get(i).build = new ProxyBuild(base, base, U.gen(base.getAtomCount()));
                    done[i] = true;
                }
            }
        }
    }

    /**
     * @return the atom mapping of m1 onto m2 if they are the same molecule (same atoms, bonds and chiralities, as
     *         BuildCommandProxy maps the conformers), else null
     */
    private static int[] isomorphism(Molecule m1, Molecule m2) {
        if (m1.getAtomCount() != m2.getAtomCount() || m1.getBondCount() != m2.getBondCount()) {
            return null;
        }
        Substructure3DSearch s = new Substructure3DSearch();
        s.setMolecules(m1, m2);
        s.setIgnoreExactMatching(false);
        return s.findFirst() ? s.getResult() : null;
    }

    // ---- the builds ----

    /** A build: atoms, core atoms and anchors of a fragment of the build molecule. */
    public abstract static class Build {
        int[] atoms;
        int[] atomsInv;
        int[] anch;
        int[] nonAnch;
        int[] anchorBase;
        myMolecule mol;
        StereoCriteriaList wholeStereo;
        boolean emptyStereo = false;

        /** For subclasses that set the fields themselves and then call init(). */
        Build() {
        }

        Build(int[] atoms, int[] anch, int[] nonAnch, myMolecule mol, StereoCriteriaList stereo) {
            this.atoms = atoms;
            this.anch = anch;
            this.nonAnch = nonAnch;
            this.mol = mol;
            this.wholeStereo = stereo;
            init();
        }

        /** Computes the inverse atom list and the anchor bases. */
        void init() {
            atomsInv = U.genInverse(atoms, mol.a);
            anchorBase = new int[atoms.length];
            Arrays.fill(anchorBase, -1);
            BitSet core = new BitSet(mol.a);
            U.set(core, nonAnch);
            for (int i = 0; i < anch.length; i++) {
                int a = anch[i];
                for (int k = 0; k < mol.ctab[a].length; k++) {
                    if (core.get(mol.ctab[a][k])) {
                        anchorBase[atomsInv[a]] = mol.ctab[a][k];
                        break;
                    }
                }
            }
        }

        /** @return the atoms (local to global) */
        public int[] getAtoms() {
            return atoms;
        }

        public int getAtoms(int local) {
            return atoms[local];
        }

        public int[] getAtoms(int[] local) {
            int[] g = new int[local.length];
            for (int i = 0; i < g.length; i++) {
                g[i] = local[i] < 0 ? -1 : atoms[local[i]];
            }
            return g;
        }

        /** @return global to local, -1 for atoms not in the build */
        public int[] getAtomsInv() {
            return atomsInv;
        }

        public int getAtomsInv(int global) {
            return global < 0 || global >= atomsInv.length ? -1 : atomsInv[global];
        }

        public int[] getAtomsInv(int[] global) {
            int[] l = new int[global.length];
            for (int i = 0; i < l.length; i++) {
                l[i] = getAtomsInv(global[i]);
            }
            return l;
        }

        public int getAtomCount() {
            return atoms.length;
        }

        public int[] getAnchAtoms() {
            return anch;
        }

        public int[] getNonAnchAtoms() {
            return nonAnch;
        }

        /** @return the core atom the anchor is bonded to, -1 if the atom is no anchor of the build */
        public int getAnchorBase(int anchor) {
            int l = getAtomsInv(anchor);
            return l < 0 ? -1 : anchorBase[l];
        }

        public int[] getAnchorBase(int[] anchors) {
            int[] b = new int[anchors.length];
            for (int i = 0; i < b.length; i++) {
                b[i] = getAnchorBase(anchors[i]);
            }
            return b;
        }

        /** @return the build molecule (the one the global indices refer to) */
        public myMolecule getMol() {
            return mol;
        }

        /** @return a new molecule of the build's atoms and the bonds among them, in the local atom order */
        public Molecule getFragMol() {
            Molecule sub = mol.getOriginalMolCopy();
            int[] inv = atomsInv;
            for (int i = sub.getAtomCount() - 1; i >= 0; i--) {
                if (inv[i] < 0) {
                    sub.removeAtom(i);
                }
            }
            int[] sortedAtoms = sorted(atoms);
            if (Arrays.equals(sortedAtoms, atoms)) {
                return sub;
            }
            Molecule f = new Molecule();
            for (int i = 0; i < atoms.length; i++) {
                f.add(sub.getAtom(Arrays.binarySearch(sortedAtoms, atoms[i])));
            }
            for (int k = 0; k < sub.getBondCount(); k++) {
                f.add(sub.getBond(k));
            }
            f.setDim(sub.getDim());
            return f;
        }

        /** @return the stereo requirements of the whole build molecule */
        public StereoCriteriaList getWholeStereo() {
            return wholeStereo;
        }

        /** The fragment of this build gets no stereo requirements. */
        public void setEmptyStereo() {
            emptyStereo = true;
        }

        boolean isEmptyStereo() {
            return emptyStereo;
        }

        String getTypeName() {
            return getClass().getSimpleName();
        }

        public void printout(debugPrintout debug, myMolecule m) {
            if (debug == null) {
                return;
            }
            debug.printB(getTypeName() + ": " + atoms.length + " atoms");
            debug.println("Core: " + U.sel(nonAnch));
            debug.println("Anchors: " + U.sel(anch) + " on " + U.sel(getAnchorBase(anch)));
            if (emptyStereo) {
                debug.println("Empty stereo");
            }
        }
    }

    /** A leaf: a fragment built atom by atom. */
    public static class BuildFrag extends Build {

        BuildFrag(int[] atoms, int[] anch, int[] nonAnch, myMolecule mol, StereoCriteriaList stereo) {
            super(atoms, anch, nonAnch, mol, stereo);
        }

        /** @return the command already made for this leaf; the leaves of a sequence have none */
        public BuildCommand getOtherCommand() {
            return null;
        }
    }

    /** A build given by its atom lists, whose command is made by its user. */
    public static class SimpleBuild extends Build {
        private BuildCommand otherCommand = null;

        public SimpleBuild(int[] atoms, int[] anch, int[] nonAnch, myMolecule mol, StereoCriteriaList stereo) {
            super(atoms, anch, nonAnch, mol, stereo);
        }

        public BuildCommand getOtherCommand() {
            return otherCommand;
        }

        public void setOtherCommand(BuildCommand c) {
            otherCommand = c;
        }
    }

    /** A leaf whose fragment is the same molecule as the fragment of another leaf: it takes that leaf's conformers. */
    public static class ProxyBuild extends Build {
        private final Build base;
        private final int[] atomperm;

        /**
         * @param leaf the leaf this build stands for (its atoms are taken)
         * @param base the leaf that is built
         * @param atomperm local atoms of base to local atoms of this build
         */
        ProxyBuild(Build leaf, Build base, int[] atomperm) {
            super(leaf.atoms, leaf.anch, leaf.nonAnch, leaf.mol, leaf.wholeStereo);
            this.base = base;
            this.atomperm = atomperm;
        }

        public Build getBase() {
            return base;
        }

        public int[] getAtomperm() {
            return atomperm;
        }
    }

    /** The fuse of two builds. */
    public static class BuildFuse extends Build {
        private final Build frag1, frag2;
        private final int[] fuseAtoms;
        private final int[] anc1, anc2;
        private final int[] resolvedOA;
        private final int[][] ghostBonds;
        private final int[] fuseInvolvedAtoms;

        /**
         * The union of two builds of one molecule. Its core is the union of their cores and the open atoms it
         * resolves (anchors of both on different core atoms); the other atoms are its anchors.
         */
        public BuildFuse(Build f1, Build f2) {
            frag1 = f1;
            frag2 = f2;
            mol = f1.getMol();
            wholeStereo = f1.getWholeStereo();
            int n = mol.a;
            BitSet atoms1 = new BitSet(n), atoms2 = new BitSet(n), core1 = new BitSet(n), core2 = new BitSet(n);
            U.set(atoms1, f1.getAtoms());
            U.set(atoms2, f2.getAtoms());
            U.set(core1, f1.getNonAnchAtoms());
            U.set(core2, f2.getNonAnchAtoms());
            BitSet oa = new BitSet(n);
            for (int i = 0; i < f1.getAnchAtoms().length; i++) {
                int a = f1.getAnchAtoms()[i];
                if (U.contains(f2.getAnchAtoms(), a) && f1.getAnchorBase(a) != f2.getAnchorBase(a)) {
                    oa.set(a);
                }
            }
            resolvedOA = U.collectSets(oa);
            BitSet all = (BitSet) atoms1.clone();
            all.or(atoms2);
            BitSet core = (BitSet) core1.clone();
            core.or(core2);
            core.or(oa);
            BitSet anchors = (BitSet) all.clone();
            anchors.andNot(core);
            atoms = U.collectSets(all);
            nonAnch = U.collectSets(core);
            anch = U.collectSets(anchors);
            BitSet fuse = (BitSet) core1.clone();
            fuse.and(core2);
            fuseAtoms = U.collectSets(fuse);
            anc1 = U.and(f1.getAnchAtoms(), f2.getAtoms());
            anc2 = U.and(f2.getAnchAtoms(), f1.getAtoms());
            Vector<int[]> ghosts = new Vector<int[]>();
            for (int k = 0; k < mol.b; k++) {
                int i = mol.bat[0][k], j = mol.bat[1][k];
                if ((core1.get(i) && !atoms2.get(i) && core2.get(j) && !atoms1.get(j))
                        || (core2.get(i) && !atoms1.get(i) && core1.get(j) && !atoms2.get(j))) {
                    ghosts.add(new int[] {i, j});
                }
            }
            ghostBonds = ghosts.toArray(new int[ghosts.size()][]);
            BitSet involved = (BitSet) fuse.clone();
            for (int f = fuse.nextSetBit(0); f >= 0; f = fuse.nextSetBit(f + 1)) {
                for (int k = 0; k < mol.ctab[f].length; k++) {
                    if (all.get(mol.ctab[f][k])) {
                        involved.set(mol.ctab[f][k]);
                    }
                }
            }
            fuseInvolvedAtoms = U.collectSets(involved);
            init();
        }

        public Build getFrag1() {
            return frag1;
        }

        public Build getFrag2() {
            return frag2;
        }

        /** @return the core atoms of both builds */
        public int[] getFuseAtoms() {
            return fuseAtoms;
        }

        /** @return the anchors of the first build that are atoms of the second */
        public int[] getAnc1() {
            return anc1;
        }

        /** @return the anchors of the second build that are atoms of the first */
        public int[] getAnc2() {
            return anc2;
        }

        /** @return the open atoms this fuse resolves: anchors of both builds on different core atoms */
        public int[] getResolvedOA() {
            return resolvedOA;
        }

        /** @return the bonds [k][2] between the cores that neither build holds */
        public int[][] getGhostBonds() {
            return ghostBonds;
        }

        /** @return the fuse this one is to be built as; the fuses of a sequence are built as they are */
        public BuildFuse getRedirect() {
            return null;
        }

        /** @return the fuse atoms and their neighbours */
        public int[] getFuseInvolvedAtoms() {
            return fuseInvolvedAtoms;
        }

        @Override
        public void printout(debugPrintout debug, myMolecule m) {
            if (debug == null) {
                return;
            }
            super.printout(debug, m);
            debug.println("Fuse atoms: " + U.sel(fuseAtoms) + "; anchors 1 in 2: " + U.sel(anc1)
                    + "; anchors 2 in 1: " + U.sel(anc2));
            if (resolvedOA.length > 0) {
                debug.println("Open atoms: " + U.sel(resolvedOA));
            }
            if (ghostBonds.length > 0) {
                debug.println("Ghost bonds: " + U.toString(ghostBonds));
            }
            debug.incLevel("Fragment 1");
            frag1.printout(debug, m);
            debug.decLevel();
            debug.incLevel("Fragment 2");
            frag2.printout(debug, m);
            debug.decLevel();
        }
    }
}
