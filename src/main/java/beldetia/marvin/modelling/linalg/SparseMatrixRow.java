/*
 * Operations on one sparse row, held as parallel arrays of column indices and values.
 */
package beldetia.marvin.modelling.linalg;

public interface SparseMatrixRow {
	public int[] getIndeces();
	public double[] getValues();
	public SparseMatrixRow add(SparseMatrixRow s) ;
	public double dot(SparseMatrixRow x);
	public double dot(double[] x);
	public SparseMatrixRow scaleAndAdd(double a, SparseMatrixRow x2);	
}
