/*
 * Builds (E)-pent-3-en-2-ol in 3D, reads stereo criteria from it through StereoCriteriaList, and
 * checks them on its own coordinates and on an x-mirrored copy. With implicit hydrogens, parity at
 * C2 and the trans double bond give two criteria; with explicit hydrogens there are five. The last
 * test drops C2's hydrogen, lets the phantom list place a substitute, and checks that the criteria
 * then hold for both the original and the mirrored frame.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Stereo requirements read from a 3D molecule, checked on its own and on mirrored coordinates. */
public class StereoCriteriaListTest {

    /** (E)-pent-3-en-2-ol, heavy atoms: C1 0, C2 1 (stereocentre), O 2, C3 3, C4 4, C5 5; bond 3=4 */
    private static Molecule pentenol() {
        // C2 sits at the origin with C1, O and C3 on alternating corners of a cube, a tetrahedral
        // arrangement.
        double[][] x = {{0.8891, -0.8891, -0.8891}, {0, 0, 0}, {-0.8256, 0.8256, -0.8256}, {0.8660, 0.8660, 0.8660},
            {2.0734, 0.4323, 1.2529}, {2.9395, 1.2983, 2.1189}};
        int[] atno = {6, 6, 8, 6, 6, 6};
        Molecule m = new Molecule();
        for (int i = 0; i < x.length; i++) {
            MolAtom a = new MolAtom(atno[i]);
            a.setXYZ(x[i][0], x[i][1], x[i][2]);
            m.add(a);
        }
        int[][] bonds = {{0, 1, 1}, {1, 2, 1}, {1, 3, 1}, {3, 4, 2}, {4, 5, 1}};
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), b[2]));
        }
        m.setDim(3);
        return m;
    }

    private static StereoCriteriaList criteria(Molecule m) {
        SelectionMolecule sel = new SelectionMolecule();
        // The criteria are read from a SelectionMolecule copy; an empty option string gives
        // default clean settings.
        m.clonecopy(sel);
        return new StereoCriteriaList(sel, new CleanSettings(TextUtils.tokenizeOptions("", null)), null, null, null);
    }

    private static double[][] coords(Molecule m, boolean mirror) {
        double[][] c = new double[m.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            // Negating x mirrors through the yz plane; this inverts the C2 stereocentre but keeps
            // the double bond trans, so the mirror fails on parity.
            c[i] = new double[] {mirror ? -a.getX() : a.getX(), a.getY(), a.getZ()};
        }
        return c;
    }

    @Test
    public void metByOwnCoordinatesNotByMirrorImage() {
        Molecule m = pentenol();
        StereoCriteriaList list = criteria(m);
        assertEquals(2, list.getSize());
        assertTrue(list.hasTrans());
        assertTrue(list.checkStereo(coords(m, false)));
        assertFalse(list.checkStereo(coords(m, true)));
    }

    @Test
    public void explicitHydrogenLigandAgreesWithParity() {
        Molecule m = pentenol();
        m.hydrogenize(true);
        StereoCriteriaList list = criteria(m);
        // parity, and cis/trans for each of the four ligand pairs of the double bond
        assertEquals(5, list.getSize());
        assertTrue(list.checkStereo(coords(m, false)));
        assertFalse(list.checkStereo(coords(m, true)));
    }

    @Test
    public void phantomForUnplacedHydrogenTakesTheRequiredSide() {
        Molecule m = pentenol();
        m.hydrogenize(true);
        StereoCriteriaList list = criteria(m);
        int h = -1;
        for (int k = 0; k < m.getAtomCount(); k++) {
            // Picks the hydrogen whose first bond names C2 as atom1; if several qualify the last
            // one is kept, and h stays -1 if none does.
            if (m.getAtom(k).getAtno() == 1 && m.getAtom(k).getBond(0).getAtom1() == m.getAtom(1)) {
                h = k;
            }
        }
        // Every atom index except h, in ascending order.
        int[] placed = new int[m.getAtomCount() - 1];
        for (int k = 0, n = 0; k < m.getAtomCount(); k++) {
            if (k != h) {
                placed[n++] = k;
            }
        }
        StereoCriteriaList.PhantomAtomList phantoms = list.constructPhantomAtomList(placed);
        for (boolean mirror : new boolean[] {false, true}) {
            double[][] all = coords(m, mirror);
            double[][] sub = new double[placed.length][];
            for (int k = 0; k < placed.length; k++) {
                sub[k] = all[placed[k]];
            }
            // The result holds the placed coordinates first and the phantom at the end, hence the
            // length check.
            double[][] ext = phantoms.getExtendedCoordinates(sub);
            assertEquals(placed.length + 1, ext.length);
            // The phantom goes back to h's index so the array follows the molecule's numbering
            // again.
            all[h] = ext[placed.length];
            // Both frames pass: the phantom is put on whatever side the parity needs, even after
            // mirroring.
            assertTrue(list.checkStereo(all));
        }
    }
}
