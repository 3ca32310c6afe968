/*
 * Advances a molecular dynamics run by one velocity-Verlet step each time next() is called on the
 * iterator that Update() returns. Forces come from a ForceField, and velocities go through an
 * internal-coordinate projection before thermostat scaling. Coordinates, velocities, accelerations
 * and forces are flat x,y,z-per-atom arrays changed in place, so one step's accelerations drive
 * the next step's position update. Each step moves atoms, writes a trajectory frame, takes a new
 * gradient, projects and thermostats velocities, optionally adds resistance, and then finishes the
 * velocity half-kick. setStepTime and setInitialVelocities prepare dt, stepScale and the starting
 * velocities that the steps read.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Iterator;

public class ProjectedVelocityVerlet extends MDTools implements OldIntegrator {
    /**
     * Accelerations in Angstrom/femtosecond squared, indexed 3*atom+axis, carried over from the
     * previous step.
     */
    double[] accelerations;
    /**
     * Holds the gradient array taken from the force field; the reference is replaced on each step.
     */
    double[] forces;
    double potentialEnergy             = 0.0;
    /**
     * Weight for the part of the forces outside the bond-length projection; at 1.0 the blending
     * step is skipped.
     */
    double stepScale                   = 1.0;
    ForceField forceField              = null;
    /**
     * Counts completed steps; it is incremented only at the end of next().
     */
    long   stepCount                   = 0;
    /**
     * Created on the first step and reused, so each step appends one frame to traj.sdf.
     */
    private MolExporter trajectoryExporter = null;

    public ProjectedVelocityVerlet(MDSettings settings, Molecule mdmol,
            ForceField forceField)
        throws MDException {
        super(settings, mdmol);
        if (forceField == null) {
            throw new MDException("Force field must be initialized before intergrator called.");
        }
        // Both arrays start at zero, so the first step moves atoms by velocity only.
        accelerations = new double[atomCount * 3];
        forces = new double[atomCount * 3];
        this.forceField = forceField;
        for (int i = 0; i < atomCount * 3; i++) {
            forces[i] = 0.0;
            accelerations[i] = 0.0;
        }

        // The projection is built over the same molecule whose coordinates are integrated here.
        icp = new InternalCoordinateProjection(mdmol);
        icp.setNaturals(settings.isNaturals());
        stepCount = 0;

        if (movingAtoms != null) {

        }

    }

    public void setStepTime(double dt)
        throws MDException {
        // Rejects zero as well as negative steps.
        if (dt <= 0) {
            throw new MDException("Time step should be positive.");
        }
        this.dt = dt;
        // Derives stepScale from dt; for example, dt 1.0 gives 0.4, while dt 2.5 or more gives 1.0
        // and turns the force blending off.
        stepScale = Math.min(1., this.dt / 2.5);
    }

    @Override
    public double getPotentialEnergy() {
        return potentialEnergy;
    }

    /**
     * hasNext is always true, so the caller decides how many steps to take; next returns null
     * because its results live in the shared arrays.
     */
    class UpdateData implements Iterator {
        @Override
        public boolean hasNext() {
            return true;
        }

        @Override
        public Object next() {
            if (getStepMonitor() != null) {
                getStepMonitor().start();
            }
            // NaNCheck throws instead of returning when U.isDoubleOK rejects the array, which
            // aborts the step.
            NaNCheck(velocities);
            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:" + atomCount);
                Debug.debugstream.println("Next length:" + (coordinates.length));
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomCount; i++) {
                    double mass = mdmol.getAtom(i).getMass();
                    Debug.debugstream.println(i + ".\t" + mass + "\t" +
                        coordinates[i * 3] + "\t" +
                        coordinates[i * 3 + 1] + "\t" +
                        coordinates[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomCount; i++) {
                    Debug.debugstream.println(i + ".\t" +
                        velocities[i * 3] + "\t" +
                        velocities[i * 3 + 1] + "\t" +
                        velocities[i * 3 + 2]);
                }
                Debug.debugstream.println();
            }

            // With a mask, only set bits move; the velocities of unset atoms are zeroed while
            // their coordinates stay put, and the loop below does nothing.
            if (movingAtoms != null) {
                for (int i = 0; i < atomCount; i++) {
                    if (movingAtoms.get(i)) {
                        int j = 3 * i;
                        // Position update x + v*dt + a*dt*dt/2 followed by a half kick; for
                        // example, v 0.01, a 0.001 and dt 1 give x + 0.0105 and v 0.0105.
                        coordinates[j] = coordinates[j]
                                 + velocities[j] * dt
                                 + accelerations[j] * dt * dt / 2.;
                        velocities[j] = velocities[j]
                                + accelerations[j] * dt / 2.;
                        j = 3 * i + 1;
                        coordinates[j] = coordinates[j]
                                 + velocities[j] * dt
                                 + accelerations[j] * dt * dt / 2.;
                        velocities[j] = velocities[j]
                                + accelerations[j] * dt / 2.;
                        j = 3 * i + 2;
                        coordinates[j] = coordinates[j]
                                 + velocities[j] * dt
                                 + accelerations[j] * dt * dt / 2.;
                        velocities[j] = velocities[j]
                                + accelerations[j] * dt / 2.;
                    } else {
                        velocities[3 * i] = 0.;
                        velocities[3 * i + 1] = 0.;
                        velocities[3 * i + 2] = 0.;
                    }
                }
            }
            // update coordinates and half step velocites
            for (int i = 0; i < atomCount * 3; i++) {
                // The full-array update runs only when no moving-atom mask is set.
                if (movingAtoms == null) {
                    coordinates[i] = coordinates[i]
                                 + velocities[i] * dt
                                 + accelerations[i] * dt * dt / 2.;
                    velocities[i] = velocities[i]
                                + accelerations[i] * dt / 2.;

                }
            }

            // Any failure while setting molecule coordinates or writing the frame is swallowed, so
            // the dynamics go on.
            try {
                ConformerEquivalenceUtils.setMolCoordinates(mdmol, coordinates);
                if (trajectoryExporter == null) {
                    trajectoryExporter = new MolExporter("traj.sdf", "sdf");
                }
                trajectoryExporter.write(mdmol);
            } catch (Exception e) {

            }

            NaNCheck(accelerations);
            NaNCheck(velocities);
            NaNCheck(coordinates);
            NaNCheck(forces);
            mdStopper.start();
            // get new gradient into forces
            forceField.setCrd(coordinates);
            forces = forceField.getForceFieldGradient();
            potentialEnergy = forceField.getEnergy();
            NaNCheck(forces);
            JLinAlg.VectCopy(forces);
            if (Double.isNaN(potentialEnergy)) {
                System.err.println("Potenergy is NaN.");
            }
            mdStopper.stop();
            // The bond-length matrix is rebuilt from the coordinates just moved.
            matrixB = icp.calculateBondLengthB(coordinates);
            // When stepScale is below 1, forces minus their projection ds are combined, scaled by
            // stepScale, with ds back into forces.
            if (stepScale != 1.) {
              double[] ds = icp.projectVelocities(matrixB, forces);
              JLinAlg.VectScaleAndAdd(JLinAlg.vectSubtract(forces, ds),
                  stepScale, ds, forces);
            }
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature before projection: " +
                    thermostat.getTemperature(velocities));
            }
            NaNCheck(velocities);
            // The projection may return the velocities array itself, which is why a copy is made
            // further down only when it returns a different array.
            double[] tempVelocities = getProjectedVelocities(velocities);
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after projection: " +
                        thermostat.getTemperature(tempVelocities));
            }
            NaNCheck(tempVelocities);
            NaNCheck(velocities);
            // A nonzero thermostat setting scales the projected velocities for the current degrees
            // of freedom; a nonpositive count is reported but the scaling still runs.
            if (settings.getThermostat() != 0) {
                if (getDegreesOfFreedom() <= 0)
                    System.err.println("Internal error (" +
                        getDegreesOfFreedom() +
                        "), still overcooling. IC cooling is set to " +
                        settings.isCoolInternals());
                thermostat.scaleTemperature(tempVelocities,
                                                        getDegreesOfFreedom());
                NaNCheck(tempVelocities);
            } else {
                if (tempVelocities != velocities) {
                    JLinAlg.VectCopy(tempVelocities, velocities);
                }
            }
            NaNCheck(velocities);

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after termostate: " +
                    thermostat.getTemperature(velocities));
            }
            NaNCheck(velocities);
            // Apply air resistance
            double randomVelocity;
            // Resistance adds, for each atom, |v| times the coefficient times v to its gradient;
            // since acceleration uses minus the gradient, this slows the atom. For example, |v|
            // 0.02 and coefficient 10 add 0.2 times v.
            if (settings.isResistance()) {
                for (int i = 0; i < atomCount; i++) {
                    randomVelocity = Math.sqrt(JLinAlg.VDot(3, velocities, i *
                        3, velocities, i * 3)) *
                        settings.getResistanceCoefficient();
                    JLinAlg.VectScaleAndAdd(3, forces, i * 3,
                                            randomVelocity, velocities, i * 3,
                                            forces, i * 3);
                }
            }
            NaNCheck(velocities);
            NaNCheck(forces);

            // calculate Accelerations
            JLinAlg.VectCopy(velocities);
            double mass;
            // Acceleration is minus the gradient times 0.00041868 over mass, the same factor
            // Thermostat.getKineticEnergy divides by. A zero mass is only reported, and the
            // division then produces infinite or NaN values.
            for (int i = 0; i < atomCount; i++) {
                mass = mdmol.getAtom(i).getMass();
                if (mass == 0) {
                    System.err.println("Atomic mass for atom #" + i + " is zero");
                }
                for (int j = 0; j < 3; j++) {
                    accelerations[i * 3 + j] = -0.00041868 *
                        forces[i * 3 + j] / mass;
                    // The second half kick brings the velocities to the end of the step, using the
                    // new accelerations.
                    velocities[i * 3 + j] = velocities[i * 3 + j]
                        + accelerations[i * 3 + j] * dt / 2.;
                }
            }
            NaNCheck(velocities);

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println(
                        "Accelerations (x y z) Angstrom/femtosecond^2");
                for (int i = 0; i < atomCount; i++) {
                    Debug.debugstream.println(i + ".\t" +
                        accelerations[i * 3] + "\t" +
                        accelerations[i * 3 + 1] + "\t" +
                        accelerations[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomCount; i++) {
                    Debug.debugstream.println(i + ".\t" +
                        coordinates[i * 3] + "\t" +
                        coordinates[i * 3 + 1] + "\t" +
                        coordinates[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomCount; i++) {
                    Debug.debugstream.println(i + ".\t" +
                        velocities[i * 3] + "\t" +
                        velocities[i * 3 + 1] + "\t" +
                        velocities[i * 3 + 2]);
                }
            }

            NaNCheck(velocities);
            if (getStepMonitor() != null) {
                getStepMonitor().stop();
            }
            // Counts the step only after every update in it has finished.
            stepCount++;
            return null;
        }

        @Override
        public void remove() {
            throw new java.lang.UnsupportedOperationException();
        }
    }

     @Override
     public Iterator Update() {
        return new UpdateData();
     }

     @Override
     public void setInitialVelocities()
         throws MDException {
         // The superclass sets the starting velocities; they are then projected and scaled to the
         // thermostat temperature.
         super.setInitialVelocities();

         if ((Debug.debuglevel & 1) > 0) {
             Debug.debugstream.println("Input:");
             Debug.debugstream.println("Step time: " + dt + " fs");
             Debug.debugstream.println();
             Debug.debugstream.println("Coordinates (x y z) Angstrom");
             for (int i = 0; i < atomCount; i++) {
                 double mass = mdmol.getAtom(i).getMass();
                 Debug.debugstream.println(i + ".\t" + mass + "\t" +
                     coordinates[i * 3] + "\t" +
                     coordinates[i * 3 + 1] + "\t" +
                     coordinates[i * 3 + 2]);
             }
             Debug.debugstream.println();
             Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
             for (int i = 0; i < atomCount; i++) {
                 Debug.debugstream.println(i + ".\t" +
                     velocities[i * 3] + "\t" +
                     velocities[i * 3 + 1] + "\t" +
                     velocities[i * 3 + 2]);
             }
             Debug.debugstream.println();
         }
         double[] tempVelocities = getProjectedVelocities(velocities);
         // With no degrees of freedom left, internal cooling is switched off and the projection is
         // redone so that the scaling has something to act on.
         if (getDegreesOfFreedom() <= 0) {
             settings.setCoolInternals(false);
             tempVelocities = getProjectedVelocities(velocities);
             Debug.debugstream.println("Due to overcooling, turn off selective cooling.");
             System.err.println("No conformational flexibility, turn off cooling.");
         }
         thermostat.scaleTemperature(tempVelocities, getDegreesOfFreedom());
         if ((Debug.debuglevel & 1) > 0) {
             Debug.debugstream.println();
             Debug.debugstream.println("Projected velocities (x y z) Angstrom/femtosecond");
             for (int i = 0; i < atomCount; i++) {
                 Debug.debugstream.println(i + ".\t" +
                     velocities[i * 3] + "\t" +
                     velocities[i * 3 + 1] + "\t" +
                     velocities[i * 3 + 2]);
             }
             Debug.debugstream.println();
         }
     }

    /**
     * When it returns at all, the result is false, because a rejected array throws.
     */
    public static boolean NaNCheck(double[] x) {
        boolean b = !U.isDoubleOK(x);
        if (b) {
            ErrPrint.errPrint("Nan found:", x);
            throw new UnsupportedOperationException("NaN");
        }
        return b;
    }

    public BitSet getMovingAtoms() {
        return movingAtoms;
    }

    /**
     * Stores the given set as is; bit i selects atom i, and null lets every atom move.
     */
    public void setMovingAtoms(BitSet movingAtoms) {
        this.movingAtoms = movingAtoms;
    }

}
