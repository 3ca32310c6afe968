/*
 * Quicksorts the keys array in place and repeats every key swap on values, so each key keeps its
 * paired int; values must be at least as long as keys. The order field chooses ascending or
 * descending.
 */
package beldetia.util;

/**
 * Sorts an array of double keys together with a parallel array of int values.
 */
public class DoubleIntQuickSort {
    public static final int ASCENDING  = 1;
    public static final int DESCENDING = 2;
    private static int nSwaps = 0;
    private static int nCompares = 0;
    private static int nTabs = 0;

    double[] keys;
    int[] values;
    int order;
    
    public DoubleIntQuickSort(int order, double[] keys, int[] values) {
	this.order = order;
	this.keys = keys;
	this.values = values;
    }

    public void qsort() {
	qsort(0, keys.length - 1);
    }
    
    public void qsort(int i, int j) {
	int umm;

	if (i >= j) {
	    return;
	}
	// The middle element is moved to i and used as the pivot. Keys that belong before it are
	// gathered at i+1..umm, and then the pivot is swapped into umm.
	swap(i, (i + j) / 2);
	umm = i;
	
	boolean tie = false;
	int k = i+1;
	while( k <= j) {
	    // Keys equal to the pivot alternate sides as tie flips, so runs of equal keys split
	    // roughly in half.
	    if (compareAt(i, k) || (keys[i] == keys[k] && (tie = !tie))) {
		if (umm + 1 == k) {
		    umm++;
		} else {
		    umm++;
		    swap(umm, k);
		}
	    }
	    k++;
	}

	if( i != umm) {
	    swap(i, umm);
	}
	qsort(i, umm - 1);

	nTabs--;
	qsort(umm + 1, j);

	nTabs--;
    }

    private boolean compareAt(int i, int j) {
	nCompares++;
	return order == ASCENDING ?
	    keys[i] > keys[j] :
	    keys[i] < keys[j];
    }

    private void swap(int i, int j) {
	nSwaps++;
	double key = keys[i];
	keys[i] = keys[j];
	keys[j] = key;

	int value = values[i];
	values[i] = values[j];
	values[j] = value;
    }
}
