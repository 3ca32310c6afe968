package beldetia.marvin.plugin;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Plain stand-in for the host program's calculator plug-in base. The host gives a plug-in its parameters
 * ({@link #setParameters}) and a molecule ({@link #setMolecule}), calls {@link #run} and reads the results.
 * <p>
 * {@link #checkLicense} stands in for the host's licence server, which is not here: it always refuses.
 */
public abstract class CalculatorPlugin {

    /** atom code of an R-group atom ("R#" in a molfile) */
    private static final int RGROUP = 134;

    /** @return the name of the product the plug-in belongs to (the licence is checked for it) */
    public abstract String getProductName();

    /**
     * Takes the parameters of the calculation.
     *
     * @param properties the parameters by name
     * @throws PluginException for a wrong parameter
     */
    public abstract void setParameters(Properties properties) throws PluginException;

    /**
     * Takes a molecule: a copy of it is standardized, checked and handed on to {@link #setInputMolecule}.
     *
     * @param mol the molecule; it is not changed
     * @throws PluginException if the plug-in refuses the molecule
     */
    public void setMolecule(Molecule mol) throws PluginException {
        Molecule m = mol.cloneMolecule();
        standardize(m);
        checkMolecule(m);
        if (!handlesMultiFragmentMolecules() && m.getFragCount() > 1) {
            throw new PluginException("Calculation result is not defined for multi-fragment molecules.");
        }
        setInputMolecule(m);
    }

    /** @return true if the plug-in takes molecules of more than one fragment; here false */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Refuses a molecule the calculation is not defined for; here an empty molecule.
     *
     * @param mol the standardized molecule
     * @throws PluginException if the molecule is refused
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null || mol.isEmpty()) {
            throw new PluginException("Calculation result is not defined for empty molecules.");
        }
    }

    /**
     * Standardizes the plug-in's copy of the input molecule; here nothing is done.
     *
     * @param mol the copy
     */
    public void standardize(Molecule mol) {
    }

    /**
     * Takes the checked, standardized copy of the input molecule.
     *
     * @param mol the molecule
     * @throws PluginException if the plug-in cannot take it
     */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Runs the calculation.
     *
     * @return true if results are available
     * @throws PluginException if the calculation cannot run
     */
    public abstract boolean run() throws PluginException;

    /** @return the result documents of the last run, for the host's viewer */
    public abstract PluginMDocSource getResultSource() throws PluginException;

    /** @return the result types asked for in the parameters */
    public abstract Object[] getResultTypes();

    /** @return the domain of the result type (what the host shows it with) */
    public abstract int getResultDomain(Object resultType);

    /** @return the number of results of the type */
    public abstract int getResultCount(Object resultType);

    /** @return the result of the type with the given index */
    public abstract Object getResult(Object resultType, int id) throws PluginException;

    /** @return the result of the type as text */
    public abstract String getResultAsString(Object resultType, int id, Object result) throws PluginException;

    /**
     * @param type a result type of the parameters
     * @param range the result types the plug-in has
     * @throws PluginException if the type is not in the range
     */
    protected void checkType(String type, String[] range) throws PluginException {
        for (String t : range) {
            if (t.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Invalid result type: " + type);
    }

    /** @return true if the molecule has an R-group atom */
    protected boolean isRgrouped(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == RGROUP) {
                return true;
            }
        }
        return false;
    }

    /** @return a document holding the molecule, for the host's viewer */
    protected MDocument getDocument(Molecule mol) {
        return new MDocument(mol);
    }

    /**
     * Checks the licence of {@link #getProductName()} with the host's licence server. The server is not part of this
     * stand-in, so the check always refuses.
     *
     * @throws PluginException always
     */
    protected final void checkLicense() throws PluginException {
        throw new PluginException("No licence for " + getProductName()
                + ": the licence server of the host program is not available.");
    }
}
