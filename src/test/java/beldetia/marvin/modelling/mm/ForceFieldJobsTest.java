/*
 * Each test runs a library job built on DREIDING and judges the result only by distances and
 * angles compared with DREIDING reference values. One job repairs the bent propene. Another copies
 * the heavy-atom geometry of one toluene onto a distorted copy, and a further case rejects a map
 * that breaks a bond. The last rebuilds toluene's hydrogens at DREIDING bond lengths.
 */
package beldetia.marvin.modelling.mm;

import static beldetia.marvin.modelling.mm.TestMolecules.*;
import static org.junit.Assert.*;

import beldetia.marvin.modelling.edit.Restore3D;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import org.junit.Test;

/** The library jobs on the DREIDING force field: Restore3D, MappedFF, MolGeom.addHydrogens3D. */
public class ForceFieldJobsTest {

    @Test
    public void restore3DRepairsBadAngles() {
        Molecule m = DreidingTest.bentPropene();
        Molecule r = Restore3D.restore(m);
        // restore works on the given molecule and returns it.
        assertSame(m, r);
        assertEquals(120, angle(m, 0, 1, 5), 3);
        assertEquals(109.5, angle(m, 6, 2, 7), 3);
        assertEquals(1.33, distance(m, 0, 1), 0.02); // C_2=C_2
        assertEquals(1.43, distance(m, 1, 2), 0.02); // C_2-C_3
    }

    @Test
    public void mappedFFTakesTheReferenceGeometry() {
        Molecule ref = parse(TOLUENE);
        Molecule target = distort(parse(TOLUENE), 0.3, 5);
        int[] map = new int[15];
        for (int i = 0; i < map.length; i++) {
            // -1 leaves an atom unmapped; the seven heavy atoms map to themselves.
            map[i] = i < 7 ? i : -1; // the heavy atoms; the H atoms keep DREIDING terms
        }
        MappedFF.optimize(ref, target, map, true, 0.001);
        for (int i = 0; i < 7; i++) {
            for (int j = i + 1; j < 7; j++) {
                // Every heavy-atom pair distance in the target, bonded or not, must match the
                // reference within 0.02, so the whole frame is copied.
                assertEquals(i + "-" + j, distance(ref, i, j), distance(target, i, j), 0.02);
            }
        }
    }

    @Test(expected = InconsistentMCSException.class)
    public void mappedFFRejectsAMapThatBreaksABond() {
        Molecule ref = parse(PROPENE);
        int[] map = {0, 2, 1, -1, -1, -1, -1, -1, -1}; // bonded target atoms 1 and 2 map to unbonded 0 and 2
        MappedFF.optimize(ref, parse(PROPENE), map, false, 0.001);
    }

    @Test
    public void addHydrogens3DPlacesHydrogensAtBondDistance() throws Exception {
        Molecule m = parse(TOLUENE);
        // Removing from the end keeps the indices of the atoms still to be removed valid; atoms 7
        // and above are hydrogens.
        for (int i = m.getAtomCount() - 1; i >= 7; i--) {
            m.removeAtom(i);
        }
        double[][] heavy = MolGeom.getCoordniates(m);
        MolGeom.addHydrogens3D(m);
        assertEquals(15, m.getAtomCount());
        // The existing atoms are not moved, shown exactly for atom 3.
        assertArrayEquals(heavy[3], MolGeom.getCoordniates(m)[3], 0);
        int[][] ctab = m.getCtab();
        for (int h = 7; h < 15; h++) {
            assertEquals(1, m.getAtom(h).getAtno());
            // A hydrogen's only neighbour is its first ctab entry; carbon 0 is the methyl carbon
            // and carbons 1 to 6 are in the ring.
            int c = ctab[h][0];
            assertEquals(c == 0 ? 1.09 : 1.02, distance(m, h, c), 0.01); // C_3-H, C_R-H
            // The angle is measured to atom 1 + c % 6: for carbon 0 that is ring atom 1, and for a
            // ring carbon c it is its next ring neighbour, with 6 wrapping to 1.
            assertEquals(c == 0 ? 109.5 : 120, angle(m, h, c, 1 + (c % 6)), 4);
        }
    }
}
