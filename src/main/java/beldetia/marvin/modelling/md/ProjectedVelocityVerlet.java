package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.Molecule;

/**
 * Velocity Verlet with the velocities along the frozen internal coordinates
 * (bond stretches and valence angles) projected out.
 */
public class ProjectedVelocityVerlet extends VelocityVerlet {

    public ProjectedVelocityVerlet(Molecule molecule, ForceField force) throws MDException {
        super(molecule, force);
        internalProjection = true;
    }
}
