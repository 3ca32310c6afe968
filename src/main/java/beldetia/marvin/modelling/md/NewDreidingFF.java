package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.newmd.Debug;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.Molecule;

/**
 * The Dreiding force field class. Implements the ForceField class for
 * energy and gradient calculation.
 * Wraps the Dreiding force field of the mm package.
 * 
 * 
 */
public class NewDreidingFF extends ForceField {
     
    beldetia.marvin.modelling.mm.ForceField dreiding = null;
    final static double scale = 627.51;

     
    /**
     * Constructor with molecule.
     * @param molecule Input molecule for MD calculation.
     * @throws MDException if the molecule is empty, has multiple fragments
     * or the Dreiding initialization fails
     */
    public NewDreidingFF(Molecule molecule) throws MDException {
        if (molecule == null || molecule.isEmpty()) {
            throw new MDException("Molecule is empty.");
        }
        
        
		if ((Debug.debuglevel & 8) > 0) {
			Debug.debugstream.println("New Dreiding called");
		}
		// Only molecules with a single fragment are accepted.
		if (molecule.getFragCount() > 1) {
			if ((Debug.debuglevel & 8) > 0) {
				Debug.debugstream.println("FATAL: Multiple fragments!!!");
			}
			throw new MDException("Can't handle multiple fragment molecule.");
		}

		// Any failure during setup, of whatever type, becomes one MDException. The field is set
		// only after init succeeds.
		try {
			Dreiding instance = new Dreiding();
			instance.init(molecule);
			dreiding = instance;
		} catch (Exception exc) {
			throw new MDException("Dreiding initialization failed.");
		}
	}

    /**
     * Calculates potential energy based on atomic coordinates.
     * @param coordinates array of atomic coordinates (x,y,z)
     * @return potential energy
     * @throws MDException error during energy calculation
     */
    @Override
    protected double CalcEnergy(double[] coordinates) throws MDException {
		try {
			// The coordinates are loaded before every evaluation, so the result always belongs to
			// the array passed in.
			dreiding.setCrd(coordinates);

			double ret = dreiding.getFunctionValue();

			if ((Debug.debuglevel & 4) > 0) {
				Debug.debugstream.println("Dreiding.Energy:" + ret);
			}

			lastEnergy = ret;
			return ret;
		} catch (Exception ex) {
			throw new MDException("Error in Dreiding energy calculation.");
		}
	}

    /**
     * Calculates force (gradient) based on atomic coordinates.
     * @param coordinates array of atomic coordinates (x,y,z)
     * @return atomic forces
     * @throws MDException error during force calculation
     */
    @Override
    protected double[] CalcForce(double[] coordinates) throws MDException {
            try {
                    dreiding.setCrd(coordinates);
                    // This is the energy gradient, not the force; PositionVerlet applies the sign.
                    // The energy is read here too, so force calls keep lastEnergy current.
                    double[] gradients = dreiding.getFunctionGradient();

                    lastEnergy = dreiding.getFunctionValue();

    if ((Debug.debuglevel & 4) > 0) {
        int n = 1;
        Debug.debugstream.println("Dreiding.Gradients:");
        for (int i = 0; i < gradients.length; i += 3) {
            Debug.debugstream.println(n + ". " 
                    + gradients[i] + "\t" 
                    + gradients[i + 1] + "\t" 
                    + gradients[i + 2]);
            n++;
        }
        Debug.debugstream.println();
    }

    return gradients;
            } catch (Exception ex) {
                throw new MDException("Error in Dreiding force calculation.");
            }
    }
}
