package beldetia.marvin.modelling.util;

import beldetia.marvin.modelling.linalg.SparseArray;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Static helpers for index arrays, BitSets and coordinate arrays: set operations
 * on int arrays, deep copies, printing and finiteness checks.
 */
public class U {

    // ---- printing -------------------------------------------------------

    /** Comma-separated list of the items (read back by TextUtils.split). */
    public static String sel(int[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /** Comma-separated list of the values. */
    public static String sel(double[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /** Comma-separated list of the set bits. */
    public static String sel(BitSet bs) {
        return sel(collectSets(bs));
    }

    public static String toString(int[][] a) {
        return Arrays.deepToString(a);
    }

    public static String toString(double[][] a) {
        return Arrays.deepToString(a);
    }

    // ---- copies ---------------------------------------------------------

    public static int[] clone(int[] a) {
        return a == null ? null : a.clone();
    }

    public static int[][] clone(int[][] a) {
        if (a == null) return null;
        int[][] r = new int[a.length][];
        for (int i = 0; i < a.length; i++) r[i] = clone(a[i]);
        return r;
    }

    public static double[] clone(double[] a) {
        return a == null ? null : a.clone();
    }

    public static double[][] clone(double[][] a) {
        if (a == null) return null;
        double[][] r = new double[a.length][];
        for (int i = 0; i < a.length; i++) r[i] = clone(a[i]);
        return r;
    }

    public static double[][][] clone(double[][][] a) {
        if (a == null) return null;
        double[][][] r = new double[a.length][][];
        for (int i = 0; i < a.length; i++) r[i] = clone(a[i]);
        return r;
    }

    /** Copies the values of <code>src</code> into <code>dst</code> (note: destination first). */
    public static void copyTo(double[] dst, double[] src) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** Copies the rows of <code>src</code> into the existing rows of <code>dst</code>. */
    public static void copyTo(double[][] src, double[][] dst) {
        for (int i = 0; i < src.length; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }

    /** Permuted copy into the existing rows: <code>dst[i] = src[p[i]]</code>. */
    public static void copyTo(double[][] src, double[][] dst, int[] p) {
        for (int i = 0; i < p.length; i++) {
            System.arraycopy(src[p[i]], 0, dst[i], 0, src[p[i]].length);
        }
    }

    /** Copies the first <code>dst.length</code> rows of <code>src</code> into the rows of <code>dst</code>. */
    public static void copyToFirstItems(double[][] src, double[][] dst) {
        for (int i = 0; i < dst.length; i++) {
            System.arraycopy(src[i], 0, dst[i], 0, dst[i].length);
        }
    }

    // ---- checks ---------------------------------------------------------

    public static boolean equals(int[] a, int[] b) {
        return Arrays.equals(a, b);
    }

    /** @return false for NaN or infinite values */
    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    public static boolean isDoubleOK(double[] a) {
        for (int i = 0; i < a.length; i++) {
            if (!isDoubleOK(a[i])) return false;
        }
        return true;
    }

    public static boolean isDoubleOK(double[][] a) {
        for (int i = 0; i < a.length; i++) {
            if (!isDoubleOK(a[i])) return false;
        }
        return true;
    }

    public static boolean isDoubleOK(SparseArray[] m) {
        for (int i = 0; i < m.length; i++) {
            if (!isDoubleOK(m[i].getValues())) return false;
        }
        return true;
    }

    // ---- int array set operations --------------------------------------

    public static boolean contains(int[] a, int v) {
        return indexOf(a, v) >= 0;
    }

    /** @return the first position of <code>v</code> in <code>a</code>, or -1 */
    public static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) return i;
        }
        return -1;
    }

    /** @return the items of <code>a</code> that are not in <code>b</code>, in the order of <code>a</code> */
    public static int[] remove(int[] a, int[] b) {
        int[] r = new int[a.length];
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (!contains(b, a[i])) r[n++] = a[i];
        }
        return Arrays.copyOf(r, n);
    }

    /** @return <code>a</code> without the items equal to <code>v</code> */
    public static int[] removeByValue(int[] a, int v) {
        return remove(a, new int[] {v});
    }

    /** @return the items of <code>a</code> that are also in <code>b</code>, in the order of <code>a</code> */
    public static int[] and(int[] a, int[] b) {
        int[] r = new int[a.length];
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (contains(b, a[i])) r[n++] = a[i];
        }
        return Arrays.copyOf(r, n);
    }

    /** @return <code>a</code> followed by <code>b</code> */
    public static int[] append(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** @return <code>a</code> followed by the items of <code>b</code> not yet present */
    public static int[] appendUnique(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        int n = a.length;
        for (int i = 0; i < b.length; i++) {
            boolean present = false;
            for (int j = 0; j < n && !present; j++) present = r[j] == b[i];
            if (!present) r[n++] = b[i];
        }
        return Arrays.copyOf(r, n);
    }

    /** @return true if an item occurs more than once in <code>a</code> */
    public static boolean hasCommon(int[] a) {
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < i; j++) {
                if (a[i] == a[j]) return true;
            }
        }
        return false;
    }

    /** @return true if <code>a</code> and <code>b</code> share an item */
    public static boolean hasCommon(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) {
            if (contains(b, a[i])) return true;
        }
        return false;
    }

    /** @return true if any item of <code>a</code> is set in <code>bs</code> */
    public static boolean hasCommon(BitSet bs, int[] a) {
        return isAnySet(bs, a);
    }

    public static boolean isAnySet(BitSet bs, int[] a) {
        for (int i = 0; i < a.length; i++) {
            if (bs.get(a[i])) return true;
        }
        return false;
    }

    public static boolean isAllSet(BitSet bs, int[] a) {
        for (int i = 0; i < a.length; i++) {
            if (!bs.get(a[i])) return false;
        }
        return true;
    }

    /** @return true if every item of <code>a</code> is set in <code>bs</code> */
    public static boolean containsAllFromA(BitSet bs, int[] a) {
        return isAllSet(bs, a);
    }

    /** Sets the bits of the items of <code>a</code>. */
    public static void set(BitSet bs, int[] a) {
        for (int i = 0; i < a.length; i++) bs.set(a[i]);
    }

    /** @return the set bits in ascending order */
    public static int[] collectSets(BitSet bs) {
        int[] r = new int[bs.cardinality()];
        int n = 0;
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) r[n++] = i;
        return r;
    }

    public static int firstClearBit(BitSet bs) {
        return bs.nextClearBit(0);
    }

    // ---- index arrays ---------------------------------------------------

    /** @return 0, 1, ..., n-1 */
    public static int[] gen(int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) r[i] = i;
        return r;
    }

    /** @return inv of length n with inv[a[i]] = i and -1 elsewhere */
    public static int[] genInverse(int[] a, int n) {
        int[] r = new int[n];
        Arrays.fill(r, -1);
        for (int i = 0; i < a.length; i++) r[a[i]] = i;
        return r;
    }

    /** @return the positions in <code>subset</code> of the items of <code>g</code> (items not in subset are left out) */
    public static int[] genInverse(int[] subset, int[] g) {
        int[] r = new int[g.length];
        int n = 0;
        for (int i = 0; i < g.length; i++) {
            int k = indexOf(subset, g[i]);
            if (k >= 0) r[n++] = k;
        }
        return Arrays.copyOf(r, n);
    }

    /** @return the items of <code>a</code> mapped through <code>p</code>: r[i] = p[a[i]] */
    public static int[] permutate(int[] a, int[] p) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) r[i] = p[a[i]];
        return r;
    }

    public static void fill(int[] a, int v) {
        Arrays.fill(a, v);
    }

    /** Replaces every item equal to <code>from</code> by <code>to</code>. */
    public static void replaceAll(int[] a, int from, int to) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == from) a[i] = to;
        }
    }

    /** @return the number of items different from <code>v</code> */
    public static int countDifferent(int[] a, int v) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != v) n++;
        }
        return n;
    }

    public static int max(int[] a) {
        int m = Integer.MIN_VALUE;
        for (int i = 0; i < a.length; i++) m = Math.max(m, a[i]);
        return m;
    }

    // ---- double arrays --------------------------------------------------

    /** @return the largest absolute value */
    public static double maxAbs(double[][] a) {
        double m = 0;
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) m = Math.max(m, Math.abs(a[i][j]));
        }
        return m;
    }

    public static double maxAbs(double[][][] a) {
        double m = 0;
        for (int i = 0; i < a.length; i++) m = Math.max(m, maxAbs(a[i]));
        return m;
    }

    /** @return max |a[i] - b[i]| */
    public static double maxDiff(double[] a, double[] b) {
        double m = 0;
        for (int i = 0; i < a.length; i++) m = Math.max(m, Math.abs(a[i] - b[i]));
        return m;
    }

    /** Splits a flat x,y,z array (3n) into n rows of 3. */
    public static double[][] splitTo3D(double[] flat) {
        double[][] r = new double[flat.length / 3][3];
        for (int i = 0; i < r.length; i++) System.arraycopy(flat, 3 * i, r[i], 0, 3);
        return r;
    }
}
