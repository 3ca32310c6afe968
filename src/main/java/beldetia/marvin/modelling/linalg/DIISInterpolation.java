package beldetia.marvin.modelling.linalg;

import beldetia.util.DoubleIntQuickSort;

import java.util.BitSet;

/**
 * Interpolation based on Direct Inversion of Iterative Subspace (DIIS)
 */
public class DIISInterpolation {

    /** Interpolation by vector diis. */
    private class DIIS {


        /**
         * Subspace vectors.
         */
        private double vectors[][] = null;

        /**
         * Differences of the selected subspace vectors, finally taken
         * relative to the nearest subspace vector.
         */
        private double differences[][] = null;

        /**
         * Nearest embedding vector from DIIS.vectors.
         */
        private int nearestIndex = -1;

        /**
         * Indices of embedding vectors in DIIS.vectors.
         */
        private int indices[] = null;

        /**
         * Redundant subspace vectors.
         */
        private BitSet redundant = null;

        /**
         * Second pass restricted by the radius and component limits.
         */
        private boolean secondPass = false;

        private DIIS() {
            super();
        }

        /**
         * Compute metric differences
         * Reselect nearest embedding.
         * Exclude as redundant rank 0 subspace vectors.
         * Prune selected dimensions by components or radius if requested.
         * Recompute metric differences for selected embedding.
         * @param point
         */
        private void pruneSubspace(double[] point) {

            // Find nearest subspace vector.
            final int n = vectors.length;
            // Strict < keeps the lowest index on ties. If every vector is excepted, nearestIndex
            // stays -1 in a fresh DIIS and later indexing fails, so at least one non-excepted
            // vector is required.
            double smallestMetrid = Double.MAX_VALUE;
            double metrid;
            for (int i = 0; i < n; i++) {
                if ((except != null)
                    && except.get(i)) {
                    continue; // excepted vectors are never the nearest
                }
                metrid = JLinAlg.VLength(JLinAlg.vectSubtract(point, vectors[i]));
                if (metrid < smallestMetrid) {
                    smallestMetrid = metrid;
                    nearestIndex = i;
                }
            }

            // Select components by number or with radius.
            final boolean useRadius = secondPass && DIISInterpolation.this.useRadius;

            // Find components.
            differences = new double[n - 1][];
            // Sized n - 1 because the nearest vector has no difference. An empty vector set makes
            // this size negative and throws.
            indices = new int[differences.length];
            redundant = new BitSet(vectors.length);
            int nDifferences = 0;
            for (int i = 0; i < n; i++) {
                if (i != nearestIndex) {
                    differences[nDifferences] = JLinAlg.vectSubtract(vectors[i], point);
                    if ((except == null)
                        || ! except.get(i)) {
                        indices[nDifferences] = i;
                        nDifferences++;
                    }
                }
                else {
                    // The nearest vector itself is always in the redundant set, so the cardinality
                    // is at least 1.
                    redundant.set(i);
                }
            }
            int nKeep = nDifferences;

            // Sort for keep by component length.
            if (useRadius && nDifferences > 0) {

                // Default all.
                if (nComponentsMaxLimit > 0) {
                    // Limit by components.
                    nKeep = Math.min(nKeep, nComponentsMaxLimit - 1);
                }

                // Find lengths.
                final double length[] = new double[nDifferences];
                for (int i = 0; i < length.length; i++) {
                    length[i] = JLinAlg.VLength(differences[i]);
                }
                final DoubleIntQuickSort dIQS =
                    new DoubleIntQuickSort(1, length, indices);
                dIQS.qsort();

                // Find keepers.
                final double radius = Math.max(radiusLimit,  length[0]*relativeRadiusLimit);
                int nWithinRadius = 0;
                for (int i = 0; i < nKeep; i++) {
                    if (radius == 0
                        || length[i] <= radius) {
                        nWithinRadius++;
                    }
                }

                // Limit by radius.
                nKeep = Math.min(nKeep, Math.max(nWithinRadius, nComponentsMinLimit - 1));
            }

            // Recompute kept differences relative to the nearest vector.
            nDifferences = 0;
            for (int i = 0; i < nKeep; i++) {
                // Differences are rebuilt relative to the nearest vector. The copies taken
                // relative to the point above only served for measuring lengths.
                differences[nDifferences] = JLinAlg.vectSubtract(vectors[indices[i]], vectors[nearestIndex]);
                final double difference = JLinAlg.VDot(differences[nDifferences], differences[nDifferences]);
                // Coinciding with the nearest vector: redundant.
                if (difference <= zeroLimit) {
                    redundant.set(indices[i]);
                } else if (except == null
                         || ! except.get(indices[i])) {
                    indices[nDifferences] = indices[i];
                    nDifferences++;
                }
            }
            int nNonRedundant = nDifferences;

            // Trims both arrays to the kept count so that differences.length and indices stay
            // aligned. Matrix construction and the weight loops rely on that length.
            if (differences.length > nNonRedundant) {
                // Trim around missing redundant and collinear components.
                final double lDifferences[][] = differences;
                final int lIndices[] = indices;
                differences = new double[nNonRedundant][];
                indices = new int[nNonRedundant];
                for (int i = 0; i < nNonRedundant; i++) {
                    differences[i] = lDifferences[i];
                    indices[i] = lIndices[i];
                }
            }
        }

        /**
         * Interpolate new weight coefficients. Linearly combine best
         * of vectors using coefficients to exactly match computed vector.
         * @param point
         * @param coefficients
         * @return
         */
        private double[] interpolate(double[] point, double[] coefficients) {
            // Compute overdetermined DIIS weights from metrids.
            if (coefficients == null) {
                coefficients = new double[vectors.length];
            }
            final JLinAlg.Matrix a = new JLinAlg.Matrix(differences);
            final JLinAlg.Matrix c = a.getInverse(zeroLimit);
            final double ACi[] =
                JLinAlg.mtVMultiply
                    (c, JLinAlg.vectSubtract(point, vectors[nearestIndex]));
            final double overweight[] =
                JLinAlg.VLinComb(ACi, differences, null);
            // The sum is written into overweight, so center and overweight are the same array.
            // Center is the nearest vector plus a combination of kept differences, so it lies in
            // their affine span.
            final double center[] =
                JLinAlg.VectAdd(overweight, vectors[nearestIndex], overweight);
            if (useRadius) {
                // Prune with respect to radii or number of components.
                final DIIS diis = new DIIS();
                // The second pass shares the same vectors array, not a copy, and prunes around
                // center rather than around the mean.
                diis.vectors = vectors;
                diis.secondPass = true;
                diis.pruneSubspace(center);
                coefficients = diis.computeWeights(point, coefficients);
            } else {
                coefficients = computeWeights(point, coefficients);
            }
            return coefficients;
        }

        /**
         * Compute weights of diis vectors.
         * Find interpolation weights from the metrid difference of the point from the nearest vector.
         * Spread the weight of the nearest vector over redundant vectors.
         * @param point
         * @param weights
         * @return
         */
        private double[] computeWeights(double[] point, double[] weights) {

            // Zero diis weights.
            if (weights == null) {
                weights = new double[vectors.length];
            } else {
                JLinAlg.VectClear(weights);
            }
            // Weights start entirely on the nearest vector, and the subspace solve below shifts
            // part of it away.
            weights[nearestIndex] = 1;

            // Difference from the nearest vector.
            final double[] extrapolate =
                JLinAlg.vectSubtract(point, vectors[nearestIndex]);
            System.err.println("Shortest metrid from center is "
                               + JLinAlg.VDot(extrapolate, extrapolate)
                               + " (" + zeroLimit + ")");
            final double metrid0D =
                JLinAlg.VDot(extrapolate, extrapolate);

            // Determine rank.
            if (JLinAlg.VDot(extrapolate, extrapolate) > zeroLimit) {
                // Control redundance by subspace coefficient rank.

                // Determine subspace rank.
                final BitSet bs = new BitSet();
                bs.set(2);
                bs.set(1);
                final JLinAlg.Matrix c =
                    new JLinAlg.Matrix(differences.length, differences.length,
                                       bs);
                for (int i = 0; i < differences.length; i++) {
                    // Only j >= i is filled, because the Gram matrix of the differences is
                    // symmetric.
                    for (int j = i; j < differences.length; j++) {
                        c.setElement
                            (i, j,
                             JLinAlg.VDot(differences[i], differences[j]));
                    }
                }
                c.reDiagonalize(zeroLimit);
                JLinAlg.SetRank(c, metrid0D);

                // Reduce rank to the subspace dimension limit.
                while (nDimensionMaxLimit > 0
                               && c.nRank > nDimensionMaxLimit) {
                    JLinAlg.SetRank(c, c.aEVa.getElement(0, 0), false);
                }

                // Embedding coefficients of reselected differences.
                final double w[] = new double[differences.length];
                for (int i = 0; i < w.length; i++) {
                    w[i] = JLinAlg.VDot(extrapolate, differences[i]);
                }

                // Weights.
                final double of[] = JLinAlg.mVMultiply(c.getInverse(), w);
                for (int i = 0; i < of.length; i++) {
                    // indices[i] maps difference i back to its vector. The nearest vector takes 1
                    // minus the sum, so all weights add to 1. For example, of = {0.3, 0.2} leaves
                    // 0.5 on the nearest vector.
                    weights[indices[i]] = of[i];
                    weights[nearestIndex] -= of[i];
                }
            }

            // Spread weight of the nearest vector over redundant vectors.
            final int degree0D = redundant.cardinality();
            System.err.println("Degree of 0D redundancy: " + degree0D);
            // Cardinality 1 is only the nearest vector itself. For example, weight 0.6 on the
            // nearest vector with degree 3 gives 0.2 to each redundant vector. Vectors pruned away
            // keep weight 0.
            if (degree0D > 1) {
                final double weight = weights[nearestIndex]/(double) degree0D;
                for (int i = 0; i < vectors.length; i++) {
                    if (redundant.get(i)) {
                        weights[i] = weight;
                    }
                }
            }
            return weights;
        }
    }

    /**
     * Overdetermination below which covariance is zero.
     */
    private double zeroLimit = 1e-12;

    /**
     * Largest number of diis components.
     */
    private int nComponentsMaxLimit = 0;

    /**
     * Lowest number of diis components.
     */
    private int nComponentsMinLimit = 0;

    /**
     * Largest subspace rank.
     */
    private int nDimensionMaxLimit = 0;

    /**
     * Absolute radius of valid diis components.
     */
    private double radiusLimit = 0.0;

    /**
     * Relative radius of valid diis components.
     */
    private double relativeRadiusLimit = 0.0;

    /**
     * Dimension of diis subspace vectors.
     */
    private int subspaceDimension = 0;

    /**
     * Embedded vectors and selected differences.
     */
    private DIIS diis = null;

    /**
     * Two pass interpolation
     */
    private boolean useRadius = false;

    /**
     * Embedding vectors to always exclude. (Excepted when computing the
     * isometric center.)
     */
    private BitSet except = null;

    /**
     * Interpolation by vector diis.
     */
    public DIISInterpolation() {
        super();
    }

    /**
     * Interpolation by vector diis with optionalvectors.
     * @param vectors
     */
    public DIISInterpolation(final double[][] vectors) {
        super();
        setSubspaceVectors(vectors);
    }

    /**
     * Mean of the given vectors.
     *
     * @param vector   vectors to average
     * @param result   array receiving the mean, may be null
     * @return the mean vector
     */
    private  double[] average(final double[][] vector, double[] result) {

        if (result == null) {
            result = new double[subspaceDimension];
        }
        final int maxd = vector.length;

        // Add vectors.
        for (int i = 0; i < maxd; i++) {
            // Accumulates into result, so a passed-in array must start at zero. It is sized to the
            // longest vector.
            result = JLinAlg.VectAdd(vector[i], result, result);
        }

        // Scale sum.
        final double scale = 1.0/(double) maxd;
        return JLinAlg.VectScale(result, scale, result);
    }

    /**
     * Compute extrapolated vector.
     * @param point
     * @return interpolation coefficients for data vectors null if no vectors.
     */
    public double[] getCoefficients(final double[] point) {
        return getCoefficients(point, null);
    }

    /**
     * Compute extrapolated vector.
     * @param point
     * @param coefficient
     * @return interpolation coefficients for data vectors null if no vectors.
     */
    public double[] getCoefficients(final double[] point, final double[] coefficient) {

        // Skip with no vectors.
        if (diis == null) {
            return null;
        }

        // First unselected step.
        if (diis.differences == null) {
            // Average center.
            final double[] vector = average(diis.vectors, null); // Start with mean of subspace vectors.

            // Compute pruned differences set.
            diis.pruneSubspace(vector);
        }

        // Extrapolate from setup.
        return diis.interpolate(point, coefficient);
    }

    /**
     * @return Returns the nComponentsMaxLimit.
     */
    public double getNComponentsMaxLimit() {
        return nComponentsMaxLimit;
    }

    /**
     * @return Returns the nComponentsMinLimit.
     */
    public double getNComponentsMinLimit() {
        return nComponentsMinLimit;
    }

    /**
     * @return Returns the nDimensionMaxLimit.
     */
    public int getNDimensionMaxLimit() {
        return nDimensionMaxLimit;
    }

    /**
     * @return Returns the radiusLimit.
     */
    public double getRadiusLimit() {
        return radiusLimit;
    }

    /**
     * @return Returns the relativeRadiusLimit.
     */
    public double getRelativeRadiusLimit() {
        return relativeRadiusLimit;
    }

    /**
     * Subspace vectors
     * @return null if no subspace
     */
    public double[][] getSubspaceVectors() {
        if (diis == null) {
            return null;
        }
        return diis.vectors;
    }

    /**
     * @return Returns the zeroLimit.
     */
    public double getZeroLimit() {
        return zeroLimit;
    }

    /**
     * @return Returns the useRadius.
     */
    public boolean isUseRadius() {
        return useRadius;
    }

    /**
     * @param nComponentsMax The nComponentsMax to set.
     */
    public void setNComponentsMaxLimit(final int nComponentsMax) {
        // Any component or radius limit switches on the second pass, and no setter switches it
        // off. The dimension limit alone does not.
        useRadius = true;
        this.nComponentsMaxLimit = nComponentsMax;
    }

    /**
     * @param nComponentsMin The nComponentsMin to set.
     */
    public void setNComponentsMinLimit(final int nComponentsMin) {
        useRadius = true;
        this.nComponentsMinLimit = nComponentsMin;
    }

    /**
     * @param nCoefficientRankLimit The nDimensionMaxLimit to set.
     */
    public void setNDimensionMaxLimit(final int nCoefficientRankLimit) {
        this.nDimensionMaxLimit = nCoefficientRankLimit;
    }

    /**
     * @param absoluteRadiusLimit The absoluteRadiusLimit to set.
     */
    public void setRadiusLimit(final double absoluteRadiusLimit) {
        useRadius = true;
        this.radiusLimit = absoluteRadiusLimit;
    }

    /**
     * @param relativeRadiusLimit The relativeRadiusLimit to set.
     */
    public void setRelativeRadiusLimit(final double relativeRadiusLimit) {
        useRadius = true;
        this.relativeRadiusLimit = relativeRadiusLimit;
    }

    /**
     * Set the subspace vectors of the DIIS run.
     * @param vectors
     */
    public void setSubspaceVectors(final double[][] vectors) {
        // Save new coordinate data.
        diis = new DIIS();
        subspaceDimension = 0;
        for (int i = 0; i < vectors.length; i++) {
            if (vectors[i].length > subspaceDimension) {
                subspaceDimension = vectors[i].length;
            }
        }
        diis.vectors = vectors;
    }

    /**
     * @param zeroLimit The zeroLimit to set.
     */
    public void setZeroLimit(final double zeroLimit) {
        this.zeroLimit = zeroLimit;
    }
    
    /**
     * @return Returns the except set.
     */
    public BitSet getExcept() {
        return except;
    }

    /**
     * @param except The except to set.
     */
    public void setExcept(final BitSet except) {
        this.except = except;
    }

}
