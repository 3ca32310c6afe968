package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Atom symbols of the molfile: element symbols, and "L" (list), "LP" (lone pair), "A" (any atom), "Q" (hetero
 * atom), "R#" (R-group, code 134), "D"/"T" (H isotopes, read only).
 */
final class Symbols {
    static final int RGROUP = 134;

    /** @return the molfile symbol of the atom code; "*" for a code without one */
    static String symbol(int atno) {
        switch (atno) {
        case MolAtom.LIST:
        case MolAtom.NOTLIST:
            return "L";
        case MolAtom.LP:
            return "LP";
        case MolAtom.ANY:
            return "A";
        case MolAtom.HETERO:
            return "Q";
        case RGROUP:
            return "R#";
        default:
            String s = PeriodicSystem.getSymbol(atno);
            return s == null ? "*" : s;
        }
    }

    /** @return the atom code of a molfile symbol ("D" and "T" give 1), or -1 if unknown */
    static int atno(String symbol) {
        switch (symbol) {
        case "L":
            return MolAtom.LIST;
        case "LP":
            return MolAtom.LP;
        case "A":
            return MolAtom.ANY;
        case "Q":
            return MolAtom.HETERO;
        case "R":
        case "R#":
            return RGROUP;
        case "D":
        case "T":
            return 1;
        default:
            return PeriodicSystem.findAtomicNumber(symbol);
        }
    }
}
