/*
 * Checks that a molecule's graph tables stay consistent: assertTablesAgree compares the neighbour
 * table, the pairwise bond-index table and the BondTable with each other and with the atoms' own
 * bond lists. The tests run it after atoms and bonds are added or removed, and on fragments from
 * findFrags, which hold the parent's own atom and bond objects.
 */
package beldetia.struc;

import static org.junit.Assert.*;

import beldetia.core.util.BondTable;
import org.junit.Test;

public class MoleculeGraphTest {

    /** ctab, btab and bond table describe the same bonds, in the order of each atom's bonds. */
    static void assertTablesAgree(MoleculeGraph g) {
        int n = g.getAtomCount();
        int[][] ct = g.getCtab();
        int[][] bt = g.getBtab();
        BondTable table = g.getBondTable();
        assertEquals(n, ct.length);
        assertEquals(n, bt.length);
        assertEquals(n, table.getAtomCount());
        int pairs = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Every pair, bonded or not, must give the same index in both tables, with -1 for
                // no bond.
                assertEquals(bt[i][j], table.getBondIndex(i, j));
                if (bt[i][j] >= 0) {
                    MolBond b = g.getBond(bt[i][j]);
                    assertSame(b, g.getAtom(i).getBondTo(g.getAtom(j)));
                    pairs++;
                }
            }
            assertEquals(-1, bt[i][i]);
            MolAtom a = g.getAtom(i);
            assertEquals(a.getBondCount(), ct[i].length);
            for (int k = 0; k < ct[i].length; k++) {
                MolBond b = a.getBond(k);
                // ct[i][k] is the index of the neighbour across the atom's k-th bond, so neighbour
                // order follows bond order.
                assertEquals(g.indexOf(b.otherAtom(a)), ct[i][k]);
            }
        }
        // Each bond is seen from both ends, so the bonded pairs count twice.
        assertEquals(2 * g.getBondCount(), pairs);
    }

    @Test
    public void tablesFollowAddedAndRemovedAtomsAndBonds() {
        Molecule m = new Molecule();
        for (int z : new int[] {6, 6, 8, 7, 1}) {
            m.add(new MolAtom(z));
        }
        m.add(new MolBond(m.getAtom(0), m.getAtom(1)));
        m.add(new MolBond(m.getAtom(1), m.getAtom(2), 2));
        m.add(new MolBond(m.getAtom(2), m.getAtom(3)));
        m.add(new MolBond(m.getAtom(1), m.getAtom(4)));
        assertTablesAgree(m);
        // Atom 1's bonds were added to atoms 0, 2 and 4, in that order.
        assertArrayEquals(new int[] {0, 2, 4}, m.getCtab()[1]);

        // a caller writing into the neighbour lists (FlexibleRing) must not spoil the molecule's own
        m.getCtab()[1][0] = -2;
        // A fresh getCtab call must still show 0, so writing into a returned row leaves the
        // molecule's tables as they were.
        assertEquals(0, m.getCtab()[1][0]);

        // Bond 1-2 is looked up with the atoms swapped; once it is removed, bond 1-4 moves from
        // index 3 to 2.
        m.removeBond(m.getBondTable().getBondIndex(2, 1));
        assertTablesAgree(m);
        assertEquals(-1, m.getBtab()[1][2]);
        assertEquals(2, m.getBondTable().getBondIndex(1, 4));

        MolAtom o = m.getAtom(2);
        // Removing atom 0 also drops bond 0-1 and moves every later atom down one index, so the
        // oxygen goes from 2 to 1.
        m.removeAtom(0);
        assertTablesAgree(m);
        assertEquals(1, m.indexOf(o));
        // The former atom 1, now atom 0, keeps only its bond to the H, now at index 3.
        assertEquals(1, m.getAtom(0).getBondCount());

        m.add(new MolAtom(17));
        m.add(new MolBond(m.getAtom(0), m.getAtom(4)));
        assertTablesAgree(m);
        // The chlorine lands at index 4, and its bond follows the bond to the H in atom 0's
        // neighbour list.
        assertArrayEquals(new int[] {3, 4}, m.getCtab()[0]);
    }

    @Test
    public void fragmentsShareAtomsAndBondsWithTheirParent() {
        Molecule m = new Molecule();
        for (int z : new int[] {6, 8, 6, 7, 6}) {
            m.add(new MolAtom(z));
        }
        m.add(new MolBond(m.getAtom(3), m.getAtom(1)));
        m.add(new MolBond(m.getAtom(0), m.getAtom(4)));
        m.add(new MolBond(m.getAtom(2), m.getAtom(0)));
        m.setDim(3);

        // Expected here: fragments {0,2,4} and {1,3}, each keeping its atoms in parent order.
        SelectionMolecule[] f = m.findFrags();
        assertEquals(2, f.length);
        int[][] expected = {{0, 2, 4}, {1, 3}};
        for (int k = 0; k < 2; k++) {
            assertEquals(3, f[k].getDim());
            assertEquals(expected[k].length, f[k].getAtomCount());
            for (int i = 0; i < expected[k].length; i++) {
                assertSame(m.getAtom(expected[k][i]), f[k].getAtom(i));
            }
            assertTablesAgree(f[k]);
        }
        // Parent bond 1 (atoms 0-4) is fragment bond 0, and parent bond 2 (atoms 2-0) is fragment
        // bond 1, between fragment atoms 1 and 0.
        assertSame(m.getBond(1), f[0].getBond(0));
        assertEquals(1, f[0].getBondTable().getBondIndex(1, 0));
        // adding the bonds to the fragments did not register them again in the shared atoms
        assertEquals(2, m.getAtom(0).getBondCount());
        assertEquals(1, m.getAtom(3).getBondCount());
        assertTablesAgree(m);

        // With the class argument the fragments come back as Molecule objects that still hold the
        // parent's atoms.
        Molecule[] asMolecules = m.findFrags(Molecule.class, 1);
        assertSame(m.getAtom(3), asMolecules[1].getAtom(1));
    }
}
