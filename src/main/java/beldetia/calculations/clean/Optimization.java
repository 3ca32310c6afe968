package beldetia.calculations.clean;

import beldetia.marvin.modelling.linalg.JLinAlg;

/**
 * In-place quicksort through callbacks, for the clean code. The same
 * contract as JLinAlg.quickSort / JLinAlg.Sortable, to which it delegates.
 */
public class Optimization {

    /** Positions compared and swapped by quickSort (isGreater(i,j), swap(i,j)). */
    public interface Sortable extends JLinAlg.Sortable {
    }

    /** Sorts the positions lo..hi (inclusive) ascending in place; hi = -1 does nothing. */
    public static void quickSort(int lo, int hi, Sortable s) {
        JLinAlg.quickSort(lo, hi, s);
    }
}
