package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.JLinAlg;

/**
 * Masses are per atom. Velocity arrays hold getDimension() entries per atom, so their length must
 * be masses.length times that value.
 */
public abstract class Thermostat {

    // Original masses of atoms
    private double[] masses = null;
    private String name = "None";
    private int degreesOfFreedom = -1;
    private double[] velocities = null;
    private double desiredTemperature = -1.;
    private double actualTemperature = -1.;
    /**
     * Static and shared by every instance. ProjectedVelocityVerlet indexes three components per
     * atom, so any other value breaks that layout.
     */
    private static int dimension = 3;

    /**
     * No-argument constructor.
     */
    public Thermostat() {

    }

    /**
     * Creates a new instance of Thermostat and sets the thermostat name.
     * @param name the thermostat name
     */
    public Thermostat(String name) {
        setName(name);
    }

    /**
     * Creates a new instance of Thermostat and assigns the masses of the
     * molecule in this constructor.
     * @param masses masses of atom set as double[].
     */
    public Thermostat(double[] masses) {
        setMasses(masses);
    }

    public Thermostat(double[] masses, String name) {
        setMasses(masses);
        setName(name);
    }

    /**
     *
     * @return the random velocities
     */
    public double[] getRandomVelocities() {
        return Thermostat.getRandomVelocities(masses,
                desiredTemperature,
                velocities);
    }

    /**
     * Gets the random velocities.
     * @return double[] array of random velocities
     */
    public static double[] getRandomVelocities(double[] masses,
                                               double temperature,
                                               double[] velocities) {
        // Generate a default velocities array if needed
        if (velocities == null)
            velocities = new double[masses.length * Thermostat.getDimension()];
        // A passed-in array is overwritten in place and returned. The temperature argument is not
        // used, so the result still needs scaling to a target temperature.
        double sum;
        // Generate velocities
        for (int i = 0; i < masses.length; i++) {
            for (int j = 0; j < Thermostat.getDimension(); j++) {
                sum = 0.;
                // The sum of twelve uniform samples on [0,1), minus 6, has mean 0 and variance 1:
                // an approximate standard normal bounded by ±6.
                for (int k = 0; k < 12; k++) {
                    sum += Math.random();
                }
                velocities[i * Thermostat.getDimension() + j] = sum - 6.;
            }
        }
        // Divide by the root of the mass
        for (int i = 0; i < masses.length; i++) {
            for (int j = 0; j < Thermostat.getDimension(); j++) {
              // Dividing by the square root of the mass gives every atom the same expected kinetic
              // energy per component.
              velocities[i * Thermostat.getDimension() + j] = velocities[i *
                  Thermostat.
                  getDimension() + j] / Math.sqrt(masses[i]);
            }
        }
        return velocities;
    }

    /**
     * Returns the kinetic energy of velocities stored in this class.
     * @return double kinetic energy
     */
    public double getKineticEnergy() {
        return Thermostat.getKineticEnergy(masses, velocities);
    }

    /**
     * Returns the kinetic energy of the given velocities.
     * @param velocities array of velocities
     * @return double kinetic energy
     */
    public double getKineticEnergy(double[] velocities) {
        return Thermostat.getKineticEnergy(masses, velocities);
    }

    /**
     * Returns the kinetic energy of velocities.
     * @param velocities array of velocities
     * @return double kinetic energy
     */
    public static double getKineticEnergy(double[] masses, double[] velocities) {
        // With no masses the energy is zero, whatever the velocities.
        if (masses == null || masses.length == 0) {
            return 0.;
        }
        double energy = 0.;
        double sum;
        for (int i = 0; i < masses.length; i++) {
            sum = 0.;
            for (int j = 0; j < Thermostat.getDimension(); j++) {
                sum += velocities[i * Thermostat.getDimension() + j] *
                        velocities[i * Thermostat.getDimension() + j];
            }
            energy += masses[i] * sum / 2.;
        }
        // This is the inverse of the factor applied to accelerations in ProjectedVelocityVerlet.
        // Example: mass 1 and velocity (1, 0, 0) give 0.5 / 0.00041868, about 1194.2.
        return energy / 0.00041868;
    }

    /**
     * Returns the masses stored in this class.
     * @return double[] array of masses
     */
    public double[] getMasses() {
        return masses;
    }

    /**
     * Sets the masses of atom.
     * @param masses double[] masses of atoms
     */
    public void setMasses(double[] masses) {
        this.masses = masses;
        // The count is filled only while it is unset, so a value set earlier through
        // setDegreesOfFreedom survives later calls. Ten atoms give 30. A null array throws here
        // while the count is unset.
        if (degreesOfFreedom < 0)
            this.degreesOfFreedom = masses.length *
                                             Thermostat.getDimension();
    }

    /**
     * Get the number of degrees of freedom of this MD system.
     * @return int number of degrees of freedom
     */
    public int getDegreesOfFreedom() {
        return degreesOfFreedom;
    }

    /**
     * Sets the degrees of freedom of this MD system.
     * @param degrees int degrees of freedom
     */
    public void setDegreesOfFreedom(int degrees) {
        this.degreesOfFreedom = degrees;
    }

    /**
     * Returns the name set in the constructor for this thermostat
     * @return java.lang.String name of this thermostat
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this thermostat
     * @param name java.lang.String new name of this thermostat
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the current velocities of this thermostat
     * @return double[] current velocities
     */
    public double[] getVelocities() {
        return velocities;
    }

    /**
     * Sets a new velocities array to this thermostat
     * @param velocities double[] new velocities
     */
    public void setVelocities(double[] velocities) {
        this.velocities = velocities;
    }

    /**
     * Returns the desired temperature in kelvin.
     * @return double desired temperature in kelvin
     */
    public double getDesiredTemperature() {
        return desiredTemperature;
    }

    /**
     * Sets the desired temperature for current thermostat.
     * @param desiredTemperature double desired temperature in kelvin
     */
    public void setDesiredTemperature(double desiredTemperature) {
        this.desiredTemperature = desiredTemperature;
    }

    /**
     * Returns the specified velocities vector.
     * If velocities vector is {@code null}, a new vector is created.
     * @param masses the masses of atoms
     * @param temperature not used
     * @param degreesOfFredom not used
     * @param velocities the original velocities
     * @return the velocities vector
     */
    public static double[] generateRandomVelocities(double[] masses,
                                                    double temperature,
                                                    int degreesOfFredom,
                                                    double[] velocities){
        if (velocities == null){
            velocities = new double[masses.length * Thermostat.getDimension()];
        }
        return velocities;
    }

    /**
     * Scales the velocities to set to the desired temperature applied by
     * assigned thermostat.
     * @param inVelocities the input velocities
     * @param outVelocities the output velocities
     * @return the scaled velocities
     */
    public double[] applyDesiredTemperature(double[] inVelocities,
                                            double[] outVelocities){
        if (outVelocities == null){
            outVelocities = new double[inVelocities.length];
        }
        // Temperature is proportional to velocity squared, so the factor is the square root of the
        // ratio. An actual 150 K with a desired 300 K scales velocities by about 1.414. Zero
        // velocities or zero degrees of freedom make the ratio non-finite, and the default desired
        // temperature of -1 gives NaN.
        double termScale = Math.sqrt(desiredTemperature
                / getActualTemperature(masses,
                                       inVelocities,
                                       degreesOfFreedom));
        JLinAlg.VectScale(inVelocities,
                        termScale,
                        outVelocities);
        return outVelocities;
    }

    /**
     * Scales the velocities to set to the desired temperature applied by
     * assigned thermostat.
     * @param masses the masses of atoms
     * @param desiredTemperature the desired temperature
     * @param degreesOfFreedom the degrees of freedom
     * @param inVelocities the input velocities
     * @param outVelocities the output velocities
     * @return the scaled velocities
     */
    public static double[] applyDesiredTemperature(double[] masses,
                                                   double desiredTemperature,
                                                   int degreesOfFreedom,
                                                   double[] inVelocities,
                                                   double[] outVelocities){
        if (outVelocities == null){
            outVelocities = new double[inVelocities.length];
        }
        // Same scaling as the instance method, using explicit arguments instead of the stored
        // fields.
        double termScale = Math.sqrt(desiredTemperature
                / getActualTemperature(masses,
                                       inVelocities,
                                       degreesOfFreedom));
        JLinAlg.VectScale(inVelocities,
                        termScale,
                        outVelocities);
        return outVelocities;
    }

    /**
     * Copies the velocities vector.
     * @param inVelocities original velocities
     * @param outVelocities vector to hold the copied velocities.
     * @return the copied velocities
     */
    public double[] applyThermostat(double[] inVelocities,
                                    double[] outVelocities){
        return applyThermostat(masses,
                               desiredTemperature,
                               degreesOfFreedom,
                               inVelocities,
                               outVelocities);
    }

    /**
     * Copies the velocities vector.
     * @param masses the masses of atoms
     * @param desiredTemperature the desired temperature
     * @param degreesOfFreedom the degrees of freedom
     * @param inVelocities the original velocites
     * @param outVelocities the copied velocities
     * @return the copied velocities
     */
    public static double[] applyThermostat(double[] masses,
                                           double desiredTemperature,
                                           int degreesOfFreedom,
                                           double[] inVelocities,
                                           double[] outVelocities){
        if (outVelocities == null){
            outVelocities = new double[inVelocities.length];
        }
        JLinAlg.VectCopy(inVelocities,
                       outVelocities);
        return outVelocities;
    }

    public static double getActualTemperature(double[] masses,
                                              double[] velocities,
                                              int degreesOfFreedom) {
        // Equipartition: T = 2 KE / (k_B × degrees of freedom), with KE converted to joules per
        // molecule through kcal2joule and avogadro. Halving the degree-of-freedom count doubles
        // the result.
        return 2. *
                getKineticEnergy(masses,
                                 velocities)
                * Constants.kcal2joule
                / Constants.avogadro
                / Constants.boltzman
                / degreesOfFreedom;
    }

    public double getActualTemperature(double[] inVelocities,
                                       int degreesOfFreedom) {
        // Uses the stored masses. The overloads differ only in where the degree-of-freedom count
        // comes from.
        return getActualTemperature(masses,
                                    inVelocities,
                                    degreesOfFreedom);
    }

    public double getActualTemperature(double[] inVelocities) {
        return getActualTemperature(masses,
                                    inVelocities,
                                    degreesOfFreedom);
    }

    /**
     * @return the actualTemperature
     */
    public double getActualTemperature() {
        return actualTemperature;
    }

    /**
     * @return the dimension
     */
    public static int getDimension() {
        return dimension;
    }

    /**
     * @param dimension the dimension to set
     */
    public static void setDimension(int dimension) {
        Thermostat.dimension = dimension;
    }
}
