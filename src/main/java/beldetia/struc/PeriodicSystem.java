package beldetia.struc;

/**
 * Static element tables for H (1) .. Rn (86), indexed by atomic number. Values for other numbers (0, special atom
 * codes such as lists or pseudo atoms) are 0, null or an empty list.
 * <ul>
 * <li>masses: IUPAC standard atomic weights (conventional values); mass number of the longest-lived isotope for
 *     Tc, Pm, Po, At, Rn;</li>
 * <li>covalent radii: Cordero et al., Dalton Trans. 2008 (C sp3, low-spin Mn, Fe, Co);</li>
 * <li>atomic radii: Slater, J. Chem. Phys. 1964; the covalent radius where Slater gives none (noble gases, At);</li>
 * <li>van der Waals radii: Bondi 1964, Mantina et al. 2009 for other main group elements, Blue Obelisk
 *     elements.xml for the transition metals and lanthanides (2.0 where none of them gives a value);</li>
 * <li>valences: the allowed valences in ascending order (empty for transition metals: no implicit H).</li>
 * </ul>
 * Radii in &Aring;, masses in amu.
 */
public final class PeriodicSystem {

    private static final String[] SYMBOLS = {null,
        "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca",
        "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
        "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr",
        "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn",
        "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
        "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb",
        "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg",
        "Tl", "Pb", "Bi", "Po", "At", "Rn"};

    private static final double[] MASSES = {0,
        1.008, 4.0026, 6.94, 9.0122, 10.81, 12.011, 14.007, 15.999, 18.998, 20.180,
        22.990, 24.305, 26.982, 28.085, 30.974, 32.06, 35.45, 39.948, 39.098, 40.078,
        44.956, 47.867, 50.942, 51.996, 54.938, 55.845, 58.933, 58.693, 63.546, 65.38,
        69.723, 72.630, 74.922, 78.971, 79.904, 83.798, 85.468, 87.62, 88.906, 91.224,
        92.906, 95.95, 98, 101.07, 102.91, 106.42, 107.87, 112.41, 114.82, 118.71,
        121.76, 127.60, 126.90, 131.29, 132.91, 137.33, 138.91, 140.12, 140.91, 144.24,
        145, 150.36, 151.96, 157.25, 158.93, 162.50, 164.93, 167.26, 168.93, 173.05,
        174.97, 178.49, 180.95, 183.84, 186.21, 190.23, 192.22, 195.08, 196.97, 200.59,
        204.38, 207.2, 208.98, 209, 210, 222};

    private static final double[] COVALENT_RADII = {0,
        0.31, 0.28, 1.28, 0.96, 0.84, 0.76, 0.71, 0.66, 0.57, 0.58,
        1.66, 1.41, 1.21, 1.11, 1.07, 1.05, 1.02, 1.06, 2.03, 1.76,
        1.70, 1.60, 1.53, 1.39, 1.39, 1.32, 1.26, 1.24, 1.32, 1.22,
        1.22, 1.20, 1.19, 1.20, 1.20, 1.16, 2.20, 1.95, 1.90, 1.75,
        1.64, 1.54, 1.47, 1.46, 1.42, 1.39, 1.45, 1.44, 1.42, 1.39,
        1.39, 1.38, 1.39, 1.40, 2.44, 2.15, 2.07, 2.04, 2.03, 2.01,
        1.99, 1.98, 1.98, 1.96, 1.94, 1.92, 1.92, 1.89, 1.90, 1.87,
        1.87, 1.75, 1.70, 1.62, 1.51, 1.44, 1.41, 1.36, 1.36, 1.32,
        1.45, 1.46, 1.48, 1.40, 1.50, 1.50};

    private static final double[] ATOMIC_RADII = {0,
        0.25, 0.28, 1.45, 1.05, 0.85, 0.70, 0.65, 0.60, 0.50, 0.58,
        1.80, 1.50, 1.25, 1.10, 1.00, 1.00, 1.00, 1.06, 2.20, 1.80,
        1.60, 1.40, 1.35, 1.40, 1.40, 1.40, 1.35, 1.35, 1.35, 1.35,
        1.30, 1.25, 1.15, 1.15, 1.15, 1.16, 2.35, 2.00, 1.80, 1.55,
        1.45, 1.45, 1.35, 1.30, 1.35, 1.40, 1.60, 1.55, 1.55, 1.45,
        1.45, 1.40, 1.40, 1.40, 2.60, 2.15, 1.95, 1.85, 1.85, 1.85,
        1.85, 1.85, 1.85, 1.80, 1.75, 1.75, 1.75, 1.75, 1.75, 1.75,
        1.75, 1.55, 1.45, 1.35, 1.35, 1.30, 1.35, 1.35, 1.35, 1.50,
        1.90, 1.80, 1.60, 1.90, 1.50, 1.50};

    private static final double[] VDW_RADII = {0,
        1.20, 1.40, 1.82, 1.53, 1.92, 1.70, 1.55, 1.52, 1.47, 1.54,
        2.27, 1.73, 1.84, 2.10, 1.80, 1.80, 1.75, 1.88, 2.75, 2.31,
        2.30, 2.15, 2.05, 2.05, 2.05, 2.05, 2.00, 1.63, 1.40, 1.39,
        1.87, 2.11, 1.85, 1.90, 1.85, 2.02, 3.03, 2.49, 2.40, 2.30,
        2.15, 2.10, 2.05, 2.05, 2.00, 1.63, 1.72, 1.58, 1.93, 2.17,
        2.06, 2.06, 1.98, 2.16, 3.43, 2.68, 2.50, 2.48, 2.47, 2.45,
        2.43, 2.42, 2.40, 2.38, 2.37, 2.35, 2.33, 2.32, 2.30, 2.28,
        2.27, 2.25, 2.20, 2.10, 2.05, 2.00, 2.00, 1.75, 1.66, 1.55,
        1.96, 2.02, 2.07, 1.97, 2.02, 2.20};

    private static final int[] NONE = {};
    private static final int[] V0 = {0}, V1 = {1}, V2 = {2}, V3 = {3}, V4 = {4};
    private static final int[] V13 = {1, 3}, V24 = {2, 4}, V35 = {3, 5}, V246 = {2, 4, 6}, V1357 = {1, 3, 5, 7};

    private static final int[][] VALENCES = {NONE,
        V1, V0, V1, V2, V3, V4, V3, V2, V1, V0,
        V1, V2, V3, V4, V35, V246, V1357, V0, V1, V2,
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, V2,
        V3, V4, V35, V246, V1357, V0, V1, V2, NONE, NONE,
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, V2, V3, V24,
        V35, V246, V1357, V0, V1, V2, NONE, NONE, NONE, NONE,
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
        NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, V2,
        V13, V24, V35, V246, V1357, V0};

    private static boolean isElement(int atno) {
        return atno > 0 && atno < SYMBOLS.length;
    }

    /** @return the element symbol, or null if atno is not an element of the table */
    public static String getSymbol(int atno) {
        return isElement(atno) ? SYMBOLS[atno] : null;
    }

    /** @return the atomic number of the element symbol (case sensitive, e.g. "Cl"), or -1 if unknown */
    public static int findAtomicNumber(String symbol) {
        for (int i = 1; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i].equals(symbol)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the standard atomic weight in amu */
    public static double getMass(int atno) {
        return isElement(atno) ? MASSES[atno] : 0;
    }

    public static double getCovalentRadius(int atno) {
        return isElement(atno) ? COVALENT_RADII[atno] : 0;
    }

    public static double getAtomicRadius(int atno) {
        return isElement(atno) ? ATOMIC_RADII[atno] : 0;
    }

    public static double getVanDerWaalsRadius(int atno) {
        return isElement(atno) ? VDW_RADII[atno] : 0;
    }

    /** @return the allowed valences in ascending order (shared array: do not modify) */
    public static int[] getValences(int atno) {
        return isElement(atno) ? VALENCES[atno] : NONE;
    }
}
