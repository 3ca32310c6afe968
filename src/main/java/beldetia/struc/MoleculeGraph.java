package beldetia.struc;

import beldetia.core.util.BondTable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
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
        int[][] ct = ctab();
        int[] frag = new int[n];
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
}
