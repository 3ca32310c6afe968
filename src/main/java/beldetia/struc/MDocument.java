package beldetia.struc;

/**
 * A document holding one main molecule.
 */
public class MDocument {
    private final Molecule main;

    public MDocument(Molecule m) {
        main = m;
        m.document = this;
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }

    /** @return the molecules of the document: the main molecule */
    public Molecule[] getAllMolecules() {
        return new Molecule[] {main};
    }

    /** @return a deep copy holding a clone of the main molecule */
    @Override
    public Object clone() {
        return new MDocument(main.cloneMolecule());
    }
}
