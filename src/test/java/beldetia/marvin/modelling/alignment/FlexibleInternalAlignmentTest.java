/*
 * Checks FlexibleInternalAlignment, which turns rotatable bonds until mapped atom pairs reach a
 * target distance, and checks the analytic derivatives of its constraint types. The alignment is
 * set up in the order addConstraint, init, map, findFirst, and map rejects an atom index outside
 * the molecule. The derivative test hands a turned hexane and one shared RotatableDihedral to both
 * an internal and an external constraint.
 */
package beldetia.marvin.modelling.alignment;

import static beldetia.marvin.modelling.alignment.TestMolecules.*;
import static org.junit.Assert.*;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;

import org.junit.Test;

public class FlexibleInternalAlignmentTest {

    @Test
    public void turnsRotatableBondsUntilTheDistanceIsReached() throws Exception {
        double[][] start = MolGeom.getCoordniates(hexane());
        FlexibleInternalAlignment fa = new FlexibleInternalAlignment();
        fa.addConstraint(1, 2, 3.9); // the ends are 6.3 A apart in the anti chain
        fa.init(hexane());
        // Atoms 0 and 5, the chain ends, become ends 1 and 2 of the 3.9 A constraint.
        fa.map(0, 1);
        fa.map(5, 2);

        Status st = fa.findFirst();

        double[][] c = fa.getCrd();
        assertTrue(st.toString(), st.isOk());
        // The distance is reached within 0.01 A, and the score falls to zero within 1e-4.
        assertEquals(3.9, V.vectLen(c[0], c[5]), 0.01);
        assertEquals(0, st.getScore(), 1e-4);
        for (int i = 0; i + 2 < c.length; i++) { // bonds and bond angles (1-3 distances) are kept
            assertEquals(V.vectLen(start[i], start[i + 1]), V.vectLen(c[i], c[i + 1]), 1e-6);
            assertEquals(V.vectLen(start[i], start[i + 2]), V.vectLen(c[i], c[i + 2]), 1e-6);
        }
    }

    @Test(expected = AlignmentException.class)
    public void mapRejectsAnAtomPastTheLast() throws Exception {
        FlexibleInternalAlignment fa = new FlexibleInternalAlignment();
        fa.addConstraint(1, 2, 3.9);
        fa.init(hexane());
        // Hexane has atoms 0 to 5, so index 6 must throw AlignmentException.
        fa.map(6, 1);
    }

    @Test
    public void constraintDerivativesEqualNumericOnes() throws Exception {
        double[][] crd = MolGeom.getCoordniates(hexane());
        double[][] tmp = new double[5][3];
        // Dihedral 1-2-3-4 moves atoms 4 and 5; the turned coordinates go to tmp, while crd keeps
        // the coordinates as read.
        RotatableDihedral dih = new RotatableDihedral(new int[] {1, 2, 3, 4}, new int[] {4, 5}, crd, tmp);
        dih.rotateBy(1.0); // away from anti
        InternalConstraint internal = new InternalUserConstraint(tmp, 0.5, 3.0, 1, 2); // weight 0.5
        internal.setAtom2(5);
        ExternalFeatureConstraint feature = new ExternalFeatureConstraint(tmp, 1.0, 0.1, new double[] {1, 2, 3}, 3);
        for (Constraint c : new Constraint[] {internal, feature}) {
            // The internal constraint spans atoms 0 and 5, and the feature constraint uses atom 5.
            c.setAtom1(c == internal ? 0 : 5);
            c.setCrdMol(crd);
            c.getRotDih().add(dih);
            // Both constraints share the dihedral, so its derivative is reset before each one.
            dih.nullDerivate();
            c.calcDerivative();
            // Compares the analytic derivative with the first numeric derivative, within 1e-6.
            assertEquals(c.getNumericDerivates()[0], dih.getDerivative(), 1e-6);
        }
    }
}
