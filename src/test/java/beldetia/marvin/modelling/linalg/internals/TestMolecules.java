/*
 * Builds small 3D molecules for the internal coordinate tests and computes the rank of a set of
 * coordinates' B matrix. chain() and cyclopropane() give atomic numbers, positions and bonds to
 * build. build adds the atoms in order, so atom indices match the array indices used by the tests.
 * rank scatters each B-matrix line into a dense row of length 3N and counts pivots by Gaussian
 * elimination with partial pivoting.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/** Small 3D molecules and matrix helpers for the internal coordinate tests. */
final class TestMolecules {

    private TestMolecules() {
    }

    /**
     * H3C-C(OH)-C#N with a pyramidal centre (atom 1) and a linear C-C#N (atoms 1-4-5),
     * slightly distorted so that no dihedral is at +-180 degrees.
     */
    static Molecule chain() {
        double[][] xyz = {
                { 0, 0, 0 }, { 1.5, 0, 0 }, { 1.95, 1.3, 0.55 }, { 2.9, 1.45, 0.3 },
                { 2.0152, -0.966, 0.966 }, { 2.4245, -1.7334, 1.7334 },
                { -0.36, 1.03, 0 }, { -0.36, -0.51, 0.89 }, { -0.36, -0.51, -0.89 } };
        for (int i = 0; i < xyz.length; i++) {
            for (int j = 0; j < 3; j++) {
                // A fixed perturbation of at most 0.01 per coordinate, the same on every run, that
                // moves the atoms off exact symmetric positions.
                xyz[i][j] += 0.01 * Math.sin(7 * i + 3 * j + 1);
            }
        }
        return build(new int[] { 6, 6, 8, 1, 6, 7, 1, 1, 1 }, xyz,
                new int[][] { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 1, 4 }, { 4, 5 }, { 0, 6 }, { 0, 7 }, { 0, 8 } });
    }

    /** Cyclopropane. */
    static Molecule cyclopropane() {
        double[][] xyz = new double[9][];
        int[][] bonds = new int[9][];
        for (int k = 0; k < 3; k++) {
            double c = Math.cos(2 * Math.PI * k / 3);
            double s = Math.sin(2 * Math.PI * k / 3);
            // Ring carbons on a circle of radius 0.872 at 120 degree steps; the z offset 0.01*k
            // tilts their plane slightly off z = 0.
            xyz[k] = new double[] { 0.872 * c, 0.872 * s, 0.01 * k };
            // Carbon k gets two hydrogens, at indices 3+2k above and 4+2k below (z = ±0.91), and
            // its bonds to them use the same indices.
            xyz[3 + 2 * k] = new double[] { 1.42 * c, 1.42 * s, 0.91 };
            xyz[4 + 2 * k] = new double[] { 1.42 * c, 1.42 * s, -0.91 };
            // (k+1)%3 closes the ring: bonds 0-1, 1-2 and 2-0.
            bonds[k] = new int[] { k, (k + 1) % 3 };
            bonds[3 + 2 * k] = new int[] { k, 3 + 2 * k };
            bonds[4 + 2 * k] = new int[] { k, 4 + 2 * k };
        }
        return build(new int[] { 6, 6, 6, 1, 1, 1, 1, 1, 1 }, xyz, bonds);
    }

    static Molecule build(int[] atno, double[][] xyz, int[][] bonds) {
        Molecule m = new Molecule();
        for (int i = 0; i < atno.length; i++) {
            MolAtom a = new MolAtom(atno[i]);
            a.setXYZ(xyz[i][0], xyz[i][1], xyz[i][2]);
            m.add(a);
        }
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1])));
        }
        m.setDim(3);
        return m;
    }

    /** @return the rank of the B matrix of the coordinates (Gaussian elimination on dense rows) */
    static int rank(InternalCoordinate[] ics, int n3) {
        double[][] a = new double[ics.length][n3];
        for (int i = 0; i < ics.length; i++) {
            InternalCoordinate.BMatrixLine line = ics[i].getBMatrixLine();
            int[] atoms = line.getAtomIndeces();
            for (int j = 0; j < atoms.length; j++) {
                for (int c = 0; c < 3; c++) {
                    // Line entries come three per atom in the order of getAtomIndeces; += lets an
                    // atom listed twice add both parts.
                    a[i][3 * atoms[j] + c] += line.getLineArray()[3 * j + c];
                }
            }
        }
        int rank = 0;
        // Works column by column and stops once every row holds a pivot.
        for (int col = 0; col < n3 && rank < a.length; col++) {
            int p = rank;
            for (int r = rank; r < a.length; r++) {
                // Partial pivoting takes the largest magnitude in this column among the rows not
                // yet used.
                if (Math.abs(a[r][col]) > Math.abs(a[p][col])) {
                    p = r;
                }
            }
            // Magnitudes below 1e-6 count as zero, so a column that depends on earlier ones adds
            // no rank; this threshold decides how nearly dependent a set may be and still count as
            // independent.
            if (Math.abs(a[p][col]) < 1e-6) {
                continue;
            }
            double[] t = a[p];
            a[p] = a[rank];
            a[rank] = t;
            // Clears the column below the pivot; columns left of col are already zero in these
            // rows, so the inner loop starts at col.
            for (int r = rank + 1; r < a.length; r++) {
                double f = a[r][col] / t[col];
                for (int c = col; c < n3; c++) {
                    a[r][c] -= f * t[c];
                }
            }
            rank++;
        }
        return rank;
    }
}
