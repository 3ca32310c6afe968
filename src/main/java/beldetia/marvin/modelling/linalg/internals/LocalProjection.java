/*
 * Projects a Cartesian vector onto the spans of groups of internal coordinates, with one group per
 * shell of the molecule. The constructor calls init, which strips terminal atoms from the
 * connection table layer by layer. Each stripped atom that had more than one neighbour gets the
 * coordinates centred on it, and all coordinates of the atoms left over form one core group; the
 * groups are then ordered from the core outwards. projectedVelocities builds each group's B-matrix
 * rows, optionally mass-weights them, and sums Bᵀ(BBᵀ)⁻¹B·v over the groups.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.SparseCholeskyDecomposition;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate.BMatrixLine;
import beldetia.struc.Molecule;

import java.security.InvalidParameterException;
import java.util.BitSet;
import java.util.Vector;

/**
* defines a local driven projection where a reference point is defined for each group of coordinates. 
*/


public class LocalProjection  {
	
	Molecule molecule=null;
	InternalCoordinateSystem system=null;
	BitSet visitedAtoms=null;
	boolean initialized=false;
	/**
	 * Filled by init. Index 0 is the core group, and later indices are the shells stripped
	 * progressively earlier.
	 */
	InternalCoordinate[][] coordinateGroups=null;
	private boolean massWeighting=false;
	
	public LocalProjection(Molecule molecule, InternalCoordinateSystem system){
		this.molecule=molecule; 
		this.system=system;
		if(molecule==null || system==null ){
			throw new InvalidParameterException("Null parameter in LocalProjection");
		}
		init();
	}
	
	public boolean init() {
		// Sized to the atom count, so the number of stripped groups plus the core group must fit
		// within it.
		coordinateGroups= new InternalCoordinate[molecule.getAtomCount()][];
		int g_iter=0;
		
		visitedAtoms= new BitSet(molecule.getAtomCount());
		int[] atRingValence= new int[molecule.getAtomCount()];
		int[][] con_tab= molecule.getCtab();
		
		
		for(int i=0; i < con_tab.length; i++){
			
			atRingValence[i]=con_tab[i].length;
			// Atoms with a single neighbour are marked visited from the start. They still enter
			// the loop below, which lowers their neighbours' counts but gives them no group of
			// their own.
			if(atRingValence[i]==1) {
				visitedAtoms.set(i);
			}
		}
		
		while(true){
			
			boolean newSpinedge=false;
			
			for(int ii=0; ii < atRingValence.length; ii++) {
				// A count of 1 means only one unvisited neighbour is left, so the atom sits on the
				// current outer edge. Setting it to 0 stops it from being processed twice.
				if(atRingValence[ii]==1) {
					// spin-off edgge found
					atRingValence[ii]=0;
					visitedAtoms.set(ii);
					if(con_tab[ii].length >1) {
						coordinateGroups[g_iter]=getCoordinatesOfAtom(ii,system.getInternalCoordinates());
						g_iter++;
					}
					
					for(int j=0; j < con_tab[ii].length; j++){
						int jj=con_tab[ii][j];
						if(!visitedAtoms.get(jj)) {
							newSpinedge=true;
							atRingValence[jj]--;
						}
					}
					
				}
			}
			// The loop stops when a sweep lowers no neighbour's count, or when every atom is
			// visited, as in a molecule without rings.
			if(!newSpinedge || visitedAtoms.cardinality()==molecule.getAtomCount() ){
				break;
			}
		}

		int ringEdgeStart=g_iter;
		Vector coor_temp=new Vector();
	
		// Every atom never stripped, such as ring atoms and whatever connects them, adds its
		// coordinates to the single core group. For a molecule without rings this group can be
		// empty.
		for(int i=0; i<  con_tab.length; i++){
							
			if(!visitedAtoms.get(i)){
				InternalCoordinate coors[]=getCoordinatesOfAtom(i, system.getInternalCoordinates());
				for(int j=0; j < coors.length; j++){
					coor_temp.addElement(coors[j]);
				}
			}
		}
		
		coordinateGroups[g_iter]= new InternalCoordinate[coor_temp.size()];
		coor_temp.toArray(coordinateGroups[g_iter]);
		
		// re-order array from inner most to outer most
		
		InternalCoordinate newCoordinateGroups[][]= new InternalCoordinate[g_iter+1][];
		// Reverses the order: the core group, stored last, comes first, and the first stripped
		// shell comes last.
		for(int i=0; i < newCoordinateGroups.length; i++) {
			newCoordinateGroups[i]=coordinateGroups[ringEdgeStart-i];	
		}
		coordinateGroups=newCoordinateGroups;
		
		return true;
	}

	private InternalCoordinate[] getCoordinatesOfAtom(int atom, InternalCoordinate[] internals){
		Vector tmp=new Vector();
		for(int i=0; i <internals.length; i++){
			// type 8: combined internal coordinate
			if(internals[i].getType()==8){
				InternalCoordinate[] coors=((CombinedInternalCoordinate)
						internals[i]).getComponentInternals();
				for(int j=0; j < coors.length; j++){
					if(isCoordinateOfAtom(atom,coors[j])){
						tmp.addElement(internals[i]);
						break;
					}
				}
			} else if(isCoordinateOfAtom(atom, internals[i])){
				tmp.addElement(internals[i]);
			}
		}		
		InternalCoordinate[] coor_group=new InternalCoordinate[tmp.size()];
		tmp.toArray(coor_group);
		return coor_group;	
	}
	
	private boolean isCoordinateOfAtom(int atom, InternalCoordinate c){
		int[] indeces=c.getAtomIndeces();
		// A type 1 coordinate belongs to either of its two atoms. Types 2 and 6 belong to the atom
		// at index 1, and type 3 to the atoms at indices 1 and 2. Any other type belongs to no
		// atom.
		if(c.getType()==1){
			if(c.getAtomIndeces()[0]==atom || c.getAtomIndeces()[1]==atom) return true;
		} else if(c.getType()==2){
			if(indeces[1]==atom)  return true;
		} else if(c.getType()==6){
			if(c.getAtomIndeces()[1]==atom) return true;
		} else if(c.getType()==3){
			if(c.getAtomIndeces()[1]==atom || c.getAtomIndeces()[2]==atom) return true;
		}	
		return false;
	} 
	
	public double[] projectedVelocities(double[] vector){
		double[] v, v_prime, mMat;
		v=new double[vector.length];
		BMatrixLine[][] m= new BMatrixLine[coordinateGroups.length][];
		mMat=new double[vector.length];

		for(int i=0; i< coordinateGroups.length; i++) {
			m[i]=new BMatrixLine[coordinateGroups[i].length];
			for(int j=0; j< coordinateGroups[i].length; j++) {
				m[i][j]=coordinateGroups[i][j].getBMatrixLine(); 
			}
		}
		if(isMassWeighting()) {
			/*
			 * 	calculate the mass weighted v vector, and update the mass weighted m-matrix
			 * p=mv
			 */
			for(int i=0; i < molecule.getAtomCount(); i++) {
				// The same atomic mass is placed in all three Cartesian slots of each atom. For
				// example, a carbon of mass 12 moving at 0.5 gives a mass-weighted value of 6.
				mMat[i*3]= molecule.getAtom(i).getMass();
				mMat[i*3+1]= molecule.getAtom(i).getMass();
				mMat[i*3+2]= molecule.getAtom(i).getMass();
			}
			for(int i=0; i < mMat.length; i++) {
				v[i]=vector[i]*mMat[i];
			}
			
			for(int i=0; i<m.length; i++) {
				for(int j=0; j< m[i].length; j++) {
					int[] indeces= m[i][j].getAtomIndeces();
					double[] lineElements= m[i][j].getLineArray();
					for(int k=0; k < indeces.length; k++){
						int ind = indeces[k];
						// Each B-matrix element is divided by its atom's mass, taken from the x
						// slot, which equals the y and z slots. The array is then stored back into
						// the line.
						lineElements[k*3] /=  mMat[ind*3];
						lineElements[k*3+1] /= mMat[ind*3];
						lineElements[k*3+2] /= mMat[ind*3];
					}
					m[i][j].lineElements = lineElements;
				} 
			}
		}
		// The mass-weighted vector is projected when weighting is on; otherwise the input is
		// projected as is.
		v_prime = projectBackSubstituted(m, isMassWeighting() ? v : vector);
		
		if(isMassWeighting()) {
			for(int i=0; i < v_prime.length; i++) {
				// Divides by the mass again to turn the projected mass-weighted result back into
				// velocities.
				v_prime[i]/=mMat[i]; 
			}
		}
		
		return v_prime;
	}
	
	private double[] projectBackSubstituted(BMatrixLine[][] mMat, double[] v){
		// The result has the same length as the input and collects each group's projection in
		// turn.
		double[] r = new double[v.length];
		
		double[][] vt=new double[mMat.length][];
		for(int i=0; i< mMat.length; i++){
			// Computes vt = B·v for each group, which gives the group's internal-coordinate
			// components.
			vt[i]=InternalCoordinateTools.bMul(mMat[i], v, vt[i]);
		}
		double[][] s=new double[vt.length][];
		
		for(int i=0; i< s.length; i++){
			SparseCholeskyDecomposition sChol = new SparseCholeskyDecomposition();
			sChol.setAMat(InternalCoordinateTools.getSparseBBt(mMat[i]));
			// Solves (B·Bᵀ)·s = vt for each group using a sparse Cholesky factor of getSparseBBt's
			// output; a new solver is made for each group.
			s[i]=sChol.backSubstitution(sChol.decompose(), vt[i]);
		}
		
		double[] mt=new double[molecule.getAtomCount()*3];
		for(int i=0; i< s.length; i++){
			JLinAlg.VectClear(mt);
			// Maps s back to Cartesian space as Bᵀ·s, so that each group adds Bᵀ(BBᵀ)⁻¹B·v to r.
			mt=InternalCoordinateTools.bTMul(mMat[i],s[i], mt);
			for(int j=0; j< mt.length; j++){
				r[j]+=mt[j];
			}
		}

		return r;
	}

	/**
	 * @return the massWeighting
	 */
	public boolean isMassWeighting() {
		return massWeighting;
	}

	/**
	 * @param massWeighting the massWeighting to set
	 */
	public void setMassWeighting(boolean massWeighting) {
		this.massWeighting = massWeighting;
	}

}
