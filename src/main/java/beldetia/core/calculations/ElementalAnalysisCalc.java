package beldetia.core.calculations;

import beldetia.struc.Molecule;

/**
 * Element counts of a molecule.
 */
public class ElementalAnalysisCalc {
    private Molecule mol;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /** @return the number of atoms with the atomic number; for H (1) the implicit H are counted as well */
    public int atomCount(int atno) {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == atno) {
                n++;
            }
            if (atno == 1) {
                n += mol.getAtom(i).getImplicitHcount();
            }
        }
        return n;
    }
}
