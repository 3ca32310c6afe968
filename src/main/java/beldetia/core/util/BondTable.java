package beldetia.core.util;

/**
 * Bond lookup of a molecule graph: the index of the bond between two atoms (0-based atom and bond indices of the
 * graph), or -1 if they are not bonded (also for i == j).
 */
public abstract class BondTable {

    /** @return the number of atoms (rows) of the table */
    public abstract int getAtomCount();

    /** @return the index of the bond between atoms i and j, or -1 if there is none */
    public abstract int getBondIndex(int i, int j);

    /**
     * N&times;N bond table over a square matrix of bond indices (-1 = no bond). The matrix is shared, not copied.
     */
    public static class Matrix extends BondTable {
        private final int[][] btab;

        public Matrix(int[][] btab) {
            this.btab = btab;
        }

        public int getAtomCount() {
            return btab.length;
        }

        public int getBondIndex(int i, int j) {
            return btab[i][j];
        }
    }
}
