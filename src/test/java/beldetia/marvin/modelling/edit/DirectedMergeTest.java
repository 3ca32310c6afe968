/*
 * Checks DirectedMerge.align, which moves the second molecule onto the first using pairs of atoms;
 * the tests read its return value as the distance left at the third or second pair. fragment
 * builds the same four-atom shape, scaled, turned by a given angle about one fixed axis and
 * shifted, so two copies differ only by a rigid move and a scale. Pairs are passed either as a
 * list of atom arrays or through matching atom map numbers.
 */
package beldetia.marvin.modelling.edit;

import static org.junit.Assert.*;

import beldetia.marvin.alignment.Quaternion;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Vector;

import org.junit.Test;

public class DirectedMergeTest {

    /**
     * The fourth atom lies off the z = 0 plane of the first three, so the shape is not flat.
     */
    private static final double[][] XYZ = {{0, 0, 0}, {1.5, 0, 0}, {2.0, 1.4, 0}, {0.5, -0.8, 1.2}};

    /** @return the atoms XYZ, scaled, rotated about (1, -2, 0.5) and moved by (3, -1, 0.5) */
    private static Molecule fragment(double scale, double angle) {
        Quaternion q = new Quaternion();
        q.setAxisAndAngle(1, -2, 0.5, angle);
        Molecule m = new Molecule();
        for (double[] p : XYZ) {
            double[] r = q.rotate(new double[] {scale * p[0], scale * p[1], scale * p[2]});
            MolAtom a = new MolAtom(6);
            a.setXYZ(r[0] + 3, r[1] - 1, r[2] + 0.5);
            m.add(a);
        }
        return m;
    }

    @Test
    public void threePairsPutAMovedCopyBackOntoTheFirst() {
        // Angle 0 gives no turn, only the shift.
        Molecule first = fragment(1, 0);
        Molecule second = fragment(1, 2.0);
        Vector<MolAtom[]> pairs = new Vector<MolAtom[]>();
        for (int i = 0; i < 3; i++) {
            pairs.add(new MolAtom[] {first.getAtom(i), second.getAtom(i)});
        }

        // Three pairs, atoms 0 to 2 of each copy, fix the second copy completely.
        double thirdPairDistance = DirectedMerge.align(first, second, pairs);

        assertEquals(0, thirdPairDistance, 0.1);
        for (int i = 0; i < XYZ.length; i++) { // the rotation about the pair axis is scanned in 3.6 degree steps
            assertEquals("atom " + i, 0, MolGeom.distance(first.getAtom(i), second.getAtom(i)), 0.1);
        }
    }

    @Test
    public void twoMappedPairsScaleTheSecondFragmentOntoTheFirst() {
        Molecule first = fragment(1, 0);
        // Scale 1.2 makes the 0-1 distance 1.8 A in the second copy against 1.5 A in the first.
        Molecule second = fragment(1.2, 2.0);
        for (int i = 0; i < 2; i++) {
            // Atom maps 1 and 2 mark atoms 0 and 1 of each copy as the pairs.
            first.getAtom(i).setAtomMap(i + 1);
            second.getAtom(i).setAtomMap(i + 1);
        }

        double secondPairDistance = DirectedMerge.align(first, second);

        // Worked: with atom 0 placed on its partner and the 0-1 direction matched, the second
        // copy's atom 1 lies 1.8 - 1.5 = 0.3 A past its partner.
        assertEquals(1.8 - 1.5, secondPairDistance, 1e-9); // after the first pair and the direction were fitted
        for (int i = 0; i < 2; i++) {
            // After the call both pairs coincide, so the second copy has also been scaled by 1.5 /
            // 1.8.
            assertEquals(0, MolGeom.distance(first.getAtom(i), second.getAtom(i)), 1e-9);
        }
        // The unpaired 2-3 distance now equals the first copy's, which shows the scale applies to
        // the whole second fragment.
        assertEquals(MolGeom.distance(first.getAtom(2), first.getAtom(3)),
                MolGeom.distance(second.getAtom(2), second.getAtom(3)), 1e-9);
    }
}
