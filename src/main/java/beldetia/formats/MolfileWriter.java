package beldetia.formats;

import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes an MDL molfile V2000 record, and for SDF the data items of the molecule's properties and "$$$$".
 * The program line holds the dimension ("2D", "3D", blank for 0D). Charges, radicals and isotopes go to
 * "M  CHG", "M  RAD" and "M  ISO" (charges also to the atom block), atom lists to "M  ALS".
 */
final class MolfileWriter {

    private MolfileWriter() {
    }

    /**
     * @param sdf    add the data items and "$$$$"
     * @param kekule write aromatic bonds as alternating single and double bonds where a Kekul&eacute; structure is
     *               found (else they stay type 4)
     */
    static String write(Molecule m, boolean sdf, boolean kekule) {
        StringBuilder sb = new StringBuilder();
        int n = m.getAtomCount();
        int nb = m.getBondCount();
        sb.append(m.getName() == null ? "" : m.getName()).append('\n');
        String dim = m.getDim() == 3 ? "3D" : m.getDim() == 2 ? "2D" : "  ";
        sb.append("  Beldetia").append(new SimpleDateFormat("MMddyyHHmm").format(new Date())).append(dim).append('\n');
        sb.append(m.getComment() == null ? "" : m.getComment()).append('\n');
        sb.append(String.format(Locale.ROOT, "%3d%3d  0  0  0  0            999 V2000\n", n, nb));

        List<int[]> chg = new ArrayList<int[]>(), rad = new ArrayList<int[]>(), iso = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            int c = a.getCharge();
            int ccc = c != 0 && c >= -3 && c <= 3 ? 4 - c : 0;
            sb.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0%3d%3d  0  0  0  0  0  0%3d  0  0\n",
                    a.getX(), a.getY(), a.getZ(), Symbols.symbol(a.getAtno()), ccc, a.getStoredParity(),
                    a.getAtomMap()));
            if (c != 0) {
                chg.add(new int[] {i + 1, c});
            }
            if (a.getRadical() != 0) {
                rad.add(new int[] {i + 1, a.getRadical()});
            }
            if (a.getMassno() != 0) {
                iso.add(new int[] {i + 1, a.getMassno()});
            }
        }

        int[] types = kekule ? Kekulizer.bondTypes(m) : null;
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            int type = types != null ? types[i] : b.getType();
            int fl = b.getFlags();
            int stereo = 0;
            if (type == 2) {
                stereo = (fl & (MolBond.CIS | MolBond.TRANS)) == (MolBond.CIS | MolBond.TRANS) ? 3 : 0;
            } else {
                int w = fl & MolBond.WAVY;
                stereo = w == MolBond.UP ? 1 : w == MolBond.DOWN ? 6 : w == MolBond.WAVY ? 4 : 0;
            }
            sb.append(String.format(Locale.ROOT, "%3d%3d%3d%3d  0  0  0\n",
                    m.indexOf(b.getAtom1()) + 1, m.indexOf(b.getAtom2()) + 1, type, stereo));
        }

        propertyLines(sb, "CHG", chg);
        propertyLines(sb, "RAD", rad);
        propertyLines(sb, "ISO", iso);
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            int[] list = a.getList();
            if ((a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) && list != null) {
                sb.append(String.format(Locale.ROOT, "M  ALS %3d%3d %c ", i + 1, list.length,
                        a.getAtno() == MolAtom.NOTLIST ? 'T' : 'F'));
                for (int z : list) {
                    sb.append(String.format("%-4s", PeriodicSystem.getSymbol(z)));
                }
                sb.append('\n');
            }
        }
        sb.append("M  END\n");

        if (sdf) {
            for (String k : m.properties().getKeys()) {
                MProp p = m.properties().get(k);
                String v = p.toString();
                sb.append(">  <").append(k).append(">\n").append(v == null ? "" : v).append("\n\n");
            }
            sb.append("$$$$\n");
        }
        return sb.toString();
    }

    /** "M  XXX" lines of up to 8 (atom, value) pairs each */
    private static void propertyLines(StringBuilder sb, String key, List<int[]> entries) {
        for (int i = 0; i < entries.size(); i += 8) {
            int k = Math.min(8, entries.size() - i);
            sb.append("M  ").append(key).append(String.format(Locale.ROOT, "%3d", k));
            for (int j = i; j < i + k; j++) {
                sb.append(String.format(Locale.ROOT, " %3d %3d", entries.get(j)[0], entries.get(j)[1]));
            }
            sb.append('\n');
        }
    }

    /**
     * Kekul&eacute; structure for aromatic bonds: every atom of an aromatic bond that has room for one more bond
     * order (by its smallest allowed valence, counting its aromatic bonds as single and its implicit H) must get
     * exactly one double bond among its aromatic bonds; the rest become single. A perfect matching of these atoms
     * over the aromatic bonds is searched by backtracking, the most constrained atom first.
     */
    static final class Kekulizer {
        private final int[][] cand;     // per atom: aromatic bond indices to other atoms that need a double bond
        private final int[] mate;       // per atom: matched bond index, -1 if none
        private final int[] other1, other2;
        private final boolean[] need;

        private Kekulizer(int n, int nb) {
            cand = new int[n][];
            mate = new int[n];
            other1 = new int[nb];
            other2 = new int[nb];
            need = new boolean[n];
        }

        /** @return the bond types with aromatic bonds made single or double; type 4 kept if no structure is found */
        static int[] bondTypes(Molecule m) {
            int n = m.getAtomCount();
            int nb = m.getBondCount();
            int[] types = new int[nb];
            boolean any = false;
            Map<MolBond, Integer> own = new IdentityHashMap<MolBond, Integer>();
            for (int i = 0; i < nb; i++) {
                types[i] = m.getBond(i).getType();
                any |= types[i] == 4;
                own.put(m.getBond(i), i);
            }
            if (!any) {
                return types;
            }
            Kekulizer k = new Kekulizer(n, nb);
            for (int i = 0; i < nb; i++) {
                k.other1[i] = m.indexOf(m.getBond(i).getAtom1());
                k.other2[i] = m.indexOf(m.getBond(i).getAtom2());
            }
            for (int i = 0; i < n; i++) {
                MolAtom a = m.getAtom(i);
                int used = a.getImplicitHcount();
                boolean arom = false;
                for (int j = 0; j < a.getBondCount(); j++) {
                    Integer b = own.get(a.getBond(j));
                    if (b != null) {
                        int t = types[b];
                        arom |= t == 4;
                        used += t == 2 || t == 3 ? t : 1;
                    }
                }
                if (arom) {
                    for (int v : PeriodicSystem.getValences(a.getAtno() - a.getCharge())) {
                        if (v >= used) {
                            k.need[i] = v > used;
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i < n; i++) {
                k.mate[i] = -1;
                if (!k.need[i]) {
                    continue;
                }
                MolAtom a = m.getAtom(i);
                List<Integer> c = new ArrayList<Integer>();
                for (int j = 0; j < a.getBondCount(); j++) {
                    Integer b = own.get(a.getBond(j));
                    if (b != null && types[b] == 4 && k.need[k.other(b, i)]) {
                        c.add(b);
                    }
                }
                k.cand[i] = new int[c.size()];
                for (int j = 0; j < c.size(); j++) {
                    k.cand[i][j] = c.get(j);
                }
            }
            if (!k.match()) {
                return types;
            }
            for (int i = 0; i < nb; i++) {
                if (types[i] == 4) {
                    int a1 = k.other1[i];
                    types[i] = k.need[a1] && k.mate[a1] == i ? 2 : 1;
                }
            }
            return types;
        }

        private int other(int b, int atom) {
            return other1[b] == atom ? other2[b] : other1[b];
        }

        private boolean match() {
            int best = -1;
            int bestCount = Integer.MAX_VALUE;
            for (int i = 0; i < need.length; i++) {
                if (need[i] && mate[i] < 0) {
                    int c = 0;
                    for (int b : cand[i]) {
                        if (mate[other(b, i)] < 0) {
                            c++;
                        }
                    }
                    if (c == 0) {
                        return false;
                    }
                    if (c < bestCount) {
                        best = i;
                        bestCount = c;
                    }
                }
            }
            if (best < 0) {
                return true;
            }
            for (int b : cand[best]) {
                int o = other(b, best);
                if (mate[o] < 0) {
                    mate[best] = b;
                    mate[o] = b;
                    if (match()) {
                        return true;
                    }
                    mate[best] = -1;
                    mate[o] = -1;
                }
            }
            return false;
        }
    }
}
