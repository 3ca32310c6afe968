package beldetia.marvin.modelling.linalg;

import java.util.BitSet;

/**
 * Static vector and matrix algebra on plain double arrays, a dense row-major
 * matrix with eigen decomposition and pseudo-inverse, and an in-place
 * quicksort through callbacks.
 * <p>
 * Conventions: a result argument <code>r</code> that is null is allocated;
 * the result is returned and may be the same array as an input. A
 * <code>BitSet</code> selection of components that is null means all
 * components. The offset forms work on <code>n</code> components starting at
 * the given offsets.
 */
public class JLinAlg {

    // ---- dot products and lengths ----------------------------------------

    public static double VDot(double[] a, double[] b) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    public static double VDot(double[] a, double[] b, BitSet sel) {
        if (sel == null) {
            return VDot(a, b);
        }
        double s = 0.0;
        for (int i = sel.nextSetBit(0); i >= 0 && i < a.length; i = sel.nextSetBit(i + 1)) {
            s += a[i] * b[i];
        }
        return s;
    }

    public static double VDot(int n, double[] a, int ao, double[] b, int bo) {
        double s = 0.0;
        for (int k = 0; k < n; k++) {
            s += a[ao + k] * b[bo + k];
        }
        return s;
    }

    public static double VLength(double[] a) {
        return Math.sqrt(VDot(a, a));
    }

    public static double VLength(double[] a, BitSet sel) {
        return Math.sqrt(VDot(a, a, sel));
    }

    /** @return the sum of squared differences of a and b */
    public static double press(double[] a, double[] b) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) {
            double d = a[i] - b[i];
            s += d * d;
        }
        return s;
    }

    // ---- element-wise operations ----------------------------------------

    public static double[] vectSubtract(double[] a, double[] b) {
        return vectSubtract(a, b, (double[]) null);
    }

    /** r = a - b */
    public static double[] vectSubtract(double[] a, double[] b, double[] r) {
        if (r == null) {
            r = new double[a.length];
        }
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] - b[i];
        }
        return r;
    }

    /** @return a new array with a - b on the selected components and 0 elsewhere */
    public static double[] vectSubtract(double[] a, double[] b, BitSet sel) {
        if (sel == null) {
            return vectSubtract(a, b);
        }
        double[] r = new double[a.length];
        for (int i = sel.nextSetBit(0); i >= 0 && i < a.length; i = sel.nextSetBit(i + 1)) {
            r[i] = a[i] - b[i];
        }
        return r;
    }

    /** @return a new array r[k] = a[ao+k] - b[bo+k] */
    public static double[] vectSubtract(int n, double[] a, int ao, double[] b, int bo) {
        return vectSubtract(n, a, ao, b, bo, null, 0);
    }

    /** r[ro+k] = a[ao+k] - b[bo+k] */
    public static double[] vectSubtract(int n, double[] a, int ao, double[] b, int bo, double[] r, int ro) {
        if (r == null) {
            r = new double[ro + n];
        }
        for (int k = 0; k < n; k++) {
            r[ro + k] = a[ao + k] - b[bo + k];
        }
        return r;
    }

    /** r = a + b */
    public static double[] VectAdd(double[] a, double[] b, double[] r) {
        if (r == null) {
            r = new double[a.length];
        }
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] + b[i];
        }
        return r;
    }

    /** r = a + b on the selected components; the other components of r are unchanged */
    public static double[] VectAdd(double[] a, double[] b, double[] r, BitSet sel) {
        if (sel == null) {
            return VectAdd(a, b, r);
        }
        if (r == null) {
            r = new double[a.length];
        }
        for (int i = sel.nextSetBit(0); i >= 0 && i < a.length; i = sel.nextSetBit(i + 1)) {
            r[i] = a[i] + b[i];
        }
        return r;
    }

    /** r[ro+k] = a[ao+k] + b[bo+k] */
    public static double[] VectAdd(int n, double[] a, int ao, double[] b, int bo, double[] r, int ro) {
        if (r == null) {
            r = new double[ro + n];
        }
        for (int k = 0; k < n; k++) {
            r[ro + k] = a[ao + k] + b[bo + k];
        }
        return r;
    }

    public static void VectClear(double[] a) {
        java.util.Arrays.fill(a, 0.0);
    }

    /** Zeroes a[ao..ao+n). */
    public static void VectClear(int n, double[] a, int ao) {
        java.util.Arrays.fill(a, ao, ao + n, 0.0);
    }

    /** @return a copy of a */
    public static double[] VectCopy(double[] a) {
        return a.clone();
    }

    /** Copies src into dst (allocated when null); returns dst. */
    public static double[] VectCopy(double[] src, double[] dst) {
        if (dst == null) {
            dst = new double[src.length];
        }
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    /** dst[doff+k] = src[so+k] */
    public static double[] VectCopy(int n, double[] src, int so, double[] dst, int doff) {
        if (dst == null) {
            dst = new double[doff + n];
        }
        System.arraycopy(src, so, dst, doff, n);
        return dst;
    }

    /** @return a new array s * a */
    public static double[] VectScale(double[] a, double s) {
        return VectScale(a, s, null);
    }

    /** r = s * a */
    public static double[] VectScale(double[] a, double s, double[] r) {
        if (r == null) {
            r = new double[a.length];
        }
        for (int i = 0; i < a.length; i++) {
            r[i] = s * a[i];
        }
        return r;
    }

    /** r[ro+k] = s * a[ao+k] */
    public static double[] VectScale(int n, double[] a, int ao, double s, double[] r, int ro) {
        if (r == null) {
            r = new double[ro + n];
        }
        for (int k = 0; k < n; k++) {
            r[ro + k] = s * a[ao + k];
        }
        return r;
    }

    /** r = a + s * b */
    public static double[] VectScaleAndAdd(double[] a, double s, double[] b, double[] r) {
        if (r == null) {
            r = new double[a.length];
        }
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] + s * b[i];
        }
        return r;
    }

    /** r[ro+k] = a[ao+k] + s * b[bo+k] */
    public static double[] VectScaleAndAdd(int n, double[] a, int ao, double s, double[] b, int bo,
                                           double[] r, int ro) {
        if (r == null) {
            r = new double[ro + n];
        }
        for (int k = 0; k < n; k++) {
            r[ro + k] = a[ao + k] + s * b[bo + k];
        }
        return r;
    }

    /** r[ro+k] = a[ao+k] / |a[ao..ao+n)| */
    public static double[] VectNormalize(int n, double[] a, int ao, double[] r, int ro) {
        double len = Math.sqrt(VDot(n, a, ao, a, ao));
        return VectScale(n, a, ao, 1.0 / len, r, ro);
    }

    /** @return the unit vector of a[ao..ao+n) in r[0..n) */
    public static double[] VectUnit(int n, double[] a, int ao, double[] r) {
        return VectNormalize(n, a, ao, r == null ? new double[n] : r, 0);
    }

    /** r = sum of c[i] * v[i] */
    public static double[] VLinComb(double[] c, double[][] v, double[] r) {
        double[] s = new double[v[0].length];
        for (int i = 0; i < c.length; i++) {
            for (int j = 0; j < s.length; j++) {
                s[j] += c[i] * v[i][j];
            }
        }
        return VectCopy(s, r);
    }

    // ---- matrix products --------------------------------------------------

    public static double[] mVMultiply(Matrix m, double[] v) {
        return mVMultiply(m, v, null);
    }

    /** r = m * v (length nRows) */
    public static double[] mVMultiply(Matrix m, double[] v, double[] r) {
        double[] s = new double[m.nRows];
        for (int i = 0; i < m.nRows; i++) {
            s[i] = VDot(m.nCols, m.aVec, i * m.nCols, v, 0);
        }
        return VectCopy(s, r);
    }

    public static double[] mtVMultiply(Matrix m, double[] v) {
        return mtVMultiply(m, v, null);
    }

    /** r = m' * v (length nCols) */
    public static double[] mtVMultiply(Matrix m, double[] v, double[] r) {
        double[] s = new double[m.nCols];
        for (int i = 0; i < m.nRows; i++) {
            VectScaleAndAdd(m.nCols, s, 0, v[i], m.aVec, i * m.nCols, s, 0);
        }
        return VectCopy(s, r);
    }

    /** c = a * b' (c is allocated when null); returns c */
    public static Matrix mMtMultiply(Matrix a, Matrix b, Matrix c) {
        if (c == null) {
            c = new Matrix(a.nRows, b.nRows);
        }
        for (int i = 0; i < a.nRows; i++) {
            for (int j = 0; j < b.nRows; j++) {
                c.aVec[i * c.nCols + j] = VDot(a.nCols, a.aVec, i * a.nCols, b.aVec, j * b.nCols);
            }
        }
        c.clearDecomposition();
        return c;
    }

    /** @return a new matrix a * b */
    public static Matrix mMMultiply(Matrix a, Matrix b) {
        Matrix c = new Matrix(a.nRows, b.nCols);
        for (int i = 0; i < a.nRows; i++) {
            for (int k = 0; k < a.nCols; k++) {
                VectScaleAndAdd(b.nCols, c.aVec, i * c.nCols, a.aVec[i * a.nCols + k], b.aVec, k * b.nCols,
                        c.aVec, i * c.nCols);
            }
        }
        return c;
    }

    /**
     * Keeps only the eigenpairs (singular values for a non-symmetric matrix)
     * above <code>limit</code> of the last decomposition, and those equal to it;
     * the next getInverse() inverts on the kept subspace.
     */
    public static void SetRank(Matrix m, double limit) {
        SetRank(m, limit, true);
    }

    /**
     * Keeps only the eigenpairs above <code>limit</code> of the last
     * decomposition; with <code>keepEqual</code> the ones equal to the limit are
     * kept too. Updates nRank and aEVa.
     */
    public static void SetRank(Matrix m, double limit, boolean keepEqual) {
        if (m.values == null) {
            m.reDiagonalize(m.tolerance);
        }
        for (int i = 0; i < m.values.length; i++) {
            if (m.values[i] < limit || (!keepEqual && m.values[i] == limit)) {
                m.kept[i] = false;
            }
        }
        m.updateRank();
    }

    // ---- sorting ----------------------------------------------------------

    /** Positions compared and swapped by quickSort. */
    public interface Sortable {
        /** @return true if the item at i is greater than the item at j */
        boolean isGreater(int i, int j);

        void swap(int i, int j);
    }

    /** Sorts the positions lo..hi (inclusive) ascending in place. */
    public static void quickSort(int lo, int hi, Sortable s) {
        while (lo < hi) {
            // three-way partition around the middle item; p follows the pivot through the swaps
            int p = (lo + hi) >>> 1;
            int lt = lo, i = lo, gt = hi;
            while (i <= gt) {
                if (s.isGreater(p, i)) {
                    if (lt != i) {
                        s.swap(lt, i);
                        p = p == lt ? i : p;
                    }
                    lt++;
                    i++;
                } else if (s.isGreater(i, p)) {
                    if (i != gt) {
                        s.swap(i, gt);
                        p = p == gt ? i : p;
                    }
                    gt--;
                } else {
                    i++;
                }
            }
            // recurse on the smaller part, loop on the larger
            if (lt - lo < hi - gt) {
                quickSort(lo, lt - 1, s);
                lo = gt + 1;
            } else {
                quickSort(gt + 1, hi, s);
                hi = lt - 1;
            }
        }
    }

    // ---- dense matrix -----------------------------------------------------

    /**
     * Dense row-major matrix. A matrix created with the property bits 1 and 2
     * set is symmetric: setElement(i,j) also sets (j,i), and its decomposition
     * is an eigen decomposition; other matrices are decomposed by singular values.
     */
    public static class Matrix {
        public int nRows;
        public int nCols;
        /** The elements, row-major: (i,j) is aVec[rowIndex(i)+j]. */
        public double[] aVec;
        /** Cut for the pseudo-inverse and the SR1 skip threshold. */
        public double tolerance = 1e-12;
        /** Number of kept eigenpairs of the last decomposition. */
        public int nRank;
        /** Kept eigenvalues (singular values) ascending, as a 1 x nRank matrix. */
        public Matrix aEVa;

        private final boolean symmetric;
        /** Eigenvalues (symmetric) or singular values of the last decomposition, ascending. */
        private double[] values;
        private boolean[] kept;
        /** Symmetric: eigenvectors as rows. Otherwise the orthogonal factor U as rows (U[i] = i-th column). */
        private double[][] vectors;
        /** Otherwise: the rows W of A = U W (or of A' when transposed); |W[i]| = values[i]. */
        private double[][] wRows;
        private boolean transposed;

        /** A matrix of the given rows (ragged rows are padded with 0). */
        public Matrix(double[][] rows) {
            nRows = rows.length;
            for (int i = 0; i < rows.length; i++) {
                nCols = Math.max(nCols, rows[i].length);
            }
            aVec = new double[nRows * nCols];
            for (int i = 0; i < rows.length; i++) {
                System.arraycopy(rows[i], 0, aVec, i * nCols, rows[i].length);
            }
            symmetric = false;
        }

        /** A zero matrix. */
        public Matrix(int r, int c) {
            this(r, c, null);
        }

        /** A zero matrix; property bits 1 and 2 set mean symmetric. */
        public Matrix(int r, int c, BitSet props) {
            nRows = r;
            nCols = c;
            aVec = new double[r * c];
            symmetric = props != null && props.get(1) && props.get(2);
        }

        public int rowIndex(int i) {
            return i * nCols;
        }

        public double getElement(int i, int j) {
            return aVec[i * nCols + j];
        }

        public void setElement(int i, int j, double v) {
            aVec[i * nCols + j] = v;
            if (symmetric) {
                aVec[j * nCols + i] = v;
            }
            clearDecomposition();
        }

        /** Sets row i from src[srcOff..srcOff+nCols). */
        public void setRow(int i, double[] src, int srcOff) {
            for (int j = 0; j < nCols; j++) {
                setElement(i, j, src[srcOff + j]);
            }
        }

        /** @return the dot product of rows r1 and r2 */
        public double rowDot(int r1, int r2) {
            return VDot(nCols, aVec, r1 * nCols, aVec, r2 * nCols);
        }

        private void clearDecomposition() {
            values = null;
        }

        /**
         * Decomposes the matrix (eigen decomposition if symmetric, singular
         * values otherwise) and keeps the values with |value| &gt; tol.
         */
        public void reDiagonalize(double tol) {
            if (symmetric) {
                eigen();
            } else {
                singular();
            }
            kept = new boolean[values.length];
            for (int i = 0; i < values.length; i++) {
                kept[i] = Math.abs(values[i]) > tol;
            }
            updateRank();
        }

        private void updateRank() {
            nRank = 0;
            for (int i = 0; i < kept.length; i++) {
                if (kept[i]) nRank++;
            }
            aEVa = new Matrix(1, nRank);
            for (int i = 0, k = 0; i < kept.length; i++) {
                if (kept[i]) aEVa.aVec[k++] = values[i];
            }
        }

        /** @return the pseudo-inverse over the kept subspace of the last decomposition (decomposed with tolerance if none) */
        public Matrix getInverse() {
            if (values == null) {
                reDiagonalize(tolerance);
            }
            return symmetric ? symmetricInverse() : pseudoInverse();
        }

        /** @return the pseudo-inverse, values with |value| &lt;= tol left out; sets nRank */
        public Matrix getInverse(double tol) {
            reDiagonalize(tol);
            return symmetric ? symmetricInverse() : pseudoInverse();
        }

        private Matrix symmetricInverse() {
            BitSet sym = new BitSet();
            sym.set(1);
            sym.set(2);
            Matrix inv = new Matrix(nRows, nCols, sym);
            for (int k = 0; k < values.length; k++) {
                if (!kept[k]) continue;
                double[] v = vectors[k];
                double f = 1.0 / values[k];
                for (int i = 0; i < nRows; i++) {
                    VectScaleAndAdd(nCols, inv.aVec, i * nCols, f * v[i], v, 0, inv.aVec, i * nCols);
                }
            }
            return inv;
        }

        /** Moore-Penrose inverse (nCols x nRows) from A = U W: sum over kept of W[i]' U[i]' / |W[i]|^2. */
        private Matrix pseudoInverse() {
            Matrix inv = new Matrix(nCols, nRows);
            for (int k = 0; k < values.length; k++) {
                if (!kept[k]) continue;
                double f = 1.0 / (values[k] * values[k]);
                double[] w = wRows[k];
                double[] u = vectors[k];
                for (int c = 0; c < w.length; c++) {
                    for (int r = 0; r < u.length; r++) {
                        if (transposed) {
                            inv.aVec[r * inv.nCols + c] += f * u[r] * w[c];
                        } else {
                            inv.aVec[c * inv.nCols + r] += f * w[c] * u[r];
                        }
                    }
                }
            }
            return inv;
        }

        /** Cyclic Jacobi eigen decomposition of the symmetric matrix. */
        private void eigen() {
            int n = nRows;
            double[][] a = new double[n][n];
            double[][] v = new double[n][n];
            double total = 0.0;
            for (int i = 0; i < n; i++) {
                System.arraycopy(aVec, i * nCols, a[i], 0, n);
                v[i][i] = 1.0;
                total += VDot(a[i], a[i]);
            }
            for (int sweep = 0; sweep < 100; sweep++) {
                double off = 0.0;
                for (int p = 0; p < n; p++) {
                    for (int q = p + 1; q < n; q++) {
                        off += a[p][q] * a[p][q];
                    }
                }
                if (off <= 1e-32 * total) break;
                for (int p = 0; p < n; p++) {
                    for (int q = p + 1; q < n; q++) {
                        if (a[p][q] == 0.0) continue;
                        double theta = (a[q][q] - a[p][p]) / (2.0 * a[p][q]);
                        double t = (theta >= 0 ? 1.0 : -1.0) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
                        double c = 1.0 / Math.sqrt(t * t + 1.0);
                        double s = t * c;
                        for (int k = 0; k < n; k++) {
                            double akp = a[k][p], akq = a[k][q];
                            a[k][p] = c * akp - s * akq;
                            a[k][q] = s * akp + c * akq;
                        }
                        for (int k = 0; k < n; k++) {
                            double apk = a[p][k], aqk = a[q][k];
                            a[p][k] = c * apk - s * aqk;
                            a[q][k] = s * apk + c * aqk;
                        }
                        a[p][q] = 0.0;
                        a[q][p] = 0.0;
                        for (int k = 0; k < n; k++) {
                            double vkp = v[k][p], vkq = v[k][q];
                            v[k][p] = c * vkp - s * vkq;
                            v[k][q] = s * vkp + c * vkq;
                        }
                    }
                }
            }
            values = new double[n];
            vectors = new double[n][];
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) order[i] = i;
            java.util.Arrays.sort(order, (x, y) -> Double.compare(a[x][x], a[y][y]));
            for (int k = 0; k < n; k++) {
                int col = order[k];
                values[k] = a[col][col];
                vectors[k] = new double[n];
                for (int i = 0; i < n; i++) vectors[k][i] = v[i][col];
            }
        }

        /** One-sided Jacobi: A = U W with orthogonal rows of W (on A' when there are more rows than columns). */
        private void singular() {
            transposed = nRows > nCols;
            int k = transposed ? nCols : nRows;
            int len = transposed ? nRows : nCols;
            double[][] w = new double[k][len];
            double[][] u = new double[k][k];
            for (int i = 0; i < k; i++) {
                u[i][i] = 1.0;
                for (int j = 0; j < len; j++) {
                    w[i][j] = transposed ? aVec[j * nCols + i] : aVec[i * nCols + j];
                }
            }
            for (int sweep = 0; sweep < 100; sweep++) {
                boolean rotated = false;
                for (int i = 0; i < k; i++) {
                    for (int j = i + 1; j < k; j++) {
                        double alpha = VDot(w[i], w[i]);
                        double beta = VDot(w[j], w[j]);
                        double gamma = VDot(w[i], w[j]);
                        if (gamma == 0.0 || Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta)) continue;
                        rotated = true;
                        double zeta = (beta - alpha) / (2.0 * gamma);
                        double t = (zeta >= 0 ? 1.0 : -1.0) / (Math.abs(zeta) + Math.sqrt(1.0 + zeta * zeta));
                        double c = 1.0 / Math.sqrt(1.0 + t * t);
                        double s = c * t;
                        for (int m = 0; m < len; m++) {
                            double wi = w[i][m], wj = w[j][m];
                            w[i][m] = c * wi - s * wj;
                            w[j][m] = s * wi + c * wj;
                        }
                        for (int m = 0; m < k; m++) {
                            double ui = u[m][i], uj = u[m][j];
                            u[m][i] = c * ui - s * uj;
                            u[m][j] = s * ui + c * uj;
                        }
                    }
                }
                if (!rotated) break;
            }
            double[] sv = new double[k];
            Integer[] order = new Integer[k];
            for (int i = 0; i < k; i++) {
                sv[i] = VLength(w[i]);
                order[i] = i;
            }
            java.util.Arrays.sort(order, (x, y) -> Double.compare(sv[x], sv[y]));
            values = new double[k];
            vectors = new double[k][];
            wRows = new double[k][];
            for (int m = 0; m < k; m++) {
                int col = order[m];
                values[m] = sv[col];
                wRows[m] = w[col];
                vectors[m] = new double[k];
                for (int i = 0; i < k; i++) vectors[m][i] = u[i][col];
            }
        }
    }
}
