package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Topology of a molecule: ring bonds, rotatable bonds, aromatic and linear (sp) atoms.
 */
public class TopologyAnalyser {
    private Molecule mol;
    private boolean[] ringBond;
    private boolean[] aromaticAtom;

    /** Analyses the molecule (not changed; aromaticity is judged on an aromatized copy). */
    public void setMolecule(Molecule m) {
        mol = m;
        int[][] bt = m.getBtab();
        ringBond = new boolean[m.getBondCount()];
        for (int[] ring : m.getSSSR()) {
            for (int k = 0; k < ring.length; k++) {
                ringBond[bt[ring[k]][ring[(k + 1) % ring.length]]] = true;
            }
        }
        Molecule arom = m.cloneMolecule();
        arom.aromatize();
        aromaticAtom = new boolean[m.getAtomCount()];
        for (int b = 0; b < arom.getBondCount(); b++) {
            MolBond bond = arom.getBond(b);
            if (bond.getType() == 4) {
                aromaticAtom[arom.indexOf(bond.getAtom1())] = true;
                aromaticAtom[arom.indexOf(bond.getAtom2())] = true;
            }
        }
    }

    /**
     * @return true for a single bond outside rings whose both atoms have another heavy neighbour, neither atom
     *         linear (triple bond), and no amide C-N bond
     */
    public boolean isRotatableBond(int bondIdx) {
        MolBond b = mol.getBond(bondIdx);
        if (b.getType() != 1 || ringBond[bondIdx]) {
            return false;
        }
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        return hasOtherHeavyNeighbour(a1, a2) && hasOtherHeavyNeighbour(a2, a1) && !isBarred(a1) && !isBarred(a2)
                && !isAmideCN(a1, a2) && !isAmideCN(a2, a1);
    }

    /** @return the number of rotatable bonds */
    public int rotatableBondCount() {
        int n = 0;
        for (int b = 0; b < mol.getBondCount(); b++) {
            if (isRotatableBond(b)) {
                n++;
            }
        }
        return n;
    }

    /** @return true if the atom has an aromatic bond in the aromatized copy */
    public boolean isAromaticAtom(int atom) {
        return aromaticAtom[atom];
    }

    /** @return true for a linear (sp) atom: one with a triple bond or two double bonds */
    public boolean isBarredAtom(int atom) {
        return isBarred(mol.getAtom(atom));
    }

    private static boolean isBarred(MolAtom a) {
        int doubles = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            int t = a.getBond(k).getType();
            if (t == 3) {
                return true;
            }
            if (t == 2) {
                doubles++;
            }
        }
        return doubles >= 2;
    }

    private static boolean hasOtherHeavyNeighbour(MolAtom a, MolAtom partner) {
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom o = a.getBond(k).otherAtom(a);
            if (o != partner && o.getAtno() != 1) {
                return true;
            }
        }
        return false;
    }

    /** @return true if c is a carbonyl C and n an N: the C-N bond of an amide */
    private static boolean isAmideCN(MolAtom c, MolAtom n) {
        if (c.getAtno() != 6 || n.getAtno() != 7) {
            return false;
        }
        for (int k = 0; k < c.getBondCount(); k++) {
            MolBond b = c.getBond(k);
            if (b.getType() == 2 && b.otherAtom(c).getAtno() == 8) {
                return true;
            }
        }
        return false;
    }
}
