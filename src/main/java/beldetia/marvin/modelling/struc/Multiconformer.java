/*
 * Common access to a set of conformers: coordinates and energies per conformer, counts, removal by
 * index and reordering by permutation.
 */
package beldetia.marvin.modelling.struc;

public interface Multiconformer {
	public double[][][] getCoordinates();
	public double[][] getCoordinates(int id);
	public void setCoordinates(double[][][] coords);
	
	public double[] getEnergies();
	public void setEnergies(double[] energies);
	
	public int getConfCount();
	public int getAtomCount();
	
	public void removeConformer(int id);
	
	public void applyConfPerm(int[] p);
	
}
