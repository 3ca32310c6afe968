package beldetia.marvin.modelling.struc;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** The diversity of a conformer set: the mean heavy-atom RMS deviation of its pairs after the best overlay. */
public class Diversity {

    /**
     * @param conformers conformations of one molecule
     * @return the mean over all pairs of the smallest heavy-atom RMS deviation ({@link ConformationOverlay})
     */
    public static double getDiversity(Molecule[] conformers) {
        double[][][] coords = new double[conformers.length][][];
        ConformationOverlay overlay = new ConformationOverlay();
        for (int i = 0; i < conformers.length; i++) {
            Molecule heavy = conformers[i].cloneMolecule();
            Hydrogenize.convertExplicitHToImplicit(heavy, MolAtom.ALL_H);
            coords[i] = new double[heavy.getAtomCount()][3];
            ConformationOverlay.getAtomicCoordinates(heavy, coords[i]);
            if (i == 0) {
                overlay.setMol(heavy);
            }
        }
        double sum = 0;
        for (int i = 0; i < coords.length; i++) {
            overlay.setQueryCoordinates(coords[i]);
            for (int j = i + 1; j < coords.length; j++) {
                overlay.setTagetCoordinates(coords[j]);
                sum += overlay.getBestRMS();
            }
        }
        return sum / (coords.length * (coords.length - 1) / 2);
    }
}
