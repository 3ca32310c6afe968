package beldetia.formats;

import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes an MDL molfile V2000 record, and for SDF the data items of the molecule's properties and "$$$$".
 * The program line holds the dimension ("2D", "3D", blank for 0D). Charges, radicals and isotopes go to
 * "M  CHG", "M  RAD" and "M  ISO" (charges also to the atom block), atom lists to "M  ALS".
 */
final class MolfileWriter {

    /**
     * @param sdf    add the data items and "$$$$"
     * @param kekule write aromatic bonds as single and double bonds where a Kekul&eacute; structure is found (else
     *               they stay type 4)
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

        int[] types = kekule ? kekuleTypes(m) : null;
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
     * @return the bond types with the aromatic bonds made single or double by CDK's Kekulization (the implicit H
     *         counts say which atoms need a double bond); type 4 kept if there is no Kekul&eacute; structure
     */
    private static int[] kekuleTypes(Molecule m) {
        IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int z = PeriodicSystem.getSymbol(a.getAtno()) == null ? 0 : a.getAtno();
            c.newAtom(z, a.getImplicitHcount()).setFormalCharge(a.getCharge());
        }
        int[] types = new int[m.getBondCount()];
        for (int i = 0; i < types.length; i++) {
            MolBond b = m.getBond(i);
            types[i] = b.getType();
            IBond cb = c.newBond(c.getAtom(m.indexOf(b.getAtom1())), c.getAtom(m.indexOf(b.getAtom2())),
                    types[i] == 2 ? IBond.Order.DOUBLE : types[i] == 3 ? IBond.Order.TRIPLE
                    : types[i] == 4 ? IBond.Order.UNSET : IBond.Order.SINGLE);
            if (types[i] == 4) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
        }
        try {
            Kekulization.kekulize(c);
        } catch (CDKException e) {
            return types;
        }
        for (int i = 0; i < types.length; i++) {
            if (types[i] == 4) {
                types[i] = c.getBond(i).getOrder() == IBond.Order.DOUBLE ? 2 : 1;
            }
        }
        return types;
    }
}
