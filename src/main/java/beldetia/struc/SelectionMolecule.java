package beldetia.struc;

/**
 * A part of a molecule: a graph holding atoms and bonds of its parent (as from {@link MoleculeGraph#findFrags()}),
 * or copies of them (as from {@link MoleculeGraph#clonecopy}). Indices are the selection's own.
 */
public class SelectionMolecule extends MoleculeGraph {
}
