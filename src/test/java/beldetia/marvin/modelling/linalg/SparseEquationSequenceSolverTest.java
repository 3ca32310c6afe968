/*
 * Checks that SparseEquationSequenceSolver solves a small symmetric system given as SparseArray
 * rows. The solution is verified by multiplying it back with the dense matrix, row by row, to
 * 1e-9.
 */
package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.*;

import org.junit.Test;

public class SparseEquationSequenceSolverTest {

    /** A fresh solver inverts the coefficient matrix by the sparse Cholesky decomposition. */
    @Test
    public void solvesSparseSymmetricSystem() {
        // Symmetric, with each diagonal entry larger than the sum of the others in its row, so the
        // matrix is positive definite as a Cholesky decomposition needs.
        double[][] a = {
            { 4, 1, 0, 0, 1 },
            { 1, 5, 2, 0, 0 },
            { 0, 2, 6, 1, 0 },
            { 0, 0, 1, 3, 0 },
            { 1, 0, 0, 0, 2 } };
        SparseArray[] rows = new SparseArray[a.length];
        for (int i = 0; i < a.length; i++) {
            rows[i] = SparseArray.create(a[i], 0.0);
        }
        double[] b = { 1, -2, 3, 0.5, 4 };

        double[] x = new SparseEquationSequenceSolver().solve(rows, b);

        for (int i = 0; i < a.length; i++) {
            double ax = 0;
            for (int j = 0; j < a.length; j++) ax += a[i][j] * x[j];
            assertEquals(b[i], ax, 1e-9);
        }
    }
}
