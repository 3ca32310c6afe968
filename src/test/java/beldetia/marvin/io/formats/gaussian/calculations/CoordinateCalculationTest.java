/*
 * Tests CoordinateCalculation dihedrals in radians: the sign from four atom indices against the
 * sign from three bond vectors, and a linear angle that yields 0 or throws depending on the flag.
 */
package beldetia.marvin.io.formats.gaussian.calculations;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoordinateCalculationTest {

    private static final double[][] CRD = { { 1, 0, 0 }, { 0, 0, 0 }, { 0, 0, 1 }, { 0, 1, 1.5 } };

    @Test
    public void dihedralSignFollowsTheVectorDirection() {
        // looking from atom 1 to atom 2, atom 3 is turned clockwise from atom 0
        assertEquals(Math.PI / 2, CoordinateCalculation.getDihedral(0, 1, 2, 3, CRD, true), 1e-12);
        // the bond vectors b-a, c-b, d-c (as RotatableDihedral passes them) give the opposite sign
        double[] ab = CoordinateCalculation.minusVec(CRD[1], CRD[0], new double[3]);
        // Each bond vector points from the earlier atom to the later one; taken this way, the same
        // four atoms give -π/2 instead of π/2.
        double[] bc = CoordinateCalculation.minusVec(CRD[2], CRD[1], new double[3]);
        double[] cd = CoordinateCalculation.minusVec(CRD[3], CRD[2], new double[3]);
        assertEquals(-Math.PI / 2, CoordinateCalculation.getDihedByVec(ab, bc, cd, new double[3], new double[3], true), 1e-12);
    }

    @Test
    public void linearAngleThrowsOnlyWhenAsked() {
        // Atoms 0, 1 and 2 lie on the z axis, so the dihedral is undefined: with the flag false
        // the call returns 0, and with it true it throws.
        double[][] crd = { { 0, 0, -1 }, { 0, 0, 0 }, { 0, 0, 1 }, { 0, 1, 1 } };
        assertEquals(0.0, CoordinateCalculation.getDihedral(0, 1, 2, 3, crd, false), 0);
        try {
            CoordinateCalculation.getDihedral(0, 1, 2, 3, crd, true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
