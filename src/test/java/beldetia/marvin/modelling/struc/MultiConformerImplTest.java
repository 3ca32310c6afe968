/*
 * Checks that sortByEnergy orders energies ascending and moves each conformer's coordinates with
 * its energy, including the duplicated values 1 and 3.
 */
package beldetia.marvin.modelling.struc;

import static org.junit.Assert.*;

import org.junit.Test;

public class MultiConformerImplTest {

    @Test
    public void sortByEnergyOrdersConformersAscending() {
        double[] energies = { 5, 1, 3, 1, 9, 0, 3 };
        double[][][] coords = new double[energies.length][][];
        for (int i = 0; i < coords.length; i++) {
            // Each conformer has one atom whose x equals its energy, so the later check sees
            // whether coordinates travelled with their energies.
            coords[i] = new double[][] { { energies[i], 0, 0 } };
        }
        MultiConformerImpl mc = new MultiConformerImpl();
        mc.setCoordinates(coords);
        mc.setEnergies(energies.clone());

        mc.sortByEnergy();

        assertArrayEquals(new double[] { 0, 1, 1, 3, 3, 5, 9 }, mc.getEnergies(), 0);
        for (int i = 0; i < energies.length; i++) {
            assertEquals(mc.getEnergies()[i], mc.getCoordinates(i)[0][0], 0);
        }
    }
}
