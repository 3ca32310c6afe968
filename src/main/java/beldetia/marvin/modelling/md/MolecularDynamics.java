/*
 * Drives a molecular dynamics run. setInputMolecule stores the molecule and calls InitMD, which
 * builds a force field and an integrator for it from the stored codes. RunMD rebuilds both,
 * advances the integrator stepNo times, and writes the final coordinates, a time comment and an
 * Energy property back into the same molecule. NextStep instead advances the existing integrator
 * by a single step. Each step's outcome comes from the iterator returned by the integrator's
 * Update, whose next() yields null on success or an MDException that is rethrown. Step time,
 * temperature, force field, integrator and centering reach the integrator only when InitMD runs,
 * while debug output and trajectory frames go to streams chosen by setDebugLevel and
 * setTrajectory.
 */
package beldetia.marvin.modelling.md;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modelling.newmd.Debug;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;

/**
 * Main class of the molecular dynamic calculations.
 * The default settings for the calculations<br>
 * Time step: 0.1 fs<br>
 * Number of steps: 1000<br>
 * Forcefield: Dreiding<br>
 * Integrator: Velocity Verlet<br>
 * Temperature: 300 K<br>
 * <br>
 *
 */
public class MolecularDynamics
{
    /**
     * Set by setInputMolecule; RunMD and NextStep write coordinates, a comment and the Energy
     * property into this same object and return it, so callers get the instance they passed in
     * back.
     */
    private Molecule inputMolecule;
    /**
     * Read only by InitMD; when true the integrator's centerCoordinates runs once, after step time
     * and temperature are set and before any step.
     */
    private boolean centerMolecule = false;
    /**
     * Step length in femtoseconds, as the debug output labels it; handed to the integrator in
     * InitMD and added to elapsedTime after every step.
     */
    private double timeStep = 0.1;
    /**
     * Number of steps RunMD performs; NextStep also increments it, so it grows by one for each
     * single step taken.
     */
    private int stepNo = 1000;
    private int forceFieldCode = FF_DREIDING;
    private int integratorCode = INT_VELOCITYVERLET;
    /**
     * Temperature in K, handed to the integrator in InitMD.
     */
    private double temperature = 300;
    /**
     * Both progress counters are reset to zero by InitMD, so each RunMD restarts them, while
     * NextStep continues from their current values.
     */
    private int currentStepNo = 0;
    private double elapsedTime = 0;
    
    
    /**
     * Codes picked by setForceField and setIntegrator and mapped to classes in InitMD; a code
     * without its own case there falls to the default branch.
     */
    static final int FF_NOTKNOWN = 0;
    static final int FF_DREIDING = 1;
    static final int FF_MMFF = 2;
    static final int FF_NEWDREIDING = 3;
    static final int INT_NOTKNOWN = 0;
    static final int INT_VELOCITYVERLET = 1;
    static final int INT_POSITIONVERLET = 2;
    static final int INT_LEAPFROG = 3;
    static final int INT_STABILIZEDVELOCITYVERLET = 4;
    static final int INT_PROJECTEDVELOCITYVERLET = 5;

    /**
     * Both stay null until the first InitMD, so the methods that delegate to the integrator need a
     * molecule to have been set first.
     */
    private ForceField forceField = null;
    private Integrator integrator = null;

    /**
     * Written at the end of RunMD and after every NextStep; they read zero before either has run.
     */
    private double lastTotalEnergy = 0;
    private double lastPotentialEnergy = 0;
    private double lastKineticEnergy = 0;
    
    
    /**
     * Output types chosen by setTrajectory; writeTrajectory writes frames only for TRAJ_MOL and
     * TRAJ_SDF.
     */
    public static final int TRAJ_NONE = 0;
    public static final int TRAJ_XTC = 1;
    public static final int TRAJ_MOL = 2;
    /**
     * Has the same value as TRAJ_MOL, so once stored the two types cannot be told apart, and the
     * TRAJ_MOL test in RunMD also matches sdf output.
     */
    public static final int TRAJ_SDF = 2;
    private int trajectoryType = TRAJ_NONE;
    /**
     * "-" stands for standard output; setTrajectory falls back to it whenever no file is used.
     */
    private String trajectoryPath = "-";

    /**
     * Both stay null until setTrajectory runs; the exporter is only used when trajectoryType is
     * MOL or SDF, which setTrajectory leaves set only after the exporter was built.
     */
    OutputStream trajectoryStream = null;
    MolExporter trajectoryExporter;
    

    /**
     * Default constructor.
     */
    public MolecularDynamics() {}
 
    /**
     * Constructor with molecule.
     * @param mol input molecule
     * @throws MDException error code
     */
    public MolecularDynamics(Molecule mol) throws MDException
    {
        // Builds the force field and integrator right away with the default settings, so a null or
        // empty molecule fails here with MDException.
        setInputMolecule(mol);
    }

    /**
     * Constructor with molecule and step number.
     * @param mol input molecule
     * @param steps step number
     * @throws MDException error code
     */
    public MolecularDynamics(Molecule mol, int steps) throws MDException {
		// The molecule is set first, so InitMD runs before the step count is changed; that is
		// harmless because only RunMD reads stepNo.
		setInputMolecule(mol);
		setStepNo(steps);
    }
    
    // <editor-fold defaultstate="collapsed" desc=" Setting properties. ">
    /**
     * Sets a force field for MD calculation.
     * @param field Supported force fields: MMFF94, NewDreiding, Dreiding
     */
    public void setForceField(String field)
    {
        // Each name is compared case-insensitively in turn; only a match changes the code, so a
        // non-null unknown name keeps the previous choice, while null resets to Dreiding. Example:
        // "MMFF94" gives FF_MMFF.
        if (field != null) {
            if (field.equalsIgnoreCase("mmff94"))
                forceFieldCode = FF_MMFF;
            if (field.equalsIgnoreCase("newdreiding"))
                forceFieldCode = FF_NEWDREIDING;
            if (field.equalsIgnoreCase("dreiding"))
                forceFieldCode = FF_DREIDING;
        } else {
            forceFieldCode = FF_DREIDING;
        }
    }
    /**
     * Sets an integrator for the MD calculation.
     * @param integ An integrator for MD calculation. Supported integrators:
     * Velocity Verlet (velocityverlet)
     * Position Verlet (positionverlet)
     * Leap Frog (leapfrog)
     * 
     */
    public void setIntegrator(String integ)
    {
        // Same pattern as setForceField: a non-null name other than the four tested leaves
        // integratorCode unchanged, and only null resets it to velocity Verlet.
        if (integ != null) {
            if (integ.equalsIgnoreCase("positionverlet"))
                integratorCode = INT_POSITIONVERLET;
            if (integ.equalsIgnoreCase("leapfrog"))
                integratorCode = INT_LEAPFROG;
            if (integ.equalsIgnoreCase("stabilizedvelocityverlet"))
                integratorCode = INT_STABILIZEDVELOCITYVERLET;
            if (integ.equalsIgnoreCase("projectedvelocityverlet"))
                integratorCode = INT_PROJECTEDVELOCITYVERLET;
        }
        else
        {
            integratorCode = INT_VELOCITYVERLET;
        }
    }
    /**
     * Sets number of steps in MD calculation.
     * @param nSteps step number
     */
    public void setStepNo(int nSteps) {
		// Zero or negative counts become one step, so RunMD always runs at least one step.
		if (nSteps > 0) {
			stepNo = nSteps;
		} else {
			stepNo = 1;
		}
    }
    /**
     * Sets the time step of the MD calculation.
     * @param time step time of the calculation
     */
    public void setTimeStep(String time) {
    	// Double.valueOf throws NumberFormatException for text it cannot parse. Unlike the double
    	// overload there is no lower bound, so zero or a negative value reaches the integrator's
    	// setStepTime at the next InitMD, where PositionVerlet rejects it with MDException.
    	if (time != null && time.length() > 0) {
    		timeStep = Double.valueOf(time);
    	} else {
    		timeStep = 0.1;
    	}
    }
    /**
     * Setting the temperature of the calculation.
     * @param temp temperature
     */
    public void setTemperature(double temp)
    {
        // Zero is accepted; only a negative value falls back to 300 K.
        if (temp >= 0)
            temperature = temp;
        else
            temperature = 300;
    }
    /**
     * Set MD trajectory output.
     * @param type type of the trajectory (file format): mol, sdf
     * @param str file name of the trajectory
     */
    public void setTrajectory(String type, String str)
    {
        // A null, empty or "-" path selects standard output; a file that cannot be opened also
        // falls back to standard output, with the path reset to "-".
        trajectoryPath = str;
        if (trajectoryPath != null &&
                trajectoryPath.length() > 0 &&
                !trajectoryPath.equals("-")) {
            try {
                trajectoryStream = new FileOutputStream(trajectoryPath);
            } catch (IOException ex) {
                trajectoryPath = "-";
                trajectoryStream = System.out;
            }
        } else {
            trajectoryPath = "-";
            trajectoryStream = System.out;
        }
        // Reset before the type checks, so an empty or unknown type turns frame writing off while
        // keeping the stream chosen above.
        trajectoryType = TRAJ_NONE;
        if (type != null && type.length() > 0) {
            if (type.equalsIgnoreCase("mol")) {
                // The type is set before the exporter is built and cleared again if construction
                // throws, so a MOL type never stays without an exporter made here.
                trajectoryType = TRAJ_MOL;
                try {
                    trajectoryExporter = new MolExporter(trajectoryStream, 
                            "mol");
                } catch (MolFormatException ex) {
                    trajectoryType = TRAJ_NONE;
                } catch (IllegalArgumentException | IOException ex) {
                    trajectoryType = TRAJ_NONE;
                }
            }
            // A separate if, not else-if; "mol" and "sdf" cannot both match, so at most one
            // exporter is built per call.
            if (type.equalsIgnoreCase("sdf")) {
                trajectoryType = TRAJ_SDF;
                try {
                    trajectoryExporter = 
                        new MolExporter(trajectoryStream, "sdf");
                } catch (MolFormatException ex) {
                    trajectoryType = TRAJ_NONE;
                } catch (IllegalArgumentException|IOException ex) {
                    trajectoryType = TRAJ_NONE;
                }
            }
        }
    }
    /**
     * Setting the detail level of debug info.
     * @param level 1, 2, 4, 8
     * @param debugOutput output
     */
    public void setDebugLevel(int level, String debugOutput)
    {
        // Debug.debuglevel and Debug.debugstream are static, so this call changes debug output for
        // every class that reads Debug, not just this instance.
        Debug.debuglevel = level;
        // The level is read as bit flags elsewhere (1, 2, 4 and 8 select different output); any
        // level above zero opens a debug stream.
        if (Debug.debuglevel > 0) {
            if (debugOutput != null && 
                    debugOutput.length() > 0 
                    && !debugOutput.equals("-")) {
                try {
                    FileOutputStream debugStream = new FileOutputStream(
                                        debugOutput);
                    Debug.debugstream = new PrintStream(debugStream);
                } catch (IOException ex) {
                    Debug.debugstream = System.err;
                }
            } else {
                Debug.debugstream = System.err;
            }
            // Bit 8 prints a parameter summary, which shows only settings made before this call.
            if ((Debug.debuglevel & 8) > 0) {
                Debug.debugstream.println("Calculation parameters:");
                Debug.debugstream.println("Center molecule: " + centerMolecule);
                Debug.debugstream.println("Forcefield code: " + forceFieldCode);
                Debug.debugstream.println("Integrator code: " 
                        + integratorCode);
                Debug.debugstream.println("Steptime: " + timeStep + " fs");
                Debug.debugstream.println("Stepno: " + stepNo);
                Debug.debugstream.println("Debuglevel: " + Debug.debuglevel);
                Debug.debugstream.println("Debugoutput: " + debugOutput + "\n\n");
            }
        } else {
            // Zero or negative levels are normalized to 0, and the stream goes back to standard
            // error.
            Debug.debuglevel = 0;
            Debug.debugstream = System.err;
        }
    }
    /**
     * Setting the input molecule.
     * @param mol molecule
     * @throws MDException error code
     */
    public void setInputMolecule(Molecule mol) throws MDException
    {
        inputMolecule = mol;
        // A null or empty molecule throws MDException, but the field has already been assigned by
        // then.
        if (inputMolecule != null && !inputMolecule.isEmpty()) {

            // With bit 8 the input atoms are listed before InitMD builds the force field.
            if ((Debug.debuglevel & 8) > 0) {
                int atomno = inputMolecule.getAtomCount();
                Debug.debugstream.println("Atom number: " + inputMolecule.getName());
                Debug.debugstream.println("No.\tRendszam\tTomeg\tX\tY\tZ\n");
                for (int i = 0; i < atomno; i++) {
                    MolAtom atom = inputMolecule.getAtom(i);
                    Debug.debugstream.println(i + "\t" 
                            + atom.getAtno() + "\t" 
                            + atom.getMass() + "\t" 
                            + atom.getX() + "\t" 
                            + atom.getY() + "\t" 
                            + atom.getZ());
                }
                Debug.debugstream.println();
            }
            // Builds a new force field and integrator for every molecule set, dropping any earlier
            // integrator state.
            InitMD();
        }
        else
            throw new MDException("Molecule is empty");
    }
    /**
     * Centers the molecule before MD calculations.
     * Sets the center of the molecule to (0,0,0) position.
     * @param b center 
     */
    public void setCenterMolecule(boolean b)
    {
        // Takes effect only at the next InitMD, from setInputMolecule or RunMD.
        centerMolecule = b;
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc=" Data access ">
    
    /**
     * Gets step number in the calculation
     * @return step number
     */
    public int getStepNo()
    {
        return stepNo;
    }
    /**
     * Gets the time step.
     * @return time step in calculation
     */
    public double getTimeStep()
    {
        return timeStep;
    }
    /**
     * Gets current step number in the MD calculation.
     * @return current step
     */
    public double getCurrentStepNo()
    {
        // Returns the int counter widened to double.
        return currentStepNo;
    }
    /**
     * Gets the elapsed time in the MD calculation.
     * @return current time
     */
    public double getElapsedTime()
    {
        return elapsedTime;
    }
    /**
     * Gets the last total energy calculated.
     * @return energy
     */
    public double getLastTotalEnergy()
    {
        return lastTotalEnergy;
    }
    /**
     * Gets the last potential energy calculated.
     * @return energy
     */
    public double getLastPotentialEnergy()
    {
        return lastPotentialEnergy;
    }
    /**
     * Gets the last kinetic energy calculated.
     * @return energy
     */
    public double getLastKineticEnergy()
    {
        return lastKineticEnergy;
    }

    /**
     * Delegates to the integrator, so a molecule must have been set for InitMD to have created
     * one.
     */
    public double[] getVelocities()
    {
        return integrator.getVelocities();
    }
    
    /**
     * Velocities set here survive NextStep calls, but RunMD calls InitMD and builds a new
     * integrator, which replaces them.
     */
    public void setVelocities(double[] velocities) throws MDException
    {
        integrator.setVelocities(velocities);
    }
    
    // </editor-fold>

    
    // <editor-fold defaultstate="collapsed" desc=" Initialisation ">
    
    /**
     * Initializing the MD calculation.
     * @throws MDException error code
     */
    public void InitMD() throws MDException
    {
        // FF_DREIDING and the default branch build the same NewDreidingFF class as FF_NEWDREIDING,
        // so only the debug message differs; only FF_MMFF uses another class.
        switch (forceFieldCode) {
            case FF_MMFF:
                forceField = new MMFF(inputMolecule);
                if ((Debug.debuglevel & 1) > 0) {
                    Debug.debugstream.println("MMFF Force field selected");
                }
                break;
            case FF_NEWDREIDING:
                forceField = new NewDreidingFF(inputMolecule);
                if ((Debug.debuglevel & 1) > 0) {
                    Debug.debugstream.println("New Dreiding Force field selected");
                }
                break;
            case FF_DREIDING:
            default:
                forceField = new NewDreidingFF(inputMolecule);
                if ((Debug.debuglevel & 1) > 0) {
                    Debug.debugstream.println("Dreiding Force field selected");
                }
                break;
        }
        // The force field is built first because every integrator constructor takes it.
        switch (integratorCode) {
            case INT_POSITIONVERLET:
                integrator = new PositionVerlet(inputMolecule, forceField);
                break;
            case INT_LEAPFROG:
                integrator = new LeapFrog(inputMolecule, forceField);
                break;
            case INT_STABILIZEDVELOCITYVERLET:
                integrator = new StabilizedVelocityVerlet(inputMolecule, forceField);
                break;
            case INT_PROJECTEDVELOCITYVERLET:
                integrator = new ProjectedVelocityVerlet(inputMolecule, forceField);
                break;
            case INT_VELOCITYVERLET:
            default:
                integrator = new VelocityVerlet(inputMolecule, forceField);
                break;
        }
        // Step time is set before temperature: in PositionVerlet both rebuild the previous
        // positions, and the temperature call uses the final step time, so its velocities are what
        // remain.
        integrator.setStepTime(timeStep);
        integrator.setTemperature(temperature);
        // Centering runs last, and PositionVerlet recomputes the previous positions around the
        // shifted coordinates.
        if(centerMolecule)
            integrator.centerCoordinates();
        
        // Progress restarts at zero with every new integrator.
        currentStepNo = 0;
        elapsedTime = 0;
    }
    
    
    // </editor-fold>

    /**
     * Runs MD calculation.
     * @return molecule after calculation
     * @throws MDException error code
     */
    public Molecule RunMD() throws MDException
    {
        // This array is only a placeholder; it is replaced by getCoordinates wherever coordinates
        // are needed.
        double[] coord = new double[3 * inputMolecule.getAtomCount()];

        // Rebuilds from the current settings, so each RunMD starts from the molecule's present
        // coordinates with temperature and step time applied again, not from the integrator state
        // of an earlier run.
        InitMD();

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Step time: " + timeStep + " fs");
            Debug.debugstream.println("Step number: " + stepNo);
        }

        MDException exc;
        // Example: the default 1000 steps of 0.1 fs bring elapsedTime to about 100 fs, a
        // floating-point sum that need not be exact.
        for (int i = 0; i < stepNo; i++) {

            // Update() returns a new iterator; one next() advances one step and yields null or an
            // MDException, which is thrown right away.
            exc = (MDException) integrator.Update().next();

            if (exc != null) {
                throw exc;
            }
            
            currentStepNo++;
            elapsedTime += timeStep;
            
            // Coordinates are fetched each step only for debug bit 4 or a MOL (and so SDF) or XTC
            // trajectory; for XTC they are fetched, but writeTrajectory writes nothing.
            if ((Debug.debuglevel & 4) > 0 
                    || trajectoryType == TRAJ_MOL
                    || trajectoryType == TRAJ_XTC) {
                
                coord = integrator.getCoordinates();
                
                if ((Debug.debuglevel & 4) > 0) {
                    double potEnergy = integrator.getPotentialEnergy();
                    double kinEnergy = integrator.getKineticEnergy();
                    double sumEnergy = potEnergy + kinEnergy;
                    Debug.debugstream.println("Stepno: " + currentStepNo);
                    Debug.debugstream.println("Steptime: " + timeStep);
                    Debug.debugstream.println("Time: " + elapsedTime);
                    Debug.debugstream.println("Pot. energy: " 
                            + potEnergy + " kcal/mol");
                    Debug.debugstream.println("Kin. energy: " 
                            + kinEnergy + " kcal/mol");
                    Debug.debugstream.println("Sum. energy: " 
                            + sumEnergy + " kcal/mol");
                    Debug.debugstream.println("Temperature: " 
                            + integrator.getTemperature() + " K");
                    Debug.debugstream.println("\t\tx\ty\tz");
                    for (int j = 0; j < inputMolecule.getAtomCount(); j++) {
                        Debug.debugstream.println(j + ".\t" 
                            + coord[j * 3] + "\t"
                            + coord[j * 3 + 1] + "\t" 
                            + coord[j * 3 + 2]);
                    }
                    Debug.debugstream.println();
                }
                
                // Do trajectory output
                integrator.storeCoordinates(inputMolecule, coord);
                // Copying the coordinates into the molecule first makes the exported frame show
                // this step's positions.
                writeTrajectory(inputMolecule);
            }
        }

        // The energies are those the integrator recorded in its last step; in PositionVerlet the
        // potential energy is the one computed before that step moved the atoms.
        double potEnergy = integrator.getPotentialEnergy();
        double kinEnergy = integrator.getKineticEnergy();
        double sumEnergy = potEnergy + kinEnergy;
        
        lastTotalEnergy = sumEnergy;
        lastKineticEnergy = kinEnergy;
        lastPotentialEnergy = potEnergy;
        
        // Store coordinates in the molecule
        coord = integrator.getCoordinates();
        // The final positions are written into the molecule even when no per-step copy was made.
        integrator.storeCoordinates(inputMolecule, coord);

        // The molecule carries the total simulated time in its comment and the summed energy as a
        // string property.
        inputMolecule.setComment("Time " + Double.toString(elapsedTime) + " fs");
        inputMolecule.setProperty("Energy", Double.toString(sumEnergy));
        return inputMolecule;
    }
    /**
     * Performs next steps in the MD calculation.
     * @return molecule after calculation
     * @throws MDException error code
     */
    public Molecule NextStep() throws MDException
    {
        // Each single step also raises stepNo, so a later RunMD would run that many more steps.
        stepNo++;

        // The counters advance before Update runs, so they have already moved if the step then
        // fails.
        currentStepNo++;
        elapsedTime += timeStep;
        double[] coord = new double[3 * inputMolecule.getAtomCount()];
        MDException exc;

        // Continues from the integrator left by setInputMolecule, RunMD or earlier NextStep calls;
        // InitMD is not called here.
        Iterator it = integrator.Update();
        exc = (MDException) it.next();

        if (exc != null) {
            throw exc;
        }

        double potEnergy = integrator.getPotentialEnergy();
        double kinEnergy = integrator.getKineticEnergy();
        double sumEnergy = potEnergy + kinEnergy;
        
        lastTotalEnergy = sumEnergy;
        lastKineticEnergy = kinEnergy;
        lastPotentialEnergy = potEnergy;
       
        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Stepno: " + currentStepNo);
            Debug.debugstream.println("Steptime: " + timeStep);
            Debug.debugstream.println("Time: " + elapsedTime);
            Debug.debugstream.println("Pot. energy: " 
                    + potEnergy + " kcal/mol");
            Debug.debugstream.println("Kin. energy: " 
                    + kinEnergy + " kcal/mol");
            Debug.debugstream.println("Sum. energy: " 
                    + sumEnergy + " kcal/mol");
            Debug.debugstream.println("Temperature: " 
                    + integrator.getTemperature() + " K");
            coord = integrator.getCoordinates();
            // j steps by 3 and is printed as is, so lines show the array offsets 0, 3, 6 and so
            // on, and the header line repeats for each atom.
            for (int j = 0; j < coord.length; j += 3) {
                Debug.debugstream.println("\t\tx\ty\tz");
                Debug.debugstream.println(j + ".\t" 
                    + coord[j] + "\t" 
                    + coord[j + 1] + "\t" 
                    + coord[j + 2]);
            }
        }

        // Store coordinates in the molecule
        coord = integrator.getCoordinates();
        // Coordinates are stored into the molecule after every step so the returned molecule and
        // the trajectory frame show the new positions.
        integrator.storeCoordinates(inputMolecule, coord);
        
        // Called after every step; writeTrajectory does nothing unless the type is MOL or SDF.
        writeTrajectory(inputMolecule);

        // Double.toString of the int counter adds a decimal part, so after the fifth step the
        // comment reads "MD Step 5.0".
        inputMolecule.setComment("MD Step " + Double.toString(currentStepNo));
        inputMolecule.setProperty("Energy", Double.toString(sumEnergy));
        return inputMolecule;
    }

    /**
     * Does the trajectory output
     * @param mol molecule to write
     */
    private void writeTrajectory(Molecule mol)
    {
        // A write error is printed and dropped, so the run goes on without that frame.
        if (trajectoryType == TRAJ_MOL
                    || trajectoryType == TRAJ_SDF) {
                try {
                    trajectoryExporter.write(mol);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="Termostat methods">
    public void setActiveTermostat(boolean active, double freq)
    {
        // These setters delegate to the current integrator; RunMD builds a new one through InitMD,
        // so their settings need to be applied again after that.
        integrator.setActiveTermostat(active, freq);
    }

    public void setInternalProjection(boolean active)
    {
        integrator.setInternalProjection(active);
    }

    public void setTranslationRotationProjection(boolean active)
    {
        integrator.setTranslationRotationProjection(active);
    }

    public void setVirtualResistance(boolean active, double drag)
    {
        integrator.setVirtualResistance(active, drag);
    }

    /**
     * These timing getters return 0 until an integrator exists.
     */
    public long getProjectionTime()
    {
        long ret = 0;
        if (integrator != null) {
            ret = integrator.getProjectionTime();
        }

        return ret;
    }

    public long getBMatrixTime()
    {
        long ret = 0;
        if (integrator != null) {
            ret = integrator.getBMatrixTime();
        }

        return ret;
    }

    public long getMdTime()
    {
        long ret = 0;
        if (integrator != null) {
            ret = integrator.getMdTime();
        }

        return ret;
    }
    
    // </editor-fold>

    /**
     * Set time step for calculations
     * @param time Time step in fs.
     */
    public void setTimeStep(double time)
    {
        // Values below 0.01 fs, including zero and negatives, become 0.01; the integrator sees the
        // value at the next InitMD.
        timeStep = Math.max(time, 0.01);
    }
}
