/*
 * Tests JQuatFit, which superimposes a coordinate set onto a reference set through matched index
 * pairs and returns the RMS deviation. The fitted set is REF rotated by a fixed quaternion,
 * shifted and stored in reverse order. The assertions show that quatfit moves the fit coordinates
 * in place onto the reference.
 */
package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.*;

import org.junit.Test;

import beldetia.marvin.alignment.Quaternion;

public class JQuatFitTest {

    private static final double[][] REF = {
        { 0.0, 0.0, 0.0 }, { 1.5, 0.2, -0.3 }, { 0.4, 1.8, 0.1 }, { -0.7, 0.5, 1.6 }, { 2.1, -1.2, 0.9 } };

    /** Fitted set: REF rotated and moved, stored in reverse order. */
    private static double[][] movedReversed() {
        Quaternion q = new Quaternion();
        q.setAxisAndAngle(1, -2, 0.5, 2.0);
        double[][] fit = new double[REF.length][];
        for (int i = 0; i < REF.length; i++) {
            double[] p = q.rotate(REF[i].clone());
            p[0] += 3;
            p[1] -= 1;
            p[2] += 0.5;
            // Reversed storage puts REF[i] at index REF.length-1-i, so each pair must match i with
            // n-i.
            fit[REF.length - 1 - i] = p;
        }
        return fit;
    }

    @Test
    public void recoversAKnownRotationFromThreePairs() {
        double[][] fit = movedReversed();
        int n = REF.length - 1;

        // The first pair row holds reference indices and the second the matching fit indices;
        // three non-collinear pairs fix the rotation, after which all five points coincide.
        double rms = new JQuatFit(REF).quatfit(fit, new int[][] { { 0, 1, 2 }, { n, n - 1, n - 2 } });

        assertEquals(0, rms, 1e-9);
        for (int i = 0; i < REF.length; i++) {
            assertArrayEquals(REF[i], fit[n - i], 1e-9);
        }
    }

    @Test
    public void weightsPullTheFitTowardsHeavyPairs() {
        double[][] fit = movedReversed();
        int n = REF.length - 1;
        // The shifted point is paired with weight 1e-6 against 1000 for the four exact pairs, so
        // the fit follows the exact pairs and the weighted RMS stays below 1e-3.
        fit[0][0] += 1.0; // distort the partner of REF[n]
        int[][] pairs = { { 0, 1, 2, 3, n }, { n, n - 1, n - 2, n - 3, 0 } };

        double rms = new JQuatFit(REF).quatfit(fit, new double[] { 1000, 1000, 1000, 1000, 1e-6 }, pairs);

        assertEquals(0, rms, 1e-3);
        assertArrayEquals(REF[1], fit[n - 1], 1e-6);
    }
}
