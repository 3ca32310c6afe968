package beldetia.marvin.modelling.linalg.internals;

import static org.junit.Assert.*;

import org.junit.Test;

public class InternalCoordinateTest {

    @Test
    public void linesOverDifferentAtomsAreMerged() {
        InternalCoordinate ic = new Internals.InternalBondLength(new double[9], new int[] { 0, 1 });
        InternalCoordinate.BMatrixLine a = ic.new BMatrixLine(new int[] { 0, 1 }, new double[] { 1, 2, 3, 4, 5, 6 });
        InternalCoordinate.BMatrixLine b = ic.new BMatrixLine(new int[] { 1, 2 }, new double[] { 10, 20, 30, 40, 50, 60 });

        assertArrayEquals(new int[][] { { 0, -1 }, { 1, 0 }, { -1, 1 } },
                InternalCoordinate.mergeIndeces(new int[] { 0, 1 }, new int[] { 1, 2 }));
        InternalCoordinate.BMatrixLine sum = a.add(b);
        assertArrayEquals(new int[] { 0, 1, 2 }, sum.getAtomIndeces());
        assertArrayEquals(new double[] { 1, 2, 3, 14, 25, 36, 40, 50, 60 }, sum.getLineArray(), 0);
        InternalCoordinate.BMatrixLine scaled = a.scaleAndAdd(2, b);
        assertArrayEquals(new int[] { 0, 1, 2 }, scaled.getAtomIndeces());
        assertArrayEquals(new double[] { 1, 2, 3, 24, 45, 66, 80, 100, 120 }, scaled.getLineArray(), 0);
    }
}
