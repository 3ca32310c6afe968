/*
 * Tests three parts of GaussianForceField: the input text written for a molecule and a coordinate
 * array, the parsing of energy and forces from log text, and the error when the Gaussian command
 * cannot be run. ions() builds a molecule with a -1 charge and a radical centre, so the charge and
 * multiplicity line differs from the neutral singlet "0 1".
 */
package beldetia.marvin.modelling.qm;

import static org.junit.Assert.*;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/** The Gaussian input, the reading of a Gaussian log, and a missing Gaussian program. */
public class GaussianForceFieldTest {

    /** hydroxide (O-, H) and a methylene radical with one unpaired electron (doublet C, H, H) */
    private static Molecule ions() {
        Molecule m = new Molecule();
        // Atomic numbers in order: O and H of the hydroxide, then C, H, H of the methylene.
        int[] atno = {8, 1, 6, 1, 1};
        for (int i = 0; i < atno.length; i++) {
            MolAtom a = new MolAtom(atno[i]);
            // The input test passes its own coordinates, so these only reach the program in the
            // last test.
            a.setXYZ(i, 0.5 * i, -i);
            m.add(a);
        }
        m.getAtom(0).setCharge(-1);
        // Radical value 2 on the carbon; together with the -1 charge the input is expected to read
        // "-1 2".
        m.getAtom(2).setRadical(2);
        m.add(new MolBond(m.getAtom(0), m.getAtom(1), 1));
        m.add(new MolBond(m.getAtom(2), m.getAtom(3), 1));
        m.add(new MolBond(m.getAtom(2), m.getAtom(4), 1));
        m.setDim(3);
        return m;
    }

    @Test
    public void inputHasRouteChargeMultiplicityAndAngstroms() {
        // Flat x, y, z per atom, 5 atoms and 15 values; the fifth atom (3.5, -0.9, 0.25) is the
        // one checked on line index 9.
        double[] crd = {0, 0, 0, 0.97, 0, 0, 3, 0, 0, 3.5, 0.9, 0, 3.5, -0.9, 0.25};
        // The -1 limit keeps trailing empty strings, so the blank line closing the input is
        // present at index 10.
        String[] lines = GaussianForceField.getInput(ions(), crd).split("\n", -1);
        assertEquals("# HF/3-21G Force NoSymm", lines[0]);
        assertEquals("", lines[1]);
        assertEquals("", lines[3]);
        assertEquals("-1 2", lines[4]);
        // Coordinates are written with eight decimals and split on whitespace, so column widths do
        // not matter.
        assertArrayEquals(new String[] {"O", "0.00000000", "0.00000000", "0.00000000"}, lines[5].split("\\s+"));
        assertArrayEquals(new String[] {"H", "3.50000000", "-0.90000000", "0.25000000"}, lines[9].split("\\s+"));
        assertEquals("", lines[10]);
    }

    @Test
    public void logGivesLastEnergyAndForcesInKcalAndAngstrom() {
        String table = " -------------------------------------------------------------------\n"
            + " Center     Atomic                   Forces (Hartrees/Bohr)\n"
            + " Number     Number              X              Y              Z\n"
            + " -------------------------------------------------------------------\n";
        // The log holds two SCF and force blocks; only the last one may be used, and the first
        // block's all-ones forces would give wrong values if it were read.
        String log = " SCF Done:  E(RHF) =  -75.0000000     A.U. after    9 cycles\n" + table
            + "      1        8           1.000000000    1.000000000    1.000000000\n"
            + "      2        1           1.000000000    1.000000000    1.000000000\n"
            + " -------------------------------------------------------------------\n"
            + " SCF Done:  E(RHF) =  -75.5853262     A.U. after    8 cycles\n" + table
            + "      1        8           0.010000000   -0.020000000    0.000000000\n"
            + "      2        1           0.000000000    0.000000000   -0.030000000\n"
            + " -------------------------------------------------------------------\n"
            + " Normal termination of Gaussian 16.\n";
        double[] g = new double[6];
        // The energy in hartree times 627.51 gives kcal/mol: -75.5853262 * 627.51 is about -47431.
        assertEquals(-75.5853262 * 627.51, GaussianForceField.readLog(log, g), 1e-6);
        double unit = 627.51 / 0.52918; // hartree/bohr to kcal/mol/A
        // The gradient is the negative force, so signs flip: a force of 0.01 gives -0.01 *
        // 1185.82, about -11.858.
        assertArrayEquals(new double[] {-0.01 * unit, 0.02 * unit, 0, 0, 0, 0.03 * unit}, g, 1e-9);
    }

    @Test
    public void missingProgramIsAClearError() {
        // gaussian.command names the program to start; this path cannot exist.
        System.setProperty("gaussian.command", "/nonexistent/g16");
        try {
            GaussianForceField ff = new GaussianForceField();
            ff.init(ions());
            // The exception may come from init or from getEnergy; both are inside the try.
            ff.getEnergy();
            fail("no error");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot run the Gaussian program \"/nonexistent/g16\""));
        } finally {
            // Cleared in finally so later tests in the same JVM do not inherit the bad command.
            System.clearProperty("gaussian.command");
        }
    }
}
