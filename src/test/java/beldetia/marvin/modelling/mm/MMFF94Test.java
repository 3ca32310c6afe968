/*
 * Checks the MMFF94 force field in three ways: total energies of small parsed molecules against
 * fixed reference values, analytic gradients against finite differences at randomly distorted
 * geometries, and the constrained optimization that lets only chosen atoms move. Each energy check
 * builds a new force field, initialises it on a molecule parsed from the compact strings, and
 * reads the energy at the given coordinates without minimizing. Parsing, distortion, measuring and
 * the numeric gradient come from TestMolecules through the static import.
 */
package beldetia.marvin.modelling.mm;

import static beldetia.marvin.modelling.mm.TestMolecules.*;
import static org.junit.Assert.*;

import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * MMFF94 energies against Open Babel 3.1.1 ({@code obenergy -ff MMFF94}) at the same coordinates, gradients against
 * central differences, and the constrained MMFF94 optimization.
 */
public class MMFF94Test {

    /** methyl benzoate: the C-O bond (CDK's table carries wrong values) and the aryl-C(=O) bond, which is of bond
     *  type 1 for its charge increment too */
    static final String METHYL_BENZOATE = "C 1.0887 0.0307 -1.2368; O 2.5751 -0.0396 -1.2936; C 3.0711 0.9877 -0.5560;"
        + " O 2.4734 1.9166 -0.0332; C 4.5613 0.9350 -0.6439; C 5.2640 -0.3267 -0.8497; C 6.6109 -0.2601 -0.8993;"
        + " C 7.3979 0.9291 -0.8581; C 6.7470 2.1411 -0.7414; C 5.3465 2.1337 -0.5824; H 0.7631 -0.9272 -1.7150;"
        + " H 0.7331 0.8310 -1.8910; H 0.7656 0.0992 -0.1807; H 4.7222 -1.2097 -0.8339; H 7.1330 -1.2250 -1.0570;"
        + " H 8.4184 0.8506 -0.9716; H 7.2410 3.0364 -0.6663; H 4.7854 3.0482 -0.4814"
        + " | 1-2 1-11 1-12 1-13 2-3 3=4 3-5 5-6 5=10 6=7 6-14 7-8 7-15 8=9 8-16 9-10 9-17 10-18";

    /** slightly bent allene: a linear centre */
    static final String ALLENE = "C 1.0137 0.0528 0.0903; C 2.3370 0.0769 0.0747; C 3.5819 0.0654 0.1000;"
        + " H 0.5179 0.9862 0.0709; H 0.4622 -0.9274 0.0725; H 4.1815 -0.9472 -0.1258; H 4.1737 1.0244 0.2995"
        + " | 1=2 1-4 1-5 2=3 3-6 3-7";

    /** tetrafluoroethylene: F-C-F bend force constant from the empirical rule */
    static final String C2F4 = "F 1.0090 -0.0199 0.1110; C 2.3345 -0.0459 0.0444; F 2.9936 0.6347 1.0205;"
        + " C 3.0167 -0.6607 -0.8844; F 2.2637 -1.4156 -1.7592; F 4.2801 -0.7273 -0.8881 | 1-2 2-3 2=4 4-5 4-6";

    /** furfural: torsions about the aromatic and the aryl-C=O bonds from the empirical rule */
    static final String FURFURAL = "C 1.0744 -0.7725 -0.0029; C 1.0807 0.6429 -0.0017; C -0.2384 1.0312 -0.0102;"
        + " O -1.0549 -0.0550 -0.0165; C -0.2507 -1.1605 -0.0120; C -0.8662 -2.4592 -0.0173; O -0.2584 -3.5273 -0.0144;"
        + " H 1.9248 -1.4410 0.0023; H 1.9399 1.2990 0.0046; H -0.7362 1.9912 -0.0129; H -1.9696 -2.4524 -0.0244"
        + " | 1-2 1=5 1-8 2=3 2-9 3-4 3-10 4-5 5-6 6=7 6-11";

    /**
     * A new MMFF94 per call, so no typing or parameters from an earlier molecule are reused; init
     * is called before getEnergy on the same instance.
     */
    private static double energy(String molecule) {
        MMFF94 ff = new MMFF94();
        ff.init(parse(molecule));
        return ff.getEnergy();
    }

    @Test
    public void energiesMatchOpenBabel() {
        // The 0.01 tolerance is absolute in kcal/mol; for methyl benzoate at 44.63 it allows about
        // 0.02 percent.
        assertEquals("amide", -24.26141, energy(NMA), 0.01);
        assertEquals("aromatic ring", 18.48348, energy(TOLUENE), 0.01);
        assertEquals("charged groups", -11.16507, energy(GLYCINE), 0.01);
        assertEquals("ester on an aromatic ring", 44.63041, energy(METHYL_BENZOATE), 0.01);
    }

    @Test
    public void parametersMissingFromTheTablesFollowTheRules() {
        assertEquals("linear bend", 5.89946, energy(ALLENE), 0.01);
        assertEquals("empirical bend force constant", 13.88273, energy(C2F4), 0.01);
        assertEquals("empirical torsions", 18.18387, energy(FURFURAL), 0.01);
    }

    @Test
    public void gradientsMatchNumericDerivatives() {
        // ALLENE is included so the linear-bend term's derivative is checked as well as the
        // ordinary terms.
        for (String s : new String[] {NMA, TOLUENE, GLYCINE, ALLENE}) {
            MMFF94 ff = new MMFF94();
            // Each coordinate is shifted by up to 0.1 with seed 3, so the geometry is off its
            // minimum and the gradient is nonzero, yet the same in every run.
            ff.init(distort(parse(s), 0.1, 3));
            // Cloned because numericGradient calls setVariables and getEnergy many times; the copy
            // keeps the values read at the distorted geometry.
            double[] g = ff.getForceFieldGradient().clone();
            double[] n = numericGradient(ff);
            for (int i = 0; i < g.length; i++) {
                // The tolerance is 1e-4 when the numeric derivative is at most 1 and relative
                // above that; for n[i] = 250 it is 0.025.
                assertEquals("dE/dx " + i, n[i], g[i], 1e-4 * Math.max(1, Math.abs(n[i])));
            }
        }
    }

    @Test
    public void optimizeWithMMFFMovesOnlyTheCore() {
        Molecule m = parse(NMA);
        // Removing from the last index down to 5 keeps indices 0 to 4 unchanged; removing upwards
        // would shift the later atoms onto lower indices.
        for (int i = m.getAtomCount() - 1; i >= 5; i--) {
            m.removeAtom(i); // heavy atoms only: C C O N C
        }
        MolAtom methyl = m.getAtom(4);
        // Only the N-methyl carbon is pushed, by (0.3, -0.2, 0.2), so the optimizer has a strain
        // to relax.
        methyl.setXYZ(methyl.getX() + 0.3, methyl.getY() - 0.2, methyl.getZ() + 0.2);
        MolAtom[] atoms = new MolAtom[5];
        for (int i = 0; i < 5; i++) {
            atoms[i] = m.getAtom(i);
        }
        double[][] before = MolGeom.getCoordniates(m);

        // Index 4 is the only atom allowed to move; the checks below expect indices 0 to 3 to stay
        // exactly where they were.
        ConstrainedFF.optimizeWithMMFF(m, new int[] {4});

        assertEquals(5, m.getAtomCount());
        double[][] after = MolGeom.getCoordniates(m);
        for (int i = 0; i < 5; i++) {
            // Identity checks show that the optimization writes coordinates into the existing
            // atoms instead of replacing them.
            assertSame(atoms[i], m.getAtom(i));
        }
        for (int i = 0; i < 4; i++) {
            // Zero tolerance: the fixed atoms must not move even by rounding.
            assertArrayEquals(before[i], after[i], 0);
        }
        // After relaxing, the N to methyl C distance is expected within 0.02 of 1.436, and the
        // C-N-C angle at atom 3 within 4 degrees of 121.
        assertEquals(1.436, distance(m, 3, 4), 0.02);
        assertEquals(121, angle(m, 1, 3, 4), 4);
    }
}
