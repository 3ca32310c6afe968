/*
 * Checks that the natural internal coordinates generated for the chain and cyclopropane models
 * number exactly 3N-6 and have a B matrix of rank 3N-6. Together these make the coordinates
 * non-redundant while spanning every internal degree of freedom; for the nine-atom models that is
 * 21.
 */
package beldetia.marvin.modelling.linalg.internals;

import static org.junit.Assert.*;

import beldetia.struc.Molecule;

import org.junit.Test;

public class NaturalInternalCoordinateSystemTest {

    private static void assertNonRedundantAndComplete(Molecule m) throws Exception {
        InternalCoordinate[] ics = NaturalInternalCoordinateSystem.generate(m).getInternalCoordinates();
        int dof = 3 * m.getAtomCount() - 6;
        assertEquals(dof, ics.length);
        assertEquals(dof, TestMolecules.rank(ics, 3 * m.getAtomCount()));
    }

    @Test
    public void chainGetsThreeNMinusSixIndependentCoordinates() throws Exception {
        assertNonRedundantAndComplete(TestMolecules.chain());
    }

    @Test
    public void ringGetsThreeNMinusSixIndependentCoordinates() throws Exception {
        assertNonRedundantAndComplete(TestMolecules.cyclopropane());
    }
}
