package beldetia.calculations;

import static org.junit.Assert.*;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeChemistryTest;
import beldetia.util.ShortestPath;
import org.junit.Test;

/** TopologyAnalyser and ShortestPath, as FlexibleAlignment uses them. */
public class TopologyAnalyserTest {

    @Test
    public void rotatableBondsAndAromaticAtomsOfPropylbenzene() {
        // Kekule benzene 0-5, propyl 6-8 on atom 0
        Molecule m = MoleculeChemistryTest.mol(0, new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6}, null, new int[][] {
            {0, 1, 2}, {1, 2, 1}, {2, 3, 2}, {3, 4, 1}, {4, 5, 2}, {5, 0, 1}, {0, 6, 1}, {6, 7, 1}, {7, 8, 1}});
        TopologyAnalyser t = new TopologyAnalyser();
        t.setMolecule(m);
        assertFalse(t.isRotatableBond(1));  // ring bond
        assertTrue(t.isRotatableBond(6));
        assertTrue(t.isRotatableBond(7));
        assertFalse(t.isRotatableBond(8));  // terminal methyl
        // Only bond 6 (ring atom 0 to 6) and bond 7 (6-7) count. Ring bonds and the bond to the
        // terminal atom 8 do not.
        assertEquals(2, t.rotatableBondCount());
        assertTrue(t.isAromaticAtom(3));
        assertFalse(t.isAromaticAtom(6));
        assertEquals(2, m.getBond(0).getType()); // the molecule itself is not aromatized

        // N-methylacetamide: the amide C-N bond does not rotate; propyne: the triple bond bars its atoms
        Molecule amide = MoleculeChemistryTest.mol(0, new int[] {6, 6, 8, 7, 6}, null,
                new int[][] {{0, 1, 1}, {1, 2, 2}, {1, 3, 1}, {3, 4, 1}});
        t.setMolecule(amide);
        // Bond 2 is the C1-N3 bond next to the C=O.
        assertFalse(t.isRotatableBond(2));
        Molecule propyne = MoleculeChemistryTest.mol(0, new int[] {6, 6, 6}, null, new int[][] {{0, 1, 3}, {1, 2, 1}});
        t.setMolecule(propyne);
        // Atom 1 sits between the triple bond and a single bond. Atom 2 is only on the single
        // bond.
        assertTrue(t.isBarredAtom(1));
        assertFalse(t.isBarredAtom(2));
    }

    @Test
    public void pathIsFilledFromTheEndBack() {
        // chain 0-1-2-3, atom 4 apart; the matrix holds bond indices, -1 for none
        int[][] bt = {{-1, 0, -1, -1, -1}, {0, -1, 1, -1, -1}, {-1, 1, -1, 2, -1}, {-1, -1, 2, -1, -1},
            {-1, -1, -1, -1, -1}};
        ShortestPath sp = new ShortestPath();
        sp.setNNodes(5);
        sp.calculate(bt);
        int[] path = new int[5];
        // getPath returns the number of atoms on the path: 4 for the three bonds of 0-1-2-3. It
        // writes them from the end atom back to the start.
        assertEquals(4, sp.getPath(0, 3, path));
        assertArrayEquals(new int[] {3, 2, 1, 0}, java.util.Arrays.copyOf(path, 4));
        // minDist counts bonds, not atoms, and gives the same value in either direction.
        assertEquals(3, sp.minDist(3, 0));
        assertEquals(0, sp.getPath(0, 4, path));
        // With no path, getPath gives 0 and minDist gives a value larger than any real distance
        // among five nodes.
        assertTrue(sp.minDist(0, 4) > 5);

        bt[1][2] = bt[2][1] = -1; // an opened bond; calculate again without setNNodes
        // calculate alone must replace the old distances: with the 1-2 bond gone, 0 and 3 are no
        // longer connected.
        sp.calculate(bt);
        assertEquals(0, sp.getPath(0, 3, path));
    }
}
