package beldetia.marvin.modelling.linalg;

import beldetia.util.DoubleIntQuickSort;

import java.util.BitSet;

/**
 * Interpolation of a point over a set of subspace vectors using
 * direct inversion in the iterative subspace (DIIS).
 */

public class PFLRInterpolation {
    /**
     * DIIS Class to compute required DIIS information and to perform
     * the actual interpolation.
     *
     */
    private class DIIS {
        /**
         * Sub space vectors
         */
        private double subspaceVectors[][] = null;

        /**
         * Differences used in the subspace.
         */
        private double differences[][] = null;

        /**
         * Index of the reference vector and the mapping of the differences.
         */
        private int refIndex = -1, indices[] = null;

        /**
         * Vectors in the subspace whose coefficients are excluded from the fit.
         * They are fixed and are equilibrated out.
         */
        private BitSet fixed = null;

        /**
         * Flag indicating if the parent interpolation uses radius.
         */
        private boolean usesRadius = false;

        /**
         * Creates diffs of the <code>subspaceVectors</code> from the closest vector.
         *
         * @param pVect point away from which the subspace is computed.
         * @see subspaceVectors
         * @see differences
         */
        private void buildSubspace(double pVect[]) {
            // Only non-excepted vectors can become the reference; on equal distances the earlier
            // index wins, and refIndex keeps its value if none qualifies.
            final double vectors[][] = subspaceVectors;
            final int nVects = vectors.length;
            int i, j = 0;

            // Find the closest vector to pVect.
            double minDist = Double.MAX_VALUE, dist;
            double[] diff;
            for (i = 0; i < nVects; i++) {
                if (except == null || !except.get(i)) {
                    diff = JLinAlg.vectSubtract(pVect, vectors[i]);
                    dist = JLinAlg.VLength(diff, selection);
                    if (dist < minDist) {
                        minDist = dist;
                        refIndex = i;
                    }
                }
            }

            // Compute differences from the closest vector, count and map the obvious
            // linear dependencies.
            final int radius = (usesRadius && isUseRadius()) ? 1 : 0;
            // One slot fewer than vectors because the reference has no difference; an empty vector
            // set fails here with a negative array size.
            differences = new double[nVects - 1][];
            indices = new int[differences.length];
            fixed = new BitSet(subspaceVectors.length);
            // -1 is for the refIndex vect.
            for (i = j = 0; i < nVects; i++) {
                if (i != refIndex) {
                    differences[j] = JLinAlg.vectSubtract(vectors[i],
                            pVect, selection);

                    if (except == null || !except.get(i)) {
                        indices[j++] = i;
                    }
                } else {
                    // The reference is always fixed, so solveWeights can share its weight with
                    // other fixed vectors.
                    fixed.set(i);
                }

            }
            int nComponents = j;

            // Radius limits apply only to the DIIS built inside interpolate, and only while the
            // parent flag is on.
            if (radius != 0) {
                // Use only the closest vectors within the radius limits.
                if (nComponentsMaxLimit > 0) {
                    // The count limits include the reference vector, hence the minus one.
                    nComponents = Math.min(nComponents,
                            nComponentsMaxLimit - 1);
                }

                double newLength[] = new double[j];
                for (i = 0; i < newLength.length; i++) {
                    newLength[i] = JLinAlg.VLength(differences[i], selection);
                }
                (new DoubleIntQuickSort(1, newLength, indices)).qsort();

                // Larger of the absolute and relative radius, e.g. radiusLimit 0.5, newLength[0] 2
                // and relativeRadiusLimit 1.5 give 3.
                final double limit = Math.max(radiusLimit,
                        newLength[0] * relativeRadiusLimit);

                int i2 = 0;
                for (i = 0; i < nComponents; i++) {
                    // A limit of 0 means no radius cut, so every candidate counts.
                    if (limit == 0 || newLength[i] <= limit) {
                        i2++;
                    }
                }

                // The minimum also counts the reference; e.g. 5 candidates, 1 inside the radius,
                // minimum 3 keeps 2.
                nComponents = Math.min(nComponents,
                        Math.max(i2, nComponentsMinLimit - 1));
            }

            j = 0;
            for (i = 0; i < nComponents; i++) {
                // Recompute the difference from the closest vector.
                differences[j] = JLinAlg.vectSubtract(
                        vectors[indices[i]], vectors[refIndex], selection);


                // A difference whose squared length is within zeroLimit coincides with the
                // reference; it is left out of the fit and later shares the reference weight.
                if (JLinAlg.VDot(differences[j], differences[j], selection) <= zeroLimit) {
                    // Lineary dependent, fix the coefficient to the average.
                    fixed.set(indices[i]);
                } else if (except == null || !except.get(indices[i])) {
                    // Compaction in place is valid because j never exceeds i. Excepted vectors are
                    // neither fitted nor fixed.
                    indices[j++] = indices[i];
                }
            }

            nComponents = j;

            // Clear the trailing zero elements.
            if (differences.length > nComponents) {
                final double[][] buffer = differences;
                final int idx[] = indices;

                differences = new double[nComponents][];
                indices = new int[nComponents];

                for (i = 0; i < nComponents; i++) {
                    differences[i] = buffer[i];
                    indices[i] = idx[i];
                }
            }
        }

        /**
         * Computes a ratio vector representing parts of the constituting vectors
         * in the point specified.
         */
        private double[] interpolate(double[] point, double[] ret) {
            // The point is projected onto the affine surface through the reference spanned by the
            // differences; the weights themselves are always solved for point.
            if (ret == null) {
                ret = new double[subspaceVectors.length];
            }
            // Select the component on the surface defined by this closest
            // difference vectors (i.e. the subspace defined by differences' inverse)
            final double combination[] = JLinAlg.VLinComb(
                    JLinAlg.mtVMultiply(
                            new JLinAlg.Matrix(differences).getInverse(zeroLimit),
                            JLinAlg.vectSubtract(point, subspaceVectors[refIndex], selection)), // V to DIIS surface
                    differences, null);
            final double surfacePoint[] = JLinAlg.VectAdd(combination,
                    subspaceVectors[refIndex], combination, selection);

            if (isUseRadius()) {
                // And compute the weight vector for the point selected on the surface
                // constrained by the radii limits.
                final DIIS diis = new DIIS();
                diis.subspaceVectors = subspaceVectors;
                diis.usesRadius = true;
                diis.buildSubspace(surfacePoint);

                return diis.solveWeights(point, ret);
            } else {
                // And compute the weight vector for the point selected on the surface.
                return solveWeights(point, ret);
            }
        }

        /**
         * Algebraically solves the weights for <code>point</code>.
         *
         * @param point the <code>subspaceVectors</code> interpolation point in question.
         * @param ret interpolation vector.
         */
        private double[] solveWeights(final double[] point, double[] ret) {
            if (ret == null) {
                ret = new double[subspaceVectors.length];
            } else {
                JLinAlg.VectClear(ret);
            }

            // All weight starts on the reference; each fitted coefficient moves weight from it to
            // its vector, so the weights sum to 1.
            ret[refIndex] = 1.0D;

            final double vdiff[] = JLinAlg.vectSubtract(point, subspaceVectors[refIndex],selection);
            final double len = JLinAlg.VDot(vdiff, vdiff, selection);

            // A point that coincides with the reference skips the fit and keeps all weight on the
            // reference.
            if (JLinAlg.VDot(vdiff, vdiff, selection) > zeroLimit) {
                JLinAlg.Matrix matrix = null;
                double res[];
                // Matrix property flags.
                final BitSet sym = new BitSet();
                sym.set(2);
                sym.set(1);

                matrix = new JLinAlg.Matrix(
                        differences.length, differences.length, sym);

                // Gram matrix of the differences; only the upper triangle is filled.
                for (int i = 0; i < differences.length; i++) {
                    for (int j = i; j < differences.length; j++) {
                        matrix.setElement(i, j, JLinAlg.VDot(differences[i],
                                differences[j], selection));
                    }
                }

                matrix.reDiagonalize(zeroLimit);
                JLinAlg.SetRank(matrix, len);

                // With a positive nDimensionMaxLimit this repeats until SetRank brings nRank
                // within it; 0 means no limit.
                while (nDimensionMaxLimit > 0 && matrix.nRank > nDimensionMaxLimit) {
                    JLinAlg.SetRank(matrix, matrix.aEVa.getElement(0,0), false);
                }

                res = new double[differences.length];

                // Right-hand side of the normal equations: the point offset projected on each
                // difference.
                for (int i = 0; i < res.length; i++) {
                    res[i] = JLinAlg.VDot(vdiff, differences[i],selection);
                }

                final double[] solve = JLinAlg.mVMultiply(matrix.getInverse(), res);

                for (int i = 0; i < solve.length; i++) {
                    // solve[i] belongs to vector indices[i], which is why indices and differences
                    // must stay the same length.
                    ret[indices[i]] = solve[i];
                    ret[refIndex] -= solve[i];
                }
            }

            // Distribute the remaining refs to the fixed coefficient vectors.
            final int nFixed = fixed.cardinality();

            // nFixed is at least 1 for the reference; the fixed vectors share its weight equally,
            // e.g. 0.6 over 3 gives 0.2 each, keeping the sum.
            if (nFixed > 1) {
                final double av = ret[refIndex] / nFixed;

                for (int i = 0; i < subspaceVectors.length; i++) {
                    if (fixed.get(i)) {
                        ret[i] = av;
                    }
                }
            }

            return ret;

        }
    }

    public BitSet getSelection() {
        return selection;
    }

    public void setSelection(BitSet selection) {
        this.selection = selection;
    }

    /**
     * Selection of the vector components used in the computations.
     */
    private BitSet selection = null;

    /**
     * Limit below which coefficients and vector components are dropped.
     */
    private double zeroLimit = 1.0E-12D;

    /**
     * Maximum number of vector components participating in the coefficient
     * computation.
     */
    private int nComponentsMaxLimit = 0;

    /**
     * Minimum number of vector components participating in the coefficient
     * computation.
     */
    private int nComponentsMinLimit = 0;

    /**
     * Maximum number of dimension components participating in the coefficient
     * computation.
     */
    private int nDimensionMaxLimit = 0;

    /**
     * Maximum radius of vector components participating in the coefficient
     * computation.
     */
    private double radiusLimit = 0;

    /**
     * Relative radius of vector components participating in the coefficient
     * computation.
     */
    private double relativeRadiusLimit = 0;

    /**
     * Dimension of the vector space.
     */
    private int dimension = 0;

    /**
     * Stays null until setSubspaceVectors; getCoefficients and getSubspaceVectors then return
     * null.
     */
    private DIIS diis = null;

    private boolean useRadius = false;
    /**
     * Vectors flagged here can never be the reference and take no part in the fit.
     */
    private BitSet except = null;

    /**
     * If true the interpolation vector is computed between the average of the interpolation
     * vectors and the point supplied by the getCoefficients(...) method.
     * If false the average is computed between the closest vector to the
     * point specified by getCoefficients(...)
     *
     */
    private boolean useCenter = false;

    /**
     * Creates an empty interpolation instance.
     *
     */
    public PFLRInterpolation() {
        super();
    }

    /**
     * Creates an interpolation instance using the specified subspace vectors.
     *
     * @param vectors the subspace vectors.
     */
    public PFLRInterpolation(double[][] vectors) {
        this();
        setSubspaceVectors(vectors);
    }

    /**
     * Computes the average of the given vectors.
     *
     * @param vectors the vectors to average.
     * @param ret returned.
     */
    private double[] averageVectors(double[][] vectors, double[] ret) {
        if (ret == null) {
            ret = new double[dimension];
        }

        final int n = vectors.length;

        for (int i = 0; i < n; i++) {
            ret = JLinAlg.VectAdd(vectors[i], ret, ret, selection);
        }

        return JLinAlg.VectScale(ret, 1.0D / n, ret);
    }

    /**
     * Returns the coefficients for the subspace vectors causing the point
     * where the surface defined by the diff vectors of <code>subspaceVectors</code>'
     * closest vector best approximates <code>point</code>.
     *
     * @param point the point that however lies inside the subspace
     * @see getCoefficients(point, result)
     */
    public double[] getCoefficients(double[] point) {
        return getCoefficients(point, null);
    }

    /**
     * Returns the coefficients for the subspace vectors causing the point
     * where the surface defined by the diff vectors of <code>subspaceVectors</code>'
     * closest vector best approximates <code>point</code>.
     *
     * @param point the point that however lies inside the subspace.
     * @param ret interpolation vector.
     * @return the coefficients, or null if the subspace has not been set.
     * @see getCoefficients(point)
     */
    public double[] getCoefficients(double[] point, double[] ret) {
        if (diis == null) {
            return null;
        }

        // The subspace is built once, on the first call; later changes to useCenter, except,
        // selection or the limits take effect only after setSubspaceVectors.
        if (diis.differences == null) {
            if (isUseCenter()) {
                // Build subspace surrounding the average.
                diis.buildSubspace(averageVectors(diis.subspaceVectors, null));
            } else {
                // Build subspace surrounding the first vector.
                diis.buildSubspace(diis.subspaceVectors[0]);
            }
        }

        return diis.interpolate(point, ret);
    }

    /**
     * @return Value of nComponentsMaxLimit property.
     */
    public double getNComponentsMaxLimit() {
        return nComponentsMaxLimit;
    }

    /**
     * @return Value of nComponentsMinLimit property.
     */
    public double getNComponentsMinLimit() {
        return nComponentsMinLimit;
    }

    /**
     * @return Value of nDimensionMaxLimit property.
     */
    public int getNDimensionMaxLimit() {
        return nDimensionMaxLimit;
    }

    /**
     * @return Value of radiusLimit property.
     */
    public double getRadiusLimit() {
        return radiusLimit;
    }

    /**
     * @return Value of relativeRadiusLimit property.
     */
    public double getRelativeRadiusLimit() {
        return relativeRadiusLimit;
    }

    /**
     * @return Value of subspaceVectors property.
     */
    public double[][] getSubspaceVectors() {
        if (diis == null) {
            return null;
        }

        return diis.subspaceVectors;
    }

    /**
     * @return Value of zeroLimit property.
     */
    public double getZeroLimit() {
        return zeroLimit;
    }

    /**
     * @return Value of useRadius property.
     */
    public boolean isUseRadius() {
        return useRadius;
    }

    /**
     * Sets value of nComponentsMaxLimit property.
     *
     * @param nComponentsMaxLimit New value of property nComponentsMaxLimit.
     */
    public void setNComponentsMaxLimit(int nComponentsMaxLimit) {
        // Setting any count or radius limit turns useRadius on; nothing in this class turns it
        // off.
        this.useRadius = true;
        this.nComponentsMaxLimit = nComponentsMaxLimit;
    }

    /**
     * Sets value of nComponentsMinLimit property.
     *
     * @param nComponentsMinLimit New value of property nComponentsMinLimit.
     */
    public void setNComponentsMinLimit(int nComponentsMinLimit) {
        this.useRadius = true;
        this.nComponentsMinLimit = nComponentsMinLimit;
    }

    /**
     * Sets value of nDimensionMaxLimit property.
     *
     * @param nDimensionMaxLimit New value of property nDimensionMaxLimit.
     */
    public void setNDimensionMaxLimit(int nDimensionMaxLimit) {
        // Unlike the other limits, this one leaves useRadius unchanged.
        this.nDimensionMaxLimit = nDimensionMaxLimit;
    }

    /**
     * Sets value of radiusLimit property.
     *
     * @param radiusLimit New value of property radiusLimit.
     */
    public void setRadiusLimit(double radiusLimit) {
        this.useRadius = true;
        this.radiusLimit = radiusLimit;
    }

    /**
     * Sets value of relativeRadiusLimit property.
     *
     * @param relativeRadiusLimit New value of property relativeRadiusLimit.
     */
    public void setRelativeRadiusLimit(double relativeRadiusLimit) {
        this.useRadius = true;
        this.relativeRadiusLimit = relativeRadiusLimit;
    }

    /**
     * Sets the subspace vectors and resets the computed subspace.
     *
     * @param vectors the subspace vectors to be set.
     */
    public void setSubspaceVectors(double[][] vectors) {
        // A fresh DIIS discards any subspace built before; the vectors array is kept by reference.
        diis = new DIIS();

        dimension = 0;
        for (int i = 0; i < vectors.length; i++) {
            if (vectors[i].length > dimension) {
                dimension = vectors[i].length;
            }
        }

        diis.subspaceVectors = vectors;
    }

    /**
     * Sets value of zeroLimit property.
     *
     * @param zeroLimit New value of property zeroLimit.
     */
    public void setZeroLimit(double zeroLimit) {
        this.zeroLimit = zeroLimit;
    }

    public BitSet getExcept() {
        return except;
    }

    public void setExcept(BitSet except) {
        this.except = except;
    }

    public boolean isUseCenter() {
        return useCenter;
    }

    public void setUseCenter(boolean useCenter) {
        this.useCenter = useCenter;
    }
}
