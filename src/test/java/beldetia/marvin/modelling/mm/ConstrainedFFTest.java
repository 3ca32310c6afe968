/*
 * Checks ConstrainedFF.optimizeWithDreiding with a core of atom indices. In toluene, the methyl
 * carbon and its three hydrogens are taken from a distorted copy. After optimization every other
 * atom must keep its coordinates exactly, while the methyl group returns to DREIDING bond lengths
 * and near-tetrahedral angles.
 */
package beldetia.marvin.modelling.mm;

import static beldetia.marvin.modelling.mm.TestMolecules.*;
import static org.junit.Assert.*;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ConstrainedFFTest {

    @Test
    public void optimizeWithDreidingMovesOnlyTheCore() {
        Molecule m = parse(TOLUENE);
        int[] core = {0, 7, 8, 9}; // the methyl group
        Molecule methyl = distort(parse(TOLUENE), 0.3, 6);
        double[][] c = MolGeom.getCoordniates(m);
        for (int i : core) {
            c[i] = MolGeom.getCoordniates(methyl)[i];
        }
        MolGeom.putCoordinates(m, c);

        ConstrainedFF.optimizeWithDreiding(m, core, true);

        double[][] after = MolGeom.getCoordniates(m);
        for (int i = 1; i < 7; i++) {
            assertArrayEquals(c[i], after[i], 0);
        }
        for (int i = 10; i < 15; i++) {
            assertArrayEquals(c[i], after[i], 0);
        }
        assertEquals(1.46, distance(m, 0, 1), 0.03);
        for (int h = 7; h < 10; h++) {
            assertEquals(1.09, distance(m, 0, h), 0.01);
            assertEquals(109.5, angle(m, 1, 0, h), 4);
        }
    }
}
