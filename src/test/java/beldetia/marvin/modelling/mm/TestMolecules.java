/*
 * Holds small 3D molecules as compact strings, plus helpers for the force-field tests. parse turns
 * such a string into a Molecule, distort shifts its atoms reproducibly, distance and angle measure
 * it by 0-based atom index, and numericGradient differentiates a force field's energy by central
 * differences. The usual order in a test is parse, optionally distort, initialise a force field,
 * then compare its results.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Random;

/**
 * Small 3D test molecules (coordinates from Open Babel's --gen3d) in a compact form, and helpers of the force-field
 * tests.
 */
final class TestMolecules {

    static final String TOLUENE = "C 2.4901 -0.0086 -0.0122; C 0.9903 0.0027 -0.0013; C 0.2797 1.2087 0.0012;"
        + " C -1.1163 1.2064 0.0030; C -1.8131 -0.0005 0.0026; C -1.1146 -1.2065 0.0020; C 0.2812 -1.2056 0.0004;"
        + " H 2.8992 1.0069 0.0038; H 2.8561 -0.5037 -0.9175; H 2.8709 -0.5373 0.8674; H 0.8080 2.1594 0.0002;"
        + " H -1.6599 2.1474 0.0039; H -2.8996 -0.0012 0.0020; H -1.6567 -2.1482 0.0019; H 0.8147 -2.1535 -0.0009"
        + " | 1-2 1-8 1-9 1-10 2-3 2=7 3=4 3-11 4-5 4-12 5=6 5-13 6-7 6-14 7-15";

    static final String PROPENE = "C 0.9158 0.0308 -0.0453; C 2.2536 0.0659 -0.0069; C 3.0405 0.9228 0.9292;"
        + " H 0.3962 -0.6128 -0.7485; H 0.3101 0.6392 0.6194; H 2.8206 -0.5609 -0.6917; H 2.3963 1.5204 1.5821;"
        + " H 3.6793 1.6062 0.3616; H 3.6793 0.2971 1.5599 | 1=2 1-4 1-5 2-3 2-6 3-7 3-8 3-9";

    /** glycine zwitterion */
    static final String GLYCINE = "N+ 0.9484 0.0758 0.0625; C 2.4570 0.0552 0.0237; C 2.9551 -0.6498 -1.2583;"
        + " O 1.9713 -1.0393 -1.9630; O- 4.1926 -0.7305 -1.4087; H 0.5199 0.5194 0.8708; H 0.6569 -0.9043 -0.0661;"
        + " H 0.6560 0.4930 -0.8334; H 2.7863 -0.4787 0.9187; H 2.7856 1.0971 0.0521"
        + " | 1-2 1-6 1-7 1-8 2-3 2-9 2-10 3=4 3-5";

    static final String ETHANE = "C 1.0049 0.0932 -0.0362; C 2.5170 0.0932 -0.0362; H 0.6206 0.3182 0.9631;"
        + " H 0.6206 -0.8848 -0.3410; H 0.6206 0.8461 -0.7308; H 2.9013 -0.6597 0.6583; H 2.9013 1.0712 0.2685;"
        + " H 2.9013 -0.1319 -1.0356 | 1-2 1-3 1-4 1-5 2-6 2-7 2-8";

    /** N-methylacetamide */
    static final String NMA = "C 1.0392 -0.0550 -0.0886; C 2.5385 0.0612 -0.0995; O 3.1084 1.1418 -0.2015;"
        + " N 3.1870 -1.1465 0.0151; C 4.6262 -1.2470 0.0261; H 0.5981 0.9419 -0.1830; H 0.7051 -0.4982 0.8533;"
        + " H 0.7051 -0.6674 -0.9304; H 2.6432 -1.9957 0.0944; H 5.1037 -0.2684 -0.0653; H 4.9312 -1.8831 -0.8086;"
        + " H 4.9291 -1.7161 0.9656 | 1-2 1-6 1-7 1-8 2=3 2-4 4-5 4-9 5-10 5-11 5-12";

    /**
     * Private constructor: the class has only static members.
     */
    private TestMolecules() {
    }

    /**
     * @param s atoms "symbol[+|-] x y z" separated by ';', then '|' and the bonds "i-j" (single), "i=j" (double),
     *          1-based
     * @return the 3D molecule
     */
    static Molecule parse(String s) {
        // The regex escapes '|', which is otherwise alternation; a string with no '|' leaves only
        // parts[0], and the bond loop then fails on parts[1].
        String[] parts = s.split("\\|");
        Molecule m = new Molecule();
        for (String atom : parts[0].split(";")) {
            String[] f = atom.trim().split("\\s+");
            String sym = f[0];
            // A trailing sign sets the charge: "N+" gives 1 and "O-" gives -1; only one sign is
            // read, so charges are limited to -1, 0 and 1.
            int charge = sym.endsWith("+") ? 1 : sym.endsWith("-") ? -1 : 0;
            // The sign is cut off before the element lookup, so "N+" is looked up as "N".
            MolAtom a = new MolAtom(PeriodicSystem.findAtomicNumber(charge == 0 ? sym : sym.substring(0, sym.length() - 1)));
            a.setCharge(charge);
            a.setXYZ(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]));
            m.add(a);
        }
        for (String b : parts[1].trim().split("\\s+")) {
            // "3=4" splits into {"3", "4"} and gives order 2, while "3-4" gives order 1; the
            // numbers are 1-based and are turned into 0-based atom indices below.
            String[] ij = b.split("[-=]");
            m.add(new MolBond(m.getAtom(Integer.parseInt(ij[0]) - 1), m.getAtom(Integer.parseInt(ij[1]) - 1),
                b.contains("=") ? 2 : 1));
        }
        // Marks the molecule as 3D so consumers take the coordinates as spatial ones.
        m.setDim(3);
        return m;
    }

    /** Moves every atom by a random vector with coordinates in [-d, d]. */
    static Molecule distort(Molecule m, double d, long seed) {
        // A fixed seed gives the same displacements on every run; the values are drawn in x, y, z
        // order per atom, so atom order matters too.
        Random r = new Random(seed);
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // 2 * nextDouble() - 1 lies in [-1, 1); with d = 0.1 each coordinate moves by an
            // amount in [-0.1, 0.1).
            a.setXYZ(a.getX() + d * (2 * r.nextDouble() - 1), a.getY() + d * (2 * r.nextDouble() - 1),
                a.getZ() + d * (2 * r.nextDouble() - 1));
        }
        return m;
    }

    static double distance(Molecule m, int i, int j) {
        return MolGeom.distance(m.getAtom(i), m.getAtom(j));
    }

    /** @return the bond angle i-j-k in degrees */
    static double angle(Molecule m, int i, int j, int k) {
        // j is the vertex; the angle comes from MolGeom in radians and is converted.
        return Math.toDegrees(MolGeom.getAngle(i, j, k, MolGeom.getCoordniates(m)));
    }

    /** @return the central difference gradient of the force field's energy at its current variables */
    static double[] numericGradient(ForceField ff) {
        // Working on a copy leaves the force field's own array untouched, and each setVariables
        // call below gets a fresh copy again.
        double[] x = ff.getVariables().clone();
        double[] g = new double[x.length];
        // The central difference error shrinks with h squared, while round-off in e1 - e2 grows as
        // h shrinks; 1e-5 balances the two for energies of tens of kcal/mol.
        double h = 1e-5;
        for (int i = 0; i < x.length; i++) {
            double x0 = x[i];
            x[i] = x0 + h;
            ff.setVariables(x.clone());
            double e1 = ff.getEnergy();
            x[i] = x0 - h;
            ff.setVariables(x.clone());
            double e2 = ff.getEnergy();
            // Restoring the coordinate before the next index makes each derivative vary one
            // coordinate alone.
            x[i] = x0;
            // Example: e1 = 10.00002 and e2 = 9.99998 give 0.00004 / 2e-5 = 2.
            g[i] = (e1 - e2) / (2 * h);
        }
        // Leaves the force field at the starting variables, so calls after this one see the
        // original geometry.
        ff.setVariables(x.clone());
        return g;
    }
}
