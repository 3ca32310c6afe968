/*
 * Runs a molecular dynamics simulation on one molecule and serves snapshots of its trajectory as
 * plugin results. setParameters and the setters pass most settings to the MolecularDynamics engine
 * and keep the sampling values locally. run resets the engine, works out how many frames will be
 * produced and captures frame 0. Later frames are computed lazily and in order by
 * computeNextStructure, which getStructure, getStructures and ResultIterator all call. Each new
 * frame is appended to the shared structures list and advances structureIndex, so run must come
 * before any result is requested.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Molecular dynamics.
 *
 */
public class MolecularDynamicsPlugin extends CalculatorPlugin {

    /**
     * Result type names that checkType accepts for each token of the "type" property.
     */
    private static String[] TYPE_RANGE = { "structure", "structures", "count" };

    /**
     * Replaced in setParameters by the validated tokens when a "type" property is given; otherwise
     * it stays at this default.
     */
    private Object[] resultTypes = { "structure" };

    private MolecularDynamics molecularDynamics = null;

    /**
     * Frames in trajectory order, filled by run and computeNextStructure; after run its size
     * always equals structureIndex.
     */
    private ArrayList structures = null;
    /**
     * Set by run so that the first computeNextStructure call hands back the frame run already
     * captured instead of stepping again.
     */
    private boolean firstStructurePending = true;

    /**
     * Number of frames cached so far, which is also the index of the next frame to compute;
     * structureCount is the target that run derives.
     */
    private int structureIndex = 0;
    private int structureCount = 0;

    /**
     * Time at which sampling begins and the time between frames; both are kept here and are never
     * passed to the engine.
     */
    private double samplingStart = 0;
    private double samplingInterval = 10;
    private int stepNumber = 1000;

    private MProgressMonitor progressMonitor = null;

    /**
     * Set when setForceField gets "mmff94" in any case; handlesMultiFragmentMolecules reports it.
     */
    private boolean mmff94 = false;

    /**
     * Creates a new instance of <code>MolecularDynamicsPlugin</code>.
     */
    public MolecularDynamicsPlugin() {
        // Every setter forwards to this engine, so it has to exist before any parameter is set.
        molecularDynamics = new MolecularDynamics();
    }

    /**
     * Sets the force field type.
     *
     * @param forceField type of the force field
     */
    public void setForceField(String forceField) {
        // The force field string is still forwarded unchanged; only the flag depends on this
        // case-insensitive match.
        if (forceField.equalsIgnoreCase("mmff94")) {
            mmff94 = true;
        }
        molecularDynamics.setForceField(forceField);
    }

    /**
     * Sets the integrator type.
     *
     * @param integrator the integration algorithm
     */
    public void setIntegrator(String integrator) {
        molecularDynamics.setIntegrator(integrator);
    }

    /**
     * Sets number of steps.
     * @param stepNumber number of steps.
     */
    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
        molecularDynamics.setStepNo(stepNumber);
    }

    /**
     * Sets time interval of step.
     * @param stepTime time interval of step
     */
    public void setStepTime(double stepTime) {
        // The engine takes the time step as text, so the double is converted with Double.toString.
        molecularDynamics.setTimeStep(Double.toString(stepTime));
    }

    /**
     * Sets the initial temperature.
     * @param temperature the initial temperature
     */
    public void setInitialTemperature(double temperature) {
        molecularDynamics.setTemperature(temperature);
    }

    /**
     * Sets the first time of interest.
     * @param samplingStart the first time of interest
     */
    public void setSamplingStart(double samplingStart) {
        this.samplingStart = samplingStart;
    }

    /**
     * Sets the sampling interval.
     * @param samplingInterval sampling interval
     */
    public void setSamplingInterval(double samplingInterval) {
        this.samplingInterval = samplingInterval;
    }
    
    /**
     * Sets if the molecule has to be centered.
     * @param centerMolecule the molecule has to be kept at the center or not
     */

    public void setCenterMolecule(boolean centerMolecule) {
        molecularDynamics.setCenterMolecule(centerMolecule);
    }
    
    /**
     * Sets the progress monitor.
     *
     * @param progressMonitor the progress monitor
     */
    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    @Override
    public String getProductName() {
        return "Conformation Plugin Group";
    }

    @Override
    public void setParameters(Properties properties) throws PluginException {
        String type = properties.getProperty("type");
        if (type != null) {
            // The "type" value is a comma-separated list; for example "structure,count" gives two
            // result types, each checked against TYPE_RANGE before it is stored.
            StringTokenizer st = new StringTokenizer(type, ",");
            resultTypes = new Object[st.countTokens()];

            int i = 0;
            while (st.hasMoreTokens()) {
                type = st.nextToken();
                checkType(type, TYPE_RANGE);
                resultTypes[i++] = type;
            }
        }

        // Centering is always switched on, and each missing property falls back to a default:
        // dreiding, velocityverlet, 1000 steps, step time 0.1, sampling start 0 (property
        // "savestart"), interval 10 and temperature 300; a non-numeric value makes valueOf throw
        // NumberFormatException.
        setCenterMolecule(true);
        setForceField(properties.getProperty("forcefield", "dreiding"));
        setIntegrator(properties.getProperty("integrator", "velocityverlet"));
        
        setStepNumber(Integer.valueOf(properties.getProperty("stepno", "1000")));
        setStepTime(Double.valueOf(properties.getProperty("steptime", "0.1")));
        setSamplingStart(Double.valueOf(properties.getProperty("savestart", "0")));
        setSamplingInterval(Double.valueOf(properties.getProperty("samplinginterval", "10")));
        setInitialTemperature(Double.valueOf(properties.getProperty("temperature", "300")));
    }

    @Override
    public boolean handlesMultiFragmentMolecules() {
        return mmff94;
    }

    @Override
    public void checkMolecule(Molecule molecule) throws PluginException {
        super.checkMolecule(molecule);
        if (molecule.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(molecule)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    @Override
    protected void setInputMolecule(Molecule molecule) throws PluginException {
        // Input with fewer than three dimensions is given 3D coordinates by clean before the
        // engine receives it.
        if (molecule.getDim() < 3) {
            molecule.clean(3, "c3[prehydrogenize]");
        }
        try {
            molecularDynamics.setInputMolecule(molecule);
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        try {
            // The engine and all frame state are reset, so a repeated run starts a new trajectory
            // instead of adding to the old one.
            molecularDynamics.InitMD();
            firstStructurePending = true;
            structureIndex = 0;
            structures = null;

            // Frames = ceil((steps × time step − sampling start) / interval); with the defaults,
            // (1000 × 0.1 − 0) / 10 = 10, and with a sampling start of 5 it is ceil(9.5) = 10.
            structureCount = (int)Math.ceil((stepNumber * molecularDynamics.getTimeStep() - samplingStart) / samplingInterval);

            if (progressMonitor != null) {
                progressMonitor.initProgressMonitor("Calculating trajectories", 0, structureCount);
            }

            structures = new ArrayList();

            Molecule mol = null;
            // The engine steps until elapsed time passes samplingStart, and the molecule from that
            // last step becomes frame 0; structureIndex then becomes 1, so the next frame aims at
            // samplingStart + interval.
            while (molecularDynamics.getElapsedTime() <= samplingStart) {
                mol = molecularDynamics.NextStep();
            }
            structures.add(mol.cloneMolecule());
            structureIndex++;

            return true;
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    @Override
    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    /**
     * Returns the number of the structures to be calculated.
     *
     * @return number of the structures
     */
    public int getStructureCount() {
        return structureCount;
    }

    private Molecule computeNextStructure() throws PluginException {
        try {
            // The frame captured by run is returned once without stepping, and structureIndex is
            // not advanced because run already counted it.
            if (firstStructurePending && structures != null) {
                firstStructurePending = false;
                return (Molecule)structures.get(0);
            }
            
            Molecule mol = null;
            // The engine steps until elapsed time reaches samplingStart + structureIndex ×
            // interval or the step limit is hit; for example, with start 0, interval 10 and index
            // 3 it stops at time 30 or later.
            while (molecularDynamics.getCurrentStepNo() < stepNumber && molecularDynamics.getElapsedTime() < samplingStart + structureIndex * samplingInterval) {
                mol = molecularDynamics.NextStep();
            }
            // When the loop made no step, because the target time was already reached or the step
            // limit was hit, one more step is taken so that a molecule is still produced.
            if (mol == null) {
                mol = molecularDynamics.NextStep();
            }
            Molecule molClone = mol.cloneMolecule();
            
            // The frame lands at list position structureIndex before the increment, which keeps
            // list positions equal to frame indices.
            structures.add(molClone);
            structureIndex++;
            
            if (progressMonitor != null) {
                progressMonitor.setProgressValue(structureIndex);
            }
            
            return molClone;
        } catch (MDException ex) {
            throw new PluginException(ex);
        }
    }

    private boolean hasMoreStructures() {
        return structureIndex < structureCount;
    }

    private int getStructureIndex() {
        return structureIndex;
    }

    /**
     *  Gets the structure by index
     *
     * @param       index   the index of the molecule to be returned
     * @return the specified molecule
     * @throws PluginException If an error occurs during property calculation.
     */
    public Molecule getStructure(int index) throws PluginException {
        // Frames are computed in order until the requested index is cached; right after run the
        // first pass may only consume the pending flag without adding a frame, and the loop then
        // runs again.
        while (getStructureIndex() <= index) {
            computeNextStructure();
        }
        return (Molecule)structures.get(index);
    }

    /**
     * Returns an array containing all of the molecules in this result in the correct order.
     *
     * @return an array containing all of the molecules in this result in the correct order
     * @throws PluginException  if an error occurs during property calculation
     */
    public Molecule[] getStructures() throws PluginException {
        // All remaining frames are computed first, so the array of structureCount length is filled
        // from the complete list.
        while (getStructureIndex() < getStructureCount()) {
            computeNextStructure();
        }
        Molecule[] mols = new Molecule[getStructureCount()];
        structures.toArray(mols);
        return mols;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Object[] getResultTypes() {
        return resultTypes;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int getResultDomain(Object resultType) {
        return 4;
    }

    @Override
    public int getResultCount(Object resultType) {
        // Only "structure" has one result per frame; "structures" and "count" each give a single
        // result.
        return resultType.toString().equalsIgnoreCase("structure")
               ? getStructureCount() : 1;
    }


    @Override
    public Object getResult(Object resultType,
                            int    id) throws PluginException {
        String type = resultType.toString();
        if (type.equalsIgnoreCase("structure")) {
            return getStructure(id);
        } else if (type.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (type.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else {
            throw new PluginException("Unknown type: " + resultType);
        }
    }

    @Override
    public String getResultAsString(Object resultType, int id,
                                    Object result) throws PluginException {
        if (result instanceof Molecule) {
            // Frames are written with toFormat("sdf:-a"), and an array of frames is written as the
            // concatenation of those texts.
            return ((Molecule)result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            Molecule[] mols = (Molecule[])result;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                sb.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(sb);
        } else if (result instanceof Integer) {
            return result.toString();
        } else {
            throw new PluginException("Unknown result: " + result);
        }
    }

    @Override
    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
    }


    private static class ResultSource extends PluginMDocSource {
        /**
         * Creates a property source.
         *
         * @param iterator  the document iterator
         * @param size    number of documents
         */
        public ResultSource(Iterator iterator, int size) {
            super(iterator, size);
        }

        @Override
        public String getDocLabel(int id, MDocument mdoc) {
            // The label shows a 1-based frame number and the "Energy" property rounded to two
            // decimals with rint(x × 100) / 100, so -12.3456 becomes -12.35; parseDouble throws if
            // that property is missing or not numeric.
            Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();
            return "Frame: " + String.valueOf(id + 1) + "  Energy: " + 
                    (Math.rint(Double.parseDouble(mol.getProperty("Energy")) * 100) / 100) + " kcal/mol" + " " + mol.getComment();
        }
    }


    /**
     * Feeds documents to ResultSource by computing each frame only when it is requested.
     */
    private class ResultIterator implements Iterator {
        @Override
        public boolean hasNext() {
            return hasMoreStructures();
        }

        @Override
        public Object next() {
            try {
                // After the last frame this returns null instead of throwing, and a
                // PluginException from the calculation becomes a NoSuchElementException without
                // its cause.
                return hasNext() ?
                       getDocument(computeNextStructure()) : null;
            } catch (PluginException ex) {
                throw new NoSuchElementException();
            }
        }

        /**
         * @exception   UnsupportedOperationException   this operation is not supported
         */
        @Override
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException(
                "Element removal is not supported.");
        }
    }

}
