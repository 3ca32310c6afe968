package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.Molecule;

/**
 * Velocity Verlet with the overall translation and rotation projected out
 * of the velocities.
 */
public class StabilizedVelocityVerlet extends VelocityVerlet {

    public StabilizedVelocityVerlet(Molecule molecule, ForceField force) throws MDException {
        super(molecule, force);
        translationRotationProjection = true;
    }
}
