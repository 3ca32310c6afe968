/*
 * Checks Mirror.mirror in its two forms: reflection through the plane of three given atoms, and
 * inversion of all atoms through their centroid. Coordinates are compared with exact values within
 * 1e-12.
 */
package beldetia.marvin.modelling.edit;

import static org.junit.Assert.*;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MirrorTest {

    private static Molecule atoms(double[][] xyz) {
        Molecule m = new Molecule();
        for (double[] p : xyz) {
            MolAtom a = new MolAtom(6);
            a.setXYZ(p[0], p[1], p[2]);
            m.add(a);
        }
        return m;
    }

    private static void assertAt(double[][] expected, Molecule m) {
        for (int i = 0; i < expected.length; i++) {
            MolAtom a = m.getAtom(i);
            assertArrayEquals("atom " + i, expected[i], new double[] {a.getX(), a.getY(), a.getZ()}, 1e-12);
        }
    }

    @Test
    public void reflectsThroughThePlaneOfThreeAtoms() {
        // the plane x + y = 2 through the first three atoms; atoms on both sides of it
        Molecule m = atoms(new double[][] {{2, 0, 0}, {0, 2, 0}, {1, 1, 3}, {3, 3, 1}, {0, 0, -2}});

        Mirror.mirror(m, new MolAtom[] {m.getAtom(0), m.getAtom(1), m.getAtom(2)});

        // Worked: (3, 3, 1) has x + y - 2 = 4, so it moves 2 * 4 / 2 = 4 along -(1, 1, 0) to (-1,
        // -1, 1); (0, 0, -2) goes to (2, 2, -2); the three plane atoms stay where they are.
        assertAt(new double[][] {{2, 0, 0}, {0, 2, 0}, {1, 1, 3}, {-1, -1, 1}, {2, 2, -2}}, m);
    }

    @Test
    public void invertsThroughTheCentroid() {
        Molecule m = atoms(new double[][] {{0, 0, 0}, {2, 0, 1}, {1, 3, 2}}); // centroid (1, 1, 1)

        Mirror.mirror(m);

        // Each atom p goes to 2c - p, so (2, 0, 1) goes to (0, 2, 1).
        assertAt(new double[][] {{2, 2, 2}, {0, 2, 1}, {1, -1, 0}}, m);
    }
}
