/*
 * Builds 3D coordinates for small molecules given as atom and bond strings, using the adapter path
 * of the calculation interface, and checks the resulting geometry. mol parses the strings, sets
 * parities, bond flags and optional 2D coordinates, and adds hydrogens. build runs
 * InvokeFAFBuildCalculation with an option string and writes the result back into the molecule.
 * assertGoodGeometry compares bonds with the ideal lengths from myMolecule and looks for close
 * contacts, and the tests add torsion, planarity, stereo and conformer-order checks on top.
 */
package beldetia.marvin.modelling.build.fafuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.formats.gaussian.calculations.CoordinateCalculation;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.interfacing.CxnMoleculeAdapter;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.InvokeFAFBuildCalculation;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.SelectionMolecule;

import org.junit.Test;

/**
 * The atom-by-atom build (FuseBuilder and its fafuse classes) through CxnMoleculeAdapter(InvokeFAFBuildCalculation)
 * on molecules given without coordinates (0D), hydrogens added first.
 */
public class FuseBuilderTest {

    /**
     * @param atoms symbols, e.g. "C C@1 O" (@1/@2: stored odd/even parity)
     * @param bonds e.g. "0-1 1=2c 2#3" (c/t: cis/trans flag of a double bond)
     */
    private static Molecule mol(String atoms, String bonds) {
        // A null coordinate array leaves the molecule 0D.
        return mol(atoms, bonds, null);
    }

    /** @param xy 2D coordinates x0, y0, x1, y1, ... (null: none, 0D) */
    private static Molecule mol(String atoms, String bonds, double[] xy) {
        Molecule m = new Molecule();
        for (String a : atoms.split(" ")) {
            // The digit after "@" is the parity, so "C@2" gives '2' - '0' = 2; an atom without "@"
            // gets 0.
            int parity = a.contains("@") ? a.charAt(a.length() - 1) - '0' : 0;
            // Drops "@" and the one character after it, so "C@1" becomes the symbol "C".
            a = a.replaceAll("@.$", "");
            MolAtom at = new MolAtom(PeriodicSystem.findAtomicNumber(a));
            at.setStoredParity(parity);
            m.add(at);
        }
        for (String b : bonds.split(" ")) {
            int flag = b.endsWith("c") ? MolBond.CIS : b.endsWith("t") ? MolBond.TRANS : 0;
            // "1=2c" loses its flag letter and is split on the bond sign into "1" and "2".
            String[] f = b.replaceAll("[ct]$", "").split("[-=#]");
            MolBond bond = new MolBond(m.getAtom(Integer.parseInt(f[0])), m.getAtom(Integer.parseInt(f[1])),
                    b.contains("=") ? 2 : b.contains("#") ? 3 : 1);
            // Only the CIS and TRANS bits are written, so a bond without a suffix has both
            // cleared.
            bond.setFlags(flag, MolBond.CIS | MolBond.TRANS);
            m.add(bond);
        }
        for (int i = 0; xy != null && i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(xy[2 * i], xy[2 * i + 1], 0);
        }
        m.setDim(xy == null ? 0 : 2);
        // Hydrogens are added last; the ethanol test takes atoms 3 to 5 as the methyl hydrogens of
        // C0.
        m.hydrogenize(true);
        return m;
    }

    /** Builds m (coordinates written back); returns the result. */
    private static MultipleConformerResult build(Molecule m, String options) throws Exception {
        // The option string is parsed into settings: "" keeps the defaults, and the conformer test
        // passes "S{conformers}".
        CleanSettings settings = new CleanSettings(TextUtils.tokenizeOptions(options, null));
        InvokeFAFBuildCalculation calc = new InvokeFAFBuildCalculation();
        myList params = new myList(1);
        // A single parameter set, from CleanPreferences, is passed to the calculation.
        params.add(new FuseBuilder.CleanPreferences().iterateActualParam(null, 1));
        calc.setParams(params);
        calc.setSettings(settings);
        CxnMoleculeInput in = new CxnMoleculeInput(m);
        MultipleConformerResult res =
                (MultipleConformerResult) new CxnMoleculeAdapter(calc).invoke(in, !settings.isOptionCAGiven());
        // Copies the result onto m; the tests read coords(m) afterwards, so this step must come
        // before any check.
        in.storeConformer(res, false);
        return res;
    }

    private static double[][] coords(Molecule m) {
        double[][] c = new double[m.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            c[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return c;
    }

    private static double dist(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    private static double torsion(double[][] c, int i, int j, int k, int l) {
        // Converts getDihedral's result to signed degrees; the chair test depends on the sign.
        return Math.toDegrees(CoordinateCalculation.getDihedral(i, j, k, l, c, false));
    }

    /**
     * Asserts 3D coordinates with the ideal bond lengths of the build (within 0.05 &Aring;) and no clash: atoms
     * three or more bonds apart at least 1.8 &Aring; apart, 2.4 &Aring; if both are heavy.
     */
    private static void assertGoodGeometry(Molecule m, double[][] c) {
        assertEquals(3, m.getDim());
        SelectionMolecule sel = new SelectionMolecule();
        m.clonecopy(sel);
        // myMolecule, built from a copy, supplies the bond table bat, the ideal lengths blen, the
        // atom-by-atom bond matrix and the atomic numbers, and leaves m untouched.
        myMolecule my = new myMolecule(sel, null, null);
        for (int b = 0; b < my.b; b++) {
            double d = dist(c[my.bat[0][b]], c[my.bat[1][b]]);
            // Each bond must lie within 0.05 A of myMolecule's ideal length.
            assertEquals("bond " + my.bat[0][b] + "-" + my.bat[1][b], my.blen[b], d, 0.05);
        }
        for (int i = 0; i < my.a; i++) {
            for (int j = i + 1; j < my.a; j++) {
                boolean near = my.bonds[i][j] >= 0;
                for (int k = 0; k < my.a && !near; k++) {
                    // A pair counts as near if it is bonded or if some atom k is bonded to both,
                    // that is, a 1-2 or 1-3 pair; only the other pairs are checked for clashes.
                    near = my.bonds[i][k] >= 0 && my.bonds[k][j] >= 0;
                }
                if (!near) {
                    // The limit is 1.8 A if either atom is hydrogen and 2.4 A for two heavy atoms.
                    double min = my.anum[i] == 1 || my.anum[j] == 1 ? 1.8 : 2.4;
                    assertTrue("atoms " + i + ", " + j + " clash", dist(c[i], c[j]) >= min);
                }
            }
        }
    }

    @Test
    public void ethanolGetsStaggered3DCoordinates() throws Exception {
        Molecule m = mol("C C O", "0-1 1-2");
        MultipleConformerResult res = build(m, "");
        double[][] c = coords(m);
        assertGoodGeometry(m, c);
        // Without options the build gives one conformer.
        assertEquals(1, res.size());
        // methyl hydrogens 3, 4, 5 on C0: staggered against the O
        for (int h = 3; h <= 5; h++) {
            double t = Math.abs(torsion(c, h, 0, 1, 2));
            // Each methyl H must lie within 5 degrees of 60 or 180 relative to the O.
            assertTrue("H" + h + " torsion " + t, Math.abs(t - 60) < 5 || Math.abs(t - 180) < 5);
        }
    }

    @Test
    public void cyclohexaneIsAChair() throws Exception {
        Molecule m = mol("C C C C C C", "0-1 1-2 2-3 3-4 4-5 5-0");
        build(m, "");
        double[][] c = coords(m);
        assertGoodGeometry(m, c);
        for (int i = 0; i < 6; i++) {
            double t = torsion(c, i, (i + 1) % 6, (i + 2) % 6, (i + 3) % 6);
            double next = torsion(c, (i + 1) % 6, (i + 2) % 6, (i + 3) % 6, (i + 4) % 6);
            // Each ring torsion is near 55 degrees in size, within 10.
            assertEquals(55, Math.abs(t), 10);
            // Neighbouring torsions have opposite signs, as in a chair (+55, -55, ...).
            assertTrue("alternating torsions", t * next < 0);
        }
    }

    @Test
    public void cisAndTransButeneKeepTheirDoubleBondGeometry() throws Exception {
        // cis drawn in 2D, trans given by the bond flag in 0D
        Molecule cis = mol("C C C C", "0-1 1=2 2-3", new double[] {-1.3, 0.75, -0.65, 0, 0.65, 0, 1.3, 0.75});
        // C0 at (-1.3, 0.75) and C3 at (1.3, 0.75) lie on the same side of the C1=C2 line y = 0,
        // so the drawing is already cis before the build.
        assertEquals(MolBond.CIS, cis.getBond(1).calcStereo2());
        build(cis, "");
        assertGoodGeometry(cis, coords(cis));
        assertEquals(MolBond.CIS, cis.getBond(1).calcStereo2());
        // Here trans comes only from the "t" flag, since there are no coordinates.
        Molecule trans = mol("C C C C", "0-1 1=2t 2-3");
        build(trans, "");
        assertGoodGeometry(trans, coords(trans));
        assertEquals(MolBond.TRANS, trans.getBond(1).calcStereo2());
    }

    @Test
    public void stereocentreKeepsItsParity() throws Exception {
        // Both stored parities, 1 and 2, are built, and each must be kept.
        for (int parity = 1; parity <= 2; parity++) {
            Molecule m = mol("C C@" + parity + " O C C", "0-1 1-2 1-3 3-4");
            build(m, "");
            assertGoodGeometry(m, coords(m));
            assertEquals(parity, m.getParity(1));
        }
    }

    @Test
    public void fusedAromaticRingsArePlanar() throws Exception {
        // naphthalene
        Molecule m = mol("C C C C C C C C C C", "0=1 1-2 2=3 3-4 4=5 5-0 4-6 6=7 7-8 8=9 9-3");
        build(m, "");
        double[][] c = coords(m);
        assertGoodGeometry(m, c);
        // The normal of the plane through atoms 0 and 1 of one ring and atom 7 of the other.
        double[] n = cross(sub(c[1], c[0]), sub(c[7], c[0]));
        double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        for (int i = 0; i < c.length; i++) {
            double[] v = sub(c[i], c[0]);
            // v·n / |n| is each atom's signed distance from that plane; every atom, hydrogens
            // included, must lie within 0.05 A.
            assertEquals("atom " + i + " off the plane", 0, (v[0] * n[0] + v[1] * n[1] + v[2] * n[2]) / len, 0.05);
        }
    }

    @Test
    public void strainedCageIsClosed() throws Exception {
        // cubane: every ring closure is off the ideal angles and needs the refinement
        Molecule m = mol("C C C C C C C C", "0-1 1-2 2-3 3-0 4-5 5-6 6-7 7-4 0-4 1-5 2-6 3-7");
        build(m, "");
        assertGoodGeometry(m, coords(m));
    }

    @Test
    public void conformerAnalysisGivesDistinctConformersWithEnergies() throws Exception {
        // pentane
        Molecule m = mol("C C C C C", "0-1 1-2 2-3 3-4");
        MultipleConformerResult res = build(m, "S{conformers}");
        // The pentane search must return at least three conformers.
        assertTrue("conformers: " + res.size(), res.size() >= 3);
        double[][][] cs = res.getCoordinates();
        for (int k = 0; k < cs.length; k++) {
            assertGoodGeometry(m, cs[k]);
            // Conformers come in order of rising energy.
            assertTrue(k == 0 || res.getEnergy(k) >= res.getEnergy(k - 1));
            for (int l = 0; l < k; l++) {
                double d1 = Math.abs(torsion(cs[k], 0, 1, 2, 3) - torsion(cs[l], 0, 1, 2, 3));
                double d2 = Math.abs(torsion(cs[k], 1, 2, 3, 4) - torsion(cs[l], 1, 2, 3, 4));
                // Two conformers count as the same unless one of the two backbone torsions differs
                // by more than 30 degrees.
                assertTrue("conformers " + l + " and " + k + " are the same", d1 > 30 || d2 > 30);
            }
        }
        // the lowest is all anti
        assertEquals(180, Math.abs(torsion(cs[0], 0, 1, 2, 3)), 15);
        // The lowest conformer has both backbone torsions within 15 degrees of anti.
        assertEquals(180, Math.abs(torsion(cs[0], 1, 2, 3, 4)), 15);
        // The highest conformer lies more than 0.3 above the lowest in energy.
        assertTrue(res.getEnergy(cs.length - 1) > res.getEnergy(0) + 0.3);
    }

    private static double[] sub(double[] a, double[] b) {
        // Difference a - b, coordinate by coordinate.
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] cross(double[] a, double[] b) {
        // Cross product a × b, used here for the normal of the ring plane.
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
