/*
 * Advances atomic positions with the position Verlet scheme, keeping the positions of one step
 * earlier as its state instead of integrating velocities. Each next() on the iterator from Update
 * gets the gradient and energy at the current coordinates, turns the gradient into accelerations,
 * computes the next positions from the current and previous ones, derives velocities by central
 * difference and shifts the current positions into the previous buffer. setStepTime,
 * setTemperature and centerCoordinates each rebuild previousCoordinates, so the velocity implied
 * by the two position sets matches the new step time, velocities or positions. A failure comes
 * back as the MDException value of next() instead of being thrown.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.newmd.Debug;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Position Verlet integrator.
 * 
 * 
 */
public class PositionVerlet extends MDTools implements Integrator {
	
    /**
     * nextCoordinates is scratch space for each step; previousCoordinates holds the positions one
     * stepTime earlier, and together with coordinates it encodes the velocity.
     */
    double[] nextCoordinates;
    double[] previousCoordinates;
    
    /**
     * forces holds the gradient returned by the force field, so its sign is flipped when
     * accelerations are built.
     */
    double[] accelerations;
    double[] forces;
	
    double potentialEnergy = 0;
	
    /**
     * Starts at 1, and the first setStepTime rescales against it; because the constructor makes
     * previous equal current, that first rescaling leaves the previous positions unchanged.
     */
    double stepTime = 1;

    ForceField forceField = null;
    
    /**
     * Constructor with molecule and forcefield.
     * @param molecule input molecule
     * @param force initialized force field
     * @throws MDException if the force field is missing
     */
    public PositionVerlet(Molecule molecule, ForceField force) 
            throws MDException {
        super(molecule);

        if (force == null) {
		throw new MDException("Force field must be initialized before intergrator called.");
	}

	// All buffers hold three entries per atom, x, y and z in order, sized from the inherited
	// atomCount.
	accelerations = new double[atomCount * 3];
	nextCoordinates = new double[atomCount * 3];
	previousCoordinates = new double[atomCount * 3];
	forces = new double[atomCount * 3];

	forceField = force;

        // Previous equals current, so the implied starting velocity is zero until setTemperature
        // rebuilds the previous positions.
        for (int cnt = 0; cnt < atomCount * 3; cnt++) {
            previousCoordinates[cnt] = coordinates[cnt];
            nextCoordinates[cnt] = coordinates[cnt];
            forces[cnt] = 0;
            accelerations[cnt] = 0;
        }
    }

    @Override
    public void setStepTime(double time) throws MDException	{
        // A zero or negative step time is rejected before any state changes.
        if (time <= 0) {
            throw new MDException("Time step should be positive.");
        }
        // Rescale the previous positions so the implied velocities are kept
        for (int cnt = 0; cnt < atomCount * 3; cnt++) {
            // Example: x = 1.0, previous = 0.9, old step 1, new step 0.5 gives previous = 0.95, so
            // the offset per step halves while the implied 0.1 Å/fs stays.
            previousCoordinates[cnt] = coordinates[cnt]
                    - (coordinates[cnt] - previousCoordinates[cnt]) * time / stepTime;
        }
        // stepTime changes only after the loop, because the loop divides by the old value.
        stepTime = time;
    }
    
    /**
     * Sets temperature for the MD calculation.
     * @param temperature temperature in K
     */
    @Override
    public void setTemperature(double temperature) throws MDException {
        // The superclass call sets the velocities; the loop below places the previous positions
        // one step back along them, e.g. v = 0.01 Å/fs with a 0.1 fs step puts them 0.001 Å
        // behind.
        super.setTemperature(temperature);

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Temperature position update");
        }

        // Update previous positions for the new velocity values
        for (int cnt = 0; cnt < atomCount * 3; cnt++) {
            previousCoordinates[cnt] = 
                    coordinates[cnt] - velocities[cnt] * stepTime;
        }
    }

    /**
     * Centers the coordinates and moves the previous positions with them.
     */
    @Override
    public void centerCoordinates() {
        // Centering moves the current positions, so the previous positions are rebuilt from the
        // velocities instead of keeping their old offsets.
        super.centerCoordinates();
        for (int cnt = 0; cnt < atomCount * 3; cnt++) {
            previousCoordinates[cnt] = 
                    coordinates[cnt] - velocities[cnt] * stepTime;
        }
    }

    @Override
    public double getPotentialEnergy() {
        return potentialEnergy;
    }

    /**
     * Each next() performs one complete step; hasNext always returns true, so the caller decides
     * how many steps to run.
     */
    class UpdateData implements Iterator {

        @Override
        public boolean hasNext() {
            return true;
        }

        @Override
        public Object next() {

            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:" + atomCount);
                Debug.debugstream.println("Next length:" + coordinates.length);
                Debug.debugstream.println("Step time: " + stepTime + " fs");
                Debug.debugstream.println(
                    "Previous coordinates (x y z) Angstrom");
                for (int cnt=0;cnt<atomCount;cnt++) 
                    Debug.debugstream.println(cnt + ".\t" + "\t" 
                    + previousCoordinates[cnt * 3] + "\t" 
                    + previousCoordinates[cnt * 3 + 1] + "\t" 
                    + previousCoordinates[cnt * 3 + 2]);
                Debug.debugstream.println();
                Debug.debugstream.println(
                    "Coordinates (x y z) Angstrom");
                for (int cnt=0;cnt<atomCount;cnt++)
                {
                    double mass = molecule.getAtom(cnt).getMass();
                    Debug.debugstream.println(cnt + ".\t" + mass + "\t" 
                    + coordinates[cnt * 3] + "\t" 
                    + coordinates[cnt * 3 + 1] + "\t" 
                    + coordinates[cnt * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println(
                    "Next coordinates (x y z) Angstrom");
                for (int cnt=0;cnt<atomCount;cnt++) 
                Debug.debugstream.println(cnt + ".\t" + "\t" 
                    + nextCoordinates[cnt * 3] + "\t" 
                    + nextCoordinates[cnt * 3 + 1] + "\t" 
                    + nextCoordinates[cnt * 3 + 2]);
                Debug.debugstream.println();

                Debug.debugstream.println(
                        "Velocities (x y z) Angstrom/femtosecond");
                for (int cnt=0;cnt<atomCount;cnt++) 
                Debug.debugstream.println(cnt + ".\t" + velocities[cnt * 3] 
                    + "\t" + velocities[cnt * 3 + 1] 
                    + "\t" + velocities[cnt * 3 + 2]);
                Debug.debugstream.println();
            }

            try {
                // Force and energy are taken at the pre-step coordinates, so potentialEnergy
                // describes the positions before this step's update; on failure the exception is
                // returned and the positions are not moved.
                forces = forceField.Force(coordinates);
                potentialEnergy = forceField.Energy(coordinates);
            } catch (MDException ex) {
                return ex;
            }

            // Note that it should use the central difference method to 
            // use for numeric differentiation to get velocity
            for (int cnt = 0; cnt < atomCount; cnt++) {

                double mass = molecule.getAtom(cnt).getMass();
                // Example of the conversion below: a gradient of 10 on an atom of mass 12.011
                // gives an acceleration of about -3.49e-4 Å/fs².
                for (int i = 0; i < 3; i++) {
                    // Gradient in kcal/(mol*Angstrom) over mass in amu to
                    // acceleration in Angstrom/fs^2; the sign turns gradient into force
                    accelerations[cnt * 3 + i] = (-4.1868e-4) * forces[cnt * 3 + i] / mass;
                }
            }

            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println(
                                "Accelerations (x y z) Angstrom/femtosecond^2");
                for (int cnt=0;cnt<atomCount;cnt++)
                    Debug.debugstream.println(cnt + ".\t" + accelerations[cnt * 3] 
                        + "\t" + accelerations[cnt * 3 + 1] 
                        + "\t" + accelerations[cnt * 3 + 2]);
                Debug.debugstream.println();
            }

            // New coordinates' calculation
            for (int atom = 0; atom < atomCount; atom++) {
                for (int i = 0; i < 3; i++) {
                    int idx = 3 * atom + i;
                    // Example: x = 1.0, previous = 0.9, acceleration 0, step 0.1 gives next = 1.1
                    // and velocity (1.1 - 0.9) / 0.2 = 1.0 Å/fs, which is the velocity at the
                    // current positions, not the next ones.
                    nextCoordinates[idx] = 2 * coordinates[idx] 
                            - previousCoordinates[idx] 
                            + accelerations[idx] * stepTime * stepTime;
                    velocities[idx] = (nextCoordinates[idx] 
                            - previousCoordinates[idx]) / (2 * stepTime);
                }
            }

            // The copy must come before setCoordinates replaces the current positions, so that
            // previous holds the positions from before this step.
            System.arraycopy(coordinates, 0, previousCoordinates, 0, coordinates.length);

            try {
                // If this returns an exception, previousCoordinates and the velocities have
                // already advanced.
                setCoordinates(nextCoordinates);
            } catch (MDException ex) {
                return ex;
            }

            if (( Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int cnt=0;cnt< atomCount;cnt++)
                    Debug.debugstream.println(cnt + ".\t" + coordinates[cnt * 3] 
                        + "\t" + coordinates[cnt * 3 + 1] 
                        + "\t" + coordinates[cnt * 3 + 2]);
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int cnt=0;cnt<atomCount;cnt++)
                    Debug.debugstream.println(cnt + ".\t" + velocities[cnt * 3] 
                        + "\t" + velocities[cnt * 3 + 1] 
                        + "\t" + velocities[cnt * 3 + 2]);
            }
            
            // null tells MolecularDynamics that the step completed.
            return null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    @Override
    public Iterator Update() {
        // A fresh iterator on each call; it keeps no state of its own, and all step state lives in
        // the enclosing integrator.
        return new UpdateData();
    }
}
