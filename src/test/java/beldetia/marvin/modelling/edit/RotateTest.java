/*
 * Checks that Rotate.rotate turns atoms about the axis through two points by the right-hand rule,
 * and that it rejects an axis whose two points coincide.
 */
package beldetia.marvin.modelling.edit;

import static org.junit.Assert.*;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class RotateTest {

    @Test
    public void turnsEveryAtomAboutTheAxisByTheRightHandRule() {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6);
        a.setXYZ(2, 1, 5);
        m.add(a);

        // axis parallel to z through (1, 1): (2, 1) goes a quarter turn counterclockwise
        Rotate.rotate(m, new DPoint3(1, 1, 0), new DPoint3(1, 1, 2), Math.PI / 2);

        // Relative to the axis the atom sits at (1, 0); a quarter turn about +z takes it to (0,
        // 1), which is (1, 2), and z stays 5.
        assertArrayEquals(new double[] {1, 2, 5}, new double[] {a.getX(), a.getY(), a.getZ()}, 1e-12);
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAnAxisOfOnePoint() {
        Molecule m = new Molecule();
        m.add(new MolAtom(6));
        // The two points are equal, so there is no axis direction.
        Rotate.rotate(m, new DPoint3(1, 1, 0), new DPoint3(1, 1, 0), 1.0);
    }
}
