/*
 * Builds one Marvin XML document for a molecule as a single string: the name becomes the molecule
 * title, each property becomes a scalar in a property list, and then come the atoms and bonds in
 * index order. Atoms and bonds get one-based ids "a1" and "b1", and the bonds refer back to the
 * atom ids. A property list, atom array or bond array is left out when it would be empty. Names,
 * property keys and values, and element symbols go through escape before they are written.
 */
package beldetia.formats;

import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Writes one complete MRV (Marvin XML) document: {@code <cml><MDocument><MChemicalStruct><molecule>} with the
 * properties, the atoms (element, x3/y3/z3 in 3D, else x2/y2; charge, isotope, radical, atom map) and the bonds
 * (order 1, 2, 3 or A for aromatic; W/H for wedges).
 */
final class MrvWriter {

    static String write(Molecule m) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<cml>\n");
        sb.append("<MDocument>\n<MChemicalStruct>\n<molecule molID=\"m1\"");
        // A null or empty name gives no title attribute at all.
        if (m.getName() != null && !m.getName().isEmpty()) {
            sb.append(" title=\"").append(escape(m.getName())).append('"');
        }
        sb.append(">\n");
        String[] keys = m.properties().getKeys();
        if (keys.length > 0) {
            sb.append("<propertyList>\n");
            for (String k : keys) {
                MProp p = m.properties().get(k);
                String v = p.toString();
                // The key is used as both dictRef and title; a null string value becomes an empty
                // scalar.
                sb.append("<property dictRef=\"").append(escape(k)).append("\" title=\"").append(escape(k))
                        .append("\">\n<scalar>").append(escape(v == null ? "" : v)).append("</scalar>\n</property>\n");
            }
            sb.append("</propertyList>\n");
        }
        int n = m.getAtomCount();
        if (n > 0) {
            sb.append("<atomArray>\n");
            for (int i = 0; i < n; i++) {
                MolAtom a = m.getAtom(i);
                sb.append("<atom id=\"a").append(i + 1).append("\" elementType=\"")
                        .append(escape(Symbols.symbol(a.getAtno()))).append('"');
                // Only dimension 3 writes z, so 2D and 0D molecules both get x2/y2 and any z is
                // dropped; the doubles use Java's default form, e.g. 1.5 or 1.0E-5.
                if (m.getDim() == 3) {
                    sb.append(" x3=\"").append(a.getX()).append("\" y3=\"").append(a.getY()).append("\" z3=\"")
                            .append(a.getZ()).append('"');
                } else {
                    sb.append(" x2=\"").append(a.getX()).append("\" y2=\"").append(a.getY()).append('"');
                }
                if (a.getCharge() != 0) {
                    sb.append(" formalCharge=\"").append(a.getCharge()).append('"');
                }
                if (a.getMassno() != 0) {
                    sb.append(" isotope=\"").append(a.getMassno()).append('"');
                }
                if (a.getRadical() != 0) {
                    int r = a.getRadical();
                    // Radical 2 becomes monovalent and 1 becomes divalent1; any other non-zero
                    // value becomes divalent3.
                    sb.append(" radical=\"").append(r == 2 ? "monovalent" : r == 1 ? "divalent1" : "divalent3")
                            .append('"');
                }
                if (a.getAtomMap() != 0) {
                    sb.append(" mrvMap=\"").append(a.getAtomMap()).append('"');
                }
                sb.append("/>\n");
            }
            sb.append("</atomArray>\n");
        }
        int nb = m.getBondCount();
        if (nb > 0) {
            sb.append("<bondArray>\n");
            for (int i = 0; i < nb; i++) {
                MolBond b = m.getBond(i);
                int t = b.getType();
                // indexOf plus one reproduces the atom ids written above. Type 4 becomes "A" and
                // any other type is written as its number, e.g. 8 as "8".
                sb.append("<bond id=\"b").append(i + 1).append("\" atomRefs2=\"a").append(m.indexOf(b.getAtom1()) + 1)
                        .append(" a").append(m.indexOf(b.getAtom2()) + 1).append("\" order=\"")
                        .append(t == 4 ? "A" : Integer.toString(t)).append('"');
                // Only a single bond whose stereo bits are exactly UP or DOWN gets a bondStereo
                // child. Either-stereo (WAVY) and stereo on other bond types give a self-closing
                // bond.
                int w = b.getFlags() & MolBond.WAVY;
                if (t == 1 && (w == MolBond.UP || w == MolBond.DOWN)) {
                    sb.append(">\n<bondStereo>").append(w == MolBond.UP ? 'W' : 'H').append("</bondStereo>\n</bond>\n");
                } else {
                    sb.append("/>\n");
                }
            }
            sb.append("</bondArray>\n");
        }
        sb.append("</molecule>\n</MChemicalStruct>\n</MDocument>\n</cml>\n");
        return sb.toString();
    }

    /**
     * Replaces the four characters &, <, > and " with entities, e.g. A&B becomes A&amp;B.
     * Apostrophes are left unchanged, since every attribute here is double-quoted.
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
