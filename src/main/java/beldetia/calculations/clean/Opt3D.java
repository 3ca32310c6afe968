package beldetia.calculations.clean;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;

/**
 * Force field services of the 3D clean on a {@link myMolecule}.
 */
public class Opt3D {

    private Opt3D() {
    }

    /**
     * The DREIDING energy and gradient of the current coordinates ({@code coord}) of a myMolecule, handed on to
     * mm.Dreiding built on the molecule's topology.
     */
    public static class Dreiding {

        private final myMolecule mol;
        private final beldetia.marvin.modelling.mm.Dreiding ff;
        private final double[][] deriv;
        private boolean corrupted = false;

        /**
         * @param mol the molecule; its coordinates are read at each evaluation
         * @param debug debug printout, or null
         */
        public Dreiding(myMolecule mol, debugPrintout debug) {
            this.mol = mol;
            this.ff = new beldetia.marvin.modelling.mm.Dreiding(mol.getOriginalMolCopy());
            this.deriv = new double[mol.atomCount][3];
        }

        /**
         * @param withDeriv true: the gradient is computed too (see {@link #getDeriv()})
         * @return the energy of the current coordinates (kcal/mol)
         */
        public double getEnergy(boolean withDeriv) {
            double[] x = new double[3 * mol.atomCount];
            for (int i = 0, h = 0; i < mol.atomCount; i++) {
                x[h++] = mol.coord[i][0];
                x[h++] = mol.coord[i][1];
                x[h++] = mol.coord[i][2];
            }
            ff.setVariables(x);
            double e = ff.getEnergy();
            if (withDeriv) {
                double[] g = ff.getForceFieldGradient();
                for (int i = 0, h = 0; i < mol.atomCount; i++) {
                    deriv[i][0] = g[h++];
                    deriv[i][1] = g[h++];
                    deriv[i][2] = g[h++];
                }
            }
            if (!U.isDoubleOK(e) || ff.isForceFieldCorrupted()) {
                corrupted = true;
            }
            return e;
        }

        /** @return dE/dx of the last getEnergy(true) [atom][xyz] (kcal/mol/&Aring;) */
        public double[][] getDeriv() {
            return deriv;
        }

        /** @return true if an evaluation met invalid (NaN or infinite) values */
        public boolean getCorrupted() {
            return corrupted;
        }

        public void clearCorrupted() {
            corrupted = false;
            ff.clearForceFieldCorrupted();
        }
    }
}
