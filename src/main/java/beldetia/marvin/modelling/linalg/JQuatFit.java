package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.alignment.RigidAlignment;

import java.util.IdentityHashMap;

/**
 * Weighted least-squares superposition of a point set onto a reference set
 * over index pairs (quaternion method of Horn / Heisterberg's quatfit). The
 * rotation quaternion is computed by RigidAlignment.computeRotationQuaternion.
 */
public class JQuatFit {

    private static final int JACOBI_SWEEP_LIMIT = 300;

    private final double[][] ref;

    /** @param ref the reference points (n x 3); a copy is kept */
    public JQuatFit(double[][] ref) {
        this.ref = new double[ref.length][];
        for (int i = 0; i < ref.length; i++) {
            this.ref[i] = ref[i].clone();
        }
    }

    /** The same as {@link #quatfit(double[][], double[], int[][])} with equal weights. */
    public double quatfit(double[][] fit, int[][] pairs) {
        return quatfit(fit, null, pairs);
    }

    /**
     * Rotates and translates every row of <code>fit</code> in place so that the
     * weighted sum of squared distances of the pairs is minimal.
     *
     * @param fit the points to move
     * @param w weight per pair (null: equal weights)
     * @param pairs pairs[0][k] indexes the reference, pairs[1][k] the fitted set
     * @return the weighted RMS deviation of the pairs after the fit
     */
    public double quatfit(double[][] fit, double[] w, int[][] pairs) {
        int n = pairs[0].length;
        double[] weights = w;
        if (weights == null) {
            weights = new double[n];
            java.util.Arrays.fill(weights, 1.0);
        }
        double wsum = 0.0;
        double[] refCentre = new double[3];
        double[] fitCentre = new double[3];
        for (int k = 0; k < n; k++) {
            wsum += weights[k];
            for (int c = 0; c < 3; c++) {
                refCentre[c] += weights[k] * ref[pairs[0][k]][c];
                fitCentre[c] += weights[k] * fit[pairs[1][k]][c];
            }
        }
        for (int c = 0; c < 3; c++) {
            refCentre[c] /= wsum;
            fitCentre[c] /= wsum;
        }
        double[][] staticPoints = new double[n][3];
        double[][] movingPoints = new double[n][3];
        for (int k = 0; k < n; k++) {
            for (int c = 0; c < 3; c++) {
                staticPoints[k][c] = ref[pairs[0][k]][c] - refCentre[c];
                movingPoints[k][c] = fit[pairs[1][k]][c] - fitCentre[c];
            }
        }
        double[] q = new double[4];
        double[][] rot = new double[3][3];
        RigidAlignment.computeRotationQuaternion(n, movingPoints, staticPoints, weights, q, rot, JACOBI_SWEEP_LIMIT);

        // p' = R' (p - fitCentre) + refCentre, once for every distinct row array
        IdentityHashMap<double[], Boolean> moved = new IdentityHashMap<double[], Boolean>();
        for (int i = 0; i < fit.length; i++) {
            double[] p = fit[i];
            if (moved.put(p, Boolean.TRUE) != null) continue;
            double x = p[0] - fitCentre[0];
            double y = p[1] - fitCentre[1];
            double z = p[2] - fitCentre[2];
            for (int c = 0; c < 3; c++) {
                p[c] = rot[0][c] * x + rot[1][c] * y + rot[2][c] * z + refCentre[c];
            }
        }

        double sum = 0.0;
        for (int k = 0; k < n; k++) {
            double[] r = ref[pairs[0][k]];
            double[] f = fit[pairs[1][k]];
            double dx = r[0] - f[0], dy = r[1] - f[1], dz = r[2] - f[2];
            sum += weights[k] * (dx * dx + dy * dy + dz * dz);
        }
        return Math.sqrt(sum / wsum);
    }
}
