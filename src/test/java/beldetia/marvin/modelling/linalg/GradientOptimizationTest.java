/*
 * Tests GradientOptimization on the Rosenbrock function, whose minimum lies where every coordinate
 * is 1, using a FunctionToMinimize that counts its evaluations and remembers the lowest value it
 * has computed. getFunctionValue asserts that the array passed to setVariables has not been
 * changed since it was handed over. The tests check three things: convergence to the minimum for
 * four variables, that a cancelled run returns false with the function left at its best point, and
 * that a NaN start throws GradientOptimizationException.
 */
package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class GradientOptimizationTest {

    /**
     * Rosenbrock function; like ForceField it keeps the array given to
     * setVariables and returns its own buffers.
     */
    private static class Rosenbrock implements GradientOptimization.FunctionToMinimize {
        double[] x;
        /**
         * Copy of the array last passed to setVariables; getFunctionValue compares x with it to
         * detect writes into that array after it was handed over.
         */
        double[] given;
        /**
         * One buffer reused by every gradient call, so each returned array is overwritten by the
         * next call.
         */
        final double[] gradient;
        int evaluations = 0;
        /**
         * A negative value disables cancellation; otherwise isCancelled reports true once this
         * many function values have been computed.
         */
        int cancelAfter = -1;
        /**
         * Lowest value computed so far, with a copy of its point, so the test can tell where a
         * cancelled run left the variables.
         */
        double lowest = Double.POSITIVE_INFINITY;
        double[] lowestAt;

        Rosenbrock(double... start) {
            x = start;
            gradient = new double[start.length];
        }

        public boolean isCancelled() {
            return cancelAfter >= 0 && evaluations >= cancelAfter;
        }

        public double[] getVariables() {
            return x;
        }

        public double getFunctionValue() {
            assertArrayEquals("array changed after setVariables", given, x, 0);
            evaluations++;
            double f = 0;
            // Each neighbouring pair adds 100(x[i+1]-x[i]^2)^2 + (1-x[i])^2, which is zero only
            // when both are 1; for (-1.2, 1), a = -0.44 and f = 19.36 + 4.84 = 24.2.
            for (int i = 0; i + 1 < x.length; i++) {
                double a = x[i + 1] - x[i] * x[i];
                f += 100 * a * a + (1 - x[i]) * (1 - x[i]);
            }
            if (f < lowest) {
                lowest = f;
                lowestAt = x.clone();
            }
            return f;
        }

        public double[] getFunctionGradient() {
            Arrays.fill(gradient, 0);
            for (int i = 0; i + 1 < x.length; i++) {
                double a = x[i + 1] - x[i] * x[i];
                // Derivatives of one pair term go to both of its coordinates, so an inner
                // coordinate sums contributions from two pairs, hence += after the fill with
                // zeros.
                gradient[i] += -400 * x[i] * a - 2 * (1 - x[i]);
                gradient[i + 1] += 200 * a;
            }
            return gradient;
        }

        public boolean setVariables(double[] v) {
            // Keeps the caller's array itself, so f.x is exactly the point the optimizer last set
            // and is read as the result.
            x = v;
            given = v.clone();
            return true;
        }

        public void print() {
        }

        public void print(String message) {
        }
    }

    @Test
    public void findsTheMinimumOfRosenbrock() throws Exception {
        Rosenbrock f = new Rosenbrock(-1.2, 1, -1.2, 1);
        GradientOptimization opt = new GradientOptimization(f);
        opt.setGradientRMSLimit(1e-6);

        assertTrue(opt.run());

        assertTrue(opt.isOptimizationConverged());
        assertArrayEquals(new double[] { 1, 1, 1, 1 }, f.x, 1e-5);
    }

    @Test
    public void cancelLeavesTheFunctionAtTheBestPoint() throws Exception {
        Rosenbrock f = new Rosenbrock(-1.2, 1);
        // After 12 computed values the run must stop with exactly 12 evaluations and the variables
        // at the lowest point seen.
        f.cancelAfter = 12;
        GradientOptimization opt = new GradientOptimization(f);

        assertFalse(opt.run());

        assertFalse(opt.isOptimizationConverged());
        assertEquals(12, f.evaluations);
        assertArrayEquals(f.lowestAt, f.x, 0);
    }

    @Test(expected = GradientOptimization.GradientOptimizationException.class)
    public void invalidStartValueThrows() throws Exception {
        Rosenbrock f = new Rosenbrock(Double.NaN, 1);
        new GradientOptimization(f).run();
    }
}
