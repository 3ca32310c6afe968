package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.myMolecule;

/**
 * The base fragment of a fuse step and its conformers, for the debug views of FuseBuilder.
 */
public class FuseStep {

    private final myMolecule mol;
    private final int[] atoms;
    private double[][][] baseCoords = null;
    private Fragment baseFrag = null;

    /**
     * @param mol the molecule
     * @param atoms the atoms of the base fragment, ascending
     * @param fuseNo the atom being placed
     */
    public FuseStep(myMolecule mol, int[] atoms, int fuseNo) {
        this.mol = mol;
        this.atoms = atoms;
    }

    /** @param c [conformer][i][3]: the positions of the base atoms */
    public void setBaseFragmentCoordinates(double[][][] c) {
        baseCoords = c;
    }

    public double[][][] getBaseFragmentCoordinates() {
        return baseCoords;
    }

    /** @return the base fragment (atoms in the order given), placed as in its first conformer */
    public Fragment getBaseFrag(CleanSettings settings) {
        if (baseFrag == null) {
            double[][] rows = new double[mol.a][];
            for (int i = 0; i < atoms.length; i++) {
                rows[atoms[i]] = baseCoords != null && baseCoords.length > 0 ? baseCoords[0][i] : new double[3];
            }
            baseFrag = new Fragment(new myMolecule(rows, atoms, mol, null), settings);
        }
        return baseFrag;
    }
}
