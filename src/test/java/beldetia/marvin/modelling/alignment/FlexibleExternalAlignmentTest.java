/*
 * Checks FlexibleExternalAlignment, which turns a molecule's rotatable bonds and fits it onto
 * external feature points, and checks the energy term ExternalFeatureConstraint. Each alignment
 * test follows the same order: add feature constraints with ids, call init with the molecule, map
 * atom indices to those ids, then run findFirst and read the Status score and getCrd. The targets
 * come from hexane conformers moved by TestMolecules.moved, so a perfect fit has a score near
 * zero.
 */
package beldetia.marvin.modelling.alignment;

import static beldetia.marvin.modelling.alignment.TestMolecules.*;
import static org.junit.Assert.*;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class FlexibleExternalAlignmentTest {

    @Test
    public void bendsAndFitsTheMoleculeOntoFeaturePoints() throws Exception {
        // the feature points: four atoms of a conformer with two bonds turned, moved away
        double[][] target = MolGeom.getCoordniates(hexane());
        // Turns atoms 3 to 5 about the 1-2 bond by 1.8 rad; the next line turns atoms 4 and 5
        // about the 2-3 bond by -1.2 rad.
        MolGeom.rigidRotate(target, new int[] {3, 4, 5}, 1.8, 1, 2, new double[3]);
        MolGeom.rigidRotate(target, new int[] {4, 5}, -1.2, 2, 3, new double[3]);
        int[] atoms = {0, 2, 3, 5};
        FlexibleExternalAlignment fa = new FlexibleExternalAlignment();
        fa.addConstraint(10, new double[] {9, 9, 9}, 0.05, false);
        fa.removeAllConstraints(); // this point must not stay in the rigid fit
        for (int k = 0; k < atoms.length; k++) {
            // Feature ids 10 to 13 sit on moved copies of atoms 0, 2, 3 and 5 of the bent
            // conformer, with 0.05 as the third argument for each.
            fa.addConstraint(10 + k, moved(target[atoms[k]]), 0.05, false);
        }
        fa.init(hexane());
        for (int k = 0; k < atoms.length; k++) {
            // After init, atom atoms[k] is tied to feature 10 + k; for example, atom 3 is tied to
            // feature 12.
            fa.map(atoms[k], 10 + k);
        }

        Status st = fa.findFirst();

        assertTrue(st.toString(), st.isOk());
        assertEquals(0, st.getScore(), 0.02);
        for (int k = 0; k < atoms.length; k++) {
            // Each mapped atom must end within 0.2 A of its target, a looser bound than the one on
            // the score.
            assertEquals(0, V.vectLen(moved(target[atoms[k]]), fa.getCrd()[atoms[k]]), 0.2);
        }
    }

    @Test
    public void handlesAFlexibleRingOnThePath() throws Exception {
        // 1,2-dimethylcyclooctane-like C10 (Open Babel --gen3d); the path between atoms 0 and 5 runs through the ring
        double[][] xyz = {{0.941, 0.105, -0.205}, {2.477, 0.089, -0.074}, {3.047, 1.424, -0.578},
            {4.534, 1.671, -0.311}, {4.974, 1.384, 1.126}, {5.721, 0.062, 1.324}, {4.949, -1.241, 1.091},
            {4.548, -1.492, -0.364}, {3.080, -1.181, -0.729}, {2.943, -1.198, -2.260}};
        Molecule m = new Molecule();
        for (int i = 0; i < xyz.length; i++) {
            MolAtom a = new MolAtom(6);
            a.setXYZ(xyz[i][0], xyz[i][1], xyz[i][2]);
            m.add(a);
        }
        // Bond 8-1 closes the eight-membered ring of atoms 1 to 8, and atoms 0 and 9 hang on ring
        // atoms 1 and 8.
        for (int[] b : new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}, {7, 8}, {8, 1}, {8, 9}}) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), 1));
        }
        m.setDim(3);
        FlexibleExternalAlignment fa = new FlexibleExternalAlignment();
        // The target keeps atom 0's own x and y but moves z from -0.205 to 0.3; atom 5's target on
        // the next line moves z from 1.324 to 0.8.
        fa.addConstraint(1, new double[] {0.941, 0.105, 0.3}, 0.1, false);
        fa.addConstraint(2, new double[] {5.721, 0.062, 0.8}, 0.1, false); // 1 A closer to atom 0
        fa.init(m);
        fa.map(0, 1);
        fa.map(5, 2);

        Status st = fa.findFirst();

        assertEquals(st.toString(), 0, st.getScore(), 0.05); // no score is set when the run breaks off
    }

    @Test
    public void featureEnergyIsContinuousAtTheAcceptanceRadius() {
        // A feature at the origin with 0.5 as its third argument; the probe positions 0.499 and
        // 0.501 lie just on either side of that value.
        ExternalFeatureConstraint c = new ExternalFeatureConstraint(new double[3][3], 2.0, 0.5, new double[3], 1);
        c.setAtom1(0);
        c.setCrdMol(new double[][] {{0.499, 0, 0}});
        double inside = c.getEnergy();
        c.setDist(-1.0);
        c.setCrdMol(new double[][] {{0.501, 0, 0}});
        // The energies just inside and just outside must agree within 0.01, so there is no jump at
        // the radius.
        assertEquals(inside, c.getEnergy(), 0.01);
    }
}
