/*
 * Builds a force field over a molecule whose components report coordinate gradients rather than
 * energies, so each bond, angle, dihedral and inversion can hand back its row of the B matrix. The
 * constructor lets the base class build components through the create overrides below, which
 * return the nested BMatrix subclasses, then sorts those components by type into four arrays.
 * Callers take the typed arrays from the getters and call getBMatrixRow on each element. That call
 * clears the gradient, runs calcFF and copies three gradient entries per atom into a fixed-size
 * row. calcBondGeom refreshes bond geometry on its own.
 */
package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

/**
 * Force field whose components give the B matrix rows of the internal coordinates.
 *
 * @see ForceField
 */
public class BMatrix extends ForceField {

    /**
     * Components from ffComp split by type; the constructor fills them once, in ffComp order, and
     * they are never resized.
     */
    FFBond[] bonds;
    FFAngle[] angles;
    FFInversion[] inversions;
    FFDihedral[] dihedrals;

    /**
     * An internal coordinate that can give its row of the B matrix.
     */
    public interface InternalCoordinate {

        /**
         * Returns the row of the B matrix corresponding to the internal coordinate.
         * @return the appropriate row of the B matrix.
         */
        public double[] getBMatrixRow();
        
    }

    /**
     * Constructs a BMatrix from the given molecule.
     * The ForceField is setup with wishDerivates==true.
     * 
     * @param mol the molecule
     */
    public BMatrix(Molecule mol) {

        super(mol, true, -1.);
        wishDerivates = true;

        // init() must run before the counting below, because both loops read ffComp afterwards.
        init();

        // The first pass only counts each kind so the arrays can be sized exactly; components of
        // any other class are skipped in both passes.
        int nBond = 0;
        int nAngle = 0;
        int nDih = 0;
        int nInv = 0;

        // Count components
        for (int i = 0; i < ffComp.size(); i++) {
            Object o = ffComp.get(i);
            if (o instanceof FFBond) {
                nBond++;
            } else if (o instanceof FFAngle) {
                nAngle++;
            } else if (o instanceof FFDihedral) {
                nDih++;
            } else if (o instanceof FFInversion) {
                nInv++;
            }
        }

        bonds = new FFBond[nBond];
        angles = new FFAngle[nAngle];
        dihedrals = new FFDihedral[nDih];
        inversions = new FFInversion[nInv];

        // The counters are reset to serve as write indices, and the second pass tests instanceof
        // in the same order as the first, so each array fills exactly to its counted length.
        nBond = nAngle = nDih = nInv = 0;

        for (int i = 0; i < ffComp.size(); i++) {
            Object current = ffComp.get(i);
            if (current instanceof FFBond) {
                FFBond bond = (FFBond) ffComp.get(i);
                bonds[nBond++] = bond;
            } else if (current instanceof FFAngle) {
                FFAngle angle = (FFAngle) ffComp.get(i);
                angles[nAngle++] = angle;
            } else if (current instanceof FFDihedral) {
                FFDihedral dih = (FFDihedral) ffComp.get(i);
                dihedrals[nDih++] = dih;
            } else if (current instanceof FFInversion) {
                FFInversion inv = (FFInversion) ffComp.get(i);
                inversions[nInv++] = inv;
            }
        }
    }

    protected FFAtom createFFAtom(int i) {
        return new FFAtom(i);
    }

    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int pos, int bond) {
        return new BMatrixBond(a1, a2, bond);
    }

    protected FFLongRange createFFLongRange() {
        return new BMatrixLongRange();
    }

    protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException {
        return new BMatrixAngle(b1, b2);
    }

    protected FFDihedral createFFDihedral(FFAngle ang1, FFAngle ang2) throws FFComponentException {
        return new BMatrixDihedral(ang1, ang2);
    }

    /**
     * Overrides the base step with no action, so no factor is computed for dihedrals here.
     */
    protected void calcFactorForDihedral(FFDihedral dih) {
        /* EMPTY */
    }

    protected FFInversion createFFInversion(FFAngle ang2, FFAngle ang1, FFAngle ang3) throws FFComponentException {
        return new BMatrixInversion(ang2, ang1, ang3);
    }

    public class BMatrixBond extends FFBond implements InternalCoordinate {

        /**
         * A reused buffer of 2 atoms times 3 entries. getBMatrixRow returns this same array on
         * every call, so a caller that keeps a row must copy it before asking again.
         */
        double[] row = new double[6];

        public BMatrixBond(FFAtom a1, FFAtom b1, int seqInMol) {
            super(a1, b1, 1, seqInMol, false);
        }

        protected void calc_E_dE() {
            energyDerivative = 1.0; // We need only the gradients.
        }

        /**
         * Zeroing first leaves only what this calcFF call writes into gradient, rather than values
         * left from an earlier call on any component.
         */
        public double[] getBMatrixRow() {
            // Find out gradients corresponding to THIS coordinate.
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }

            calcFF(); // Get gradients
            // Atom a1's three entries, starting at its getPos index, fill row[0..2], and a2's fill
            // row[3..5]; for example, getPos 6 copies gradient[6..8].
            copyBlock(gradient, row, a1.getPos(), 0, 3);
            copyBlock(gradient, row, a2.getPos(), 3, 3);
            return row;
        }
    }

    public class BMatrixAngle extends FFAngle implements InternalCoordinate {

        /**
         * Three atoms times three entries, with the same reuse rule as the bond row.
         */
        double[] row = new double[9];

        public BMatrixAngle(FFBond b1, FFBond b2) throws FFComponentException {
            super(b1, b2);
        }

        protected void calc_E_dE() {
            energyDerivative = 1.0; // We need only the gradients.
        }

        public double[] getBMatrixRow() {
            // Find out gradients corresponding to THIS coordinate.
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }


            calcFF();

            copyBlock(gradient, row, getA1().getPos(), 0, 3);
            copyBlock(gradient, row, getA2().getPos(), 3, 3);
            copyBlock(gradient, row, getA3().getPos(), 6, 3);

            return row;
        }

        public double getEqulibriumAngle() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    public class BMatrixDihedral extends FFDihedral implements InternalCoordinate {

        /**
         * Four atoms and 12 entries, filled in getA1 to getA4 order.
         */
        double[] row = new double[12];

        public BMatrixDihedral(FFAngle ang1, FFAngle ang2) throws FFComponentException {
            super(ang1, ang2);
        }

        protected void calc_E_dE() {
            energyDerivative = 1.0; // We need only the gradients.
        }

        public double[] getBMatrixRow() {
            // Find out gradients corresponding to THIS coordinate.
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }

            calcFF();

            copyBlock(gradient, row, getA1().getPos(), 0, 3);
            copyBlock(gradient, row, getA2().getPos(), 3, 3);
            copyBlock(gradient, row, getA3().getPos(), 6, 3);
            copyBlock(gradient, row, getA4().getPos(), 9, 3);
            return row;
        }
    }

    public class BMatrixInversion extends FFInversion implements InternalCoordinate {

        /**
         * Four atoms and 12 entries, filled in getA1 to getA4 order, as for dihedrals.
         */
        double[] row = new double[12];

        public BMatrixInversion(FFAngle main1, FFAngle inv1, FFAngle inv2) throws FFComponentException {
            super(main1, inv1, inv2);
        }

        protected void calc_E_dE() {
            energyDerivative = 1.0; // We need only the gradients.
        }

        public double[] getBMatrixRow() {
            // Find out gradients corresponding to THIS coordinate.
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }


            calcFF();

            copyBlock(gradient, row, getA1().getPos(), 0, 3);
            copyBlock(gradient, row, getA2().getPos(), 3, 3);
            copyBlock(gradient, row, getA3().getPos(), 6, 3);
            copyBlock(gradient, row, getA4().getPos(), 9, 3);

            return row;
        }
    }

    public class BMatrixLongRange extends FFLongRange implements InternalCoordinate {

        /**
         * Two atoms and 6 entries, taken from a1 then a2.
         */
        double[] row = new double[6];

        public BMatrixLongRange() {
            super();
        }

        protected void calc_E_dE() {
            energyDerivative = 1.0; // Actually we need the gradients only.
        }

        public double[] getBMatrixRow() {
            // Find out gradients corresponding to THIS coordinate.
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }

            calcFF();

            copyBlock(gradient, row, a1.getPos(), 0, 3);
            copyBlock(gradient, row, a2.getPos(), 3, 3);

            return row;
        }
    }

    /**
     * Each angle is flushed before it is handed out. The returned array is new but holds the same
     * component objects, and the cast relies on createFFAngle returning BMatrixAngle.
     */
    public BMatrixAngle[] getAngles() {
        BMatrixAngle[] retval = new BMatrixAngle[angles.length];

        for (int i = 0; i < retval.length; i++) {
            angles[i].flush();
            retval[i] = (BMatrixAngle) angles[i];
        }

        return retval;
    }

    /**
     * Rejects every atom pair, so no van der Waals pairing is accepted in this force field.
     */
    @Override
    protected boolean acceptVDWBetween(int a1, int a2) {
        return false;
    }

    public BMatrixBond[] getBonds() {
        BMatrixBond[] retval = new BMatrixBond[bonds.length];

        for (int i = 0; i < retval.length; i++) {
            // The cast relies on createFFBond returning BMatrixBond; a component of any other
            // FFBond class would throw ClassCastException.
            retval[i] = (BMatrixBond) bonds[i];
        }

        return retval;
    }

    public BMatrixDihedral[] getDihedrals() {
        BMatrixDihedral[] retval = new BMatrixDihedral[dihedrals.length];

        for (int i = 0; i < retval.length; i++) {
            retval[i] = (BMatrixDihedral) dihedrals[i];
        }

        return retval;
    }

    public BMatrixInversion[] getInversions() {
        BMatrixInversion[] retval = new BMatrixInversion[inversions.length];

        for (int i = 0; i < retval.length; i++) {
            retval[i] = (BMatrixInversion) inversions[i];
        }

        return retval;
    }

    public BMatrixLongRange[] getLongRange() {
        throw new UnsupportedOperationException("Not yet implemeted");
    }

    /**
     * Copies cnt consecutive entries from src[srcpos] to dst[dstpos]; with cnt 3, srcpos 9 and
     * dstpos 3, gradient[9..11] land in row[3..5]. An index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void copyBlock(double[] src, double[] dst, int srcpos, int dstpos, int cnt) {
        for (int i = 0; i < cnt; i++) {
            dst[dstpos + i] = src[srcpos + i];
        }
    }

    /**
     * Flushes and recomputes geometry for each bond in stored order; angles, dihedrals and
     * inversions are not touched.
     */
    public void calcBondGeom() {
        for (int i = 0; i < bonds.length; i++) {
            bonds[i].flush();
            bonds[i].calcGeom();
        }
    }

    public double getEqulibriumBondLength(int a, int b) {
        throw new UnsupportedOperationException("Not supported yet.");
    }



}
