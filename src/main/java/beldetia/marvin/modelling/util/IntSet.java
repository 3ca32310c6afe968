package beldetia.marvin.modelling.util;

import java.util.Arrays;

/**
 * Set of int values (e.g. atom indices), kept as a sorted array without duplicates.
 */
public class IntSet {

    private int[] items = new int[0];

    /**
     * @param a initial items, may be null (empty set)
     */
    public IntSet(int[] a) {
        add(a);
    }

    /** Adds every item of a (null adds nothing). */
    public void add(int[] a) {
        if (a == null || a.length == 0) {
            return;
        }
        int[] all = new int[items.length + a.length];
        System.arraycopy(items, 0, all, 0, items.length);
        System.arraycopy(a, 0, all, items.length, a.length);
        Arrays.sort(all);
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            if (n == 0 || all[n - 1] != all[i]) {
                all[n++] = all[i];
            }
        }
        items = Arrays.copyOf(all, n);
    }

    /** @return true if every item of a is in the set */
    public boolean contains(int[] a) {
        for (int i = 0; i < a.length; i++) {
            if (Arrays.binarySearch(items, a[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    /** @return true if at least one item of a is in the set */
    public boolean containsAny(int[] a) {
        for (int i = 0; i < a.length; i++) {
            if (Arrays.binarySearch(items, a[i]) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** @return the items in ascending order (a copy) */
    public int[] get() {
        return items.clone();
    }

    /** @return the i-th smallest item */
    public int get(int i) {
        return items[i];
    }

    /** @return the number of items */
    public int getWeight() {
        return items.length;
    }
}
