/*
 * Checks that ConformationOverlay finds the atom correspondence of a symmetric chain. The target
 * is the query turned, shifted by 5 along x and numbered from the other end, so the best match
 * must reverse the indices at zero RMS. The atoms carry no coordinates of their own; both sets are
 * passed to the overlay directly.
 */
package beldetia.marvin.modelling.struc;

import static org.junit.Assert.*;

import beldetia.marvin.alignment.Quaternion;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ConformationOverlayTest {

    @Test
    public void symmetricAtomsAreMatchedAcrossAMovedCopy() {
        double[][] xyz = {{0, 0, 0}, {1.5, 0, 0}, {2.0, 1.4, 0}, {3.5, 1.5, 0.3}, {4.1, 2.6, 1.1}}; // a bent C5 chain
        Molecule chain = new Molecule();
        for (int i = 0; i < xyz.length; i++) {
            chain.add(new MolAtom(6));
            if (i > 0) {
                chain.add(new MolBond(chain.getAtom(i - 1), chain.getAtom(i), 1));
            }
        }
        // the target: the chain numbered from the other end, turned and moved
        Quaternion q = new Quaternion();
        q.setAxisAndAngle(0.3, 1, -2, 1.0);
        double[][] target = new double[5][];
        for (int i = 0; i < 5; i++) {
            // Query atom i becomes target atom 4 - i, which is why the expected match is {4, 3, 2,
            // 1, 0}.
            target[4 - i] = q.rotate(xyz[i].clone());
            target[4 - i][0] += 5;
        }
        ConformationOverlay overlay = new ConformationOverlay();
        overlay.setMol(chain);
        overlay.setQueryCoordinates(xyz);
        overlay.setTagetCoordinates(target);

        assertEquals(0, overlay.getBestRMS(), 1e-9);
        // Entry i is the target index matched to query atom i.
        assertArrayEquals(new int[] {4, 3, 2, 1, 0}, overlay.getBestMatch());
    }
}
