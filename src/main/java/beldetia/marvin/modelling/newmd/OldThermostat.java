/*
 * Sets and rescales atom velocities toward a target temperature. It keeps atom masses from a
 * Molecule and a flat velocity array of three entries per atom, which comes from the constructor
 * or setVelocities and is written in place. Starting velocities are Gaussian, mass-weighted and
 * scaled to the settings temperature; later rescaling can be damped by step size over time
 * constant. Step size and time constant are read and written through the shared MDSettings under a
 * lock on that object.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Random;

public class OldThermostat {
    private MDSettings settings = null;
    
    private Molecule molecule;
    private int atomCount;
    private double[] masses;
    
    private double[] velocities = null;
    /**
     * Cached values; the getters refresh them from the settings on every call.
     */
    private double temperature = 300.0f;
    private double thermostatTimeConstant = 10.0f;
    private double timeStep = 0.5f;
    
    /**
     * Time accumulated by getRealTemperature, kept at most the thermostat time constant.
     */
    private double accumulatedTime = 0.0f;
    private double[] referenceCoordinates = null;
    private double averageTemperature = 0.0f;
    
    /**
     * Fixed default seed, so starting velocities repeat between runs unless it is changed before
     * the generator is first made.
     */
    private long rndSeed = 1234567891011121314L;
    private Random random = null;

    /**
     * Passes the settings' own time constant and step size through the setters so the cached
     * fields match them; vels is kept by reference and filled in place.
     */
    OldThermostat(MDSettings set, Molecule mol, double vels[]) {
        this.settings = set;
        this.setThermostatTimeConstant(this.settings.getThermostatTimeConstant());
        this.setTimeStep(this.settings.getStepSize());
        this.initAtoms(mol);
        this.velocities = vels;
    }
    
    /**
     * Velocities stay null, so setInitialVelocities throws until setVelocities supplies an array;
     * the cached step and time constant keep their defaults until a getter reads the settings.
     */
    OldThermostat(MDSettings set, Molecule mol) {
        this.settings = set;
        this.initAtoms(mol);
        this.velocities = null;
    }
    
    protected void setVelocities(double[] vels) {
        this.velocities = vels;
    }
    
    /**
     * Masses are indexed by atom position, matching velocities where atom i occupies i*3 to i*3+2.
     */
    private void initAtoms(Molecule mol) {
        this.molecule = mol;
        this.atomCount = this.molecule.getAtomCount();
        this.masses = new double[this.atomCount];
        for (int ai = 0; ai < this.atomCount; ai++) {
            MolAtom atom = this.molecule.getAtom(ai);
            this.masses[ai] = atom.getMass();
        }
    }
    
    /**
     * Each component is a standard Gaussian divided by the square root of the atom's mass, so mass
     * times velocity squared averages the same for every atom; one common factor then brings the
     * temperature over 3N degrees of freedom to the target.
     */
    public void setInitialVelocities() throws MDException {
        double temperature = this.settings.getTemperature();
        
        if (this.velocities == null) {
            throw new MDException("Atom velocity array is null.");
        }
        // The generator is created only once, so a seed set later does not reseed it.
        if (this.random == null) {
            random = new Random(this.rndSeed);
        }
        if ((Debug.debuglevel & 0x4) > 0) {
            Debug.debugstream.println("Target temperature: " + temperature);
        }
        Math.random();
        for (int i=0; i< atomCount; i++) {
            for (int k=0; k<3; k++) {
                velocities[i*3 + k] = random.nextGaussian() / Math.sqrt(masses[i]);
            }
        }
        double projTemperature = this.getTemperature(this.velocities);
        // Temperature grows with velocity squared, so the square-root ratio reaches the target,
        // e.g. 150 K measured and 300 K wanted give about 1.414.
        double velocityScale = Math.sqrt(temperature / projTemperature);
        if ((Debug.debuglevel & 0x4) > 0) {
            Debug.debugstream.println("Temporary Temperature set to: " + projTemperature);
            Debug.debugstream.println("Scaling: " + velocityScale);
        }
        for (int i=0; i<atomCount*3; i++) {
            velocities[i] *= velocityScale;
        }
        this.temperature = this.getTemperature(this.velocities);
        if ((Debug.debuglevel & 0x4) > 0) {
            Debug.debugstream.println("Current temperature: " + this.temperature + "K");
        }
    }
    
    public void setInitialVelocities(long seed) throws MDException {
        this.rndSeed = seed;
        this.setInitialVelocities();
    }
    
    public void scaleTemperature(double[] coor, int degreesOfFreedom) {
        this.scaleTemperature(coor, this.settings.getTemperature(), degreesOfFreedom);
    }
    
    /**
     * Scales the velocities passed as coor into this object's own array. The factor is 1 +
     * (sqrt(T0/T) - 1) * damping; damping is 1 unless the thermostat setting exceeds 1, and then
     * it is step size over time constant. At T = 400 and T0 = 300 the factor is 0.866 undamped,
     * and about 0.993 with 0.5 over 10.
     */
    public void scaleTemperature(double[] coor, double targetTemperature, int degreesOfFreedom) {
        double temp = this.getRealTemperature(coor, degreesOfFreedom);
        
        double thermalDamping = 1.0f;
        
        if (settings.getThermostat() > 1) {
            thermalDamping = settings.getStepSize() / settings.getThermostatTimeConstant();
        }
        
        double velocityScale = 1.0f + (Math.sqrt(targetTemperature / temp) - 1.0f) * thermalDamping;
        if ((Debug.debuglevel & 0x4) > 0) {
            Debug.debugstream.println("Temperature of the molecule: " + temp + " K");
            Debug.debugstream.println("Target temperature: " + targetTemperature + "K");
            Debug.debugstream.println("Scaling: " + velocityScale);
        }
        for (int i=0; i<atomCount*3; i++) {
            velocities[i] = coor[i] * velocityScale;
        }
        this.temperature = this.getTemperature(this.velocities);
        // The stored value ends as the temperature over the given degrees of freedom; this call
        // also advances the running time inside getRealTemperature.
        this.temperature = this.getRealTemperature(this.velocities, degreesOfFreedom);
        if ((Debug.debuglevel & 0x4) > 0) {
            Debug.debugstream.println("Current temperature: " + this.temperature + "K");
        }
    }
    
    /**
     * Same scaling toward the settings temperature, but the stored temperature uses 3N degrees of
     * freedom.
     */
    public void scaleToTargetTemperature(double[] coor, int degreesOfFreedom) {
        double temp = this.getRealTemperature(coor, degreesOfFreedom);
        double targetTemperature = this.settings.getTemperature();
        double thermalDamping = 1.0f;
        
        if (this.settings.getThermostat() > 1) {
            thermalDamping = this.settings.getStepSize() / this.settings.getThermostatTimeConstant();
        }
        
        double velocityScale = 1.0f + (Math.sqrt(targetTemperature / temp) - 1.0f) * thermalDamping;
        if ((Debug.debuglevel & 0x4) > 0) {
            Debug.debugstream.println("Temperature of the molecule: " + temp + "K");
            Debug.debugstream.println("Target temperature: " + targetTemperature + "K");
            Debug.debugstream.println("Scaling: " + velocityScale);
        }
        for (int i=0; i<atomCount*3; i++) {
            velocities[i] = coor[i] * velocityScale;
        }
        this.temperature = this.getTemperature(this.velocities);
        if ((Debug.debuglevel & 0x4) > 0) {
            Debug.debugstream.println("Current temperature: " + this.temperature + "K");
        }
    }
    
    public double getTemperature() {
        return this.getTemperature(this.velocities);
    }
    
    public double getTemperature(double velo[]) {
        // Calculate the temperature of the system
        // T = 2 * kin_energy / (N_dof * k_B)
        return 2.0f*getKineticEnergy(velo) * Constants.kcal2joule / Constants.avogadro / Constants.boltzman / (molecule.getAtomCount() * 3);
    }
    
    /**
     * Same formula with caller-supplied degrees of freedom; the result is inversely proportional,
     * so 24 instead of 30 for ten atoms gives 1.25 times the value. The first call keeps a copy of
     * velo as reference.
     */
    public double getRealTemperature(double velo[], int degreesOfFreedom) {
       double kineticEnergy =  getKineticEnergy(velo);
       double temperature = 2.0f*kineticEnergy * Constants.kcal2joule / Constants.avogadro / Constants.boltzman / degreesOfFreedom;
       if(referenceCoordinates == null)
           this.referenceCoordinates = JLinAlg.VectCopy(velo);
       synchronized (this.settings) {
           // The running time advances only when velo differs from the reference vector.
           if( JLinAlg.VLength( JLinAlg.vectSubtract(this.referenceCoordinates, velo) ) != 0.0)	{
               double tOld			= this.averageTemperature;
               // Capping before adding the step keeps the total at most the time constant, e.g.
               // with 10 and 0.5 it grows 0.5, 1.0, up to 10 and stays there.
               this.accumulatedTime = Math.min(this.accumulatedTime, ( this.getThermostatTimeConstant() - this.getTimeStep() ));
               double tAccNew		= this.accumulatedTime + this.getTimeStep();
               double tNew			= (
                       ( this.accumulatedTime * tOld )  + ( this.getTimeStep() * temperature )
               ) / tAccNew;
               this.accumulatedTime = tAccNew;
               JLinAlg.VectCopy(velo,this.referenceCoordinates);
           } else {
               double tOld = this.averageTemperature;
           }
           return temperature;
       }
    }
    
    public double getKineticEnergy() {
        return this.getKineticEnergy(this.velocities);
    }
    
    /**
     * Sums m|v|^2/2 over the first atomCount atoms, then divides by a fixed factor.
     */
    public double getKineticEnergy(double velo[]) {
        double E = 0.0f;
        for (int i=0; i<this.atomCount; i++) {
            double sum = 0.0f;
            for (int j=0;j<3;j++) {
                sum += velo[i*3 + j]*velo[i*3 + j];
            }
            E += this.masses[i]*sum / 2;
        }
        return E / 0.00041868;
    }
    
    /**
     * Writes through to the shared settings under its lock, so other holders of the settings see
     * the value.
     */
    public void setThermostatTimeConstant(double value) {
        synchronized (this.settings) {
            this.settings.setThermostatTimeConstant(value);
        }
        this.thermostatTimeConstant = value;
    }
    
    /**
     * Re-reads the settings on each call, so a value changed elsewhere is picked up.
     */
    public double getThermostatTimeConstant(){
        synchronized (this.settings) {
            this.thermostatTimeConstant = this.settings.getThermostatTimeConstant();
        }
        return this.thermostatTimeConstant;
    }
    
    public void setTimeStep(double value) {
        synchronized (this.settings) {
            this.settings.setStepSize(value);
        }
        this.timeStep = value;
    }
    
    public double getTimeStep(){
        synchronized (this.settings) {
            this.timeStep = this.settings.getStepSize();
        }
        return this.timeStep;
    }
    
    public long getRndInit(){
        return this.rndSeed;
    }
    
    /**
     * Takes effect only before setInitialVelocities first creates the generator.
     */
    public void setRndInit(long initializer){
        this.rndSeed = initializer;
    }
}
