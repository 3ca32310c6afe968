/*
 * Static helpers for B-matrices of internal coordinates, where each row is a BMatrixLine holding
 * the atom indices it touches and three derivatives per atom. Rows can be built by central finite
 * differences and compared with the analytic rows the coordinate system supplies; main runs that
 * comparison over every molecule it reads and prints the rows that disagree. The sparse products
 * bMul (B·x), bTMul (Bᵀ·x), bTranspose and getSparseBBt (B·Bᵀ) address a flat Cartesian vector as
 * 3·atom+axis, and LocalProjection uses them to project vectors. The only state the static methods
 * read is verboseLevel.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate.BMatrixLine;
import beldetia.struc.Molecule;

import java.io.IOException;

public class InternalCoordinateTools {
	/**
	 * Above 0, debugAnalitycBMatrix also prints every coordinate that agrees, not just the failing
	 * ones.
	 */
	private static int verboseLevel = 1;
	
	private BMatrixLine[] bMat = null;
	private InternalCoordinateSystem ics = null;
	
	public BMatrixLine[] getBMat() {
		return bMat;
	}
	public void setBMat(BMatrixLine[] bMat) {
		this.bMat = bMat;
	}
	public double[] getCartesianForces() {
		return cartesianForces;
	}
	public void setCartesianForces(double[] cartesianForces) {
		this.cartesianForces = cartesianForces;
	}
	public InternalCoordinateSystem getIcs() {
		return ics;
	}
	public void setIcs(InternalCoordinateSystem ics) {
		this.ics = ics;
	}
	private double[] cartesianForces = null;
	private double[] internalForces = null;
	public double[] getInternalForces() {
		return internalForces;
	}
	public void setInternalForces(double[] internalForces) {
		this.internalForces = internalForces;
	}
	private EquationSequenceSolver equationSolver = null;
	
	/** Gets the row of the numeric B-matrix representing the given {@link InternalCoordinate}
	 * 	This is done by explicitly moving the atoms and measuring the change in the internal coordinate.
	 */
	public static BMatrixLine getNumericBMatrixRow(InternalCoordinate coordinate) {
		// Step used for the central difference (f(x+delta) − f(x−delta)) / (2·delta); its error
		// falls with the square of delta.
		double delta = 1.E-6; 
		int[] atomIndices = coordinate.getAtomIndeces();
		double[] bMatRow = new double[3*atomIndices.length];
		double[] p = coordinate.getCartesianCoordinates();
		for(int i=0; i < atomIndices.length; i++) {
			// Offset of this atom's x component in the flat coordinate array; the inner loop bumps
			// it to reach y and z.
			int n = atomIndices[i] * 3;
			for(int j=0; j < 3; j++) {
				// The component is moved up by delta, then down by 2·delta, then up by delta, so
				// it ends where it started apart from rounding, and the next component is measured
				// from the undisturbed geometry.
				p[n] += delta;
				double val_d1 = coordinate.getValue();
				p[n] -= 2*delta;
				double val_d2 = coordinate.getValue();
				//reset the coordiante to its original value
				p[n] += delta; 
				
				// The raw difference goes through checkValueChange before the division. Example: a
				// change of 2e-6 over 2·delta = 2e-6 gives a derivative of 1.0, stored at column
				// i*3+j, which matches the per-atom xyz layout that bMul expects.
				bMatRow[i*3+j] = coordinate.checkValueChange(val_d1 - val_d2) / (2 * delta);
				
				n++;
			}
		}
		return coordinate.new BMatrixLine(atomIndices, bMatRow);
	}
	
	public static BMatrixLine[] getNumericBMatrix(InternalCoordinateSystem ics) {
		InternalCoordinate[] ics_coors = ics.getInternalCoordinates();
		// One row per internal coordinate, in the order the system returns them, so row i of the
		// result lines up with row i of ics.getBMatrix().
		BMatrixLine[] bmatrix = new BMatrixLine[ics_coors.length];
		for(int i=0; i< bmatrix.length; i++) {
			bmatrix[i] = getNumericBMatrixRow(ics_coors[i]);
		}
		return bmatrix;
	}
	
	/** Compares the numeric (finite difference) B-matrix with the analytically
	 * 	calculated one and prints the rows that differ.
	 * 
	 * @return true if all rows agree
	 */
	public static boolean debugAnalitycBMatrix(InternalCoordinateSystem ics) {
		boolean ok=true;	
		BMatrixLine[] bmat = ics.getBMatrix();
		BMatrixLine[] d_bmat = getNumericBMatrix(ics);
		InternalCoordinate[] ics_coor = ics.getInternalCoordinates();
	
		for(int i=0; i<ics_coor.length; i++) {
			// Squared Euclidean distance between the numeric and analytic row. Both rows are
			// assumed to have the same length and atom order.
			double sum=0;
			for(int j=0; j<d_bmat[i].lineElements.length; j++){
				sum += (d_bmat[i].lineElements[j] - bmat[i].lineElements[j]) *
					(d_bmat[i].lineElements[j] - bmat[i].lineElements[j]); 
			}
			// A squared difference above 1e-3 counts as a mismatch. The coordinate, its atom
			// indices, and then three rows (x, y, z) are printed, each holding the analytic value
			// followed by the numeric value for every atom.
			if(sum > 1e-3) {
				System.err.println(internalCoordinateToString(ics_coor[i]));
				int[] at_ind = ics_coor[i].getAtomIndeces();
				for(int j=0; j < at_ind.length; j++) {
					System.err.print("\t"+at_ind[j]+"\t");
				}
				System.err.println();
				for(int j=0; j < 3; j++){
					for(int k=0; k < at_ind.length; k++) {
						System.err.print(debugPrintout.formatNumber(8,3,bmat[i].lineElements[j+k*3])+
								debugPrintout.formatNumber(8,3,d_bmat[i].lineElements[j+k*3]));
					}
					System.err.println();
				}
				System.err.println();
				ok=false;
			} else if(verboseLevel > 0) {
				System.err.println(internalCoordinateToString(ics_coor[i]));
			}			
		}
		return ok;
	}
	
	public static String internalCoordinateToString(InternalCoordinate coor) {
		String str = "--------------------------------\n";
		String val = "Value: ";
		double value = coor.getValue();
		switch(coor.getType()){
			case 1:
				str += " Bond strech for"; 
				break;
			case 2:
				str += " Bond angle for";
				// Types 2–4 are stored in radians and shown in degrees. For example, π/2 times
				// 180/π prints as 90.000. Type 1 is printed unchanged.
				value *= (180/Math.PI);
				break;
			case 3:
				str += " Dihedral angle for";
				value *= (180/Math.PI);
				break;
			case 4:
				str += " Out-of-plane bending for";
				value *= (180/Math.PI);
				break;
			default:
				str += " Type #"+coor.getType()+" internal coordinate for";
		}
		int[] at_ind = coor.getAtomIndeces();
		// Expects at least one atom index; the indices are joined with '-'.
		str += " " + at_ind[0];
		for(int i=1; i < at_ind.length; i++) {
			str += "-" + at_ind[i];
		}
		str+= "\t" + val + debugPrintout.formatNumber(8,3,value);
		
		return str;
	}
	
	public static void main(String[] args) {
		Molecule mol = null;
		MolImporter mim = null;
		setVerboseLevel(1);
		
		try {
			// With no argument, or the argument "-", molecules are read from standard input;
			// otherwise the argument is passed to MolImporter.
			if(args.length == 0 || args[0].equals("-")) {
				mim = new MolImporter(System.in); 
			} else {
				String s = args[0];
				mim = new MolImporter(s);
			}
			mol = mim.read();
			int j = 1;
			
			while(mol != null) {
				System.err.println("Processing molecule #" + j);
				
				// Molecules with fewer than three dimensions are cleaned to 3D first, because the
				// B-matrix needs Cartesian positions.
				if(mol.getDim() <3) {
					mol.clean(3, null);
				}
				
				InternalCoordinateSystem ics = new InternalCoordinateSystem(mol);
				
				//lets always include cosAngle coordinate
				ics.setCosAngleEnabled(true);
				
				// A molecule whose analytic and numeric B-matrices disagree is written as SDF to
				// both stdout and stderr.
				if(!debugAnalitycBMatrix(ics)) {
					System.out.println(mol.toFormat("sdf"));
					System.err.println(mol.toFormat("sdf"));
				}
				
				mol=mim.read();
				j++;
			}
		} catch (MolFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static int getVerboseLevel() {
		return verboseLevel;
	}
	public static void setVerboseLevel(int level) {
		verboseLevel = level;
	}
	
	/**
	 * Static method matrix-vector dot product. (Produces a vector)
	 *
	 * Note that all BMatrixLines are treated in a row-major fashion
	 * 
	 * @param lines: the B-matrix represented as BMatrixLines
	 * @param x
	 * @return result: if null, a new vector is created. 
	 */
	public static double[] bMul(BMatrixLine[] lines, double[] x, double[] result){
		// The result has one entry per line. The x vector must hold at least 3·(largest atom index
		// + 1) values.
		if(result == null) result = new double[lines.length];
		for(int l=0; l < lines.length; l++) {
			BMatrixLine line = lines[l];
			result[l]=0;
			for(int i=0; i< line.atomIndeces.length; i++) {
				int atomIndex = line.atomIndeces[i];
				// Only the atoms a line touches add to its entry. Each atom's three derivatives
				// are multiplied by that atom's x, y and z in x.
				result[l] += line.lineElements[i*3] * x[atomIndex*3];
				result[l] += line.lineElements[i*3+1] * x[atomIndex*3+1];
				result[l] += line.lineElements[i*3+2] * x[atomIndex*3+2];				
			}
		}
		return result;
	}
	
	/** computes the transpose B-matrix dot product with a vector <i>result= transpose(B) * x</i>
	 * 
	 * @param result must have the length of the required result vector; if null, null is returned
	 */
	public static double[] bTMul(BMatrixLine[] lines, double[] x, double[] result) {
		// Unlike bMul, no result array is created here. The caller must supply one of length
		// 3·(atom count), and it is cleared before accumulation.
		if(result == null) return null;
		JLinAlg.VectClear(result);
		
		for(int l=0; l<lines.length; l++) {
			BMatrixLine line = lines[l];
			// Each line scaled by its own x[l] is scattered back onto its atoms' Cartesian slots.
			// Contributions from lines that share an atom add up.
			double[] extLine = JLinAlg.VectScale(line.lineElements, x[l]);
			for(int i=0; i < line.atomIndeces.length; i++) {
				int atomIndex = line.atomIndeces[i];
				result[atomIndex*3] += extLine[i*3];
				result[atomIndex*3+1] += extLine[i*3 + 1];
				result[atomIndex*3+2] += extLine[i*3 + 2];		
			}
		}
		
		return result;
	}
	
	/**
	 * Fast implementation of the transpose for sparse matrices.
	 * 
	 * @return an array of SparseArrays representing the columns
	 */
	public static SparseArray[] bTranspose(BMatrixLine[] lines){
		// The column count is 3·(largest atom index + 1). For example, a maximum index of 4 gives
		// 15 columns.
		int cols = 0;
		for(int i=0; i < lines.length; i++) {
			int[] ind = lines[i].getAtomIndeces();
			for(int j=0; j < ind.length; j++) {
				if(ind[j]*3 >= cols) cols = ind[j]*3 +3 ;
			}
		}
		// The first pass counts the nonzeros in each column. The arrays are then sized, the
		// counters are reset to 0, and the second pass reuses them as write positions.
		int[] cnt = new int[cols]; //to row indices for transpose
		SparseArray[] transposed = new SparseArray[cols];
	
		//creating data arrays for transpose
		for(int i=0; i<lines.length; i++) {
			int[] ind = lines[i].getAtomIndeces();
			for(int j=0; j < ind.length; j++) {
				cnt[ind[j]*3] += 1; 
				cnt[ind[j]*3+1] += 1;
				cnt[ind[j]*3+2] += 1; 
			}
		}
		int[][] trRowInd = new int[cols][];
		double[][] trData = new double[trRowInd.length][];
		for(int i=0; i < trRowInd.length; i++){
			trRowInd[i] = new int[cnt[i]]; 
			trData[i] = new double[cnt[i]];
			cnt[i]=0;
		}
		
		// Because lines are scanned in increasing order, the row indices inside each column come
		// out ascending.
		for(int i=0;i < lines.length; i++) {
			BMatrixLine line = lines[i];
			int[] ind = line.getAtomIndeces();
			double[] data = line.getLineArray();
			for(int j=0; j < ind.length; j++) {
				for(int c=0; c < 3; c++) {
					int col = ind[j]*3+c;
					trRowInd[col][cnt[col]] = i;
					trData[col][cnt[col]] = data[j*3+c];
					cnt[col] += 1; 
				}
			}	
		}
		for(int i=0; i < transposed.length; i++) {
			transposed[i] = new SparseArray(trRowInd[i], trData[i]);
		}
		
		return transposed;
	}
	

	
	/**
	 * Computes the dot product between B-matrix line i and line j 
	 */
	public static double bijMul(BMatrixLine[] lines, int i, int j) {
		BMatrixLine l1 = lines[i];
		BMatrixLine l2 = lines[j];
		
		double result = 0;
		int k, l = 0;
		
		// A merge walk over both index lists. It assumes each line's atom indices are sorted
		// ascending, so that matching atoms meet. Only atoms present in both lines add to the dot
		// product.
		for(k=0, l=0; k < l1.atomIndeces.length && l < l2.atomIndeces.length;) {
		if(l1.atomIndeces[k] == l2.atomIndeces[l]) {
			result+= 	l1.lineElements[k*3] * l2.lineElements[l*3] +
						l1.lineElements[k*3+1] * l2.lineElements[l*3 + 1] +
						l1.lineElements[k*3+2] * l2.lineElements[l*3 + 2];
			}
		// When the indices are equal, the else branch advances l, and the next step moves k;
		// Math.min keeps each index within its list.
		if(l1.atomIndeces[k] < l2.atomIndeces[l]) {
			k = Math.min(k+1, l1.atomIndeces.length);
		} else {
			l = Math.min(l+1, l2.atomIndeces.length);
		}
	    }
		
		return result;
	}
	
	/**
	 * Computes the sparse B * transpose(B) product of the B-matrix
	 */
	public static SparseArray[] getSparseBBt(BMatrixLine[] lines) {
		SparseArray[] g_mat = new SparseArray[lines.length];
		
		int maxAtomIndex=0;
		
		for(int i=0; i < lines.length; i++) {
			BMatrixLine line = lines[i];
			for(int j=0; j < line.atomIndeces.length; j++) {
				if(line.atomIndeces[j] >= maxAtomIndex) { 
					maxAtomIndex = line.atomIndeces[j];
				}
			}
		}
		// Sizes the lookup to the largest atom index + 1, so every index taken from the lines is a
		// valid slot.
		maxAtomIndex += 1;
		
		//loading a look-up table for B-line indeces for Atom-indices 
		IntVector[] linesOfAtom = new IntVector[maxAtomIndex];
		// Maps each atom to the lines that use it. Only lines that share an atom with line i can
		// give a nonzero entry in row i.
		for(int i=0; i<lines.length; i++) {
			int[] multIndeces = lines[i].getAtomIndeces();
			for(int j=0; j< multIndeces.length; j++) {
				if(linesOfAtom[multIndeces[j]] == null) linesOfAtom[multIndeces[j]] = new IntVector();
				linesOfAtom[multIndeces[j]].add(i);
			}
		}
		
		IntVector lineInd = new IntVector();
		
		DoubleVector g_row = new DoubleVector();
		IntVector g_rowInd = new IntVector();
		
		// This pass collects, for each line i, the neighbouring lines j ≥ i (the upper triangle)
		// and keeps dot products above 1e-8 in magnitude.
		for(int i=0; i < lines.length; i++) {
			lineInd.clear();
			int[] atom_ind = lines[i].getAtomIndeces();
			for(int j=0; j < atom_ind.length; j++) {
				int a_ind = atom_ind[j];
				for(int k=0; k< linesOfAtom[a_ind].size(); k++){
					int l_ind = linesOfAtom[a_ind].get(k);
					if( !lineInd.contains(l_ind)) {
						lineInd.add(l_ind);
					}
				}
			}
			g_rowInd.clear();
			g_row.clear();
			
			lineInd.sort();
			
			for(int j=0; j < lineInd.size(); j++) {
				int l_ind = lineInd.get(j);
				if(l_ind < i) continue;
				double dot_product = bijMul(lines,i, l_ind);
				if(Math.abs(dot_product) > 1e-8) {
					g_rowInd.add(l_ind);
					g_row.add(dot_product);
				}
			}
			
			double[] dataArray = g_row.toArray();
			int[] indexArray = g_rowInd.toArray();
			
			g_mat[i] = new SparseArray(indexArray, dataArray); 
		}
		// The rows returned come from this pass, which replaces each g_mat[i]. It compares line i
		// with every line j, so each row holds the full symmetric row, and it costs time
		// proportional to the square of the line count.
		IntVector[] g_mat_rowInd = new IntVector[lines.length];
		DoubleVector[] g_mat_rowData = new DoubleVector[lines.length];
		
		for(int i=0; i < lines.length; i++) {
			BMatrixLine line1 = lines[i];
			for(int j=0; j < lines.length; j++) {
				BMatrixLine line2 = lines[j];
				double dot = line1.dot(line2);
				if(Math.abs(dot) >1e-8) {
					if(g_mat_rowInd[i] == null) { 
						g_mat_rowInd[i]= new IntVector();
						g_mat_rowData[i] = new DoubleVector();
					}
					g_mat_rowInd[i].add(j);
					g_mat_rowData[i].add(dot);
				} else if(i==j){
					System.err.println("Error in matrix G at "+i);
					ErrPrint.errPrint(line1.getAtomIndeces());
					ErrPrint.errPrint(line1.getLineArray());
				}
			}
			// A row with no entry at all cannot form a SparseArray, so the method stops with an
			// exception.
			if(g_mat_rowInd[i] == null) {
				throw new RuntimeException("Error in matrix G at "+i);
			}
			g_mat[i] = new SparseArray(g_mat_rowInd[i].toArray(), g_mat_rowData[i].toArray());
		}
	
		return g_mat;
	}
	

}
