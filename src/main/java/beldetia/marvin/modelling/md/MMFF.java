/*
 * Adapts the MMFF94 force field to the MD force-field interface. The constructor initializes an
 * MMFF94 instance for the molecule. Each energy or force call first loads the flat coordinate
 * array into that instance, then reads back the value or gradient and records the energy in the
 * inherited lastEnergy. Any failure inside the force field is reported as an MDException with a
 * fixed message.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.newmd.Debug;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.Molecule;

public class MMFF extends ForceField {

    beldetia.marvin.modelling.mm.ForceField mmForceField = null;
    static final double scale = 627.51;

    public MMFF(Molecule molecule) throws MDException {
	if (molecule == null || molecule.isEmpty()) {
	    throw new MDException("Molecule is empty.");
	}
	if ((Debug.debuglevel & 8) > 0) {
	    Debug.debugstream.println("MMFF is called");
	}
	try {
	    MMFF94 mmff94 = new MMFF94();
	    mmff94.init(molecule);
	    mmForceField = mmff94;
	}
	catch (Exception e) {
	    throw new MDException("MMFF initialization failed.");
	}
    }

    @Override
    protected double CalcEnergy(double[] coordinates) throws MDException {
        double functionValue;
        try {
            mmForceField.setCrd(coordinates);
            // The scaled energy is overwritten on the next line, so the value returned and cached
            // is getFunctionValue().
            functionValue = mmForceField.getEnergy() * scale;
            functionValue = mmForceField.getFunctionValue();
	    if ((Debug.debuglevel & 4) > 0) {
		Debug.debugstream.println("MMFF.Energy:" + functionValue);
	    }
	    lastEnergy = functionValue;


        } catch (Exception e) {
            throw new MDException("Error in MMFF energy calculation.");
        }
	return functionValue;
    }

    @Override
    protected double[] CalcForce(double[] coordinates) throws MDException {
        double[] functionGradient;
	try {
	    mmForceField.setCrd(coordinates);
	    // The gradient array from the force field is returned as it is, three entries per atom.
	    functionGradient = mmForceField.getFunctionGradient();
	    lastEnergy = mmForceField.getFunctionValue();
	    if ((Debug.debuglevel & 4) > 0) {
		int counter = 1;
		Debug.debugstream.println("MMFF.Gradients:");
		// Debug output prints one numbered line per atom, starting at 1, with its x, y and z
		// gradient.
		for (int i = 0; i < functionGradient.length; i += 3) {
		    Debug.debugstream.println(counter + ". " + 
			    functionGradient[i] + "\t" + functionGradient[i+1] +
			    "\t" + functionGradient[i+2]);
		    counter++;
		}
		Debug.debugstream.println();
	    }
	} catch (Exception e) {
	    throw new MDException("Error in MMFF force calculation.");
	}
	return functionGradient;
    }


}
