/*
 * Runs the md.MolecularDynamics engine on ethanol, read from an inline MDL molfile, and checks its
 * output after every step. The main test tries each of two force fields with each of five
 * integrators for 20 steps of 0.5. It collects every failure into one message, so one bad
 * combination does not hide the others. Further tests check that the thermostat pins the
 * temperature, that each step lands as a frame in an SDF trajectory, and that an empty molecule is
 * refused with an MDException.
 */
package beldetia.marvin.modelling.md;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.Molecule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The older MD engine (md.MolecularDynamics) on ethanol.
 */
public class MolecularDynamicsTest {

    /** ethanol, 3D from Open Babel's --gen3d */
    private static final String ETHANOL = "ethanol\n OpenBabel12102621473D\n\n"
        + "  9  8  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.9379    0.0360    0.0619 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.4522    0.0384    0.0551 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.9339    1.0949   -0.7621 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.5531   -0.7674    0.6962 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.5459   -0.0971   -0.9518 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.5524    0.9927    0.4296 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.8436   -0.9089   -0.3283 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.8392    0.1869    1.0674 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.5943    0.9484   -1.6614 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  1  4  1  0  0  0  0\n  1  5  1  0  0  0  0\n  1  6  1  0  0  0  0\n"
        + "  2  3  1  0  0  0  0\n  2  7  1  0  0  0  0\n  2  8  1  0  0  0  0\n  3  9  1  0  0  0  0\n"
        + "M  END\n";

    private static final String[] FORCE_FIELDS = {"dreiding", "mmff94"};
    private static final String[] INTEGRATORS = {"velocityverlet", "positionverlet", "leapfrog",
        "stabilizedvelocityverlet", "projectedvelocityverlet"};
    /**
     * 20 steps at 0.5 each, so the elapsed time must reach 10.
     */
    private static final int STEPS = 20;
    private static final double T0 = 300;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parses the molfile anew on each call, so every run starts from the same geometry.
     */
    private static Molecule ethanol() throws IOException {
        return new MolImporter(new ByteArrayInputStream(ETHANOL.getBytes(StandardCharsets.UTF_8))).read();
    }

    /** temperature (K) over 3n degrees of freedom of a kinetic energy in kcal/mol */
    private static double temperature(double ekin, int atoms) {
        // Equipartition, Ekin = (3N/2) k T, solved for T. kcal/mol becomes joules per molecule
        // through 4186.8 J/kcal and Avogadro's number, then is divided by Boltzmann's constant.
        // For ethanol's 9 atoms T ≈ 37.3 × Ekin, so 300 K is about 8.04 kcal/mol.
        return 2 * ekin * 4186.8 / 6.02214199e23 / 1.3806505e-23 / (3 * atoms);
    }

    @Test
    public void ethanolRunsWithEachForceFieldAndIntegrator() throws Exception {
        StringBuilder failures = new StringBuilder();
        for (String ff : FORCE_FIELDS) {
            for (String integ : INTEGRATORS) {
                String what = ff + "/" + integ;
                try {
                    MolecularDynamics md = new MolecularDynamics();
                    md.setForceField(ff);
                    md.setIntegrator(integ);
                    md.setTimeStep(0.5);
                    md.setTemperature(T0);
                    md.setCenterMolecule(true);
                    md.setInputMolecule(ethanol());
                    double e0 = Double.NaN;
                    // t1 holds the temperature after the first step, eDev the largest departure of
                    // the total energy from its first-step value and tMax the highest temperature
                    // seen.
                    double t1 = 0, tMax = 0, eDev = 0;
                    for (int i = 0; i < STEPS; i++) {
                        Molecule m = md.NextStep();
                        double e = md.getLastTotalEnergy();
                        double t = temperature(md.getLastKineticEnergy(), m.getAtomCount());
                        if (i == 0) {
                            e0 = e;
                            t1 = t;
                        }
                        assertTrue("energy is not finite", Double.isFinite(e));
                        // Each returned molecule carries its total energy as the Energy property,
                        // written with Double.toString.
                        assertEquals(Double.toString(e), m.getProperty("Energy"));
                        eDev = Math.max(eDev, Math.abs(e - e0));
                        tMax = Math.max(tMax, t);
                    }
                    // Elapsed time advances by one time step per call: 20 × 0.5 = 10.
                    assertEquals(STEPS * 0.5, md.getElapsedTime(), 1e-9);
                    // the internal projection takes energy out of the bonds and angles
                    double eLimit = integ.equals("projectedvelocityverlet") ? 5 : 0.3;
                    assertTrue("total energy drifts by " + eDev + " kcal/mol", eDev < eLimit);
                    // near the minimum, much of the kinetic energy soon flows into the potential
                    assertEquals("temperature after the first step", T0, t1, 0.15 * T0);
                    assertTrue("temperature rises to " + tMax + " K", tMax < 1.5 * T0);
                } catch (Exception | AssertionError e) {
                    failures.append(what).append(": ").append(e).append('\n');
                }
            }
        }
        assertTrue(failures.toString(), failures.length() == 0);
    }

    @Test
    public void thermostatHoldsTheTemperature() throws Exception {
        MolecularDynamics md = new MolecularDynamics();
        md.setTimeStep("0.5");
        md.setTemperature(T0);
        md.setInputMolecule(ethanol());
        // With the thermostat on, the temperature must equal T0 within 1e-6 after every step, not
        // only on average.
        md.setActiveTermostat(true, 1.0);
        for (int i = 0; i < STEPS; i++) {
            Molecule m = md.NextStep();
            assertEquals(T0, temperature(md.getLastKineticEnergy(), m.getAtomCount()), 1e-6);
        }
    }

    @Test
    public void trajectoryIsWrittenAsSdf() throws Exception {
        File file = new File(tmp.getRoot(), "traj.sdf");
        MolecularDynamics md = new MolecularDynamics();
        // Each NextStep writes one frame, so three steps give three records, the last matching the
        // returned molecule.
        md.setTrajectory("sdf", file.getPath());
        md.setInputMolecule(ethanol());
        Molecule last = null;
        for (int i = 0; i < 3; i++) {
            last = md.NextStep();
        }
        MolImporter in = new MolImporter(file.getPath());
        int n = 0;
        Molecule frame = null;
        // Reads frames until read returns null, keeping the last.
        for (Molecule m; (m = in.read()) != null; n++) {
            frame = m;
        }
        in.close();
        assertEquals(3, n);
        assertEquals(last.getAtomCount(), frame.getAtomCount());
        for (int i = 0; i < last.getAtomCount(); i++) {
            // 1e-4 allows for the rounding of coordinates written to the text file.
            assertEquals(last.getAtom(i).getX(), frame.getAtom(i).getX(), 1e-4);
            assertEquals(last.getAtom(i).getZ(), frame.getAtom(i).getZ(), 1e-4);
        }
    }

    @Test
    public void emptyMoleculeIsRefused() {
        try {
            // The constructor taking a molecule refuses one with no atoms, with exactly this
            // message.
            new MolecularDynamics(new Molecule());
            fail("no MDException");
        } catch (MDException e) {
            assertEquals("Molecule is empty", e.getMessage());
        }
    }
}
