/*
 * Holds a molecule's positions and velocities as flat arrays for molecular dynamics, with three
 * entries per atom in x, y, z order, and keeps them in step with the molecule's atoms. The
 * constructor copies the atom positions and sets every velocity to zero. setVelocities passes new
 * velocities through getProjectedVelocities, which can remove motion along bond-length directions
 * and rigid translation and rotation, and then lets the thermostat rescale them in place. The
 * Thermostat is built over the same velocities array and answers temperature and kinetic energy
 * queries. Three Stopper timers expose their elapsed times through getters.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.newmd.Debug;
import beldetia.marvin.modelling.newmd.InternalCoordinateProjection;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class MDTools {

    Molecule molecule;
    int atomCount;
    /**
     * Atom i occupies indices 3i to 3i+2; the field is final, so the same array instance is
     * updated in place and handed out by getCoordinates.
     */
    final double[] coordinates;
    /**
     * Same layout as coordinates; this array instance is given to the Thermostat at construction
     * and is always overwritten in place, never replaced.
     */
    final double[] velocities;
    Thermostat thermostat = null;

    /**
     * Flags read by setVelocities and getProjectedVelocities to choose which motion components are
     * removed.
     */
    protected boolean internalProjection = false;
    protected boolean translationRotationProjection = false;

    protected boolean virtualResistance = false;
    protected double resistanceCoeff = 0;
    protected InternalCoordinateProjection icp = null;

    protected boolean activeTermostat = false;
    protected boolean useMassWeightedBMatrix = true;
    protected JLinAlg.Matrix matrixB = null;
    protected JLinAlg.Matrix massWeightedBMatrix = null;
    /**
     * Atom pairing for the quaternion fit, with rows 0 and 1 holding matched atom indices; built
     * lazily as the identity pairing of each atom with itself.
     */
    protected int[][] qfitpairs = null;

    /**
     * Used to predict positions one step ahead and to turn the fit correction back into a
     * velocity, so it must be nonzero when translation/rotation projection runs.
     */
    protected double dt = 1; //global time step for MD integrators

    protected Stopper bMatStopper;
    protected Stopper mdStopper;
    protected Stopper projectionStopper;

    public MDTools(Molecule molecule) throws MDException {
	if (molecule == null || molecule.isEmpty()) {
	    throw new MDException("Molecule is empty.") ;
	}
	this.molecule = molecule;
	atomCount = molecule.getAtomCount();
	coordinates = new double[atomCount*3];
	velocities = new double[atomCount*3];
	MolAtom atom;
	for (int i = 0; i < atomCount; ++i) {
            atom = this.molecule.getAtom(i);
            // A zero mass is rejected here because the projection later divides by each atom's
            // mass, or by its inverse.
            if (atom.getMass() == 0.0) {
                throw new MDException("Molecule is not valid. Atommass can't be zero!");
            }
	    coordinates[3*i] = atom.getX();
	    coordinates[3*i+1] = atom.getY();
	    coordinates[3*i+2] = atom.getZ();
	}
	for (int i = 0; i < velocities.length; ++i) {
	    velocities[i] = 0.0d;
	}
	
	// Created last, after the velocities array is filled, because the thermostat is given that
	// array.
	thermostat = new Thermostat(this.molecule, velocities);
	mdStopper = new Stopper(false, "MD Stopper");
	bMatStopper = new Stopper(false, "BMat Stopper");
	projectionStopper = new Stopper(false, "Projection Stopper");
    }

    /**
     * Copies the <code>newCoordinate</code> into <code>coordinates</code> and
     * also to the molecule.
     *
     * @param newCoordinates new coordinates
     * @throws MDException
     *      if <code>newCoordinate</code> is null or its size is different from
     *      <code>coordinates</code>
     */
    public void setCoordinates(double[] newCoordinates) throws MDException {
	if (newCoordinates == null) {
            throw new MDException("New coordinate array is null.");
	}
	if (coordinates.length != newCoordinates.length) {
            throw new MDException(
                    "New coordinate array dimension is incompatible with the " +
                    "current molecule.");
	}
	// The internal array is updated first, then each atom's position, so both hold the same values
	// after the call.
	System.arraycopy(newCoordinates, 0, coordinates, 0, newCoordinates.length);
	for (int i = 0; i < atomCount; ++i) {
            molecule.getAtom(i).setXYZ(
                    newCoordinates[i * 3],
                    newCoordinates[i * 3 + 1],
                    newCoordinates[i * 3 + 2]);
	}
    }

    /**
     * Writes positions only into the given molecule and leaves the internal coordinates array
     * untouched; the array length must be three times that molecule's atom count.
     */
    public void storeCoordinates(Molecule molecule, double[] newCoordinates)
            throws MDException
    {
	if (newCoordinates == null) {
            throw new MDException("New coordinate array is null.");
	}
        if (molecule == null) {
            throw new MDException("Molecule parameter is null.");
        }
	if (molecule.getAtomCount() * 3 != newCoordinates.length) {
            throw new MDException(
                    "New coordinate array dimension is incompatible with the " +
                    "parameter molecule.");
	}
	for (int i = 0, n = molecule.getAtomCount(); i < n; ++i) {
            molecule.getAtom(i).setXYZ(
                    newCoordinates[3 * i],
                    newCoordinates[3 * i + 1],
                    newCoordinates[3 * i + 2]);
	}
    }

    /**
     * Subtracts the unweighted mean position from the internal array only; the molecule's atoms
     * are not moved until setCoordinates is called. Example: two atoms at x = 0 and x = 2 give a
     * mean of 1, so they end at -1 and 1.
     */
    public void centerCoordinates() {
	if (coordinates == null || coordinates.length == 0) {
	    return;
	}
	double cX = 0.0;
	double cY = 0.0;
	double cZ = 0.0;
	for (int i = 0; i < atomCount; ++i) {
	    cX += coordinates[i*3];
	    cY += coordinates[i*3+1];
	    cZ += coordinates[i*3+2];
	}
	cX /= atomCount;
	cY /= atomCount;
	cZ /= atomCount;
	for (int i = 0; i < atomCount; ++i) {
	    coordinates[i*3] -= cX;
	    coordinates[i*3+1] -= cY;
	    coordinates[i*3+2] -= cZ;
	}
    }

    
    public void setVelocities(double[] newVelocities) throws MDException {
        if (newVelocities == null) {
            throw new MDException("Velocity array is null.");
        }
        if (velocities.length != newVelocities.length) {
            throw new MDException("New velocity array dimension is incompatible.");
        }

        double[] velocitiesToStore = newVelocities;

        // The projection needs the current coordinates, so coordinates should be set before
        // velocities when both change.
        if (internalProjection || translationRotationProjection) {
            velocitiesToStore = getProjectedVelocities(newVelocities);
        }
        // Copied into the existing array rather than replacing it, so the thermostat still sees
        // the stored velocities.
        System.arraycopy(velocitiesToStore, 0, velocities, 0, atomCount*3);

        // Rescaling happens after projection, so it acts on the velocities that remain after
        // motion was removed.
        if (activeTermostat) {
            thermostat.scaleTemperature(velocities);
        }
    }

    public void setTemperature(double temperature) throws MDException {
        thermostat.setTemperature(temperature);
    }

    public double getTemperature() {
        return thermostat.getTemperature();
    }

    protected double[] getProjectedVelocities(double[] velocities) {
        if (!(internalProjection || translationRotationProjection)) {
            return velocities;
        }
        double[] result = null;

        if ((Debug.debuglevel & 2) > 0) {
            Debug.debugstream.println("Temperature at entering projection: " +
                    thermostat.getTemperature(velocities));
        }

        // Built once and then reused, pairing each atom with itself for the fit.
        if (qfitpairs == null) {
            qfitpairs = new int[2][atomCount];
            for (int i = 0; i < atomCount; ++i) {
                qfitpairs[0][i] = i;
                qfitpairs[1][i] = i;
            }
        }

        if (internalProjection) {
            if (icp == null) {
                icp = new InternalCoordinateProjection(molecule);
            }
            bMatStopper.start();
            // The B matrix is rebuilt from the current coordinates on every call and timed
            // separately from the projection.
            matrixB = icp.calculateBondLengthB(coordinates);
            bMatStopper.stop();
            projectionStopper.start();

            // projection on mass weighted B matrix
            if (useMassWeightedBMatrix) {
                // Allocated once with B's shape and reused on later calls.
                if (massWeightedBMatrix == null) {
                    massWeightedBMatrix = new JLinAlg.Matrix(matrixB.nRows, matrixB.nCols);
                }
                double[] inverseMasses = new double[velocities.length];
                for (int i = 0; i < molecule.getAtomCount(); i++) {
                    for (int j = 0; j < 3; j++) {
                        inverseMasses[i * 3 + j] = 1.0 / molecule.getAtom(i).getMass();
                    }
                }

                // Each row is stored flat, starting at rowIndex(i) in aVec, and every column j is
                // scaled by the inverse mass of the coordinate it refers to.
                for (int i = 0; i < matrixB.nRows; i++) {
                    final int rowIndex = matrixB.rowIndex(i);
                    for (int j = 0; j < inverseMasses.length; j++) {
                        massWeightedBMatrix.aVec[rowIndex+ j] =
                                matrixB.aVec[rowIndex + j] * inverseMasses[j];
                    }
                }

                // Dividing by the inverse mass turns the velocities into momenta before
                // projection, and the result is multiplied back by the inverse masses to give
                // velocities again.
                double[] scaled = JLinAlg.VectCopy(velocities, result);
                for (int i = 0; i < scaled.length; i++) {
                    scaled[i] /= inverseMasses[i];
                }
                result = icp.projectVelocities(massWeightedBMatrix, scaled);
                for (int i = 0; i < result.length; i++) {
                    result[i] *= inverseMasses[i];
                }
            } else {
                double[] masses = new double[velocities.length];
                for (int i = 0; i < molecule.getAtomCount(); i++) {
                    for (int j = 0; j < 3; j++) {
                        masses[i * 3 + j] = molecule.getAtom(i).getMass();
                    }
                }
                // Without mass weighting, the velocities are multiplied by the masses, projected
                // on the plain B matrix and divided back by the masses.
                double[] scaled = JLinAlg.VectCopy(velocities, result);
                for (int i = 0; i < scaled.length; i++) {
                    scaled[i] *= masses[i];
                }
                result = icp.projectVelocities(matrixB, scaled);
                for (int i = 0; i < result.length; i++) {
                    result[i] /= masses[i];
                }
            }

            projectionStopper.stop();
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature of internal projection: "
                        + thermostat.getTemperature(result));
            }


            // The projection gives the part of the velocity along the bond-length directions, and
            // subtracting it keeps only the part orthogonal to them.
            for (int i = 0; i < atomCount*3; ++i) {
                result[i] = velocities[i] - result[i];
            }

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after removal projection: "
                        + thermostat.getTemperature(result));
            }

            if (!translationRotationProjection) {
                return result;
            }
        }

        // Reached with a null result only when internal projection is off, so the rigid-body step
        // starts from the input velocities.
        if (result == null) {
            result = JLinAlg.VectCopy(velocities);
        }

        double[][] initialCoordinates = new double[atomCount][3];
        double[][] predictedCoordinates = new double[atomCount][3];
        double[][] modQFit = new double[atomCount][3];
        for (int i = 0; i < atomCount; i++) {
            initialCoordinates[i][0] = coordinates[i * 3];
            initialCoordinates[i][1] = coordinates[i * 3 + 1];
            initialCoordinates[i][2] = coordinates[i * 3 + 2];
            // Each atom's position is predicted one step ahead as x + v*dt, and a separate copy is
            // kept because the fit changes modQFit.
            predictedCoordinates[i][0] = initialCoordinates[i][0] + result[i * 3] * dt;
            predictedCoordinates[i][1] = initialCoordinates[i][1] + result[i * 3 + 1] * dt;
            predictedCoordinates[i][2] = initialCoordinates[i][2] + result[i * 3 + 2] * dt;
            modQFit[i][0] = predictedCoordinates[i][0];
            modQFit[i][1] = predictedCoordinates[i][1];
            modQFit[i][2] = predictedCoordinates[i][2];
        }

        JQuatFit quatfit = new JQuatFit(initialCoordinates);
        double[] weights = new double[molecule.getAtomCount()];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = molecule.getAtom(i).getMass();
        }
        // Mass-weighted quaternion fit of the predicted copy against the current positions, using
        // the identity atom pairing.
        quatfit.quatfit(modQFit, weights, qfitpairs);
        double[][] correction = new double[atomCount][3];
        for (int i = 0; i < atomCount; i++) {
            // The shift between the predicted and fitted positions, divided by dt, is the
            // rigid-body velocity that gets removed. Example: with dt = 1, a predicted x of 3.0
            // and a fitted x of 2.5, the correction of 0.5 is subtracted from that velocity
            // component.
            correction[i][0] = (predictedCoordinates[i][0] - modQFit[i][0]) / dt;
            correction[i][1] = (predictedCoordinates[i][1] - modQFit[i][1]) / dt;
            correction[i][2] = (predictedCoordinates[i][2] - modQFit[i][2]) / dt;
            result[i * 3] -= correction[i][0];
            result[i * 3 + 1] -= correction[i][1];
            result[i * 3 + 2] -= correction[i][2];
        }

        if ((Debug.debuglevel & 2) > 0) {
            Debug.debugstream.println("Temperature after tr-rot removal: " +
                    thermostat.getTemperature(result));
        }

        return result;
    }
    

    /**
     * Returns the internal array itself, so a caller's writes change this state without updating
     * the molecule's atoms.
     */
    public double[] getCoordinates() {
	return coordinates;
    }

    public double[] getVelocities() {
	return velocities;
    }

    public double getKineticEnergy() {
        return thermostat.getKineticEnergy();
    }

    public void setActiveTermostat(boolean active, double strenght) {
        activeTermostat = active;
        if (active) {
            // The strength is applied only when the thermostat is turned on and the value lies in
            // (0, 1]; otherwise the previous strength stays.
            if (strenght > 0.0 && strenght <= 1.0) {
                thermostat.setStrength(strenght);
            }
        }
    }

    public void setInternalProjection(boolean internalProjection) {
        this.internalProjection = internalProjection;
    }

    public void setTranslationRotationProjection(boolean translationRotationProjection) {
        this.translationRotationProjection = translationRotationProjection;
    }

    public void setVirtualResistance(boolean enabled, double coeff) {
        virtualResistance = enabled;
        resistanceCoeff = coeff;
    }

    public long getProjectionTime() {
        return projectionStopper.getElapsedTime();
    }

    public long getBMatrixTime() {
        return bMatStopper.getElapsedTime();
    }

    public long getMdTime() {
        return mdStopper.getElapsedTime();
    }
}
