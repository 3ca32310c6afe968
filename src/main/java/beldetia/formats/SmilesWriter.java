package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a (non-unique) SMILES without stereo: depth-first from the lowest atom index of each fragment, neighbours in
 * the order of the atom's bonds, branches in parentheses, ring closures as digits (%nn above 9), fragments separated
 * by ".". Atoms of aromatic bonds are written in lower case (b, c, n, o, p, s, se, as). Atoms are written in brackets
 * when they are outside the organic subset or have a charge or isotope, or when their implicit H count differs from
 * the one the organic subset implies; other atom codes are written as "*".
 */
final class SmilesWriter {
    private static final String[] ORGANIC = {"B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I"};
    private static final int[][] ORGANIC_VALENCES = {
        {3}, {4}, {3, 5}, {2}, {3, 5}, {2, 4, 6}, {1}, {1}, {1}, {1}};
    private static final String[] AROMATIC = {"B", "C", "N", "O", "P", "S", "Se", "As"};

    private final Molecule mol;
    private final Map<MolBond, Integer> bondIndex = new IdentityHashMap<MolBond, Integer>();
    private final boolean[] aromatic;
    private final boolean[] visited;
    private final boolean[] handled;
    private final List<List<Integer>> children = new ArrayList<List<Integer>>();
    private final List<List<Integer>> opens = new ArrayList<List<Integer>>();
    private final List<List<Integer>> closes = new ArrayList<List<Integer>>();
    private final int[] ringDigit;
    private final BitSet digits = new BitSet();
    private final StringBuilder sb = new StringBuilder();

    private SmilesWriter(Molecule m) {
        mol = m;
        int n = m.getAtomCount();
        int nb = m.getBondCount();
        aromatic = new boolean[n];
        visited = new boolean[n];
        handled = new boolean[nb];
        ringDigit = new int[nb];
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            bondIndex.put(b, i);
            if (b.getType() == 4) {
                aromatic[m.indexOf(b.getAtom1())] = true;
                aromatic[m.indexOf(b.getAtom2())] = true;
            }
        }
        for (int i = 0; i < n; i++) {
            aromatic[i] &= indexOf(AROMATIC, PeriodicSystem.getSymbol(m.getAtom(i).getAtno())) >= 0;
            children.add(new ArrayList<Integer>());
            opens.add(new ArrayList<Integer>());
            closes.add(new ArrayList<Integer>());
        }
    }

    static String write(Molecule m) {
        SmilesWriter w = new SmilesWriter(m);
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (!w.visited[i]) {
                if (w.sb.length() > 0) {
                    w.sb.append('.');
                }
                w.search(i, -1);
                w.emit(i, -1);
            }
        }
        return w.sb.toString();
    }

    /** First pass: the depth-first tree (children) and the ring closure bonds (opened at v, closed at u). */
    private void search(int u, int parentBond) {
        visited[u] = true;
        MolAtom a = mol.getAtom(u);
        for (int j = 0; j < a.getBondCount(); j++) {
            Integer b = bondIndex.get(a.getBond(j));
            if (b == null || b == parentBond || handled[b]) {
                continue;
            }
            handled[b] = true;
            int v = other(b, u);
            if (!visited[v]) {
                children.get(u).add(b);
                search(v, b);
            } else {
                opens.get(v).add(b);
                closes.get(u).add(b);
            }
        }
    }

    /** Second pass: writes atom u (after its bond from the parent), its ring digits and its branches. */
    private void emit(int u, int parentBond) {
        if (parentBond >= 0) {
            sb.append(bondSymbol(parentBond));
        }
        atom(u);
        List<Integer> closed = new ArrayList<Integer>();
        for (int b : closes.get(u)) {
            digit(ringDigit[b]);
            closed.add(ringDigit[b]);
        }
        for (int b : opens.get(u)) {
            int d = digits.nextClearBit(1);
            digits.set(d);
            ringDigit[b] = d;
            sb.append(bondSymbol(b));
            digit(d);
        }
        for (int d : closed) {
            digits.clear(d);
        }
        List<Integer> ch = children.get(u);
        for (int k = 0; k < ch.size(); k++) {
            int b = ch.get(k);
            if (k < ch.size() - 1) {
                sb.append('(');
                emit(other(b, u), b);
                sb.append(')');
            } else {
                emit(other(b, u), b);
            }
        }
    }

    private void digit(int d) {
        sb.append(d < 10 ? Integer.toString(d) : "%" + d);
    }

    private int other(int b, int u) {
        MolBond bond = mol.getBond(b);
        int a1 = mol.indexOf(bond.getAtom1());
        return a1 == u ? mol.indexOf(bond.getAtom2()) : a1;
    }

    private String bondSymbol(int b) {
        MolBond bond = mol.getBond(b);
        boolean arom = aromatic[mol.indexOf(bond.getAtom1())] && aromatic[mol.indexOf(bond.getAtom2())];
        switch (bond.getType()) {
        case 1:
            return arom ? "-" : "";
        case 2:
            return "=";
        case 3:
            return "#";
        case 4:
            return arom ? "" : ":";
        default:
            return "~";
        }
    }

    private void atom(int i) {
        MolAtom a = mol.getAtom(i);
        String sym = PeriodicSystem.getSymbol(a.getAtno());
        if (sym == null) {
            sb.append('*');
            return;
        }
        int h = a.getImplicitHcount();
        int org = indexOf(ORGANIC, sym);
        boolean bracket = org < 0 || a.getCharge() != 0 || a.getMassno() != 0 || h != impliedH(a, i, org);
        if (aromatic[i]) {
            sym = sym.toLowerCase();
        }
        if (!bracket) {
            sb.append(sym);
            return;
        }
        sb.append('[');
        if (a.getMassno() != 0) {
            sb.append(a.getMassno());
        }
        sb.append(sym);
        if (h > 0) {
            sb.append('H');
            if (h > 1) {
                sb.append(h);
            }
        }
        int c = a.getCharge();
        if (c != 0) {
            sb.append(c > 0 ? '+' : '-');
            if (Math.abs(c) > 1) {
                sb.append(Math.abs(c));
            }
        }
        sb.append(']');
    }

    /**
     * @return the implicit H count a SMILES reader gives an organic subset atom: the smallest normal valence not
     *         below the bond order sum, minus that sum. For an aromatic atom the aromatic bonds count 1 and one more
     *         is added for the ring's double bond, against the lowest normal valence only.
     */
    private int impliedH(MolAtom a, int i, int org) {
        int sum = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            Integer b = bondIndex.get(a.getBond(j));
            if (b != null) {
                int t = mol.getBond(b).getType();
                sum += t == 2 || t == 3 ? t : 1;
            }
        }
        int[] val = ORGANIC_VALENCES[org];
        if (aromatic[i]) {
            return Math.max(0, val[0] - sum - 1);
        }
        for (int v : val) {
            if (v >= sum) {
                return v - sum;
            }
        }
        return 0;
    }

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }
}
