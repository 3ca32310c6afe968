package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Velocity Verlet integrator (the default of the md engine):
 * x += v*dt + a*dt^2/2, then v += (a + a')*dt/2 with a' at the new positions.
 * Honours the thermostat, the projections and the virtual resistance of MDTools.
 */
public class VelocityVerlet extends PositionVerlet {

    boolean accelerationsValid = false;

    /**
     * @param molecule input molecule
     * @param force initialized force field
     * @throws MDException if the molecule is not valid or the force field is missing
     */
    public VelocityVerlet(Molecule molecule, ForceField force) throws MDException {
        super(molecule, force);
    }

    @Override
    public void setStepTime(double time) throws MDException {
        super.setStepTime(time);
        dt = time;
    }

    /**
     * Sets Maxwell-Boltzmann velocities of the temperature; with a projection
     * on they are projected and scaled back to the temperature.
     * @param temperature temperature in K
     */
    @Override
    public void setTemperature(double temperature) throws MDException {
        super.setTemperature(temperature);
        if (internalProjection || translationRotationProjection) {
            System.arraycopy(getProjectedVelocities(velocities), 0, velocities, 0, velocities.length);
            thermostat.scaleTemperature(velocities, 1.0);
        }
    }

    /**
     * Energy and accelerations (Angstrom/fs^2) at the current coordinates,
     * the virtual resistance included.
     */
    void calcAccelerations() throws MDException {
        mdStopper.start();
        double[] gradient = forceField.Force(coordinates);
        potentialEnergy = forceField.Energy(coordinates);
        mdStopper.stop();
        for (int i = 0; i < atomCount; i++) {
            double mass = molecule.getAtom(i).getMass();
            double drag = 0;
            if (virtualResistance) {
                drag = resistanceCoeff * Math.sqrt(velocities[i * 3] * velocities[i * 3]
                        + velocities[i * 3 + 1] * velocities[i * 3 + 1]
                        + velocities[i * 3 + 2] * velocities[i * 3 + 2]);
            }
            for (int k = 0; k < 3; k++) {
                accelerations[i * 3 + k] = -4.1868e-4
                        * (gradient[i * 3 + k] + drag * velocities[i * 3 + k]) / mass;
            }
        }
        accelerationsValid = true;
    }

    /**
     * Projects the velocities and applies the thermostat, as switched on.
     * @param v velocities, changed in place
     */
    void controlVelocities(double[] v) {
        if (internalProjection || translationRotationProjection) {
            System.arraycopy(getProjectedVelocities(v), 0, v, 0, v.length);
        }
        if (activeTermostat) {
            thermostat.scaleTemperature(v);
        }
    }

    /**
     * One step of the integrator.
     * @throws MDException error in the force field
     */
    void step() throws MDException {
        if (!accelerationsValid) {
            calcAccelerations();
        }
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] += velocities[i] * dt + accelerations[i] * dt * dt / 2;
            velocities[i] += accelerations[i] * dt / 2;
        }
        setCoordinates(coordinates);
        calcAccelerations();
        for (int i = 0; i < velocities.length; i++) {
            velocities[i] += accelerations[i] * dt / 2;
        }
        controlVelocities(velocities);
    }

    class UpdateData extends PositionVerlet.UpdateData {

        @Override
        public Object next() {
            try {
                step();
            } catch (MDException ex) {
                return ex;
            }
            return null;
        }
    }

    @Override
    public Iterator Update() {
        return new UpdateData();
    }
}
