package beldetia.struc;

/**
 * A molecule that may have a root structure of another kind (a reaction). R-group definitions are not modelled,
 * so the root is the molecule itself.
 */
public class RgMolecule extends Molecule {

    /** @return the root structure: this molecule ({@link RxnMolecule} for a reaction) */
    public Molecule getRoot() {
        return this;
    }
}
