package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.*;

import org.junit.Test;

public class EquationSequenceSolverTest {

    /** The SR1 iteration returns v = A'x with (A A') x = rhs, so A v = rhs. */
    @Test
    public void iterativeSolutionSatisfiesTheSystem() {
        // Three equations in four unknowns, so many solutions exist; the test checks only that A v
        // = rhs.
        JLinAlg.Matrix a = new JLinAlg.Matrix(new double[][] { { 1, 2, 0, 1 }, { 0, 1, 3, 1 }, { 2, 0, 1, 1 } });
        double[] rhs = { 1, -1, 2 };

        double[] v = new EquationSequenceSolver().solve(a, rhs);

        // The iterative solution is held to 1e-5, looser than the direct solve below.
        assertArrayEquals(rhs, JLinAlg.mVMultiply(a, v), 1e-5);
    }

    /** Without the estimated inverse A A' is inverted directly, and its rank is reported. */
    @Test
    public void directInversionOfRankDeficientSystem() {
        // the third row is the sum of the first two: rank 2
        JLinAlg.Matrix a = new JLinAlg.Matrix(new double[][] { { 1, 2, 0 }, { 0, 1, 3 }, { 1, 3, 3 } });
        // The third entry, 0, equals 1 + (-1), matching the row sum, so the system stays
        // consistent at rank 2.
        double[] rhs = { 1, -1, 0 };
        EquationSequenceSolver solver = new EquationSequenceSolver();
        solver.setEstimatedInitialInverse(false);

        double[] v = solver.solve(a, rhs);

        assertEquals(2, solver.getCoeffRank());
        // The direct inversion is held to 1e-9.
        assertArrayEquals(rhs, JLinAlg.mVMultiply(a, v), 1e-9);
    }
}
