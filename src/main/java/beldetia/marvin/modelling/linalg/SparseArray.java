package beldetia.marvin.modelling.linalg;

import java.util.Arrays;

/**
 * A sparse matrix row (or column): ascending indices with their values, both
 * arrays of the exact length of the non-zero count. The arrays are held live
 * (getValues() may be changed in place). Static helpers work on arrays of rows.
 */
public class SparseArray implements SparseMatrixRow {

    private int[] indeces;
    private double[] values;

    /**
     * @param indeces ascending indices (null for an empty row)
     * @param values the values belonging to the indices (null for an empty row)
     */
    public SparseArray(int[] indeces, double[] values) {
        this.indeces = indeces == null ? new int[0] : indeces;
        this.values = values == null ? new double[0] : values;
    }

    public int[] getIndeces() {
        return indeces;
    }

    public double[] getValues() {
        return values;
    }

    public void setIndeces(int[] indeces) {
        this.indeces = indeces;
    }

    public void setValues(double[] values) {
        this.values = values;
    }

    /** @return the value at <code>col</code>, 0 if it is not stored */
    public double getElement(int col) {
        int k = Arrays.binarySearch(indeces, col);
        return k >= 0 ? values[k] : 0.0;
    }

    /** Stores a value at <code>col</code>, keeping the indices ascending (adds to a stored value). */
    public void addIndexAndValue(int col, double v) {
        int k = Arrays.binarySearch(indeces, col);
        if (k >= 0) {
            values[k] += v;
            return;
        }
        k = -k - 1;
        int[] ni = new int[indeces.length + 1];
        double[] nv = new double[values.length + 1];
        System.arraycopy(indeces, 0, ni, 0, k);
        System.arraycopy(values, 0, nv, 0, k);
        ni[k] = col;
        nv[k] = v;
        System.arraycopy(indeces, k, ni, k + 1, indeces.length - k);
        System.arraycopy(values, k, nv, k + 1, values.length - k);
        indeces = ni;
        values = nv;
    }

    /** @return the sum of value times x[index] */
    public double dot(double[] x) {
        double s = 0.0;
        for (int k = 0; k < indeces.length; k++) {
            s += values[k] * x[indeces[k]];
        }
        return s;
    }

    /** Sparse dot product of two rows. */
    public double dot(SparseMatrixRow x) {
        int[] oi = x.getIndeces();
        double[] ov = x.getValues();
        double s = 0.0;
        int i = 0, j = 0;
        while (i < indeces.length && j < oi.length) {
            if (indeces[i] < oi[j]) {
                i++;
            } else if (indeces[i] > oi[j]) {
                j++;
            } else {
                s += values[i++] * ov[j++];
            }
        }
        return s;
    }

    /** @return a new row this + s */
    public SparseMatrixRow add(SparseMatrixRow s) {
        return scaleAndAdd(1.0, s);
    }

    /** @return a new row this + a * x2 */
    public SparseMatrixRow scaleAndAdd(double a, SparseMatrixRow x2) {
        int[] oi = x2.getIndeces();
        double[] ov = x2.getValues();
        int[] ri = new int[indeces.length + oi.length];
        double[] rv = new double[ri.length];
        int i = 0, j = 0, n = 0;
        while (i < indeces.length || j < oi.length) {
            if (j >= oi.length || (i < indeces.length && indeces[i] < oi[j])) {
                ri[n] = indeces[i];
                rv[n++] = values[i++];
            } else if (i >= indeces.length || indeces[i] > oi[j]) {
                ri[n] = oi[j];
                rv[n++] = a * ov[j++];
            } else {
                ri[n] = indeces[i];
                rv[n++] = values[i++] + a * ov[j++];
            }
        }
        return new SparseArray(Arrays.copyOf(ri, n), Arrays.copyOf(rv, n));
    }

    /** @return the stored entries as "index:value" items */
    public String out() {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < indeces.length; k++) {
            if (k > 0) sb.append(' ');
            sb.append(indeces[k]).append(':').append(values[k]);
        }
        return sb.toString();
    }

    /** @return a sparse row of the entries of <code>dense</code> with |value| &gt; eps */
    public static SparseArray create(double[] dense, double eps) {
        int n = 0;
        for (int i = 0; i < dense.length; i++) {
            if (Math.abs(dense[i]) > eps) n++;
        }
        int[] ri = new int[n];
        double[] rv = new double[n];
        n = 0;
        for (int i = 0; i < dense.length; i++) {
            if (Math.abs(dense[i]) > eps) {
                ri[n] = i;
                rv[n++] = dense[i];
            }
        }
        return new SparseArray(ri, rv);
    }

    /**
     * @return the transpose; its length is the larger of the row count and the
     *         largest index + 1, every row is non-null and has ascending indices
     */
    public static SparseArray[] transpose(SparseArray[] m) {
        int size = m.length;
        for (int i = 0; i < m.length; i++) {
            int[] ind = m[i].indeces;
            for (int k = 0; k < ind.length; k++) {
                size = Math.max(size, ind[k] + 1);
            }
        }
        int[] cnt = new int[size];
        for (int i = 0; i < m.length; i++) {
            for (int k = 0; k < m[i].indeces.length; k++) {
                cnt[m[i].indeces[k]]++;
            }
        }
        int[][] ti = new int[size][];
        double[][] tv = new double[size][];
        for (int j = 0; j < size; j++) {
            ti[j] = new int[cnt[j]];
            tv[j] = new double[cnt[j]];
            cnt[j] = 0;
        }
        for (int i = 0; i < m.length; i++) {
            int[] ind = m[i].indeces;
            for (int k = 0; k < ind.length; k++) {
                int j = ind[k];
                ti[j][cnt[j]] = i;
                tv[j][cnt[j]++] = m[i].values[k];
            }
        }
        SparseArray[] t = new SparseArray[size];
        for (int j = 0; j < size; j++) {
            t[j] = new SparseArray(ti[j], tv[j]);
        }
        return t;
    }

    /** @return C = A * B' as rows: C[i][j] = a[i] . b[j] (zero products are not stored) */
    public static SparseArray[] sparseMMtMultiply(SparseArray[] a, SparseArray[] b) {
        SparseArray[] c = new SparseArray[a.length];
        int[] ri = new int[b.length];
        double[] rv = new double[b.length];
        for (int i = 0; i < a.length; i++) {
            int n = 0;
            for (int j = 0; j < b.length; j++) {
                double d = a[i].dot(b[j]);
                if (d != 0.0) {
                    ri[n] = j;
                    rv[n++] = d;
                }
            }
            c[i] = new SparseArray(Arrays.copyOf(ri, n), Arrays.copyOf(rv, n));
        }
        return c;
    }

    /** @return r[i] = m[i] . x; r is allocated when null */
    public static double[] spMVMul(SparseArray[] m, double[] x, double[] r) {
        if (r == null) {
            r = new double[m.length];
        }
        for (int i = 0; i < m.length; i++) {
            r[i] = m[i].dot(x);
        }
        return r;
    }
}
