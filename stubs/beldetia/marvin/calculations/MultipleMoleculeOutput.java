package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Plain stand-in for the host program's text output base of a calculator plug-in whose results are molecules: it
 * runs the plug-in the host gave it on a molecule and returns the result molecules as text.
 */
public abstract class MultipleMoleculeOutput {

    /** output type: all result structures, as the plug-in writes them (result type "structures") */
    public static final int TYPE_STRUCTURES = 1;

    private CalculatorPlugin plugin = null;

    /** @param plugin the plug-in to run; set by the host */
    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * @param mol the input molecule
     * @return the results for the molecule as text
     * @throws PluginException if the plug-in refuses the molecule or fails
     */
    public abstract String getResult(Molecule mol) throws PluginException;

    /**
     * Runs the plug-in on the molecule.
     *
     * @param mol the input molecule
     * @param type the output type; {@link #TYPE_STRUCTURES} is the only one
     * @return the result structures as the plug-in writes them
     * @throws PluginException if the plug-in refuses the molecule or fails
     */
    protected String getResult(Molecule mol, int type) throws PluginException {
        plugin.setMolecule(mol);
        plugin.run();
        Object result = plugin.getResult("structures", 0);
        return plugin.getResultAsString("structures", 0, result);
    }
}
