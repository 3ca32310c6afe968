package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

/**
 * Thermostat of the md integrators, on the velocity array it shares with them:
 * Maxwell-Boltzmann start velocities at the set temperature, and velocity
 * scaling towards it. Temperatures are counted over 3n degrees of freedom.
 */
public class Thermostat extends beldetia.marvin.modelling.newmd.Thermostat {

    private double strength = 1.0;

    /**
     * @param molecule the molecule (atom masses)
     * @param velocities velocity array (Angstrom/fs) shared with the integrator
     */
    public Thermostat(Molecule molecule, double[] velocities) {
        super(masses(molecule));
        setVelocities(velocities);
    }

    private static double[] masses(Molecule molecule) {
        double[] m = new double[molecule.getAtomCount()];
        for (int i = 0; i < m.length; i++) {
            m[i] = molecule.getAtom(i).getMass();
        }
        return m;
    }

    /**
     * Sets the target temperature and fills the velocities with
     * Maxwell-Boltzmann ones of that temperature (no net momentum).
     * @param temperature temperature in K
     */
    public void setTemperature(double temperature) {
        setDesiredTemperature(temperature);
        double[] masses = getMasses();
        double[] v = getRandomVelocities();
        double[] p = new double[3];
        double totalMass = 0;
        for (int i = 0; i < masses.length; i++) {
            for (int k = 0; k < 3; k++) {
                p[k] += masses[i] * v[i * 3 + k];
            }
            totalMass += masses[i];
        }
        for (int i = 0; i < masses.length; i++) {
            for (int k = 0; k < 3; k++) {
                v[i * 3 + k] -= p[k] / totalMass;
            }
        }
        scaleTemperature(v, 1.0);
    }

    /**
     * @return temperature of the shared velocities in K
     */
    public double getTemperature() {
        return getActualTemperature(getVelocities());
    }

    /**
     * @param velocities velocities in Angstrom/fs
     * @return their temperature in K
     */
    public double getTemperature(double[] velocities) {
        return getActualTemperature(velocities);
    }

    /**
     * Scales the velocities in place towards the target temperature by
     * the factor 1 + strength * (sqrt(T0/T) - 1).
     * @param velocities velocities in Angstrom/fs
     */
    public void scaleTemperature(double[] velocities) {
        scaleTemperature(velocities, strength);
    }

    void scaleTemperature(double[] velocities, double s) {
        double t = getActualTemperature(velocities);
        if (t <= 0) {
            return;
        }
        double factor = 1 + s * (Math.sqrt(getDesiredTemperature() / t) - 1);
        for (int i = 0; i < velocities.length; i++) {
            velocities[i] *= factor;
        }
    }

    /**
     * @param strength coupling strength in (0,1]; 1 scales to the target at once
     */
    public void setStrength(double strength) {
        this.strength = strength;
    }
}
