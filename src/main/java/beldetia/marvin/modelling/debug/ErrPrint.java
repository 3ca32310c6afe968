/*
 * Debug helpers that print molecules, arrays and atom lists. Labels and numeric rows go to
 * standard error, while molecules are exported as SDF text to standard output. Numbers are
 * right-aligned to fixed widths through int2Str and nDigit so that rows line up.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.util.StringConversionUtility;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * <p>This class prints content of the molecules out to the screen when
 * debugging is needed.</p>
 */
public class ErrPrint {

    public static void errPrint(Molecule m) {
        errPrint(null, m);
    }

    public static void errPrint(Molecule m, double[][] coords) {
        errPrint(null, m, coords);
    }

    public static void errPrint(String msg, Molecule m) {
        errPrint(msg, m, null);
    }

    /**
     * Incremented on every molecule print and shown in brackets, so successive dumps can be told
     * apart in the error stream.
     */
    static int molID = 0;
    public static void errPrint(String msg, Molecule m, double[][] coords) {
        Object mee = null;
        String str = null;

        molID++;
        if (msg != null)
            System.err.println(msg + "[" + molID + "]");

        else
            System.err.println("[" + molID + "]");

        // Coordinates are written onto a clone, leaving the caller's molecule unchanged; row i
        // sets atom i, so coords must not have more rows than the molecule has atoms.
        if (coords != null) {
            m = m.cloneMolecule();
            setMolCoordinates(m, coords);
        }
        // Export failures are reported by their message on standard error instead of being thrown.
        try {
            str = m.exportToFormat("sdf");

            System.out.print(str);
        } catch (Exception iex) {
            System.err.println(iex.getMessage());
        }
    }

    public static void setMolCoordinates(Molecule m, double[][] coords) {
        int i;
        DPoint3 p = new DPoint3();

        // Only the first three columns of each row are read, as x, y and z.
        for (i = 0; i < coords.length; i++) {
            p.x = coords[i][0];
            p.y = coords[i][1];
            p.z = coords[i][2];
            m.getAtom(i).setLocation(p);
        }
    }

    public static void errPrint(int[] a) {
        errPrint(null, a);
    }

    public static void errPrint(String msg, int[] a) {
        int i;

        if (msg != null)
            System.err.println(msg);
        for (i = 0; i < a.length; i++)
            System.err.print(int2Str(4, a[i]));
        System.err.println();
    }

    public static void errPrint(double[] a) {
        errPrint(null, a);
    }

    public static void errPrint(String msg, double a[]) {
        int i;

        if (msg != null)
            System.err.println(msg);
        for (i = 0; i < a.length; i++)
            System.err.print(" " + double2Str(9, a[i]));
        System.err.println();
    }

    public static void errPrintAtomList(int[] a) {
        errPrintAtomList(null, a);
    }

    public static void errPrintAtomList(String msg, int[] a) {
        int i;

        if (msg != null)
            System.err.println(msg);
        // Indices are printed one-based: the array {0, 4} prints as "   1   5".
        for (i = 0; i < a.length; i++)
            System.err.print(int2Str(4, a[i] + 1));
        System.err.println();
    }

    /**
     * Left-pads with spaces up to the width and never truncates: int2Str(4, 7) gives "   7", while
     * 12345 stays five characters.
     */
    public static String int2Str(int nreqdigits, int i) {
        String str;

        str = new String(String.valueOf(i));
        while (str.length() < nreqdigits)
            str = " " + str;
        return str;
    }

    public static String double2Str(int nreqdigits, double d) {
        String str;

        str = String.valueOf(d);
        while (str.length() < nreqdigits)
            str = " " + str;
        // Width 9 keeps five decimals, so 3.14159265 is printed as "  3.14159".
        return nDigit(d, nreqdigits, nreqdigits - 4);
    }

    public static void errPrint(String[] s) {
        for (String x : s) {
            System.err.print(x + " ");
        }
        System.err.println();
    }

    public static void errPrint(String msg, String[] s) {
        if (msg != null) {
            System.err.println(msg);
        }
        for (String x : s) {
            System.err.print(x + " ");
        }
        System.err.println();
    }

    public static void errPrintAtomList(String msg, java.util.BitSet bs) {
        String str = StringConversionUtility.bitSetToString(bs);
        System.err.println(msg + ": " + str);
    }

    /**
     * Rounds the value to the given number of decimals and left-pads it with
     * spaces to the given width.
     */
    public static String nDigit(double val, int n, int nAfterDec) {
        String startStr = "";
        int i = 1, m;
        double sf = 0, df = 0;
        double r = 0;
        String str = "";

        // i becomes 10 to the power nAfterDec; for nAfterDec = 2, i = 100 and 2.346 becomes
        // round(234.6)/100 = 2.35.
        for (int j = 0; j < nAfterDec; j++) {
            m = 10;
            i *= m;
        }
        df = (double)1.0 / (double)i;

        if (i > 0) {
            r = Math.round(val * i); // round after a certain number of digits
            sf = r / i;
            str = Double.toString(sf);
        } else {
            r = Math.round(val);
            i = (int)r;

            str = Integer.toString(i);
        }
        // Padding only widens the string; a result longer than n is returned as is.
        while (str.length() < n) {
            str = " " + str;
        }
        return str;
    }
}
