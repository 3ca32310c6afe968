/*
 * Tests Substructure3DSearch: the query-to-target atom mapping, bond-type matching, optional
 * geometric comparison with a tolerance, how findFirst, findNext and search keep their results,
 * and the command-line entry point on two SDF resources. mol builds a 3D molecule from rows {atno,
 * x, y, z} and bonds {atom1, atom2, type}; chain builds a singly bonded chain with every atom at
 * the origin, so only the topology counts.
 */
package beldetia.marvin.modelling.struc;

import static org.junit.Assert.*;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class Substructure3DSearchTest {

    /** atoms: {atno, x, y, z}; bonds: {atom1, atom2, type} */
    private static Molecule mol(double[][] atoms, int[][] bonds) {
        Molecule m = new Molecule();
        for (double[] a : atoms) {
            MolAtom atom = new MolAtom((int) a[0]);
            atom.setXYZ(a[1], a[2], a[3]);
            m.add(atom);
        }
        for (int[] b : bonds)
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), b[2]));
        m.setDim(3);
        return m;
    }

    private static Molecule chain(int... atnos) {
        double[][] atoms = new double[atnos.length][4];
        // n atoms need n - 1 bonds; a one-atom chain gets an empty bond array.
        int[][] bonds = new int[atnos.length - 1][];
        for (int i = 0; i < atnos.length; i++) {
            atoms[i][0] = atnos[i];
            if (i > 0)
                bonds[i - 1] = new int[] {i - 1, i, 1};
        }
        return mol(atoms, bonds);
    }

    private static final int[][] BUTANE = {{0, 1, 1}, {1, 2, 1}, {2, 3, 1}};

    @Test
    public void hitMapsEachQueryAtomToItsTargetAtom() {
        Substructure3DSearch s = new Substructure3DSearch();
        s.setQuery(chain(6, 6, 8));        // C-C-O
        s.setTarget(chain(8, 6, 6, 6));    // O-C-C-C
        assertTrue(s.findFirst());
        // Entry i is the target atom for query atom i: C0 to 2, C1 to 1, O2 to 0; the O must bond
        // to the middle carbon, so this is the only hit.
        assertArrayEquals(new int[] {2, 1, 0}, s.getResult());
        assertFalse(s.findNext());
    }

    @Test
    public void bondTypeMismatchIsAMiss() {
        Substructure3DSearch s = new Substructure3DSearch();
        s.setQuery(mol(new double[][] {{6, 0, 0, 0}, {8, 0, 0, 0}}, new int[][] {{0, 1, 2}}));  // C=O
        s.setTarget(chain(6, 6, 8));
        // The target has only single bonds, so the C=O query finds nothing and no result is kept.
        assertFalse(s.findFirst());
        assertNull(s.getResult());
    }

    @Test
    public void geometryMatchingRejectsAnotherConformation() {
        Molecule anti = mol(new double[][] {{6, 0, 0, 0}, {6, 1.26, 0.89, 0}, {6, 2.52, 0, 0}, {6, 3.78, 0.89, 0}},
                BUTANE);
        // the same shape, turned by 90 degrees about z and moved
        Molecule antiMoved = mol(new double[][] {{6, 5, 5, 5}, {6, 4.11, 6.26, 5}, {6, 5, 7.52, 5},
                {6, 4.11, 8.78, 5}}, BUTANE);
        Molecule gauche = mol(new double[][] {{6, 0, 0, 0}, {6, 1.26, 0.89, 0}, {6, 2.52, 0, 0},
                {6, 2.52, -0.89, 1.26}}, BUTANE);
        Substructure3DSearch s = new Substructure3DSearch();
        s.setQuery(anti);
        // false turns geometry matching on, with 0.1 as the tolerance.
        s.setIgnoreGeometryMatching(false, 0.1);
        s.setTarget(antiMoved);
        assertTrue(s.findFirst());
        s.setTarget(gauche);
        // Same topology but the fourth carbon is out of plane, so with geometry matching on,
        // gauche fails.
        assertFalse(s.findFirst());
        // With geometry ignored, the gauche chain matches on topology alone.
        s.setIgnoreGeometryMatching(true, 0);
        assertTrue(s.findFirst());
    }

    @Test
    public void searchKeepsTheLastHit() {
        Substructure3DSearch s = new Substructure3DSearch();
        s.setQuery(chain(6, 6));
        s.setTarget(chain(6, 6, 8));
        // findNext without a preceding findFirst reports no hit.
        assertFalse(s.findNext());           // before findFirst
        assertTrue(s.search());
        // C-C fits C-C-O in two ways, atoms 0-1 in either direction; getResult() then returns the
        // same object as the last hit.
        assertEquals(2, s.getResultCount());
        assertSame(s.getResult(1), s.getResult());
    }

    @Test
    public void commandPrintsTargetsContainingTheQuery() throws Exception {
        String dir = new File(getClass().getResource("s3d-query.sdf").toURI()).getParent();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is captured to read main's lines and restored in finally even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            Substructure3DSearch.main(new String[] {dir + "/s3d-query.sdf", dir + "/s3d-targets.sdf"});
        } finally {
            System.setOut(stdout);
        }
        // \R matches any line break, so the split works on any platform.
        String[] lines = out.toString().split("\\R");
        // Two of the five targets contain the query; they are printed as SMILES, then the count
        // line.
        assertArrayEquals(new String[] {"Cc1ccc(O)cc1", "Oc1ccccc1Cl", "found/processed = 2/5"}, lines);
    }
}
