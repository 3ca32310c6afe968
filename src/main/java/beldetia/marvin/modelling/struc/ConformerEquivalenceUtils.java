package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.struc.Molecule;

/** Coordinate transfer between a Molecule and coordinate arrays (delegates to the existing helpers). */
public class ConformerEquivalenceUtils {

    /** @return the atom coordinates of the molecule, [atom][x,y,z] */
    public static double[][] getMolCoordinates(Molecule m) {
        return Substructure3DSearch.getMolCoordinates(m);
    }

    /** Sets the atom coordinates from [atom][x,y,z]. */
    public static void setMolCoordinates(Molecule m, double[][] coords) {
        ErrPrint.setMolCoordinates(m, coords);
    }

    /** Sets the atom coordinates from a flat array x0,y0,z0,x1,... */
    public static void setMolCoordinates(Molecule m, double[] coords) {
        ConformationMatch.setMolCoordinates(coords, m);
    }
}
