package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.linalg.SparseArray;

import java.util.BitSet;
import java.util.Vector;

/**
 * This class represents an internal coordinate of the molecule.
 * <p/>
 * It has a value, and consists of a number of atoms.
 */
public abstract class InternalCoordinate {

    private double[] cartesianCoordinates = null;

    private int[] atomIndices = null;

    private int type = -1;


    protected BMatrixLine bMatLine = null;

    protected InternalCoordinate(double[] cartesianCoordinates, int[] atomIndeces) {
        this.cartesianCoordinates = cartesianCoordinates;
        this.atomIndices = atomIndeces;
    }

    private InternalCoordinate() {
        super();
    }

    /**
     * get the type
     *
     * @return type
     */
    public int getType() {
        return type;
    }

    /**
     * set the type
     *
     * @param type
     */
    protected void setType(int type) {
        this.type = type;
    }

    public int[] getAtomIndeces() {
        return atomIndices;
    }

    public abstract double getValue();

    public double checkValueChange(double delta) {
        return delta;
    }

    /**
     * Get one line from the B matrix belonging to the InternalCoordinate.
     * <p/>
     * The return value is an array containing sorted atom indeces, and an array of atom coordinates changed.
     *
     * @return the coordinates from a B matrix.
     */
    public abstract BMatrixLine getBMatrixLine();

    /**
     * fill in coordChanged the derivative.
     * Must match the size and length of the
     * input array.
     *
     * @param coordChanged array which contain changes
     *                     on the input coordinates related to te specific
     *                     coordinate.
     * @return the filled array
     */
    public abstract double[] fillBMatrixLine(double[] coordChanged);


    /**
     * Output is the name followed by each atom index, each preceded by a tab.
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.getName());
        final int indeces[] = this.getAtomIndeces();
        for (int i = 0; i < indeces.length; ++i) {
            ret.append("\t").append(indeces[i]);
        }
        return ret.toString();
    }

    public abstract String getName();

    public double[] getCartesianCoordinates() {
        return cartesianCoordinates;
    }

    public void setCartesianCoordinates(double[] cartesianCoordinates) {
        this.cartesianCoordinates = cartesianCoordinates;
    }


    /**
     * Merge two arrays into one array and keep
     * element order. If value occures in both arrays,
     * 2 indeces storen in the last array.
     *
     * @param idcs1 indeces 1
     * @param idcs2 indeces 2
     * @return array which contain 2 elements arrays representing
     *         index in, index out. If an element occures only one
     *         element, a -1 will be inserted.
     */
    public static int[][] mergeIndeces(int idcs1[], int idcs2[]) {
        // Pairs follow idcs1 order first, then come the idcs2-only entries. Example: {3,5} and
        // {5,7} give [0,-1], [1,0], [-1,1].
        Vector indeces = new Vector();
        BitSet set1 = new BitSet();
        BitSet set2 = new BitSet();
        // Atom indices must be non-negative, because BitSet.set throws IndexOutOfBoundsException
        // for a negative index.
        for (int i = 0; i < idcs1.length; ++i)
            set1.set(idcs1[i]);
        for (int i = 0; i < idcs2.length; ++i)
            set2.set(idcs2[i]);

        BitSet common = (BitSet) set1.clone();
        common.and(set2);


        int tmp[];
        for (int i = 0; i < idcs1.length; ++i) {
            if (common.get(idcs1[i])) {
                //find index
                boolean match = false;
                // An index that appears several times in idcs2 yields one pair per occurrence.
                for (int j = 0; j < idcs2.length; j++) {
                    if (idcs2[j] == idcs1[i]) {
                        tmp = new int[2];
                        tmp[0] = i;
                        tmp[1] = j;
                        indeces.addElement(tmp);

                        match = true;
                    }
                }
                if (!match) throw new UnsupportedOperationException("Internal error in mergeIndeces.");
            } else {
                tmp = new int[2];
                tmp[0] = i;
                tmp[1] = -1;
                indeces.addElement(tmp);

            }
        }
        for (int i = 0; i < idcs2.length; ++i) {
            if (common.get(idcs2[i])) {
                continue;
            } else {
                tmp = new int[2];
                tmp[0] = -1;
                tmp[1] = i;
                indeces.addElement(tmp);
            }
        }
        // Null is returned only when both inputs are empty, and the callers test for it.
        if (indeces.size() == 0)
            return null;
        return (int[][]) indeces.toArray(new int[indeces.size()][]);
    }

    /**
     * One B matrix row in sparse form. lineElements holds three entries per atom (x, y, z), in the
     * same order as atomIndeces.
     */
    public class BMatrixLine {
        protected int atomIndeces[] = null;
        protected double[] lineElements = null;

        public BMatrixLine(int[] ai, double[] le) {
            super();
            this.atomIndeces = ai;
            // This length check ties lineElements to the atom list; every index arithmetic of the
            // form i * 3 + k depends on it.
            if (le.length != ai.length * 3)
                throw new UnsupportedOperationException("Array mismatch in BMatrixLine.");
            this.lineElements = le;
        }

        public double[] getLineArray() {
            return lineElements;
        }

        public int[] getAtomIndeces() {
            return atomIndeces;
        }


        /**
         * @param o the line to add
         * @return a new line with appropiate elements
         */
        public BMatrixLine add(BMatrixLine o) {
            BMatrixLine ret = null;
            int numset[][] = mergeIndeces(this.getAtomIndeces(), o.getAtomIndeces());
            if (numset == null) return null;
            int[] newatomindeces = new int[numset.length];
            double[] newlines = new double[numset.length * 3];
            // ret is built before the loop and stores these same arrays, so the loop's writes end
            // up in ret.
            if (ret == null)
                ret = new BMatrixLine(newatomindeces, newlines);

            for (int i = 0; i < numset.length; i++) {
                int tmp[] = numset[i];
                if (tmp[0] == -1) {
                    newatomindeces[i] = o.getAtomIndeces()[tmp[1]];
                    newlines[i * 3 + 0] = o.getLineArray()[tmp[1] * 3 + 0];
                    newlines[i * 3 + 1] = o.getLineArray()[tmp[1] * 3 + 1];
                    newlines[i * 3 + 2] = o.getLineArray()[tmp[1] * 3 + 2];

                } else if (tmp[1] == -1) {
                    newatomindeces[i] = atomIndeces[tmp[0]];
                    newlines[i * 3 + 0] = lineElements[tmp[0] * 3 + 0];
                    newlines[i * 3 + 1] = lineElements[tmp[0] * 3 + 1];
                    newlines[i * 3 + 2] = lineElements[tmp[0] * 3 + 2];
                } else {
                    newatomindeces[i] = atomIndeces[tmp[0]];
                    newlines[i * 3 + 0] = lineElements[tmp[0] * 3 + 0] + o.getLineArray()[tmp[1] * 3 + 0];
                    newlines[i * 3 + 1] = lineElements[tmp[0] * 3 + 1] + o.getLineArray()[tmp[1] * 3 + 1];
                    newlines[i * 3 + 2] = lineElements[tmp[0] * 3 + 2] + o.getLineArray()[tmp[1] * 3 + 2];
                }

            }
            return ret;
        }

        /**
         * Only atoms present in both lines contribute. Disjoint or empty lines give 0.
         */
        public double dot(BMatrixLine o) {

            double ret = 0;
            int numset[][] = mergeIndeces(this.getAtomIndeces(), o.getAtomIndeces());
            if (numset == null) return 0;

            for (int i = 0; i < numset.length; i++) {
                int tmp[] = numset[i];
                if (tmp[0] > -1 && tmp[1] > -1) {
                    ret +=
                            lineElements[tmp[0] * 3 + 0] * o.getLineArray()[tmp[1] * 3 + 0]
                                    +
                                    lineElements[tmp[0] * 3 + 1] * o.getLineArray()[tmp[1] * 3 + 1]
                                    +
                                    lineElements[tmp[0] * 3 + 2] * o.getLineArray()[tmp[1] * 3 + 2];
                }
            }
            return ret;
        }


        /**
         * Same as add, except that o's entries are multiplied by d first. Example: with d = 2, a
         * shared atom with entries 1 and 3 gives 1 + 2*3 = 7.
         */
        public BMatrixLine scaleAndAdd(double d, BMatrixLine o) {

            BMatrixLine ret = null;
            int numset[][] = mergeIndeces(this.getAtomIndeces(), o.getAtomIndeces());
            if (numset == null) return null;
            int[] newatomindeces = new int[numset.length];
            double[] newlines = new double[numset.length * 3];
            if (ret == null)
                ret = new BMatrixLine(newatomindeces, newlines);

            for (int i = 0; i < numset.length; i++) {
                int tmp[] = numset[i];
                if (tmp[0] == -1) {
                    newatomindeces[i] = o.getAtomIndeces()[tmp[1]];
                    newlines[i * 3 + 0] += d * o.getLineArray()[tmp[1] * 3 + 0];
                    newlines[i * 3 + 1] += d * o.getLineArray()[tmp[1] * 3 + 1];
                    newlines[i * 3 + 2] += d * o.getLineArray()[tmp[1] * 3 + 2];

                } else if (tmp[1] == -1) {
                    newatomindeces[i] = atomIndeces[tmp[0]];
                    newlines[i * 3 + 0] = lineElements[tmp[0] * 3 + 0];
                    newlines[i * 3 + 1] = lineElements[tmp[0] * 3 + 1];
                    newlines[i * 3 + 2] = lineElements[tmp[0] * 3 + 2];
                } else {
                    newatomindeces[i] = atomIndeces[tmp[0]];
                    newlines[i * 3 + 0] = lineElements[tmp[0] * 3 + 0] + d * o.getLineArray()[tmp[1] * 3 + 0];
                    newlines[i * 3 + 1] = lineElements[tmp[0] * 3 + 1] + d * o.getLineArray()[tmp[1] * 3 + 1];
                    newlines[i * 3 + 2] = lineElements[tmp[0] * 3 + 2] + d * o.getLineArray()[tmp[1] * 3 + 2];
                }

            }
            return ret;
        }


    }

    /**
     * The new indices are stored before the check, so they remain stored even when the exception
     * is thrown. The check applies only once a bMatLine exists.
     */
    protected void setIndeces(int newatomindices[]) {
        this.atomIndices = newatomindices;
        if (bMatLine != null) {
            if (newatomindices.length * 3 != bMatLine.lineElements.length)
                throw new UnsupportedOperationException("Array mismatch.");
        }
    }

    /**
     * Sparsearray of the dot products of the given lines
     *
     * @param ja the lines
     * @return signed dot products
     */
    SparseArray[] buildSparseArrays(BMatrixLine[] ja) {
        SparseArray ret[] = new SparseArray[ja.length];
        for (int s = 0; s < ja.length; s++) {
            IntVector indeces = new IntVector();
            DoubleVector esters = new DoubleVector();
            for (int t = 0; t < ja.length; t++) {
                final double dot = ja[s].dot(ja[t]);
                if (dot != 0.0) {
                    indeces.add(t);
                    esters.add(dot);
                }
            }
            ret[s] = new SparseArray(indeces.toArray(), esters.toArray());

        }
        return ret;
    }

    /**
     * Reads an internal coordinate from a tab-delimited string
     * the second field should be the InternalCoordinateType
     * next fields describe the atoms
     *
     * @param inputline the line to parse
     * @param cartesianCoordinates the cartesian coordinates
     * @return the internal coordinate
     */
    public static InternalCoordinate readFromString(final String inputline, final double[] cartesianCoordinates) {
        // Expected format: first field ignored, second field a constant of InternalCoordinateType,
        // remaining fields integer atom indices. An unknown type name throws
        // IllegalArgumentException, fewer than two fields throws ArrayIndexOutOfBoundsException,
        // and a non-integer index throws NumberFormatException.
        final String fields[] = inputline.split("\t");
        final Internals.InternalCoordinateType type = Internals.InternalCoordinateType.valueOf(fields[1]);
        int indeces[] = new int[fields.length - 2];
        for (int i = 0; i < indeces.length; ++i)
            indeces[i] = Integer.parseInt(fields[i + 2]);
        return type.create(cartesianCoordinates, indeces);
    }
}
