/*
 * Stores conformers as an array of coordinate matrices with an optional parallel energy array,
 * both null when empty. removeConformer and applyConfPerm build new arrays instead of editing the
 * old ones, sortByEnergy sorts an index permutation by energy and applies it, and concatConformers
 * appends geometries while discarding energies.
 */
package beldetia.marvin.modelling.struc;

import beldetia.calculations.clean.Optimization;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

public class MultiConformerImpl implements Multiconformer {

	private double[][][] crds = null;
	private double[] nrgs=null;
	
	public MultiConformerImpl() {
		super();
	}

	@Override
	public double[][] getCoordinates(int id) {
		return crds[id];
	}

	@Override
	public double[][][] getCoordinates() {
		return crds;
	}

	@Override
	public double[] getEnergies() {
		return nrgs;
	}


	@Override
	public void removeConformer(int id) {
		// With one conformer stored both arrays become null, whatever id is given.
		if (getConfCount()==1) {
			crds = null;
			nrgs = null;
			return;
		}
		double[][][] ncrds = new double[getConfCount()-1][][];
		double[] nnrgs=null;
		if (nrgs!=null) nnrgs = new double[ncrds.length];
		int pos=0;
		for (int i=0;i<getConfCount();i++) {
			if (i==id) continue;
			ncrds[pos] = getCoordinates(i);
			if (nrgs!=null) nnrgs[pos] = nrgs[i];
			++pos;
		}
		crds = ncrds;
		nrgs = nnrgs;
	}


	@Override
	public void applyConfPerm(int[] p) {
		// Slot i of the result takes the old conformer p[i]: p={2,0} keeps old 2 then old 0 and
		// drops old 1; a null p clears both arrays.
		if (p==null) {
			crds = null;
			nrgs = null;
			return;
		}
		double[][][] nc = new double[p.length][][];
		for (int i=0;i<p.length;i++) nc[i] = crds[p[i]];
		crds = nc;
		if (nrgs!=null) {
			double[] ne = new double[p.length];
			for (int i=0;i<p.length;i++) ne[i] = nrgs[p[i]];
			nrgs = ne;
		}
	}
	
	public void sortByEnergy() {
		if (crds==null) return;
		// Energies must exist and match the coordinate count, otherwise an
		// IndexOutOfBoundsException is thrown.
		if (nrgs==null || crds.length!=nrgs.length) throw new IndexOutOfBoundsException(nrgs==null?"Energies==null":"Coordinate ("+crds.length+") and energies ("+nrgs.length+") count mismatch.");
		final int[] order = U.gen(getConfCount());
		final double[] es = getEnergies();
		// Only the order array is swapped while es is read through it, so the applyConfPerm call
		// afterwards moves coordinates and energies together.
		Optimization.quickSort(0,order.length-1,new Optimization.Sortable() {
			
			public boolean isGreater(int i1,int i2) {
				return es[order[i1]]>es[order[i2]];
			}
			
			public void swap(int i1,int i2) {
				int t= order[i1];
				order[i1] = order[i2];
				order[i2] = t;
			}
		});
		applyConfPerm(order);
	}

	public void concatConformers(Vector crds2) {
		if (crds2 == null) return;
		int tcrds = crds2.size();
		if (crds!=null) tcrds+=crds.length;
		double[][][] tomb = new double[tcrds][][];
		int toppos=0;
		
		if (crds!=null) for (int i=0;i<crds.length;i++) {
			tomb[toppos++] = crds[i];
		}
		for (int i=0;i<crds2.size();i++) tomb[toppos++] = (double[][])crds2.get(i);
		crds = tomb;
		// The appended geometries carry no energies, so energies are dropped for all conformers.
		nrgs = null;
	}
	
	@Override
	public void setCoordinates(double[][][] coords) {
		crds = coords;
	}

	@Override
	public void setEnergies(double[] energies) {
		nrgs = energies;
	}

	@Override
	public int getAtomCount() {
		// Reads the first conformer, so at least one must be stored.
		return crds[0].length;
	}

	@Override
	public int getConfCount() {
		if (crds==null) return 0;
		return crds.length;
	}

}
