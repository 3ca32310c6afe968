/*
 * Drives a molecular dynamics run on one Molecule. The input is checked, and a force field is
 * built for it, restricted to an index list when the molecule has a MOVING_ATOMS property. That
 * force field goes to a ProjectedVelocityVerlet integrator, whose starting velocities are drawn at
 * once. RunMD reinitializes and loops for the configured step count, while NextStep advances the
 * existing integrator by one step; both copy positions back into the same Molecule, record
 * energies and may write a mol or sdf frame. Step size, temperature, force field and integrator
 * code live in the shared MDSettings, and debug output goes through the static Debug level and
 * stream.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.StringConversionUtility;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.BitSet;

public class MolecularDynamics {    
    private MDSettings settings = null;
    private Molecule inputMolecule;
    /**
     * Number of steps RunMD performs; setStepNo keeps it at least 1, and each NextStep call also
     * raises it by one.
     */
    private int stepCount = 1000;
    /**
     * Reset to zero by InitMD; each completed step adds one here and the step size to elapsedTime,
     * e.g. 10 steps of 0.5 give 5.0.
     */
    private int currentStep = 0;
    private double elapsedTime = 0.0f;
    /**
     * Buffer used by NextStep, three doubles per atom in x, y, z order; RunMD uses a local array
     * of the same layout instead.
     */
    private double[] coordinates = null;
    /**
     * Monitors reach the integrator only inside InitMD, so one set afterwards has no effect until
     * the next InitMD, which RunMD performs.
     */
    private Monitor stepMonitor = null;
    private MonitorI numericMonitor = null;
    private Monitor analyticMonitor = null;
    private int verbose = 0;
    
    private ForceField forceField = null;
    
    /**
     * Created by InitMD; getLastTemperature, getVelocities and setVelocities call it without a
     * null check.
     */
    private ProjectedVelocityVerlet integrator = null;
    /**
     * Energies from the last RunMD or NextStep; zero until one of them has finished.
     */
    private double lastTotalEnergy = 0.0f;
    private double lastPotentialEnergy = 0.0f;
    private double lastKineticEnergy = 0.0f;
    
    /**
     * Trajectory format codes; TRAJ_MOL and TRAJ_SDF share the value 2, so a check against either
     * matches both.
     */
    public static final int TRAJ_NONE = 0;
    public static final int TRAJ_XTC = 1;
    public static final int TRAJ_MOL = 2;
    public static final int TRAJ_SDF = 2;
    
    private int trajectoryType = TRAJ_NONE;
    /**
     * "-" stands for standard output.
     */
    private String trajectoryFile = "-";
    OutputStream trajectoryStream = null;
    MolExporter trajectoryExporter;
    
    /**
     * Uses default settings and no molecule, so setInputMolecule must come before RunMD or
     * NextStep.
     */
    public MolecularDynamics() {
        this.settings = new MDSettings();
    }
    
    /**
     * Enables every debug bit with output to standard error, which immediately prints the
     * parameter block (bit 8) showing the default step count of 1000.
     */
    public MolecularDynamics(MDSettings par) {
        this.settings = par;
        this.setDebugLevel(0xff, "-");
    }
    
    /**
     * Validation and InitMD run here, so the integrator is ready for NextStep on return.
     */
    public MolecularDynamics(MDSettings par, Molecule input) throws MDException {
        this.settings = par;
        this.setInputMolecule(input);
    }
    
    /**
     * The step count is applied after InitMD and only sets how many steps RunMD's loop runs.
     */
    public MolecularDynamics(MDSettings par, Molecule input, int steps) throws MDException {
        this.settings = par;
        this.setInputMolecule(input);
        this.setStepNo(steps);
    }
    
    /**
     * Non-positive values become 1, e.g. setStepNo(0) and setStepNo(-5) both give one RunMD step.
     */
    public void setStepNo(int steps) {
        if (steps > 0) {
            this.stepCount = steps;
        } else {
            this.stepCount = 1;
        }
    }
    
    public double getTimeStep() {
        return this.settings.getStepSize();
    }
    
    /**
     * Parsed with Double.valueOf, so non-numeric text throws NumberFormatException; null or empty
     * selects 0.1, in the unit the debug output labels fs.
     */
    public void setTimeStep(String timestep) {
        if (timestep != null && timestep.length() > 0) {
            this.settings.setStepSize(Double.valueOf(timestep).doubleValue());
        } else {
            this.settings.setStepSize(0.1);
        }
    }
    
    /**
     * Negative values fall back to 300; zero is accepted as given.
     */
    public void setTemperature(double temperature) {
        if (temperature >= 0.0) {
            this.settings.setTemperature(temperature);
        } else {
            this.settings.setTemperature(300.0);
        }
    }
    
    /**
     * Stores the flag printed as the TrRot projection setting in the parameter block.
     */
    public void setCenterMolecule(boolean center) {
        this.settings.setCoolTranslationRotation(center);
    }
    
    /**
     * The output stream is opened before the type is checked, so a named file is created even when
     * the type is not recognised.
     */
    public void setTrajectory(String type, String name) {
        this.trajectoryFile = name;
        // A null, empty or "-" name, or a file that cannot be opened, falls back to standard
        // output with the name reset to "-".
        if (this.trajectoryFile == null || this.trajectoryFile.length() <= 0 || this.trajectoryFile.equals("-")) {
            this.trajectoryFile = "-";
            this.trajectoryStream = System.out;
        } else {
            try {
                this.trajectoryStream = new FileOutputStream(this.trajectoryFile);
            } catch (IOException e) {
                this.trajectoryFile = "-";
                this.trajectoryStream = System.out;
            }
        }
        // Only "mol" and "sdf", in any case, enable output, both as code 2 with a matching
        // exporter; any other type, or an exporter that cannot be created, leaves code 0 and no
        // frames are written.
        this.trajectoryType = 0;
        if (type != null && type.length() > 0) {
            if (type.equalsIgnoreCase("mol")) {
                this.trajectoryType = 2;
                try {
                    this.trajectoryExporter = new MolExporter(this.trajectoryStream, "mol");
                } catch (MolFormatException e) {
                    this.trajectoryType = 0;
                } catch (IllegalArgumentException e2) {
                    this.trajectoryType = 0;
                } catch (IOException e) {
                    this.trajectoryType = 0;
                }
            }
            if (type.equalsIgnoreCase("sdf")) {
                this.trajectoryType = 2;
                try {
                    this.trajectoryExporter = new MolExporter(this.trajectoryStream, "sdf");
                } catch (MolFormatException e) {
                    this.trajectoryType = 0;
                } catch (IllegalArgumentException e2) {
                    this.trajectoryType = 0;
                } catch (IOException e2) {
                    this.trajectoryType = 0;
                }
            }
        }
    }
    
    /**
     * Sets the static debug level and stream used across the package. Bit 1 reports the chosen
     * force field, bit 4 per-step output and bit 8 the parameter block and atom table. A level of
     * 0 or below sets level 0 with standard error as the stream.
     */
    public void setDebugLevel(int debug, String filename) {
        Debug.debuglevel = debug;
        if (Debug.debuglevel > 0) {
            if (filename == null || filename.length() <= 0 || filename.equals("-")) {
                Debug.debugstream = System.err;
            } else {
                try {
                    // A file that cannot be opened falls back to standard error rather than
                    // failing.
                    FileOutputStream fos = new FileOutputStream(filename);
                    Debug.debugstream = new PrintStream(fos);
                } catch (IOException ioexc) {
                    Debug.debugstream = System.err;
                }
            }
            if ((Debug.debuglevel & 8) > 0) {
                Debug.debugstream.println("Calculation parameters:");
                Debug.debugstream.println("TrRot projection: " + this.settings.isCoolTranslationRotation());
                Debug.debugstream.println("Forcefield: " + this.settings.getForceFieldType().getName());
                // The stored integrator code is used as an index into the names array, so it has
                // to lie within that array.
                Debug.debugstream.println("Integrator code: " + this.settings.getIntegratorNames()[this.settings.getIntegratorType()]);
                Debug.debugstream.println("Steptime: " + this.settings.getStepSize() + " fs");
                Debug.debugstream.println("Stepno: " + this.stepCount);
                Debug.debugstream.println("Debug level: " + Debug.debuglevel);
                Debug.debugstream.println("Debug output: " + filename + "\n\n");
            }
        } else {
            Debug.debuglevel = 0;
            Debug.debugstream = System.err;
        }
    }
    
    /**
     * The field is assigned before the checks, so after an exception it still holds the rejected
     * molecule.
     */
    public void setInputMolecule(Molecule input) throws MDException {
        this.inputMolecule = input;
        if (this.inputMolecule == null || this.inputMolecule.isEmpty()) {
            throw new MDException("Molecule is empty");
        }
        // A single atom is rejected; any count of two or more passes.
        if (this.inputMolecule != null && this.inputMolecule.getAtomCount() == 1) {
            throw new MDException("Molecular dynamics is not valid for a single atom molecule.");
        }
        if ((Debug.debuglevel & 8) > 0) {
            // Bit 8 prints one row per atom with index, atomic number, mass and coordinates.
            int atomNo = this.inputMolecule.getAtomCount();
            Debug.debugstream.println("Atom number: " + this.inputMolecule.getName());
            Debug.debugstream.println("No.\tRendszam\tTomeg\tX\tY\tZ\n");
            for (int i=0; i<atomNo; i++) {
                MolAtom atom = this.inputMolecule.getAtom(i);
                Debug.debugstream.println(i + "\t" + atom.getAtno() + "\t" + atom.getMass() + "\t" + atom.getX() + "\t" + atom.getY() + "\t" + atom.getZ() );
            }
            Debug.debugstream.println();
        }
        // Builds a fresh force field and integrator, discarding any earlier run state.
        this.InitMD();
    }
    
    public double getLastTemperature() {
    	return integrator.getRealTemperature();
    }
    
    public int getStepNo() {
        return this.stepCount;
    }
    
    public double getCurrentStepNo() {
        return this.currentStep;
    }
    
    public double getElapsedTime() {
        return this.elapsedTime;
    }
    
    public double getLastTotalEnergy() {
        return this.lastTotalEnergy;
    }
    
    public double getLastPotentialEnergy() {
        return this.lastPotentialEnergy;
    }
    
    public double getLastKineticEnergy() {
        return this.lastKineticEnergy;
    }
    
    public double[] getVelocities() {
        return this.integrator.getVelocities();
    }
    
    public void setVelocities(double[] vels) throws MDException {
        this.integrator.setVelocities(vels);
    }
    
    public void InitMD() throws MDException {
        // Clears the debug level to 0 with standard error as stream, so debug output enabled
        // before this call is off for the steps that follow.
        this.setDebugLevel(0, null);
        // In OldThermostat only a thermostat setting above 1 damps the rescale factor, so 1
        // applies the full factor.
        this.settings.setThermostat(1);
        if (this.inputMolecule.getPropertyObject("MOVING_ATOMS") != null) {
            // The property string becomes a BitSet whose set bits are collected in ascending
            // order, e.g. bits 0, 2 and 5 give {0, 2, 5}; that list is passed when the force field
            // is built.
            BitSet bs = StringConversionUtility.bitSetFromString((String)this.inputMolecule.getPropertyObject("MOVING_ATOMS"));
            int[] atoms = new int[bs.cardinality()];
            int j = 0;
            // j advances together with i, so each set bit fills the next slot and the array is
            // full when nextSetBit returns -1.
            for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i+1), j++) {
                System.err.println("j:" + j + " " + bs.get(i) + " " + i);
                atoms[j] = i;
            }
            this.forceField = this.settings.getForceFieldType().getForceField(this.inputMolecule, atoms);
        } else {
            // Without the property the force field is built from the whole molecule.
            this.forceField = this.settings.getForceFieldType().getForceFiled(this.inputMolecule);
        }
        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println(this.settings.getForceFieldType().getName() + " Force field selected");
        }
        // The only branch is default, so a ProjectedVelocityVerlet is built whatever code
        // setIntegrator stored.
        switch (this.settings.getIntegratorType()) {
            default:
                this.integrator = new ProjectedVelocityVerlet(this.settings, this.inputMolecule, this.forceField);
                this.integrator.setStepMonitor(this.stepMonitor);
                this.integrator.setAnalyticMonitor(this.analyticMonitor);
                this.integrator.setNumericMonitor(this.numericMonitor);
                this.integrator.setVerbose(this.getVerbose());
                // Velocities are drawn last, after the monitors and verbosity have been passed in.
                this.integrator.setInitialVelocities();
                this.currentStep = 0;
                this.elapsedTime = 0.0;
                break;
        }
    }
    
    public void setForceField(String force) {
        this.settings.setForceFieldType(MDSettings.ForceFieldType.getFromString(force));
    }
    
    /**
     * Case-insensitive mapping: positionverlet 0, stabilizedvelocityverlet 1, leapfrog 2. An
     * unknown name leaves the stored code unchanged; null selects 1.
     */
    public void setIntegrator(String integrator) {
        if (integrator != null) {
            if (integrator.equalsIgnoreCase("positionverlet")){
                this.settings.setIntegratorType(0);
            }
            if (integrator.equalsIgnoreCase("leapfrog")){
                this.settings.setIntegratorType(2);
            }
            if (integrator.equalsIgnoreCase("stabilizedvelocityverlet")){
                this.settings.setIntegratorType(1);
            }
        } else {
            this.settings.setIntegratorType(1);
        }
    }
    
    /**
     * Restarts through InitMD, so velocities are redrawn and counters reset, then runs stepCount
     * steps and returns the same Molecule instance with its coordinates changed in place.
     */
    public Molecule RunMD() throws MDException {
        // Local array shadowing the field; it is replaced by the integrator's array on each step.
        double coordinates[] = new double[inputMolecule.getAtomCount() * 3];
        this.InitMD();
        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Step time: " + settings.getStepSize() + " fs");
            Debug.debugstream.println("Step number: " + this.stepCount);
        }
        for (int i=0; i<this.stepCount; i++)	{
            double stepTime = this.settings.getStepSize();
            this.integrator.setStepTime(stepTime);
            // The first element of Update's iterator is an MDException or null; a non-null one
            // ends the run, and the failed step is not counted.
            MDException mdexc = (MDException)this.integrator.Update().next();
            if (mdexc != null) {
                throw mdexc;
            }
            this.currentStep++;
            this.elapsedTime += stepTime;
            
            // Fetched every step so the store after the loop uses the last step's positions.
            coordinates = integrator.getCoordinates();
            // Positions are copied into the molecule and passed to writeTrajectoryFrame only when
            // bit 4 is set or the trajectory code is 1 or 2; only code 2 actually writes.
            if ((Debug.debuglevel & 4) > 0 || this.trajectoryType == TRAJ_MOL || this.trajectoryType == TRAJ_XTC) {
                coordinates = this.integrator.getCoordinates();
                if ((Debug.debuglevel & 4) > 0) {
                    double vpot	= this.integrator.getPotentialEnergy();
                    double vkin	= this.integrator.getKineticEnergy();
                    double stepenergy = vpot + vkin;
                    Debug.debugstream.println("Stepno: " + this.currentStep);
                    Debug.debugstream.println("Steptime: " + stepTime);
                    Debug.debugstream.println("Time: " + this.elapsedTime);
                    Debug.debugstream.println("Pot. energy: " + vpot + " kcal/mol");
                    Debug.debugstream.println("Kin. energy: " + vkin + " kcal/mol");
                    Debug.debugstream.println("Sum. energy: " + stepenergy + " kcal/mol");
                    Debug.debugstream.println("Temperature: " + integrator.getTemperature() + " K");
                    Debug.debugstream.println("\t\tx\ty\tz");
                    for (int j=0; j<this.inputMolecule.getAtomCount(); j++) {
                        // Atom j occupies entries j*3, j*3+1 and j*3+2.
                        Debug.debugstream.println(j + ".\t" + coordinates[j*3] + "\t" + coordinates[j*3+1] + "\t" + coordinates[j*3+2] );
                    }
                    Debug.debugstream.println();
                }
                this.integrator.storeCoordinates(this.inputMolecule, coordinates);
                this.writeTrajectoryFrame(this.inputMolecule);
            }
        }
        // Final positions go into the molecule before its energies are read; the store is repeated
        // below with a fresh fetch.
        this.integrator.storeCoordinates(this.inputMolecule, coordinates);
        double vpot = this.integrator.getPotentialEnergy();
        double vkin = this.integrator.getKineticEnergy();
        double stepenergy = vpot + vkin;
        this.lastTotalEnergy = stepenergy;
        this.lastKineticEnergy = vkin;
        this.lastPotentialEnergy = vpot;
        coordinates = this.integrator.getCoordinates();
        this.integrator.storeCoordinates(this.inputMolecule, coordinates);
        // The comment records elapsed time, e.g. "Time 5.0 fs" after 10 steps of 0.5; Energy is
        // the potential plus kinetic sum as text.
        this.inputMolecule.setComment("Time " + Double.toString(this.elapsedTime) + " fs");
        this.inputMolecule.setProperty("Energy", Double.toString(stepenergy));
        return this.inputMolecule;
    }
    
    /**
     * Advances the existing integrator by one step without reinitializing, so InitMD must already
     * have run, as it does when a molecule is set. Each call also adds one to stepCount, so
     * getStepNo grows with the number of calls.
     */
    public Molecule NextStep() throws MDException {
        if(this.stepMonitor != null) {
            this.stepMonitor.start();
        }
        double stepTime = this.settings.getStepSize();
        this.stepCount++;
        this.currentStep++;
        this.elapsedTime += stepTime;
        // Reallocated when the atom count no longer matches; the integrator's own array replaces
        // it below in any case.
        if (coordinates == null || coordinates.length != this.inputMolecule.getAtomCount() * 3) {
            coordinates = new double[this.inputMolecule.getAtomCount() * 3];
        }
        integrator.setStepTime(stepTime);
        // A reported error is thrown before stepMonitor.stop(), leaving that monitor started, and
        // the counters and elapsed time already include this step.
        MDException mdexc = (MDException)integrator.Update().next();
        if (mdexc != null) {
            throw mdexc;
        }
        double vpot	= integrator.getPotentialEnergy();
        double vkin	= integrator.getKineticEnergy();
        double stepenergy = vpot + vkin;
        this.lastTotalEnergy = stepenergy;
        this.lastKineticEnergy = vkin;
        this.lastPotentialEnergy = vpot;
        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Stepno: " + this.currentStep);
            Debug.debugstream.println("Steptime: " + stepTime);
            Debug.debugstream.println("Time: " + this.elapsedTime);
            Debug.debugstream.println("Pot. energy: " + vpot + " kcal/mol");
            Debug.debugstream.println("Kin. energy: " + vkin + " kcal/mol");
            Debug.debugstream.println("Sum. energy: " + stepenergy + " kcal/mol");
            Debug.debugstream.println("Temperature: " + integrator.getTemperature() + " K");
            
            coordinates = integrator.getCoordinates();
            // The printed index is the array offset rather than the atom number, e.g. the third
            // atom is printed as 6.
            for (int i=0; i<coordinates.length; i+=3) {
                Debug.debugstream.println("\t\tx\ty\tz");
                Debug.debugstream.println(i + ".\t" + coordinates[i] + "\t" + coordinates[i+1] + "\t" + coordinates[i+2] );
            }
        }
        coordinates = integrator.getCoordinates();
        this.integrator.storeCoordinates(this.inputMolecule, coordinates);
        // Unlike in RunMD, a frame is written on every call whenever code 2 is set.
        this.writeTrajectoryFrame(this.inputMolecule);
        // Double.toString renders the int counter with a fraction, e.g. "MD Step 5.0".
        this.inputMolecule.setComment("MD Step " + Double.toString(this.currentStep));
        this.inputMolecule.setProperty("Energy", Double.toString(stepenergy));
        if(this.stepMonitor != null) {
            this.stepMonitor.stop();
        }
        return this.inputMolecule;
    }
    
    /**
     * Writes only for code 2; a write error is printed as a stack trace and the run continues.
     */
    private void writeTrajectoryFrame(Molecule mol) {
        if ((this.trajectoryType == TRAJ_MOL) || (this.trajectoryType == TRAJ_SDF)) {
            try {
                trajectoryExporter.write(mol);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * These timing getters return 0 before an integrator exists instead of failing.
     */
    public long getProjectionTime() {
        long value = 0L;
        if (this.integrator != null) {
            value = this.integrator.getProjectionTime();
        }
        return value;
    }
    
    public long getBMatrixTime() {
        long value = 0L;
        if (this.integrator != null) {
            value = this.integrator.getBMatrixTime();
        }
        return value;
    }
    
    public long getMdTime() {
        long value = 0L;
        if (this.integrator != null) {
            value = this.integrator.getMdTime();
        }
        return value;
    }

    /**
     * @return the stepMonitor
     */
    public Monitor getStepMonitor() {
        return stepMonitor;
    }
    
    /**
     * @param stepMonitor the stepMonitor to set
     */
    public void setStepMonitor(Monitor stepMonitor) {
        this.stepMonitor = stepMonitor;
    }
    
    /**
     * @return the numericMonitor
     */
    public MonitorI getNumericMonitor() {
        return numericMonitor;
    }
    
    /**
     * @param numericMonitor the numericMonitor to set
     */
    public void setNumericMonitor(MonitorI numericMonitor) {
        this.numericMonitor = numericMonitor;
    }
    
    /**
     * @return the analyticMonitor
     */
    public Monitor getAnalyticMonitor() {
        return analyticMonitor;
    }
    
    /**
     * @param analyticMonitor the analyticMonitor to set
     */
    public void setAnalyticMonitor(Monitor analyticMonitor) {
        this.analyticMonitor = analyticMonitor;
    }

    /**
     * @return the verbose
     */
    public int getVerbose() {
        return verbose;
    }

    /**
     * @param verbose the verbose to set
     */
    public void setVerbose(int verbose) {
        // Unlike the monitors, verbosity is also forwarded to an integrator that already exists.
        this.verbose = verbose;
        if (this.integrator != null) {
            this.integrator.setVerbose(this.getVerbose());
        }
    }
}
