/*
 * Runs two calculations through CxnMoleculeAdapter on a distorted ethane: random coordinates, and
 * the DREIDING optimizer, once for energy only and once to optimize. Each run gets a fresh
 * molecule from distortedEthane, so both optimizer runs start from the same geometry. The checks
 * read the coordinates and energies of the returned MultipleConformerResult.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.linalg.V;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The random-coordinates and the DREIDING optimizer jobs through CxnMoleculeAdapter. */
public class CleanCalculationsTest {

    /** ethane, C 0-1, H 2-7 (Open Babel 3D), with one C-H bond stretched to 1.6 A and C-C to 1.8 A */
    private static Molecule distortedEthane() {
        double[][] x = {{1.0049, 0.0932, -0.0362}, {2.8170, 0.0932, -0.0362}, {0.6206, 0.3182, 0.9631},
            {0.6206, -0.8848, -0.3410}, {0.6206, 0.8461, -0.7308}, {3.2013, -0.6597, 0.6583},
            {3.2013, 1.0712, 0.2685}, {3.5013, -0.1319, -1.4356}};
        Molecule m = new Molecule();
        for (int i = 0; i < x.length; i++) {
            // Atoms 0 and 1 are carbon; atoms 2 to 7 are hydrogen.
            MolAtom a = new MolAtom(i < 2 ? 6 : 1);
            a.setXYZ(x[i][0], x[i][1], x[i][2]);
            m.add(a);
        }
        m.add(new MolBond(m.getAtom(0), m.getAtom(1)));
        for (int h = 2; h < 8; h++) {
            // H2 to H4 bond to C0, and H5 to H7 bond to C1.
            m.add(new MolBond(m.getAtom(h < 5 ? 0 : 1), m.getAtom(h)));
        }
        m.setDim(3);
        return m;
    }

    private static CleanSettings settings() {
        // An empty option string gives the default settings.
        return new CleanSettings(TextUtils.tokenizeOptions("", null));
    }

    @Test
    public void randomCoordinatesForEveryAtom() throws Exception {
        Molecule m = distortedEthane();
        MultipleConformerResult r = (MultipleConformerResult) new CxnMoleculeAdapter(
                new RandomCoordinatesCalculation()).invoke(new CxnMoleculeInput(m));
        double[][] c = r.getCoordinates(0);
        assertEquals(8, c.length);
        // The two carbons must not land on the same point.
        assertTrue(V.vectLen(c[0], c[1]) > 0);
        assertTrue(r.isEnergyAvailable());
    }

    @Test
    public void optimizerRelaxesDistortedEthaneAndLowersItsEnergy() throws Exception {
        // Energy only, to give the starting value compared below.
        OptimizerCalculation energy = new OptimizerCalculation(OptimizerCalculation.CALCULATE_ENERGY);
        energy.setCleanSettings(settings());
        MultipleConformerResult before = (MultipleConformerResult) new CxnMoleculeAdapter(energy)
                .invoke(new CxnMoleculeInput(distortedEthane()));

        OptimizerCalculation opt = new OptimizerCalculation(OptimizerCalculation.CALCULATE_OPTIMIZE);
        opt.setCleanSettings(settings());
        opt.setOptLimit(0.0005);
        MultipleConformerResult after = (MultipleConformerResult) new CxnMoleculeAdapter(opt)
                .invoke(new CxnMoleculeInput(distortedEthane()));

        double[][] c = after.getCoordinates(0);
        // DREIDING: C_3-C_3 0.77+0.77-0.01, C_3-H_ 0.77+0.33-0.01
        assertEquals(1.53, V.vectLen(c[0], c[1]), 0.02);
        // C1-H7 is the stretched C-H bond, starting at 1.57 A, and must relax to 1.09 A.
        assertEquals(1.09, V.vectLen(c[1], c[7]), 0.02);
        // The optimized energy must lie more than 10 below the starting energy.
        assertTrue(after.getEnergy(0) < before.getEnergy(0) - 10);
    }
}
