/*
 * Tests the Dreiding force field. The analytic gradient is compared with numeric derivatives for
 * several molecules, and also for non-default options on a strongly bent geometry. Energies are
 * checked against hand-computed values for water and for ethane torsions. Geometry optimization is
 * checked on toluene and NMA against expected bond lengths, angles and planarity.
 */
package beldetia.marvin.modelling.mm;

import static beldetia.marvin.modelling.mm.TestMolecules.*;
import static org.junit.Assert.*;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.BitSet;

import org.junit.Test;

public class DreidingTest {

    private static void assertGradientIsExact(Dreiding ff, Molecule m) {
        ff.init(m);
        double[] g = ff.getForceFieldGradient().clone();
        double[] n = numericGradient(ff);
        for (int i = 0; i < g.length; i++) {
            // The tolerance is 1e-4 absolute for small components and relative to the value once
            // its magnitude exceeds 1.
            assertEquals("dE/dx " + i, n[i], g[i], 1e-4 * Math.max(1, Math.abs(n[i])));
        }
    }

    @Test
    public void gradientsMatchNumericDerivatives() {
        // aromatic ring with a methyl group, a double bond, a charged amino acid, an amide
        for (String s : new String[] {TOLUENE, PROPENE, GLYCINE, NMA}) {
            assertGradientIsExact(new Dreiding(), distort(parse(s), 0.2, 1));
        }
    }

    /** Propene with a C=C-H angle of about 170 degrees and an H-C-H angle of about 20 degrees. */
    static Molecule bentPropene() {
        Molecule m = parse(PROPENE);
        double[][] c = MolGeom.getCoordniates(m);
        for (int k = 0; k < 3; k++) {
            // H5 goes beyond C1 along the C0→C1 direction, taking 1.34 as the C0-C1 length, at
            // about 1.05 plus 0.18 in z, so C=C-H is nearly straight.
            c[5][k] = c[1][k] + (c[1][k] - c[0][k]) / 1.34 * 1.05 + (k == 2 ? 0.18 : 0);
            // H6 is put about 0.37 from H7, which closes the H6-C2-H7 angle to about 20 degrees.
            c[6][k] = c[7][k] + (k == 0 ? 0.3 : k == 1 ? -0.2 : 0.1);
        }
        return MolGeom.putCoordinates(m, c);
    }

    @Test
    public void restoreOptionsKeepTheGradientExact() {
        Molecule m = bentPropene();
        assertTrue(angle(m, 0, 1, 5) > 160);
        assertTrue(angle(m, 6, 2, 7) < 25);
        Dreiding ff = new Dreiding();
        // These options are set so that the bent angles of about 170 and 20 degrees lie beyond the
        // 150 and 30 degree limits below; the gradient must stay exact under them too.
        ff.setAngleTreatment(4);
        ff.setAngleScaleUpperInterval(Math.toRadians(150));
        ff.setAngleScaleLowerInterval(Math.toRadians(30));
        ff.setAngleScaleAtDihedralsLimit(Math.toRadians(150));
        ff.setAngleScaleAtInversionLimit(Math.toRadians(150));
        ff.setUseCorrectedInversionForm(true);
        ff.setCutOffForVDW(3.0);
        ff.setVdwType(2);
        assertGradientIsExact(ff, m);
    }

    @Test
    public void followsThePublishedFormsAndFigures() {
        // water: bonds 0.98 A (700 kcal/mol/A^2), angle 104.51 degrees (C = 100 / sin^2), no other terms
        Molecule w = new Molecule();
        w.add(new MolAtom(8));
        w.add(new MolAtom(1));
        w.add(new MolAtom(1));
        w.getAtom(1).setXYZ(1.0, 0, 0);
        w.getAtom(2).setXYZ(0, 1.1, 0);
        w.add(new MolBond(w.getAtom(0), w.getAtom(1)));
        w.add(new MolBond(w.getAtom(0), w.getAtom(2)));
        Dreiding ff = new Dreiding();
        ff.init(w);
        double c0 = Math.cos(Math.toRadians(104.51));
        // Bond terms 350 × (r - 0.98)^2 for r = 1.0 and 1.1 give 0.14 + 5.04. The two H atoms sit
        // at 90 degrees from the origin, where cos θ = 0, so the angle term (C/2)/sin²θ0 × (cos θ
        // - cos θ0)² with C = 100 reduces to 50 c0²/(1 - c0²).
        double e = 350 * 0.02 * 0.02 + 350 * 0.12 * 0.12 + 50 / (1 - c0 * c0) * c0 * c0;
        assertEquals(e, ff.getEnergy(), 1e-9);
        assertEquals(0.98, ff.getEqulibriumBondLength(0, 1), 1e-12);

        // ethane: eclipsed minus staggered torsion energy is V = 2 kcal/mol, shared by the 9 torsions (the rigid
        // rotation keeps the bonds and angles)
        Molecule m = parse(ETHANE);
        Dreiding torsions = new Dreiding();
        // A fresh BitSet with only DISABLE_VDW set leaves out the vdW terms, so the rotation
        // changes only the torsion energy.
        torsions.whatToCalc = new BitSet();
        torsions.whatToCalc.set(ForceField.DISABLE_VDW);
        torsions.init(m);
        double staggered = torsions.getEnergy();
        double[][] c = MolGeom.getCoordniates(m);
        // A rotation of π/3 about the axis through atoms 0 and 1 turns the three hydrogens on one
        // carbon from staggered to eclipsed.
        c = MolGeom.rigidRotate(c, new int[] {5, 6, 7}, Math.PI / 3, 0, 1, new double[3]);
        torsions.setVariables(MolGeom.arrayCopy3D(c, null));
        assertEquals(2.0, torsions.getEnergy() - staggered, 1e-3);
    }

    @Test
    public void optimizationGivesDreidingGeometry() throws Exception {
        Molecule m = distort(parse(TOLUENE), 0.25, 3);
        Dreiding ff = new Dreiding();
        ff.init(m);
        double e0 = ff.getEnergy();
        ff.optimize();
        // The energy must drop by more than 10 from the distorted start, and the molecule returned
        // must be m itself.
        assertTrue(ff.getEnergy() < e0 - 10);
        assertSame(m, ff.getMoleculeWithLastUsedCoordinates());
        for (int i = 1; i < 7; i++) {
            // Ring atoms are 1 to 6; j wraps from 6 back to 1, and the angle is taken at i between
            // its two ring neighbours.
            int j = i == 6 ? 1 : i + 1;
            assertEquals(1.39, distance(m, i, j), 0.03); // C_R-C_R, stretched a little by the 1-4 vdW terms
            assertEquals(120, angle(m, i == 1 ? 6 : i - 1, i, j), 3);
        }
        assertEquals(1.46, distance(m, 0, 1), 0.03); // C_3-C_R
        double[] n = new double[3];
        double[][] c = MolGeom.getCoordniates(m);
        // Normal of the plane through C1, C2 and C6, built from two ring edge vectors and
        // normalized; atoms 0 to 6 must lie within 0.03 of that plane.
        MolGeom.getVector3D(MolGeom.minusVec(c[2], c[1], new double[3]), MolGeom.minusVec(c[6], c[1], new double[3]), n);
        MolGeom.normalize(n);
        for (int i = 0; i < 7; i++) {
            assertEquals("ring plane", 0, MolGeom.dot3D(MolGeom.minusVec(c[i], c[1], new double[3]), n), 0.03);
        }

        // amide: the N is resonant, so the amide group comes out planar
        Molecule a = distort(parse(NMA), 0.25, 4);
        ff = new Dreiding();
        ff.init(a);
        ff.optimize();
        // Makes a hold the optimized coordinates before its angles are measured.
        ff.getMoleculeWithLastUsedCoordinates();
        // The three angles around N (atom 3) sum to 360 degrees only when N and its three
        // neighbours are coplanar.
        assertEquals(360, angle(a, 1, 3, 4) + angle(a, 1, 3, 8) + angle(a, 4, 3, 8), 1);
    }
}
