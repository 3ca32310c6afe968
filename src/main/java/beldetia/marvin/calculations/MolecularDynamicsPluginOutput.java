/*
 * Produces a molecule's text output by requesting the TYPE_STRUCTURES result from the inherited
 * multiple-molecule output generator.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Molecular dynamics calculator plugin output generator.
 *
 */
public class MolecularDynamicsPluginOutput extends MultipleMoleculeOutput {

    @Override
    public String getResult(Molecule mol) throws PluginException {
        return getResult(mol, TYPE_STRUCTURES);
    }

}
