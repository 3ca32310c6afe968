/*
 * Checks that RigidAlignment moves a whole molecule onto four feature points that are exact rigid
 * moves of its atoms 0, 2, 3 and 5. Constraints are added before init and mapped after it. The
 * result is read from getCrd, while the Molecule's own coordinates stay as they were.
 */
package beldetia.marvin.modelling.alignment;

import static beldetia.marvin.modelling.alignment.TestMolecules.*;
import static org.junit.Assert.*;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class RigidAlignmentTest {

    @Test
    public void fitsTheMoleculeOntoMovedCopiesOfItsOwnAtoms() throws Exception {
        Molecule m = hexane();
        double[][] start = MolGeom.getCoordniates(m);
        int[] atoms = {0, 2, 3, 5};
        RigidAlignment ra = new RigidAlignment();
        for (int k = 0; k < atoms.length; k++) {
            ra.addConstraint(10 + k, moved(start[atoms[k]]));
        }
        ra.init(m);
        for (int k = 0; k < atoms.length; k++) {
            ra.map(atoms[k], 10 + k);
        }

        Status st = ra.findFirst();

        // The targets are an exact rotation and translation of the atoms, so the score is zero up
        // to rounding.
        assertEquals(0, st.getScore(), 1e-12);
        for (int i = 0; i < start.length; i++) {
            assertArrayEquals(moved(start[i]), ra.getCrd()[i], 1e-6); // every atom, mapped or not
        }
        assertArrayEquals(start[5], MolGeom.getCoordniates(m)[5], 0); // the molecule itself stays
    }
}
