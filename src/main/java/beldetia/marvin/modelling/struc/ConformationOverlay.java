package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * Overlays two conformations of one molecule: the smallest RMS deviation after the best superposition, taken over
 * the symmetry-equivalent atom mappings (the automorphisms of the molecule given to {@link #setMol}).
 */
public class ConformationOverlay {

    private Molecule mol = null;
    /** the automorphisms of mol, query atom -> target atom */
    private Vector<int[]> mappings = null;
    private double[][] queryCoordinates = null;
    private double[][] targetCoordinates = null;
    private int[] bestMatch = null;

    public Molecule getMol() {
        return mol;
    }

    /** Sets the molecule whose automorphisms are the atom mappings tried. */
    public void setMol(Molecule mol) {
        this.mol = mol;
        mappings = null;
    }

    /** Fills out[i] with the coordinates of atom i. */
    public static void getAtomicCoordinates(Molecule m, double[][] out) {
        MolGeom.getCoordniates(m, out);
    }

    /** Sets the query conformation (the array is copied). */
    public void setQueryCoordinates(double[][] coords) {
        queryCoordinates = MolGeom.arrayCopy(coords);
    }

    /** Sets the target conformation (the array is copied). */
    public void setTagetCoordinates(double[][] coords) {
        targetCoordinates = MolGeom.arrayCopy(coords);
    }

    /**
     * @return the smallest RMS deviation of the query and the target after superposition, over the atom mappings;
     *         the mapping that gives it is {@link #getBestMatch()}
     */
    public double getBestRMS() {
        if (mappings == null) {
            mappings = automorphisms();
        }
        int n = queryCoordinates.length;
        JQuatFit fit = new JQuatFit(queryCoordinates);
        int[][] pairs = new int[2][n];
        double best = Double.POSITIVE_INFINITY;
        bestMatch = null;
        for (int[] p : mappings) {
            for (int i = 0; i < n; i++) {
                pairs[0][i] = i;
                pairs[1][i] = p[i];
            }
            double rms = fit.quatfit(MolGeom.arrayCopy(targetCoordinates), pairs);
            if (bestMatch == null || rms < best) {
                best = rms;
                bestMatch = p.clone();
            }
        }
        return best;
    }

    /** @return the atom mapping (query atom -> target atom) of the last {@link #getBestRMS()} */
    public int[] getBestMatch() {
        return bestMatch;
    }

    /** @return the automorphisms of mol by a substructure search of mol in itself */
    private Vector<int[]> automorphisms() {
        Vector<int[]> v = new Vector<int[]>();
        Substructure3DSearch search = new Substructure3DSearch();
        search.setMolecules(mol, mol);
        for (boolean hit = search.findFirst(); hit; hit = search.findNext()) {
            v.add(search.getResult().clone());
        }
        return v;
    }
}
