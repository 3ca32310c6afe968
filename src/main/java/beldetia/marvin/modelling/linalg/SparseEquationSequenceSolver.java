/*
 * Solves a sequence of sparse systems A x = y that share one stored approximate inverse. When no
 * inverse of matching size is held, solve builds an exact one through SparseCholeskyDecomposition,
 * returns inverse·y and keeps the inverse. Later calls, which may come after setCoeffMat has
 * swapped in a new matrix of the same size, iterate from x = 0. Each iteration steps along
 * inverse·residual with a least-squares step length and then refines the inverse with updateSR1,
 * until the residual falls below the tolerance. On failure the code drops the inverse and recurses
 * to the exact path.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;
import java.util.Vector;

public class SparseEquationSequenceSolver {
	private SparseArray[] coeffMat = null;
	/**
	 * Approximate inverse carried between calls; updateSR1 modifies it, and it is set to null
	 * whenever it must be rebuilt.
	 */
	private SparseArray[] inverse = null;
	private double tolerance =0.0;
	private double convergence = (double)0.00000001;
	private int verbosity = 0;
	private int coeffRank =0;
	private MonitorI numericMonitor = null;
	private Monitor analyticMonitor = null;
	/**
	 * Threshold on the SR1 denominator. It is set to 1e-20 after an exact inverse is built; until
	 * then it is 0.0.
	 */
	private double  regularization = 0.0;
	private Vector history = null;
	

	
	public SparseEquationSequenceSolver() {
	}
	
	public double[] solve (double[] y) {
		return solve(y, null);
	}
	
	public double[] solve (double[] y, double[] xInit) {
		if (!U.isDoubleOK(y)) {
			ErrPrint.errPrint("NaN got in solve: ",y);
		}
		
		int origVerb = verbosity;
		// The tolerance is relative: a right-hand side of length 2 gives 2e-6. When y is all zero,
		// the first step length is 0/0, which takes the NaN fallback to the exact path.
		tolerance = JLinAlg.VLength(y)*0.000001;
		if (coeffMat == null) throw new UnsupportedOperationException("Coefficient matrix has not been set in EquationSequenceSolver.solve().");
		
		
		
		if (getCoeffRank() ==0) setCoeffRank(coeffMat.length);
		
		// An inverse of another size cannot serve the current matrix, so it is dropped and rebuilt
		// below.
		if (inverse != null && inverse.length != coeffMat.length) {
			inverse = null;
		}
		if (xInit==null) {
			xInit = new double[coeffMat.length];
		}
		double[] x = new double[y.length];
		double[] xTmp = new double[y.length];
		double[] e = new double[y.length];
		double[] eNew = new double[y.length];
		double[] z = new double[y.length];
		double[] yTmp = new double[y.length];
		double[] z2 = new double[y.length];
		double[] yTmp2 = new double[y.length];
		int i = 0;
		// Exact path: returns inverse·y directly, with no iteration.
		if (inverse == null) {			
			if (analyticMonitor!=null)
				analyticMonitor.start();
			System.err.print("I");
			SparseArray[] cMat  = coeffMat;
			
			regularization= 1e-12;
			SparseCholeskyDecomposition chol = new SparseCholeskyDecomposition();
			chol.setAMat(coeffMat);
			inverse = chol.getInverse();
			if (!U.isDoubleOK(inverse)) {
				System.err.println("Nan found in inverse / solve");
			}
			setCoeffRank(cMat.length);
			x = SparseArray.spMVMul(inverse, y, x);
			
			
			regularization=1e-20;
			if (analyticMonitor != null) 
				analyticMonitor.stop();
			JLinAlg.VLength(JLinAlg.vectSubtract(y, SparseArray.spMVMul(cMat, x, xTmp)));
			return x;
		}
		
		if (!U.isDoubleOK(inverse)) {
			System.err.println("Nan found in stored inverse / solve");
		}
		e = JLinAlg.VectCopy(y,e);
		if (!U.isDoubleOK(inverse)) {
			System.err.println("Nan found in stored inverse #2 / solve");
		}
		if (numericMonitor != null)
			numericMonitor.start();
		if (!U.isDoubleOK(inverse)) {
			System.err.println("Nan found in stored inverse #3 / solve");
		}
		history = new Vector();
		Vector xHistory = new Vector();
		int j = 0;
		do {
			if (!U.isDoubleOK(inverse)) {
				System.err.println("Nan found in inverse #2 / solve");
			}
			int vInv = verbosity;
			if (!U.isDoubleOK(e)) {
				System.err.println("NaN found in deltaY / solve");
			}
			if (!U.isDoubleOK(inverse)) {
				System.err.println("Nan found in inverse #3 / solve");
			}
			// At most 14 residuals and iterates are kept; the oldest is dropped before the 15th is
			// added.
			if (history.size()>13) {
				history.remove(0);
				xHistory.remove(0);
			}
			history.addElement(e.clone());
			xHistory.addElement(x.clone());
			//	compute the Gauss direction
			z = SparseArray.spMVMul(inverse, e, z);
			if (!U.isDoubleOK(z)) {
				System.err.println("NaN found in deltaXTmp / solve");
			}
			yTmp = SparseArray.spMVMul(coeffMat, z, yTmp);
			if (!U.isDoubleOK(yTmp)) {
				System.err.println("NaN found in deltaYTmp / solve");
			}
			
			// The step length h = (e·Az)/(Az·Az) minimises the length of e - h·Az, the residual
			// after the step. For e = (1,0) and Az = (2,0), h = 0.5.
			double om3 = JLinAlg.VDot(yTmp,yTmp);
			double om4 = JLinAlg.VDot(e,yTmp);
			if (!U.isDoubleOK(JLinAlg.VDot(yTmp,yTmp))) {
				System.err.println("NaN found in deltaYTmp length / solve "+om3+" "+om4);
			}
			//compute the step length
			double h = (JLinAlg.VDot(e,yTmp)/JLinAlg.VDot(yTmp, yTmp));
			// A NaN step, for example from Az = 0, discards the inverse and restarts through the
			// exact path.
			if (Double.isNaN(h)) {
				System.err.println("NaN found in sigma / solve sigma="+h+"("+JLinAlg.VDot(yTmp,yTmp)+")");	
				inverse = null;
				return solve(y, xInit);
			}
			double om = h;
			//check whether the step was too small	
			if (Math.abs(h)<0.001) {//SHORT STEP: retry along the residual direction
				// A step below 0.001 switches the direction to the residual e itself, with its own
				// step length. xTmp and eNew are first computed from the rejected step.
				vInv++;
				JLinAlg.VectScaleAndAdd(x, h, z, xTmp);
				eNew = JLinAlg.vectSubtract(y, SparseArray.spMVMul(coeffMat, xTmp, eNew));
				JLinAlg.VectCopy(e, z2);
				yTmp2 = SparseArray.spMVMul(coeffMat, z2, yTmp2);
				h = JLinAlg.VDot(e, yTmp2)/JLinAlg.VDot(yTmp2, yTmp2);
				JLinAlg.VectCopy(z2, z);
				JLinAlg.VectCopy(yTmp2, yTmp);
			}
			
			JLinAlg.VectScaleAndAdd(x, h, z, x);
			if (!U.isDoubleOK(inverse)) {
				System.err.println("Nan found in inverse #4a / solve");
			}
			// Passes the pair (z, A z) so that the inverse maps A z back toward z. This must run
			// before the next line reuses yTmp as scratch.
			inverse = updateSR1(yTmp,z, inverse, regularization);
			if (!U.isDoubleOK(inverse)) {
				System.err.println("Nan found in inverse #4 / solve");
			}
			e = JLinAlg.vectSubtract(y, SparseArray.spMVMul(coeffMat, x, yTmp), e);
			j++;
			if (verbosity>0) System.err.println("Solver:\t"+j+"\t"+JLinAlg.VLength(e)+" >\t"+tolerance+"\t"+om+"\t"+h);
			// After 100 iterations, a residual still above 1000 times the tolerance drops the
			// inverse and re-solves on the exact path. Otherwise x is accepted and the inverse is
			// dropped, so the next call rebuilds it.
			if (j>100){
				if (!(JLinAlg.VLength(e)<tolerance*1e3)){
					if (numericMonitor!=null)
						numericMonitor.stop(j);
					if (analyticMonitor!=null)
						analyticMonitor.start();
					BitSet bs = new BitSet();
					bs.set(2);
					bs.set(1);
					inverse = null;
					return solve(y, xInit);
				}
				inverse = null;
				break;
			}
		} while (JLinAlg.VLength(e) > tolerance);
		
		if (numericMonitor!=null)
			numericMonitor.stop(j);
		if (!U.isDoubleOK(x)) {
			throw new RuntimeException("NaN found in xTmp");
		}
		return x;
		
	}
	
	/**
	 * Symmetric rank-one update H += e eᵀ/d, with e = z - H y and d = e·y; when every entry is
	 * stored, this makes H y = z. Only entries already stored in each row change, so the sparsity
	 * pattern is kept. The update writes into the value arrays from getValues and returns the same
	 * aMat. Example with a 1x1 H = 1, y = 2, z = 1: e = -1, d = -2, H becomes 0.5, and 0.5·2 = 1.
	 */
	public static SparseArray[] updateSR1(double[]y, double[] z, SparseArray[] aMat, double regularization) {
		if (!U.isDoubleOK(z)) {
			System.err.println("NaN found in y / updateSR1");
		}
		if (!U.isDoubleOK(y)) {
			throw new RuntimeException("NaN found in x / updateSR1");
		}
		if (!U.isDoubleOK(aMat)) {
			System.err.println("Nan found in aMat #1 / updateSR1");
		}
		
		double[] e = JLinAlg.vectSubtract(z, SparseArray.spMVMul(aMat, y,null));
		if (!U.isDoubleOK(e)) {
			throw new RuntimeException("NaN found in e");
		}
		if (e.length>aMat.length) System.err.println("Size mismatch in SR1.");
		double d = JLinAlg.VDot(e, y);
		// The update is skipped when |d| is below regularization or d is not a valid number.
		if (!(Math.abs(d)<regularization) && U.isDoubleOK(d)) {
			for (int i=0; i<aMat.length; i++) {
				int[] cols = aMat[i].getIndeces();
				double[] vals = aMat[i].getValues();
				for(int j=0; j<cols.length; j++) {
					// e[i] is the row factor and e[cols[j]] the column factor of e eᵀ.
					vals[j] +=  e[i] * (e[cols[j]] / d); 
					if (!U.isDoubleOK(vals[j]))
						System.err.println("val["+j+"]"+e[i]+" "+e[j]+" "+d);
				}
				if (!U.isDoubleOK(vals)) ErrPrint.errPrint(vals);
			
			}		
			if (!U.isDoubleOK(aMat)) {
				System.err.println("Nan found in aMat #2 / updateSR1 d="+d);
			}
			return aMat;
		}
		return aMat;
	}
	
	/**
	 * Replaces the matrix but keeps a stored inverse of matching length, which then serves as the
	 * starting approximation.
	 */
	public double[] solve (SparseArray[] m, double[] y){
		setCoeffMat(m);
		return solve(y);
	}
	public double[] solve (SparseArray[] m, double[] y, double[] xInit){
		setCoeffMat(m);
		return solve(y, xInit);
	}
	
	
	
	public SparseArray[] getCoeffMat() {
		return coeffMat;
	}
	public void setCoeffMat(SparseArray[] coeffMat) {
		this.coeffMat = coeffMat;
	}
	public SparseArray[] getInverse() {
		return inverse;
	}
	public void setInverse(SparseArray[] inverse) {
		this.inverse = inverse;
	}
	public void setConvergence(double c) {
		convergence =c;
	}
	
	public double getConvergence() {
		return convergence;
	}
	public int getCoeffRank() {
		return coeffRank;
	}
	private void setCoeffRank(int coeffRank) {
		this.coeffRank = coeffRank;
	}

	public MonitorI getNumericMonitor() {
		return numericMonitor;
	}

	public void setNumericMonitor(MonitorI montor) {
		numericMonitor = montor;
	}

	public Monitor getAnalyticMonitor() {
		return analyticMonitor;
	}

	public void setAnalyticMonitor(Monitor analyticMonitor) {
		this.analyticMonitor = analyticMonitor;
	}
}
