/*
 * Advances a molecule by leap-frog steps, reusing VelocityVerlet's accelerations, velocity control
 * and coordinate storage; the half-step velocities persist between steps and are rebuilt from v(t)
 * after velocities or temperature are reset.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.Molecule;

/**
 * Leap-frog integrator: v(t+dt/2) = v(t-dt/2) + a(t)*dt, x += v(t+dt/2)*dt.
 * The reported velocities are v(t), the mean of the two half-step ones.
 */
public class LeapFrog extends VelocityVerlet {

    double[] halfStepVelocities = null;

    public LeapFrog(Molecule molecule, ForceField force) throws MDException {
        super(molecule, force);
    }

    @Override
    public void setTemperature(double temperature) throws MDException {
        super.setTemperature(temperature);
        halfStepVelocities = null;
    }

    @Override
    public void setVelocities(double[] newVelocities) throws MDException {
        super.setVelocities(newVelocities);
        halfStepVelocities = null;
    }

    @Override
    void step() throws MDException {
        calcAccelerations();
        if (halfStepVelocities == null) {
            halfStepVelocities = new double[velocities.length];
            for (int i = 0; i < velocities.length; i++) {
                // Starts from v(t-dt/2) = v(t) - a*dt/2; with dt 1, v 0.2 and a 0.1 this gives
                // 0.15, then 0.25 after the kick, and v(t) is reported as their mean, 0.2.
                halfStepVelocities[i] = velocities[i] - accelerations[i] * dt / 2;
            }
        }
        for (int i = 0; i < velocities.length; i++) {
            // Keeps v(t-dt/2) so the average below yields v(t).
            velocities[i] = halfStepVelocities[i];
            halfStepVelocities[i] += accelerations[i] * dt;
        }
        // Projection and thermostat act on the velocities that move the coordinates, before the
        // average is taken.
        controlVelocities(halfStepVelocities);
        for (int i = 0; i < coordinates.length; i++) {
            velocities[i] = (velocities[i] + halfStepVelocities[i]) / 2;
            coordinates[i] += halfStepVelocities[i] * dt;
        }
        setCoordinates(coordinates);
    }
}
