/*
 * Computes a sparse Cholesky factor L of a symmetric matrix stored as an array of sparse rows,
 * then uses it to solve systems and build the inverse. The matrix must be set with setAMat first.
 * decompose fills ltMat column by column: ltMat[c] holds the entries of column c of L at rows c
 * and below, with the diagonal first. backSubstitution solves L Lᵀ x = b with a forward pass over
 * the transpose of L and a backward pass over L. getInverse runs that solve once for each unit
 * vector, and getInverse0 does its own two passes and prints the matrix, the inverse and their
 * product to standard error.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;

public class SparseCholeskyDecomposition {	
	/**
	 * decompose reads only aMat[col].getElement(row) with row >= col, so the matrix is taken as
	 * symmetric.
	 */
	private SparseArray[] aMat =null;
	private SparseArray[] ltMat = null;
	private double[] scratchA = null;
	private double[] scratchB = null;
	
	public SparseCholeskyDecomposition() {
		
	}
	
	
	public SparseArray[] decompose() {
		IntVector colIndIV = new IntVector();
		DoubleVector buff = new DoubleVector();
		
		if (aMat ==null) return null;
	
		// An existing factor array of the same length is overwritten rather than reallocated.
		if (ltMat==null || ltMat.length!=aMat.length)
			ltMat = new SparseArray[aMat.length];
		
		IntVector[] rowIndeces = new IntVector[aMat.length];
		
		for(int col =0; col<aMat.length; col++) {
			// p is the diagonal of the current column. When the pivot is not above 1e-8, p stays
			// 1.0, no diagonal entry is stored and the entries below are divided by 1.
			double p=1.0;
			colIndIV = new IntVector();
			buff = new DoubleVector();
			for(int row = col; row<aMat.length; row++) {				
				// Sum of L[col][k]*L[row][k] over the earlier columns k < col; for col 0 the range
				// is empty and t is 0.
				double t = sumProductOfColumns(0,col-1,col,row,ltMat);
				double om = aMat[col].getElement(row) - t;
				// The diagonal is visited first, so when it is stored it is values[0] of the
				// column. Example: [[4,2],[2,5]] gives p=2 and L[1][0]=2/2=1, then om=5-1=4 and
				// L[1][1]=2.
				if (col==row && om >1e-8 ) {
					p = Math.sqrt(om);	
					colIndIV.add(row);
					buff.add(p);
				}
				else if (col!=row && Math.abs(om)>1e-8) {
					colIndIV.add(row);
					buff.add(om/p);	
				}
			}
			
			int[] sparseIndeces = colIndIV.toArray();
			double[] sparseValues = buff.toArray();

			ltMat[col] =  new SparseArray(sparseIndeces, sparseValues);
			
		}
		
		return ltMat;
	}
	
	public double[] backSubstitution(SparseArray[] l, double[] b) {
		// lt[i] is row i of L, with its diagonal as the last stored value; the forward pass
		// divides by it without checking.
		SparseArray[] lt = SparseArray.transpose(l);
		double[] x = new double[l.length];
		int i;
		
		
		if (lt.length !=x.length) {
			System.err.println("Size mismatch...");
			JLinAlg.VectClear(x);
			return x;
		}
		
		for(i=0;i<lt.length; i++) {
			// x[i] is still zero here, so the dot product picks up only the already solved
			// x[0..i-1].
			double t = lt[i].dot(x);
			double om = b[i] - t;
			x[i] = om/lt[i].getValues()[lt[i].getValues().length-1];
		}
		// y keeps the solution of L y = b. x is cleared so that the backward dot products see only
		// the entries already solved.
		double[] y = x.clone();
		JLinAlg.VectClear(x);
		
		for(i = l.length-1; i>=0; i--) {
			double t = l[i].dot(x);
			// l[i] is row i of Lᵀ, with the diagonal at values[0]. A residual at or below 1e-8
			// sets x[i] to 0 without dividing; only a missing or near-zero diagonal is reported.
			if ( l[i].getValues().length > 0 && Math.abs(y[i]-t)>1e-8 && Math.abs(l[i].getValues()[0])>1e-8) {
				x[i] = (y[i]-t)/l[i].getValues()[0];
			}
			else {
				x[i] = 0.0;
				if (l[i].getValues().length == 0 || Math.abs(l[i].getValues()[0])<=1e-8) {
					System.err.println("Division by zero (#1) in backsubstitution. i: "+i+" l: "+l[i].getValues().length);
				}
			}
		}
		return x;
	}
	
	public SparseArray[] getInverse0() {
		SparseArray[] aInverse;
		
		if (aMat == null) return null;
		// A factor already held in ltMat is reused as it is; setAMat leaves it untouched.
		if (ltMat == null) {
			ltMat = decompose();
		}
		SparseArray[] lt = SparseArray.transpose(ltMat);
		SparseArray unit = new SparseArray(null, null);
 		
 		SparseArray[] scaler = new SparseArray[aMat.length];
 		SparseArray[] scalerInverse = new SparseArray[aMat.length];
 		
 		int[] indeces = new int[] {0};
 		double[] values = new double[] {1.0};
 		unit.setIndeces(indeces);
 		unit.setValues(values);

 		// Forward pass: for each unit vector e_row it solves L s = e_row and keeps the entries
 		// above 1e-8, so scaler[row] is column row of L⁻¹.
 		for(int row = 0; row<aMat.length; row++) {

 			// indeces is shared with unit, so changing its single entry moves the 1 to position
 			// row.
 			indeces[0] = row;
 			unit.setIndeces(indeces);
 			
 			SparseArray res = new SparseArray(null, null);

 			for(int i =0; i<lt.length; i++) {
 				double t = lt[i].dot(res);
 				double value = (unit.getElement(i) - t)/lt[i].getValues()[lt[i].getValues().length-1];
 				if (Math.abs(value)>1e-8)
 					res.addIndexAndValue(i, value);
 			}
 		 			
 			scaler[row] = res;
 			
 			
 		}
 		SparseArray[] sc  = SparseArray.sparseMMtMultiply(lt, scaler);
 		for(int h = 0; h<sc.length; h++) {
 		}
 		
 		// Backward pass: solves Lᵀ r = scaler[j] from the last row up, so scalerInverse[j] is
 		// column j of the inverse of L Lᵀ; a near-zero diagonal throws.
 		for(int j=0; j<aMat.length; j++) {
 			SparseArray sa = scaler[j];
 		 			
 			SparseArray res = new SparseArray(null, null);

 			for(int i=ltMat.length-1; i>=0; i--) {
 				double t = ltMat[i].dot(res);
 				double resultingValue = 0.0;
 				if (ltMat[i].getValues().length>0  && Math.abs(sa.getElement(i)-t)>1e-8 &&Math.abs(ltMat[i].getValues()[0])>1e-8) {
 					resultingValue=((sa.getElement(i)-t)/ltMat[i].getValues()[0]);
 				}
 				else 
 					if (Math.abs(ltMat[i].getValues()[0])>1e-8)
 						resultingValue=0.0;
 					else {
 						throw new RuntimeException("Division by zero (#2) in getInverse.");
 					}
 				if (Math.abs(resultingValue)>1e-8)	{
 					res.addIndexAndValue(i, resultingValue);
 				}
 				
 			}
 			
 			
 			scalerInverse[j] = res;
 		}
 		aInverse = scalerInverse;
 		
 		SparseArray[] I = SparseArray.sparseMMtMultiply(scalerInverse, aMat);
 		System.err.println("aMat:");
 		for(int k = 0; k<aMat.length;k++) {
 			System.err.println(aMat[k].out());
 		}
 		System.err.println("aInverse?");
 		for(int k = 0; k<scalerInverse.length;k++) {
 			System.err.println(scalerInverse[k].out());
 		}
 		System.err.println("Unitary?");
 		for(int k = 0; k<I.length;k++) {
 			System.err.println(I[k].out());
 		}
 		
 		return aInverse;
	}
	
	public SparseArray[] getInverse() {
		if (aMat == null) return null;
		if (ltMat == null) {
			ltMat = decompose();
		}
 		
 		SparseArray[] result = new SparseArray[aMat.length];
 		double[] epsT = new double[aMat.length];
 		double[] x = new double[aMat.length];
 		
 		// Only entry i of epsT is 1 during each solve, and it is reset right after, so result[i]
 		// is column i of the inverse.
 		for(int i =0; i<epsT.length; i++) {
 			epsT[i] = 1.0;
 			x = backSubstitution(ltMat, epsT);
 			epsT[i] = 0.0;
 			result[i] = SparseArray.create(x, 0.0);
 		}
 		SparseArray[] lt = SparseArray.transpose(ltMat);
 		SparseArray[] M = SparseArray.sparseMMtMultiply(lt, lt);
 		SparseArray[] I = SparseArray.sparseMMtMultiply(result, aMat);
		return result;
		
	}
	
	
	private double sumProductOfColumns(int from, int to, int colA, int colB, SparseArray[] m) {
		// sums m[k][colA] * m[k][colB] over the rows k = from..to
		int k;
		double res = 0.0;
		double thisVal;
		
		for(k=from; k<=to; k++) {
			
			thisVal = m[k].getElement(colA)*m[k].getElement(colB);
			res+= thisVal;
		}
		
		return res;
	}


	public SparseMatrixRow[] getAMat() {
		return aMat;
	}


	public void setAMat(SparseArray[] mat) {
		aMat = mat;
	}


	public SparseMatrixRow[] getLtMat() {
		return ltMat;
	}

}
