/*
 * Tests the internal coordinates built for the TestMolecules models. The first test compares each
 * coordinate's analytic B-matrix row, the derivatives of its value with respect to its atoms'
 * Cartesian coordinates, with central differences. It covers every type the system produces, plus
 * an improper and a weighted combination of three coordinates. The other tests count the
 * coordinates getCoolInternals selects for the chain and for cyclopropane, and check them against
 * the ring and linear-bend rules.
 */
package beldetia.marvin.modelling.linalg.internals;

import static org.junit.Assert.*;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class InternalCoordinateSystemTest {

    @Test
    public void analyticBMatrixRowsEqualCentralDifferences() {
        InternalCoordinateSystem ics = new InternalCoordinateSystem(TestMolecules.chain());
        ics.setCosAngleEnabled(true);
        List<InternalCoordinate> all = new ArrayList<InternalCoordinate>();
        for (InternalCoordinate ic : ics.getInternalCoordinates()) {
            all.add(ic);
        }
        double[] x = all.get(0).getCartesianCoordinates();
        all.add(Internals.InternalCoordinateType.Improper.create(x, new int[] { 0, 1, 2, 4 }));
        all.add(new Internals.GeneralCombinedInternal(x,
                new InternalCoordinate[] { all.get(8), all.get(9), ics.getInternalsForType(Internals.INTERNALTYPE_DIHEDRAL)[0] },
                new double[] { 0.5, -0.7, 1.1 }));

        TreeSet<Integer> types = new TreeSet<Integer>();
        for (InternalCoordinate ic : all) {
            types.add(ic.getType());
            double[] analytic = ic.getBMatrixLine().getLineArray().clone();
            int[] atoms = ic.getAtomIndeces();
            // Analytic entries come three per atom in the order of getAtomIndeces, while x is
            // indexed by atom number: hence 3*i+c in the row against 3*atoms[i]+c in x.
            for (int i = 0; i < atoms.length; i++) {
                for (int c = 0; c < 3; c++) {
                    int k = 3 * atoms[i] + c;
                    double x0 = x[k];
                    // Central difference (f(x+h) - f(x-h)) / 2h with h = 1e-6; the entry is reset
                    // to x0 so the next coordinate sees the original geometry.
                    x[k] = x0 + 1e-6;
                    double plus = ic.getValue();
                    x[k] = x0 - 1e-6;
                    double minus = ic.getValue();
                    x[k] = x0;
                    double numeric = ic.checkValueChange(plus - minus) / 2e-6;
                    assertEquals(ic + " atom " + atoms[i] + " coord " + c, numeric, analytic[3 * i + c], 1e-6);
                }
            }
        }
        // The type codes seen by the loop, pinning which coordinate types the check actually
        // covered.
        assertEquals("[1, 2, 3, 4, 5, 6, 8, 9, 10]", types.toString());
    }

    @Test
    public void coolInternalsAreBondsAndIndependentAngles() {
        Molecule m = TestMolecules.chain();
        InternalCoordinate[] cool = InternalCoordinateSystem.getCoolInternals(m, Math.toRadians(175));
        int bonds = 0;
        int linearBends = 0;
        for (InternalCoordinate ic : cool) {
            bonds += ic.getType() == Internals.INTERNALTYPE_BONDLENGTH ? 1 : 0;
            // Atoms 1-4-5 are collinear in chain(), and two linear-bend coordinates are expected
            // for them.
            linearBends += ic.getType() >= Internals.INTERNALTYPE_LINEARBEND_I ? 1 : 0;
        }
        // 8 bonds; 5 of the 6 angles at C0, 3 at C1, 1 at O2; 2 linear bends at C4
        assertEquals(8, bonds);
        assertEquals(2, linearBends);
        // 8 bonds + 9 angles + 2 linear bends = 19, and a B-matrix rank of 19 shows that none is a
        // combination of the others.
        assertEquals(19, cool.length);
        assertEquals(19, TestMolecules.rank(cool, 3 * m.getAtomCount()));
    }

    @Test
    public void coolInternalsAtRingAtomsTakeOnlyRingToSubstituentAngles() {
        InternalCoordinate[] cool = InternalCoordinateSystem.getCoolInternals(TestMolecules.cyclopropane(), Math.toRadians(175));
        int angles = 0;
        for (InternalCoordinate ic : cool) {
            if (ic.getType() == Internals.INTERNALTYPE_BONDANGLE) {
                int[] a = ic.getAtomIndeces();
                // Atoms 0 to 2 are the ring carbons; exactly one end of each selected angle is in
                // the ring, so C-C-C and H-C-H angles are excluded.
                assertTrue(ic.toString(), (a[0] < 3) != (a[2] < 3));
                angles++;
            }
        }
        // Two ring neighbours times two hydrogens gives four angles per carbon, times three
        // carbons: 12.
        assertEquals(12, angles);
    }
}
