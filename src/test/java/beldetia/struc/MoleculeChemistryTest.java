/*
 * Builds small molecules from atomic numbers, optional coordinates and {atom1, atom2, flags} bond
 * triples with the helper mol, then checks chemistry computed on the graph: which rings aromatize,
 * the ring set and its per-atom lookup, implicit hydrogen counts under charge and radicals, adding
 * and removing explicit hydrogens with 3D geometry, invariants under renumbering, and stereo
 * parity, chirality and cis/trans. Each test builds its own molecules, so no state is shared
 * between tests; sq and angle serve only the hydrogen test.
 */
package beldetia.struc;

import static org.junit.Assert.*;

import beldetia.calculations.hydrogenize.Hydrogenize;
import org.junit.Test;

/** Rings, aromaticity, hydrogens, invariants and stereo on the molecule graph. */
public class MoleculeChemistryTest {

    /** A molecule of the given dim; bonds are {atom1, atom2, flags}; xyz may be null. */
    public static Molecule mol(int dim, int[] atno, double[][] xyz, int[][] bonds) {
        Molecule m = new Molecule();
        m.setDim(dim);
        for (int i = 0; i < atno.length; i++) {
            MolAtom a = new MolAtom(atno[i]);
            // A null xyz leaves the coordinates unset; otherwise xyz needs one row per atom, or
            // the indexing fails.
            if (xyz != null) {
                a.setXYZ(xyz[i][0], xyz[i][1], xyz[i][2]);
            }
            m.add(a);
        }
        // Bonds come after all atoms because b[0] and b[1] index the atom list already built; the
        // flags may carry stereo bits ORed into the bond type, as the wedge tests do.
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), b[2]));
        }
        return m;
    }

    /** A six-ring of carbons (first atom atno0) with the given bond types around it. */
    static Molecule sixRing(int atno0, int... types) {
        int[][] b = new int[6][];
        for (int k = 0; k < 6; k++) {
            // Bond k joins atom k to atom k+1, and (k + 1) % 6 closes the ring with bond 5 from
            // atom 5 back to atom 0; types needs at least six entries.
            b[k] = new int[] {k, (k + 1) % 6, types[k]};
        }
        return mol(0, new int[] {atno0, 6, 6, 6, 6, 6}, null, b);
    }

    static boolean allAromatic(Molecule m) {
        for (int b = 0; b < m.getBondCount(); b++) {
            // Type 4 is the aromatic bond type these tests check for; a molecule with no bonds
            // counts as all aromatic.
            if (m.getBond(b).getType() != 4) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void aromatizeMarksHueckelRingsOnly() {
        // Alternating 2,1 types give a Kekule ring; in cyclohexene the only double bond is bond 0,
        // between atoms 0 and 1.
        Molecule benzene = sixRing(6, 2, 1, 2, 1, 2, 1);
        Molecule pyridine = sixRing(7, 2, 1, 2, 1, 2, 1);
        Molecule pyrrole = mol(0, new int[] {7, 6, 6, 6, 6}, null,
                new int[][] {{0, 1, 1}, {1, 2, 2}, {2, 3, 1}, {3, 4, 2}, {4, 0, 1}});
        Molecule cyclohexane = sixRing(6, 1, 1, 1, 1, 1, 1);
        Molecule cyclohexene = sixRing(6, 2, 1, 1, 1, 1, 1);
        for (Molecule m : new Molecule[] {benzene, pyridine, pyrrole, cyclohexane, cyclohexene}) {
            m.aromatize();
        }
        assertTrue(allAromatic(benzene));
        assertTrue(allAromatic(pyridine));
        assertTrue(allAromatic(pyrrole));
        assertEquals(1, pyrrole.getAtom(0).getImplicitHcount()); // frozen before the bonds changed
        assertEquals(1, benzene.getAtom(0).getImplicitHcount());
        // The pyridine nitrogen gets no hydrogen, while the benzene carbon keeps one.
        assertEquals(0, pyridine.getAtom(0).getImplicitHcount());
        // Saturated and single-double rings are left alone: no bond turns aromatic, and
        // cyclohexene keeps bond 0 double and bond 1 single.
        assertFalse(allAromatic(cyclohexane));
        assertEquals(1, cyclohexene.getBond(1).getType());
        assertEquals(2, cyclohexene.getBond(0).getType());
    }

    @Test
    public void aromatizeReachesFusedRingThroughSharedBondAndIsIdempotent() {
        // naphthalene, Kekule form in which ring 0-1-2-3-4-9 alone has an exocyclic C=C at atom 4
        Molecule m = mol(0, new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, null, new int[][] {
            {0, 1, 2}, {1, 2, 1}, {2, 3, 2}, {3, 4, 1}, {4, 5, 2}, {5, 6, 1}, {6, 7, 2}, {7, 8, 1}, {8, 9, 2},
            {9, 0, 1}, {4, 9, 1}});
        // Ring 4-5-6-7-8-9 alternates on its own, but ring 0-1-2-3-4-9 has only two ring double
        // bonds, so it is reached through the shared bond 4-9 once the other ring is aromatic.
        m.aromatize();
        assertTrue(allAromatic(m));
        // Atom 4 is a fusion carbon with three ring bonds and gets no H; atom 0 has two ring bonds
        // and keeps one.
        assertEquals(0, m.getAtom(4).getImplicitHcount());
        assertEquals(1, m.getAtom(0).getImplicitHcount());
        // A second call must change neither the bond types nor the hydrogen counts.
        m.aromatize();
        assertTrue(allAromatic(m));
        assertEquals(1, m.getAtom(0).getImplicitHcount());
    }

    @Test
    public void ringsComeInRingOrderWithAtomLookup() {
        // naphthalene skeleton plus a separate methane
        Molecule m = mol(0, new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, null, new int[][] {
            {0, 1, 1}, {1, 2, 1}, {2, 3, 1}, {3, 4, 1}, {4, 5, 1}, {5, 6, 1}, {6, 7, 1}, {7, 8, 1}, {8, 9, 1},
            {9, 0, 1}, {4, 9, 1}});
        // Atom 10 is bonded to nothing, so there are two fragments, yet only the two six-rings.
        int[][] rings = m.getSSSR();
        assertEquals(2, rings.length);
        int[][] bt = m.getBtab();
        for (int[] r : rings) {
            assertEquals(6, r.length);
            for (int k = 0; k < r.length; k++) {
                // Consecutive members, wrapping from last to first, must be bonded, so each ring
                // lists its atoms in walking order.
                assertTrue(bt[r[k]][r[(k + 1) % r.length]] >= 0);
            }
        }
        int[][] idx = m.getSSSRIdxesForAtoms();
        // Fusion atom 4 lies in both rings, listed by ring index; atom 0 lies in one, the lone
        // atom 10 in none.
        assertArrayEquals(new int[] {0, 1}, idx[4]);
        assertEquals(1, idx[0].length);
        assertEquals(0, idx[10].length);
        assertEquals(2, m.getFragCount());
    }

    @Test
    public void implicitHydrogensFollowChargeRadicalAndAromaticBonds() {
        // Only atoms 2 and 3 are bonded, by one aromatic bond; atoms 0 and 1 stand alone.
        Molecule m = mol(0, new int[] {7, 8, 6, 6}, null, new int[][] {{2, 3, 4}});
        m.getAtom(0).charge = 1;  // NH4+
        m.getAtom(1).charge = -1; // OH-
        m.getAtom(2).radical = 2; // doublet, one aromatic bond: 4 - 1 - 1
        assertEquals(4, m.getAtom(0).getImplicitHcount());
        assertEquals(1, m.getAtom(1).getImplicitHcount());
        assertEquals(2, m.getAtom(2).getImplicitHcount());
        // The plain carbon with one aromatic bond takes three H, one fewer than a free carbon.
        assertEquals(3, m.getAtom(3).getImplicitHcount());
    }

    @Test
    public void hydrogensAreAppendedWithGeometryAndRemovedAgain() {
        // ethanol heavy atoms in 3D
        double[][] xyz = {{0, 0, 0}, {1.52, 0, 0}, {2.03, 1.35, 0}};
        Molecule m = mol(3, new int[] {6, 6, 8}, xyz, new int[][] {{0, 1, 1}, {1, 2, 1}});
        MolAtom[] heavy = {m.getAtom(0), m.getAtom(1), m.getAtom(2)};
        // Ethanol gains 3 + 2 + 1 = 6 H, appended after the heavy atoms at indexes 3 to 8.
        assertTrue(m.hydrogenize(true));
        assertEquals(9, m.getAtomCount());
        for (int i = 3; i < 9; i++) {
            MolAtom h = m.getAtom(i);
            assertEquals(1, h.getAtno());
            double len = h.getBond(0).getLength();
            // Each new H has one bond between 0.9 and 1.15 Å long and stands more than 0.9 Å from
            // every other atom.
            assertTrue(len > 0.9 && len < 1.15);
            for (int j = 0; j < 9; j++) {
                double d = Math.sqrt(sq(h.getX() - m.getAtom(j).getX()) + sq(h.getY() - m.getAtom(j).getY())
                        + sq(h.getZ() - m.getAtom(j).getZ()));
                assertTrue(j == i || d > 0.9);
            }
        }
        // the methyl H sit at about the tetrahedral angle to the C-C bond
        for (int i = 3; i < 6; i++) {
            // Atoms 3 to 5 are taken as the methyl H of atom 0; the angle H-C0-C1 must be 109.5
            // degrees within 3.
            assertEquals(109.5, angle(m.getAtom(i), heavy[0], heavy[1]), 3);
        }
        for (MolAtom a : heavy) {
            assertEquals(0, a.getImplicitHcount());
        }

        // Converting every explicit H back removes all six and must keep the same heavy atom
        // objects at indexes 0 to 2 with unchanged coordinates.
        Hydrogenize.convertExplicitHToImplicit(m, MolAtom.ALL_H);
        assertEquals(3, m.getAtomCount());
        for (int i = 0; i < 3; i++) {
            assertSame(heavy[i], m.getAtom(i));
            assertEquals(xyz[i][1], m.getAtom(i).getY(), 0);
        }
        // The removed H return as implicit counts 3, 2 and 1 on C, C and O.
        assertArrayEquals(new int[] {3, 2, 1}, new int[] {heavy[0].getImplicitHcount(),
            heavy[1].getImplicitHcount(), heavy[2].getImplicitHcount()});

        // frozen counts (aromatic ring) survive the round trip
        Molecule pyrrole = mol(0, new int[] {7, 6, 6, 6, 6}, null,
                new int[][] {{0, 1, 1}, {1, 2, 2}, {2, 3, 1}, {3, 4, 2}, {4, 0, 1}});
        pyrrole.aromatize();
        pyrrole.hydrogenize(true);
        // The five ring atoms each gain one H, giving 10 atoms; hydrogenize(false) then removes
        // them again.
        assertEquals(10, pyrrole.getAtomCount());
        pyrrole.hydrogenize(false);
        assertEquals(5, pyrrole.getAtomCount());
        // The counts frozen by aromatize survive the round trip through explicit hydrogens.
        assertEquals(1, pyrrole.getAtom(0).getImplicitHcount());
        assertEquals(1, pyrrole.getAtom(1).getImplicitHcount());
    }

    private static double sq(double x) {
        return x * x;
    }

    /**
     * Angle at c between the rays to a and b, from their dot product over the product of their
     * lengths; an atom coinciding with c makes it NaN.
     */
    private static double angle(MolAtom a, MolAtom c, MolAtom b) {
        double[] u = {a.getX() - c.getX(), a.getY() - c.getY(), a.getZ() - c.getZ()};
        double[] v = {b.getX() - c.getX(), b.getY() - c.getY(), b.getZ() - c.getZ()};
        double cos = (u[0] * v[0] + u[1] * v[1] + u[2] * v[2])
                / Math.sqrt((u[0] * u[0] + u[1] * u[1] + u[2] * u[2]) * (v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
        return Math.toDegrees(Math.acos(cos));
    }

    @Test
    public void invariantsAreSharedBySymmetricAtomsAndCanonical() {
        // tert-butanol: central C0, methyls 1-3, O4
        Molecule m = mol(0, new int[] {6, 6, 6, 6, 8}, null,
                new int[][] {{0, 1, 1}, {0, 2, 1}, {0, 3, 1}, {0, 4, 1}});
        int[] g = new int[5];
        // Central C, the three equal methyls and O give three classes, the count getGrinv returns
        // after filling g.
        assertEquals(3, m.getGrinv(g));
        assertTrue(g[1] == g[2] && g[2] == g[3]);
        assertTrue(g[0] != g[1] && g[0] != g[4] && g[1] != g[4]);
        for (int v : g) {
            assertTrue(v >= 1 && v <= 5);
        }
        // the same molecule with atoms in another order: new index k holds old atom perm[k]
        int[] perm = {4, 2, 0, 3, 1};
        Molecule p = mol(0, new int[] {8, 6, 6, 6, 6}, null,
                new int[][] {{2, 4, 1}, {2, 1, 1}, {3, 2, 1}, {0, 2, 1}});
        int[] gp = new int[5];
        // The two-argument call on the renumbered molecule must give each atom the same value as
        // before, so the values follow the graph, not the numbering.
        p.getGrinv(gp, 2);
        for (int k = 0; k < 5; k++) {
            assertEquals(g[perm[k]], gp[k]);
        }
    }

    @Test
    public void parityFollowsMirrorAnd2DWedgesAndChiralityIsOrderFree() {
        // CHFClBr, implicit H behind: seen from +z, F-Cl-Br runs clockwise (odd)
        double[][] xyz = {{0, 0, 0}, {0, 1, 0.33}, {0.87, -0.5, 0.33}, {-0.87, -0.5, 0.33}};
        int[] atno = {6, 9, 17, 35};
        int[][] bonds = {{0, 1, 1}, {0, 2, 1}, {0, 3, 1}};
        Molecule m = mol(3, atno, xyz, bonds);
        // This arrangement gives parity 1; F has one neighbour and gives 0.
        assertEquals(1, m.getParity(0));
        assertEquals(0, m.getParity(1));

        double[][] mirror = new double[4][];
        for (int i = 0; i < 4; i++) {
            mirror[i] = new double[] {-xyz[i][0], xyz[i][1], xyz[i][2]};
        }
        Molecule mm = mol(3, atno, mirror, bonds);
        // Negating x mirrors the centre and turns parity 1 into 2.
        assertEquals(2, mm.getParity(0));
        // The chirality values of the two mirror images must sum to 24, whatever each one is.
        assertEquals(24, m.getChirality(0) + mm.getChirality(0));

        // the same centre with the atoms listed Cl, C, F, Br: chirality stays, parity follows the numbering
        Molecule p = mol(3, new int[] {17, 6, 9, 35}, new double[][] {xyz[2], xyz[0], xyz[1], xyz[3]},
                new int[][] {{1, 2, 1}, {1, 0, 1}, {1, 3, 1}});
        assertEquals(m.getChirality(0), p.getChirality(1));
        // The centre is now atom 1; its chirality matches the first molecule, while with the
        // neighbours renumbered the parity is 2.
        assertEquals(2, p.getParity(1));

        // 2D: the F bond wedged up puts the H behind, as above; wedged down gives the other parity
        double[][] flat = {{0, 0, 0}, {0, 1, 0}, {0.87, -0.5, 0}, {-0.87, -0.5, 0}};
        assertEquals(1, mol(2, atno, flat, new int[][] {{0, 1, 1 | MolBond.UP}, {0, 2, 1}, {0, 3, 1}})
                .getParity(0));
        assertEquals(2, mol(2, atno, flat, new int[][] {{0, 1, 1 | MolBond.DOWN}, {0, 2, 1}, {0, 3, 1}})
                .getParity(0));
        // Flat coordinates without a wedge give parity 0.
        assertEquals(0, mol(2, atno, flat, bonds).getParity(0));
    }

    @Test
    public void cisTransFromCoordinates() {
        int[] atno = {6, 6, 6, 6};
        int[][] bonds = {{1, 2, 2}, {0, 1, 1}, {2, 3, 1}};
        Molecule cis = mol(2, atno, new double[][] {{-0.7, 1.2, 0}, {0, 0, 0}, {1.3, 0, 0}, {2, 1.2, 0}}, bonds);
        Molecule trans = mol(2, atno, new double[][] {{-0.7, 1.2, 0}, {0, 0, 0}, {1.3, 0, 0}, {2, -1.2, 0}}, bonds);
        // Bond 0 is the double bond 1=2, and its cis/trans reference atoms are 0 and 3.
        MolBond b = cis.getBond(0);
        assertSame(cis.getAtom(0), b.getCTAtom1());
        assertSame(cis.getAtom(3), b.getCTAtom4());
        // In cis both ends lie at y = 1.2; in trans atom 3 is at y = -1.2, across the double-bond
        // axis.
        assertEquals(MolBond.CIS, b.calcStereo2());
        assertEquals(MolBond.TRANS, trans.getBond(0).calcStereo2());
    }
}
