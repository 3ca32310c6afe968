/*
 * Checks that a 3D clean of 2D molecules read from a bundled SD file gives plausible 3D geometry
 * and keeps the stereo. Each test reads the file again with read(), picks molecules by name, runs
 * clean(3, options) on them in place and checks the result with assertSane3D and the geometric
 * helpers side, outOfPlane, dist, sub, cross and dot. Stereo is recorded before the clean, as atom
 * parities and cis/trans of non-ring double bonds, and compared after it. One test sets the static
 * Clean3D.OPT_DEBUG_SKIPBUILD flag and resets it in a finally block, because every clean run later
 * in the same JVM reads that flag.
 */
package beldetia.calculations.clean;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Molecule.clean(3, ...): the default fragment-tree build on 2D molecules. */
public class Clean3DTest {

    /** The molecules of clean3d-2d.sdf (2D, from SMILES), by name. */
    static Map<String, Molecule> read() throws Exception {
        Map<String, Molecule> m = new HashMap<String, Molecule>();
        MolImporter mi = new MolImporter(Clean3DTest.class.getResourceAsStream("clean3d-2d.sdf"));
        // read() returns null at the end of the file; a record whose name repeats replaces the
        // earlier one in the map.
        for (Molecule x = mi.read(); x != null; x = mi.read()) {
            m.put(x.getName(), x);
        }
        mi.close();
        return m;
    }

    @Test
    public void cleanGives3DCoordinatesAndKeepsTheStereo() throws Exception {
        // The file is read again in every test because clean rewrites the molecules it is given,
        // so a molecule cleaned in one test must not reach another.
        Map<String, Molecule> mols = read();
        String[] names = {"ethanol", "cyclohexanol", "dibenzyl-ether", "drug", "ethanol-water", "sulfonamide",
            "vinyl-quaternary"};
        for (String name : names) {
            Molecule m = mols.get(name);
            int n = m.getAtomCount();
            // Parities and cis/trans values are taken before the clean, which changes the molecule
            // in place, so they can be compared with the values after it.
            int[] parity = new int[n];
            for (int i = 0; i < n; i++) {
                parity[i] = m.getParity(i);
            }
            int[] ct = new int[m.getBondCount()];
            for (int b = 0; b < ct.length; b++) {
                // A 0 marks a bond that is not compared: any bond that is not double, a ring
                // double bond, or one whose calcStereo2 is 0. Ring cis/trans is covered separately
                // by ringCisTransIsKept.
                ct[b] = m.getBond(b).getType() == 2 && !inRing(m, b) ? m.getBond(b).calcStereo2() : 0;
            }
            m.clean(3, null);
            assertSane3D(name, m);
            // With null options no hydrogens are added, so the atom count is unchanged; the
            // prehydrogenize test below expects more atoms.
            assertEquals(name, n, m.getAtomCount());
            // A build that succeeds must store a numeric energy; a missing or non-numeric property
            // makes parseDouble throw and fails the test.
            Double.parseDouble(m.getProperty(CxnMoleculeInput.ENERGYPROPLABEL));
            int centres = 0, doubles = 0;
            for (int i = 0; i < n; i++) {
                // Only parities 1 and 2 are compared; atoms with any other parity value are not
                // counted as centres.
                if (parity[i] == 1 || parity[i] == 2) {
                    assertEquals(name + " parity of " + i, parity[i], m.getParity(i));
                    centres++;
                }
            }
            for (int b = 0; b < ct.length; b++) {
                if (ct[b] != 0) {
                    assertEquals(name + " cis/trans of bond " + b, ct[b], m.getBond(b).calcStereo2());
                    doubles++;
                }
            }
            // For the drug the counts prove that the loops above really compared two stereo
            // centres and one double bond, rather than passing because nothing was checked.
            if (name.equals("drug")) {
                assertEquals(2, centres);
                assertEquals(1, doubles);
            }
            // Any three atoms lie in one plane and a small molecule can be nearly flat even in 3D,
            // so flatness is checked only from six atoms up, with 0.3 as the smallest accepted
            // out-of-plane distance.
            if (n >= 6) {
                assertTrue(name + " is flat", outOfPlane(m) > 0.3);
            }
        }
    }

    /** Cis/trans on a ring: the methyls of 1,4-dimethylcyclohexane (atoms 0, 5; ring 1-2-3-4-6-7) keep their sides. */
    @Test
    public void ringCisTransIsKept() throws Exception {
        Map<String, Molecule> mols = read();
        for (String name : new String[] {"cis-1,4-dimethylcyclohexane", "trans-1,4-dimethylcyclohexane"}) {
            Molecule m = mols.get(name);
            m.clean(3, null);
            // In the ring order 1-2-3-4-6-7, atom 1 sits between 7 and 2 and atom 4 between 3 and
            // 6, so both calls walk the ring in the same direction. The two sides are therefore
            // comparable, and cis means the methyls are on the same side.
            assertEquals(name, name.startsWith("cis"), side(m, 1, 7, 2, 0) == side(m, 4, 3, 6, 5));
        }
    }

    /** An exocyclic C=C on a ring atom whose two ring branches are equivalent has no cis/trans to keep: it builds. */
    @Test
    public void doubleBondToEquivalentRingBranchesBuilds() throws Exception {
        Molecule m = read().get("nortriptyline");
        m.clean(3, null);
        assertSane3D("nortriptyline", m);
    }

    /** The first atoms of a 5-ring take its puckered torsions, so a trans-fused 6-ring can close on it. */
    @Test
    public void substitutedTransFusedFiveRingBuilds() throws Exception {
        Molecule m = read().get("dexamethasone");
        int[] parity = new int[m.getAtomCount()];
        for (int i = 0; i < parity.length; i++) {
            parity[i] = m.getParity(i);
        }
        m.clean(3, null);
        assertSane3D("dexamethasone", m);
        for (int i = 0; i < parity.length; i++) {
            assertEquals("parity of " + i, parity[i], m.getParity(i));
        }
    }

    /** @return the side of ligand l of ring atom c whose ring neighbours are p before and n after it */
    static boolean side(Molecule m, int c, int p, int n, int l) {
        // The normal (n - c) x (p - c) is tested against the ligand direction. Example: c at the
        // origin, n = (1,0,0), p = (0,1,0) gives the normal (0,0,1), so a ligand with positive z
        // gives true.
        double[] o = xyz(m, c);
        return dot(cross(sub(xyz(m, n), o), sub(xyz(m, p), o)), sub(xyz(m, l), o)) > 0;
    }

    static double[] xyz(Molecule m, int i) {
        return new double[] {m.getAtom(i).getX(), m.getAtom(i).getY(), m.getAtom(i).getZ()};
    }

    /** Macrocycles are opened for the build, on an open atom (crown ether) or a ghost bond, and closed again. */
    @Test
    public void macrocyclesAreClosedAgain() throws Exception {
        Map<String, Molecule> mols = read();
        for (String name : new String[] {"18-crown-6", "cyclohexadecane"}) {
            Molecule m = mols.get(name);
            m.clean(3, null);
            assertSane3D(name, m);
        }
    }

    @Test
    public void prehydrogenizedHydrogensGet3DCoordinates() throws Exception {
        Molecule m = read().get("cyclohexanol");
        m.clean(3, "c3[prehydrogenize]");
        assertEquals(19, m.getAtomCount());
        assertSane3D("cyclohexanol with H", m);
    }

    @Test
    public void conformerAnalysisStoresSeveralConformers() throws Exception {
        Molecule m = read().get("dibenzyl-ether");
        m.clean(3, "S{conformers}");
        assertSane3D("dibenzyl ether", m);
        Molecule[] confs = ConformersDescriptor.getConformers(m, false);
        assertTrue(confs.length > 1);
        for (Molecule c : confs) {
            assertSane3D("conformer", c);
        }
    }

    @Test
    public void failedOrCancelledBuildIsMarkedAndThrows() throws Exception {
        // The flag makes the build be skipped, so clean must fail; the finally block clears it
        // even when an assertion fails.
        Clean3D.OPT_DEBUG_SKIPBUILD = true;
        try {
            Molecule m = read().get("ethanol");
            double x = m.getAtom(2).getX();
            try {
                m.clean(3, null);
                fail("no exception");
            } catch (IllegalStateException e) {
                // expected
            }
            // A failed build leaves the failed marker as energy, keeps dim 2 and leaves the 2D
            // coordinates exactly as they were (tolerance 0).
            assertEquals(CxnMoleculeInput.ENERGYPROPFAILEDVALUE, m.getProperty(CxnMoleculeInput.ENERGYPROPLABEL));
            assertEquals(2, m.getDim());
            assertEquals(x, m.getAtom(2).getX(), 0);
        } finally {
            Clean3D.OPT_DEBUG_SKIPBUILD = false;
        }
        // a build cancelled by its time limit
        Molecule m = read().get("drug");
        try {
            // A tiny time limit cuts off the build, which must end in an exception, the aborted
            // marker as energy and a molecule still in 2D.
            m.clean(3, "[timelimit=0.001]");
            fail("no exception");
        } catch (IllegalStateException e) {
            // expected
        }
        assertEquals(CxnMoleculeInput.ENERGYPROPABORTEDVALUE, m.getProperty(CxnMoleculeInput.ENERGYPROPLABEL));
        assertEquals(2, m.getDim());
    }

    /** Bonds of sane length, no clashes, dim 3. */
    static void assertSane3D(String name, Molecule m) {
        assertEquals(name, 3, m.getDim());
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            double d = dist(bond.getAtom1(), bond.getAtom2());
            // Bonds to hydrogen may be as short as 0.9, others must exceed 1.15; a bond with an
            // atom of number above 10 may reach 1.9 instead of 1.65. A C-Cl bond, for example,
            // must lie between 1.15 and 1.9.
            double min = bond.getAtom1().getAtno() == 1 || bond.getAtom2().getAtno() == 1 ? 0.9 : 1.15;
            double max = bond.getAtom1().getAtno() > 10 || bond.getAtom2().getAtno() > 10 ? 1.9 : 1.65;
            assertTrue(name + " bond " + b + " " + d, d > min && d < max);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = 0; j < i; j++) {
                // Every unbonded pair is checked, including atoms two bonds apart, so these
                // minimum distances must stay below typical 1,3 distances.
                if (m.getAtom(i).getBondTo(m.getAtom(j)) == null) {
                    double d = dist(m.getAtom(i), m.getAtom(j));
                    double min = m.getAtom(i).getAtno() == 1 || m.getAtom(j).getAtno() == 1 ? 1.5 : 1.9;
                    assertTrue(name + " atoms " + j + ", " + i + " " + d, d > min);
                }
            }
        }
    }

    static boolean inRing(Molecule m, int bond) {
        int i = m.indexOf(m.getBond(bond).getAtom1()), j = m.indexOf(m.getBond(bond).getAtom2());
        for (int[] ring : m.getSSSR()) {
            for (int k = 0; k < ring.length; k++) {
                // The modulo pairs the last ring atom with the first, and either order matches.
                // For the ring {1, 2, 3} the pairs are 1-2, 2-3 and 3-1.
                int a = ring[k], b = ring[(k + 1) % ring.length];
                if (a == i && b == j || a == j && b == i) {
                    return true;
                }
            }
        }
        return false;
    }

    static double dist(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** @return the largest distance of an atom from the plane of atoms 0, 1 and the atom farthest from their line */
    static double outOfPlane(Molecule m) {
        double[][] p = new double[m.getAtomCount()][];
        for (int i = 0; i < p.length; i++) {
            p[i] = new double[] {m.getAtom(i).getX(), m.getAtom(i).getY(), m.getAtom(i).getZ()};
        }
        double[] u = sub(p[1], p[0]);
        double[] best = null;
        double bestLen = 0;
        for (double[] q : p) {
            // The length of u x (q - p0) is |u| times the distance of q from the line through
            // atoms 0 and 1, so the largest one picks the farthest atom, and its vector is the
            // normal of the plane.
            double[] c = cross(u, sub(q, p[0]));
            double len = Math.sqrt(dot(c, c));
            if (len > bestLen) {
                bestLen = len;
                best = c;
            }
        }
        double max = 0;
        for (double[] q : p) {
            // Dividing by |best| turns the dot product into a distance. Example: atoms (0,0,0),
            // (1,0,0), (0,2,0) give best = (0,0,2), and an atom at (0,0,0.5) gives 1 / 2 = 0.5.
            max = Math.max(max, Math.abs(dot(best, sub(q, p[0]))) / bestLen);
        }
        return max;
    }

    static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
