/*
 * Tests MolecularDynamicsPlugin in the order a host drives it: setParameters from a Properties
 * object, then setMolecule, then run. The Plugin subclass keeps the molecule passed to
 * setInputMolecule, so a test can inspect what the plug-in made of its input, and chain builds
 * small 3D chains to feed it. The tests cover result types, force-field choice, the 2D-to-3D step
 * with hydrogens, refusal messages, the licence check on run, and the display's default animation.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

/**
 * The MD calculator plug-in driven as the host drives it: parameters, molecule, run.
 */
public class MolecularDynamicsPluginTest {

    /**
     * A 2D ethanol with heavy atoms only; after setMolecule it must be 3D with 9 atoms, the 3
     * heavy atoms plus 6 hydrogens.
     */
    private static final String ETHANOL_2D = "ethanol\n OpenBabel12102621592D\n\n"
        + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
        + "    1.7321    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.8660    0.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "   -0.0000   -0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n";

    /** the plug-in, keeping the molecule it hands to the MD engine */
    private static class Plugin extends MolecularDynamicsPlugin {
        Molecule input;

        @Override
        protected void setInputMolecule(Molecule molecule) throws PluginException {
            super.setInputMolecule(molecule);
            // Set only after super returns, so input holds only a molecule the plug-in accepted.
            input = molecule;
        }
    }

    private static Plugin plugin(String... params) throws PluginException {
        Properties p = new Properties();
        // Arguments are taken as key, value pairs; an odd count would read past the end of the
        // array.
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        Plugin plugin = new Plugin();
        plugin.setParameters(p);
        return plugin;
    }

    /** @return a 3D molecule of the atoms at the given x (y, z fixed), bonded in a chain from atom 0 to n-1 */
    private static Molecule chain(double y, int... atnos) {
        Molecule m = new Molecule();
        for (int i = 0; i < atnos.length; i++) {
            MolAtom a = new MolAtom(atnos[i]);
            // Bonded atoms are about 1.54 apart: sqrt(1.5² + 0.3² + 0.2²) = sqrt(2.38). The
            // alternating y and the rising z keep the chain off a straight line, and y moves a
            // whole chain, as the two-fragment test does with 5.
            a.setXYZ(1.5 * i, y + 0.3 * (i % 2), 0.2 * i);
            m.add(a);
            if (i > 0) {
                m.add(new MolBond(m.getAtom(i - 1), a));
            }
        }
        m.setDim(3);
        return m;
    }

    private static void assertRefused(Plugin plugin, Molecule m, String message) {
        try {
            plugin.setMolecule(m);
            fail("taken");
        } catch (PluginException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void takesParametersAndRefusesWrongType() throws PluginException {
        // The result types follow the comma-separated type parameter in order.
        assertArrayEquals(new Object[] {"structures", "count"},
                plugin("type", "structures,count", "stepno", "50", "temperature", "200").getResultTypes());
        try {
            plugin("type", "structure,energy");
            fail("wrong type taken");
        } catch (PluginException e) {
            // An unknown result type is refused at setParameters, and the message names it.
            assertTrue(e.getMessage(), e.getMessage().contains("energy"));
        }
    }

    @Test
    public void takes3DMoleculeIntoForceFieldOfParameters() throws PluginException {
        // C-Se: DREIDING (the default) has selenium, MMFF94 has not; InitMD builds the force field
        plugin().setMolecule(chain(0, 6, 34));
        try {
            plugin("forcefield", "mmff94").setMolecule(chain(0, 6, 34));
            fail("MMFF94 took selenium");
        } catch (PluginException e) {
            // The force field is built inside setMolecule, so the MMFF94 failure arrives as the
            // cause of the PluginException.
            assertEquals("MMFF initialization failed.", e.getCause().getMessage());
        }
    }

    @Test
    public void cleans2DMoleculeTo3DWithHydrogens() throws PluginException, IOException {
        Molecule m = new MolImporter(new ByteArrayInputStream(ETHANOL_2D.getBytes(StandardCharsets.UTF_8))).read();
        Plugin plugin = plugin();
        plugin.setMolecule(m);
        assertEquals(3, plugin.input.getDim());
        assertEquals(9, plugin.input.getAtomCount());
        double zRange = 0;
        for (int i = 0; i < 9; i++) {
            zRange = Math.max(zRange, Math.abs(plugin.input.getAtom(i).getZ() - plugin.input.getAtom(0).getZ()));
        }
        // Hydrogens placed out of the 2D plane are expected, so some atom must lie more than 0.5
        // from atom 0 in z.
        assertTrue("flat: " + zRange, zRange > 0.5);
    }

    @Test
    public void refusesReactionRgroupsAndFragmentsExceptWithMmff94() throws PluginException {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(chain(0, 6, 6), RxnMolecule.REACTANTS);
        rxn.addComponent(chain(0, 6, 8), RxnMolecule.PRODUCTS);
        assertRefused(plugin(), rxn, "Calculation result is not defined for reactions.");
        assertRefused(plugin(), chain(0, 6, 6, 134), "Calculation result is not defined for molecules with R-groups.");

        Molecule two = chain(0, 6, 6);
        two.fuse(chain(5, 6, 8));
        assertRefused(plugin(), two, "Calculation result is not defined for multi-fragment molecules.");
        // The same two-fragment molecule is accepted once MMFF94 is chosen.
        plugin("forcefield", "mmff94").setMolecule(two);
    }

    @Test
    public void runIsRefusedWithoutLicence() throws PluginException {
        Plugin plugin = plugin("stepno", "10");
        plugin.setMolecule(chain(0, 6, 6, 8));
        try {
            plugin.run();
            fail("ran without a licence");
        } catch (PluginException e) {
            // The molecule is accepted, so the refusal comes from run itself, at the licence
            // check.
            assertTrue(e.getMessage(), e.getMessage().startsWith("No licence for Conformation Plugin Group"));
        }
    }

    @Test
    public void displayAnimatesWhenNoDisplayParameter() {
        MolecularDynamicsPluginDisplay display = new MolecularDynamicsPluginDisplay();
        display.setParameters(new Properties());
        // With no display parameter set, the display defaults to animation.
        assertTrue(display.isAnimated());
    }
}
