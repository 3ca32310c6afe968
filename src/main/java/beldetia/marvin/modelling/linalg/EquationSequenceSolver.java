package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

/**
 * Iterative solver of (A*A') x = b using a symmetric rank-one updated
 * inverse estimate; the result returned is A' x.
 */
public class EquationSequenceSolver {
    /**
     * Coefficient matrix
     */
    private JLinAlg.Matrix coeffMat = null;
    /**
     * Partial inverse coeffMat.
     */
    private JLinAlg.Matrix inverse = null;
    /**
     * Seed linear equation solver with an estimated diagonal inverse.
     * <br>
     * Explicitly setting inverse takes precedence over this seed.
     */
    private boolean estimatedInitialInverse = true;
    /**
     * Residual tolerance as function of rhs vector length.
     * Update whenever RHS is modified.
     */
    private double residualTolerance = 0.0;
    /**
     * Convergence setting.
     */
    private double convergence = 1e-8;
    /**
     * Show debug messages if not 0.
     */
    private int debugLevel = 0;
    private int coeffRank = 0;
    /**
     * Elapsed time monitor.
     */
    private MonitorI numericMonitor = null;
    private Monitor analyticMonitor = null;

    /**
     * Solves the equation sequence for the given right-hand side.
     * @param ovtRhs right-hand side
     * @return solution
     */
    public double[] solve(final double[] ovtRhs) {
        return solve(ovtRhs,  (double[]) null);
    }

    /**
     * Solves the equation sequence for the given right-hand side.
     * @param ovtRhs right-hand side
     * @param velocity array receiving the solution, may be null
     * @return solution
     */
    public double[] solve(final double[] ovtRhs,
                          double[] velocity) {
        // Report NaN in the rhs vector.
        if (!U.isDoubleOK(ovtRhs)) {
            ErrPrint.errPrint("NaN got in solve: ", ovtRhs);
        }

        // Dump level.
        final int debugLevel = this.debugLevel;

        // Tolerated residual.
        residualTolerance = JLinAlg.VLength(ovtRhs)*1e-6;

        if (coeffMat == null) {
            throw new UnsupportedOperationException("Coefficient matrix has "
                        + "not been set in EquationSequenceSolver.solve().");
        }

        // A rank of 0 means unset and defaults to the row count.
        if (getCoeffRank() == 0) {
            setCoeffRank(coeffMat.nRows);
        }

        // Drop an inverse of the wrong size.
        if ((inverse != null)
            && (inverse.nRows != coeffMat.nRows)) {
            inverse = null;
        }

        // Solution array.
        if (velocity == null) {
            velocity = new double[coeffMat.nCols];
        }

        // Container vectors to avoid reallocation in loop.
        final double correction[] = new double[ovtRhs.length];
        final double replyMomentum[] = new double[ovtRhs.length];
        double residual[] = new double[ovtRhs.length];
        double newResidual[] = new double[ovtRhs.length];
        double dx[] = new double[ovtRhs.length];
        double hdx[] = new double[ovtRhs.length];
        final double dx2[] = new double[ovtRhs.length];
        double hdx2[] = new double[ovtRhs.length];

        // Initialize inverse if not set.
        if (inverse == null) {
            double matrix_;

            int isInitAt1DCoeffMatSquared = 1;

            if (analyticMonitor != null) {
                analyticMonitor.start();
            }
            BitSet bs = new BitSet();
            bs.set(2);
            bs.set(1);
            inverse = new JLinAlg.Matrix
                    (coeffMat.nRows, coeffMat.nRows, bs);
            // The direct branch returns A' x with x = (A A')^-1 b and skips iteration. The inverse
            // it leaves behind is non-null, so the next call of the same size iterates from it as
            // a warm start.
            if (!estimatedInitialInverse) {
                // Invert A*A' directly.
                final JLinAlg.Matrix c = new JLinAlg.Matrix
                        (coeffMat.nRows, coeffMat.nRows, bs);
                JLinAlg.mMtMultiply(coeffMat, coeffMat, c);
                c.tolerance = 1e-12;
                final JLinAlg.Matrix cInverse = c.getInverse();
                setCoeffRank(c.nRank);
                // Only the lower triangle is copied; the SR1 update likewise writes only the lower
                // triangle.
                for (int i = 0; i < inverse.nRows; i++) {
                    for (int j = 0; j <= i; j++) {
                        inverse.setElement(i, j, cInverse.getElement(i, j));
                    }
                }
                final double seed[] = JLinAlg.mVMultiply(inverse, ovtRhs, correction);
                // The tolerance is lowered after seeding, so later SR1 updates are skipped only
                // when |corrErr| < 1e-20.
                inverse.tolerance = 1e-20;

                if (analyticMonitor != null) {
                    analyticMonitor.stop();
                }

                double error[] = JLinAlg.mVMultiply(c, seed, replyMomentum);
                error = JLinAlg.vectSubtract(ovtRhs, error);
                JLinAlg.mtVMultiply(coeffMat, error, velocity);
                return JLinAlg.mtVMultiply(coeffMat, seed, velocity);
            }
            // Diagonal estimate.
            for (int row_ = 0; row_ < inverse.nRows; row_++) {
                matrix_ = coeffMat.rowDot(row_, row_);

                // Reciprocal of the diagonal element.
                if (Math.abs(matrix_)
                    > inverse.tolerance) {
                    matrix_ = 1.0/matrix_;
                } else {
                    matrix_ = 0.0;
                }
                inverse.setElement(row_, row_, matrix_);
            }
        }
        // Correction starts at zero, so the initial residual is b itself.
        residual = JLinAlg.VectCopy(ovtRhs, residual);

        double chi2;

        if (numericMonitor != null) {
            numericMonitor.start();
        }

        // Iterate until the residual is within tolerance.
        int iter = 0;
        do {

            // Subdebug level.
            int subdebugLevel = this.debugLevel;

            // Step from the inverse and the residual.
            dx = JLinAlg.mVMultiply(inverse, residual, dx);
            hdx = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, dx), hdx);

            // Step length.
            final double a = JLinAlg.VDot(residual, hdx);
            double b = JLinAlg.VDot(hdx, hdx);
            // Line search along hdx: chi2 = r·h / h·h minimises |r - chi2·h|.
            chi2 = a/b;
            final double firstChi2 = chi2;

            // Recompute when too short.
            if (Math.abs(chi2)
                < 0.001) {
                subdebugLevel++;

                JLinAlg.VectScaleAndAdd(correction, chi2, dx, replyMomentum);
                newResidual = JLinAlg.vectSubtract
                        (ovtRhs, JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, replyMomentum), hdx), newResidual);

                // Step along the residual instead.
                JLinAlg.VectCopy(residual, dx2);
                hdx2 = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, dx2), hdx2);
                chi2 = JLinAlg.VDot(residual, hdx2)/JLinAlg.VDot(hdx2, hdx2);
                JLinAlg.VectCopy(dx2, dx);
                JLinAlg.VectCopy(hdx2, hdx);
            }

            // Update correction.
            JLinAlg.VectScaleAndAdd(correction, chi2, dx, correction);

            // Update inverse.
            inverse = updateSR1(hdx, dx, inverse);

            // Update residual.
            residual = JLinAlg.vectSubtract
                    (ovtRhs, JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, correction), hdx), residual);

            iter++;

            if (debugLevel > 0) {
                System.err.println("Solver:\t" + iter +
                                   "\t" + JLinAlg.VLength(residual)
                                   + " >\t" + residualTolerance
                                   + "\t" + firstChi2
                                   + "\t" + chi2);
            }

            // Iteration count limit: fall back to direct inversion.
            if (iter
                > ovtRhs.length*10) {
                if (numericMonitor != null) {
                    numericMonitor.stop(iter);
                }
                if (analyticMonitor != null) {
                    analyticMonitor.start();
                }

                BitSet bs = new BitSet();
                bs.set(2);
                bs.set(1);
                inverse = new JLinAlg.Matrix
                        (coeffMat.nRows, coeffMat.nRows, bs);
                final JLinAlg.Matrix c = new JLinAlg.Matrix
                        (coeffMat.nRows, coeffMat.nRows, bs);
                JLinAlg.mMtMultiply(coeffMat, coeffMat, c);
                c.tolerance = 1e-12;
                final JLinAlg.Matrix cInverse = c.getInverse();
                setCoeffRank(c.nRank);
                for (int i = 0; i < inverse.nRows; i++) {
                    for (int j = 0; j <= i; j++) {
                        inverse.setElement(i, j, cInverse.getElement(i, j));
                    }
                }
                final double newCorrection[] = JLinAlg.mVMultiply(inverse, ovtRhs, correction);
                inverse.tolerance = 1e-20;

                if (analyticMonitor != null) {
                    analyticMonitor.stop();
                }
                double error[] = JLinAlg.mVMultiply(c, newCorrection, replyMomentum);
                error = JLinAlg.vectSubtract(ovtRhs, error);
                JLinAlg.mtVMultiply(coeffMat, error, velocity);
                return JLinAlg.mtVMultiply(coeffMat, newCorrection, velocity);
            }

            // Debug divisor.
            if (iter
                % 1000
                  == 0) {
            }

            if (JLinAlg.VLength(residual)
                <= residualTolerance) {
                break;
            }

        } while (true);

        if (numericMonitor != null) {
            numericMonitor.stop(iter);
        }

        // Returns A' x written into velocity.
        double solution[] = JLinAlg.mtVMultiply(coeffMat, correction, velocity);
        solution = JLinAlg.mVMultiply(coeffMat, solution);
        solution = JLinAlg.mtVMultiply(coeffMat, correction, velocity);
        return solution;
    }

    /**
     * Symmetric rank-one update of the partial inverse in place.
     * @param gradientDifference image of the step
     * @param triangle step
     * @param c inverse to update
     * @return c
     */
    public static JLinAlg.Matrix updateSR1(double[] gradientDifference,
                                   double[] triangle,
                                   final JLinAlg.Matrix c) {

        // Rank-one update vector.
        final double update[] = JLinAlg.vectSubtract
                (triangle,
                 JLinAlg.mVMultiply(c, gradientDifference));
        if (update.length > c.nRows) {
            System.err.println("Size mismatch in SR1.");
        }

        // SR1 divides by this value, so near-zero values leave the matrix unchanged.
        final double corrErr = JLinAlg.VDot(update, gradientDifference);

        // Skip invalid update.
        if (Math.abs(corrErr)
            < c.tolerance) {
            return c;
        }

        // Update lower triangle of the inverse.
        for (int row_ = 0; row_ < update.length; row_++) {
            for (int col_ = 0;
                 col_ <= row_;
                 col_++) {
                // Entries beyond the matrix size are ignored after the mismatch message.
                if ((row_ < c.nRows)
                    && (col_ < c.nCols)) {
                    c.setElement
                            (row_, col_,
                             c.getElement
                                     (row_, col_)
                             + update[row_]*update[col_]/corrErr);
                }
            }
        }

        return c;
    }

    // Convenience interface.
    /**
     * @param hessian coefficient matrix
     * @param ovtRhs right-hand side
     */
    public double[] solve(final JLinAlg.Matrix hessian, 
                          final double ovtRhs[]) {

        // The matrix stays set for later calls, and an inverse of matching size from an earlier
        // matrix is kept as the start.
        setCoeffMat(hessian);

        return solve((double[]) ovtRhs, (double[])  null);
    }

    /**
     * @param hessian coefficient matrix
     * @param ovtRhs right-hand side
     * @param solution array receiving the solution, may be null
     */
    public double[] solve(final JLinAlg.Matrix hessian, 
                          final double ovtRhs[], 
                          double solution[]) {

        setCoeffMat(hessian);

        return solve((double[]) ovtRhs, (double[]) solution);
    }

    /**
     * @return Returns the coefficient matrix.
     */
    public JLinAlg.Matrix getCoeffMat() {
        return coeffMat;
    }

    /**
     * Coefficient matrix
     * @param coeffMat_ coeffMat
     */
    public void setCoeffMat(final JLinAlg.Matrix coeffMat_) {
        coeffMat = coeffMat_;
    }

    /**
     * @return Returns the partial inverse coefficient matrix.
     */
    public JLinAlg.Matrix getInverse() {
        return inverse;
    }

    /**
     * Seed linear equation solver with inverse.
     * @param inverse_ Inverted cofficient matrix.
     */
    public void setInverse(final JLinAlg.Matrix inverse_) {
        // Takes precedence over estimatedInitialInverse because the seed is built only when the
        // inverse is null.
        inverse = inverse_;
    }

    /**
     * @return Returns the estimatedInitialInverse.
     */
    public boolean isEstimatedInitialInverse() {
        return estimatedInitialInverse;
    }

    /**
     * @param estimatedInitialInverse The estimatedInitialInverse to set.
     */
    public void setEstimatedInitialInverse
                            (final boolean estimatedInitialInverse) {
        this.estimatedInitialInverse = estimatedInitialInverse;
    }

    /**
     * Convergence marker.
     * @param d The convergence to set.
     */
    public void setConvergence(final double d) {
        convergence = d;
    }

    /**
     * Convergence marker.
     * @return Returns the convergence.
     */
    public double getConvergence() {
        return convergence;
    }

    /**
     * @return Returns the coeffRank.
     */
    public int getCoeffRank() {
        return coeffRank;
    }

    /**
     * @param coeffRank The coeffRank to set.
     */
    private void setCoeffRank(final int coeffRank) {
        this.coeffRank = coeffRank;
    }

    /**
     * @return Returns the monitor.
     */
    public MonitorI getNumericMonitor() {
        return numericMonitor;
    }

    /**
     * @param numericMonitor_ The monitor to set.
     */
    public void setNumericMonitor(final MonitorI numericMonitor_) {
        this.numericMonitor = numericMonitor_;
    }

    /**
     * @return Returns the monitor.
     */
    public Monitor getAnalyticMonitor() {
        return analyticMonitor;
    }

    /**
     * @param analyticMonitor The monitor to set.
     */
    public void setAnalyticMonitor(final Monitor analyticMonitor) {
        this.analyticMonitor = analyticMonitor;
    }

}
