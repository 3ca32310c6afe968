/*
 * Models the internal coordinates of a molecular geometry: bond lengths, bond angles and their
 * cosines, dihedrals, out-of-plane angles, linear bends, single Cartesian components and weighted
 * sums of other coordinates. Each kind reads a flat coordinate array holding three doubles (x, y,
 * z) per atom, so atom i sits at offsets 3i to 3i+2. Each offers getValue for the current value
 * and fillBMatrixLine for the first derivatives of that value with respect to each listed atom's
 * x, y and z, in the order of its atom indices. getBMatrixLine refills and returns the one
 * BMatrixLine each object keeps, so its contents change on every call. The improper dihedral, the
 * two linear bends and GeneralCombinedInternal compute both value and derivatives from component
 * coordinates, weighting them and mapping each component's atoms back onto their own atom order;
 * the enum builds any non-Cartesian kind, and the static helpers at the end supply shared bond
 * vectors and cross products.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.linalg.JLinAlg;

import java.util.Vector;

/**
 * Holds the integer type codes each coordinate kind stores through setType, the factory enum, one
 * nested class per kind, and the vector helpers those classes call.
 */
public class Internals {

    /**
     * Placeholder code set by the protected InternalCartesian constructor;
     * InternalCartesian.setType refuses it and fillBMatrixLine throws while it is set, so such an
     * object has no derivative line until a valid axis code replaces it.
     */
    public static final int INTERNALTYPE_CARTESIAN = 0;
    /**
     * The three axis codes must stay consecutive (17, 18 and 19): InternalCartesian subtracts
     * INTERNALTYPE_CARTESIAN_X to get the offset 0, 1 or 2 within an atom's x, y, z triple, so
     * CARTESIAN_Z gives 19 - 17 = 2.
     */
    public static final int INTERNALTYPE_CARTESIAN_X = 3 * 5 + 2;
    public static final int INTERNALTYPE_CARTESIAN_Y = 3 * 5 + 3;
    public static final int INTERNALTYPE_CARTESIAN_Z = 3 * 5 + 4;
    /**
     * Codes 1 to 6 and 8 to 10 are each stored by the constructor of one coordinate class below;
     * the improper dihedral, the linear bends and the combined class pass theirs through an
     * overridden setType that only forwards to the superclass.
     */
    public static final int INTERNALTYPE_BONDLENGTH = 1;
    public static final int INTERNALTYPE_BONDANGLE = 2;
    public static final int INTERNALTYPE_DIHEDRAL = 3;
    public static final int INTERNALTYPE_OUTOFPLANE = 4;
    public static final int INTERNALTYPE_IMPROPERDIHEDRAL = 5;
    public static final int INTERNALTYPE_COSANGLE = 6;
    public static final int INTERNALTYPE_COMBINED = 8;
    public static final int INTERNALTYPE_LINEARBEND_I = 9;
    public static final int INTERNALTYPE_LINEARBEND_II = 10;

    /**
     * Factory with one constant per non-Cartesian kind; each constant overrides create to call the
     * matching constructor, and the classes' getName methods return these constant names, so
     * renaming a constant changes the names the coordinates report.
     */
    public static enum InternalCoordinateType {


        BondLength(){
            @Override
            public InternalBondLength create(double[] coords, int[] atomSet) {
                return new InternalBondLength(coords, atomSet);
            }
        },
        BondAngle(){
            @Override
            public InternalBondAngle create(double[] coords, int[] atomSet) {
                return new InternalBondAngle(coords, atomSet);
            }
        },
        Dihedral(){
            @Override
            public InternalDihedralAngle create(double[] coords, int[] atomSet) {
                return new InternalDihedralAngle(coords, atomSet);
            }
        },
        OutOfPlane(){
            @Override
            public InternalOutOfPlaneAngle create(double[] coords, int[] atomSet) {
                return new InternalOutOfPlaneAngle(coords, atomSet);
            }
        },
        Improper(){
            @Override
            public InternalImproperDihedral create(double[] coords, int[] atomSet) {
                return new InternalImproperDihedral(coords, atomSet);
            }
        },
        CosAngle(){
            @Override
            public InternalCosAngle create(double[] coords, int[] atomSet) {
                return new InternalCosAngle(coords, atomSet);
            }
        },
        Combination(){
            @Override
            public GeneralCombinedInternal create(double[] coords, int[] atomSet) {
                return new GeneralCombinedInternal(coords, atomSet);
            }
        },
        LinearBend1(){
            @Override
            public InternalLinearBendI create(double[] coords, int[] atomSet) {
                return new InternalLinearBendI(coords, atomSet);
            }
        },
        LinearBend2(){
            @Override
            public InternalLinearBendII create(double[] coords, int[] atomSet) {
                return new InternalLinearBendII(coords, atomSet);
            }
        };

        /**
         * The atom set must have as many entries as the kind reads: two for BondLength, three for
         * BondAngle and CosAngle, four for Dihedral, OutOfPlane, Improper and both linear bends;
         * Combination yields a combination that still needs components added.
         */
        public abstract InternalCoordinate create(double[] coords, int[] atomSet);

    }



    

    /**
     * Coordinate equal to one Cartesian component (x, y or z) of one atom; its derivative line is
     * a unit vector over that atom's three entries.
     */
    public static class InternalCartesian extends InternalCoordinate{
        /**
         * work for Cartesians with atomIndeces.length == 1
         * is to be set by setType(int)
         * @param cartesianCoordinates
         * @param atomIndeces
         */
        protected InternalCartesian(double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            // super.setType is called directly because this class's own setType override would
            // reject INTERNALTYPE_CARTESIAN with an exception.
            super.setType(INTERNALTYPE_CARTESIAN);
            // Three entries for the one atom's x, y and z, whatever the index array's length; an
            // axis code must be set through setType before fillBMatrixLine or getValue give a
            // usable result.
            bMatLine = new BMatrixLine(atomIndeces, new double[3]);
        }

        public InternalCartesian(double[] coordinates, int atomIndex, int coord){
            // The superclass gets no indices here; the one-element index array is set right after,
            // and the same array is handed to the BMatrixLine, so the line and the coordinate list
            // the same atom.
            super(coordinates, null);
            int[] indxs = new int[]{atomIndex};
            setIndeces(indxs);
            // coord must be INTERNALTYPE_CARTESIAN_X, _Y or _Z, otherwise setType throws
            // UnsupportedOperationException and construction fails.
            setType(coord);
            bMatLine = new BMatrixLine(indxs, new double[3]);
        }


        /**
         * Accepts only the three axis codes; any other value, including INTERNALTYPE_CARTESIAN,
         * throws UnsupportedOperationException before super.setType runs, so the stored type stays
         * as it was.
         */
        @Override
        public void setType(int type){
            if( !(type == Internals.INTERNALTYPE_CARTESIAN_X || type == Internals.INTERNALTYPE_CARTESIAN_Y || type == Internals.INTERNALTYPE_CARTESIAN_Z) )
                throw new  UnsupportedOperationException("Invalid coordinate type.");
            else{
                super.setType(type);
            }
        }

        /**
         * Writes a one-hot line: the entry at the axis offset becomes 1.0 and every other entry
         * 0.0, since moving the atom along that axis changes the value one for one. Example:
         * CARTESIAN_Y gives offset 18 - 17 = 1 and the line (0, 1, 0).
         */
        @Override
        public double[] fillBMatrixLine(double[] targetArray) {
            // A placeholder-typed object has no axis; without this check the offset would be -17,
            // no entry would match it and an all-zero line would come back silently.
            if(getType() == INTERNALTYPE_CARTESIAN)
                throw new UnsupportedOperationException("Invalid coordinate type");
            int index = getType() - Internals.INTERNALTYPE_CARTESIAN_X;
            // Every entry of targetArray is overwritten, so no clearing is needed first; for a
            // three-entry array exactly one entry ends as 1.0.
            for (int i = 0; i < targetArray.length; i++) {
                targetArray[i] = 0.0d;
                if(i == index){
                    targetArray[index] = 1.0d;
                }
            }
            return targetArray;
        }

        @Override
        public double getValue() {
            // Reads the coordinate straight from the array at 3 * atom + offset; for example atom
            // 4 with CARTESIAN_Z reads index 4 * 3 + 2 = 14.
            int index = getType() - Internals.INTERNALTYPE_CARTESIAN_X;
            return getCartesianCoordinates()[getAtomIndeces()[0]*3 + index];
        }

        @Override
        public BMatrixLine getBMatrixLine() {
           // The stored line was built with three entries, which fillBMatrixLine overwrites in
           // place.
           fillBMatrixLine(bMatLine.lineElements);
           return bMatLine;
        }
        
        @Override
        public String getName(){
            // Appends the axis offset, giving Cartesian0, Cartesian1 or Cartesian2 for x, y and z.
            return "Cartesian" + (getType() - Internals.INTERNALTYPE_CARTESIAN_X);
        }

    }

    /**
     * Distance between two atoms, with a derivative line of six entries, three per atom.
     */
    public static class InternalBondLength extends InternalCoordinate {

        public InternalBondLength( double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            setType(Internals.INTERNALTYPE_BONDLENGTH);
            // atomIndeces needs at least two entries, since getValue and fillBMatrixLine read
            // indices 0 and 1.
            bMatLine = new BMatrixLine(atomIndeces, new double[atomIndeces.length*3]);
        }


        /**
         * The derivative of a distance with respect to one end is the unit vector along the bond,
         * and moving both atoms together leaves the distance unchanged, so the two triples are
         * equal and opposite. Example: atoms at (0, 0, 0) and (2, 0, 0) give 1 and -1 in the two x
         * entries and zeros elsewhere.
         */
        @Override
        public double[] fillBMatrixLine(double[] targetBMatArray) {
            // Clearing matters because the next two steps add into and subtract from the entries
            // already in targetArray rather than overwrite them.
            JLinAlg.VectClear(targetBMatArray);
            //Get the unit bond vector
             double[] unitBond = JLinAlg.VectUnit(3, JLinAlg.vectSubtract(3,
                                getCartesianCoordinates(), getAtomIndeces()[0]*3,
                                getCartesianCoordinates(), getAtomIndeces()[1]*3),
                                0, null);
             //The second atom's gradient is the negative of this
            JLinAlg.VectAdd(3, unitBond, 0, targetBMatArray, 0, targetBMatArray, 0);
            // Entries 3 to 5 become zero minus the unit vector, so the two triples always sum to
            // zero.
            JLinAlg.vectSubtract(3, targetBMatArray, 3, unitBond, 0, targetBMatArray, 3);
            return targetBMatArray;
        }

        @Override
        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        /**
         * Length of the difference of the two atoms' positions, never negative; for example 5.0
         * for atoms at (0, 0, 0) and (3, 4, 0).
         */
        @Override
        public double getValue() {
            // a (distance) > 0.0
            return JLinAlg.VLength(JLinAlg.vectSubtract(3,
                                getCartesianCoordinates(), getAtomIndeces()[0]*3,
                                getCartesianCoordinates(), getAtomIndeces()[1]*3));
        }

        @Override
        public String getName() {
            return Internals.InternalCoordinateType.BondLength.toString();
        }




    }

    /**
     * Angle at the middle atom (index 1) between its bonds to atoms 0 and 2, in radians from 0 to
     * pi, with a nine-entry derivative line.
     */
    public static class InternalBondAngle extends InternalCoordinate {

        public InternalBondAngle(double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            setType(Internals.INTERNALTYPE_BONDANGLE);
            bMatLine = new BMatrixLine(atomIndeces, new double[atomIndeces.length*3]);
        }

        /**
         * Each end atom moves the angle fastest perpendicular to its bond within the plane of the
         * three atoms, by 1 over the bond length; the middle atom's triple is minus the sum of the
         * end triples because moving all three atoms together leaves the angle unchanged.
         */
        @Override
        public double[] fillBMatrixLine(double[] targetArray) {
            double[] cart = getCartesianCoordinates();
            double[] b21 = null;
            int idx0 = getAtomIndeces()[0];
            int idx1 = getAtomIndeces()[1];
            int idx2 = getAtomIndeces()[2];
            // Both bond vectors are built with the middle atom as bondVector's first argument, so
            // the two ends are treated alike.
            b21 = bondVector(idx1, idx0, cart, new double[3]);
            double[] b23 = bondVector(idx1, idx2, cart, new double[3]);
            // Unit normal of the plane of the three atoms; for collinear atoms the cross product
            // is zero, unitCrossProduct leaves it zero, and the whole line comes out zero.
            double[] normalt = unitCrossProduct(b21, b23, new double[3]);
            // VDot of a vector with itself, so these hold squared bond lengths; dividing a cross
            // product whose length equals the bond length by them scales each end triple to 1 over
            // its bond length.
            double b21Length = JLinAlg.VDot(b21, b21);
            double b23Length = JLinAlg.VDot(b23, b23);
            //bmat01
            double[] newB01 = crossProduct(b21, normalt, new double[3]);
            targetArray[0] = newB01[0]/b21Length;
            targetArray[1] = newB01[1]/b21Length;
            targetArray[2] = newB01[2]/b21Length;

            //bmat23
            double[] newB23 = crossProduct(normalt, b23, newB01);
            targetArray[6] = newB23[0]/b23Length;
            targetArray[7] = newB23[1]/b23Length;
            targetArray[8] = newB23[2]/b23Length;

            //bmat21
            targetArray[3] = -targetArray[0] - targetArray[6];
            targetArray[4] = -targetArray[1] - targetArray[7];
            targetArray[5] = -targetArray[2] - targetArray[8];
            return targetArray;
        }

        @Override
        public BMatrixLine getBMatrixLine() {

            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        @Override
        public double getValue() {
            double[] coords = getCartesianCoordinates();
            int idx0 = getAtomIndeces()[0];
            int idx1 = getAtomIndeces()[1];
            int idx2 = getAtomIndeces()[2];
            // If an end coincides with the middle atom, unitBondVector returns a zero vector, the
            // dot product is 0 and the result is pi / 2.
            double[] v10 = unitBondVector(idx1, idx0, coords, new double[3]);
            double[] v12 = unitBondVector(idx1, idx2, coords, new double[3]);
            double r = JLinAlg.VDot(v10, v12);
            // a (bond angle), r  [-1.0, 1.0]
            r = Math.max(-1.0, (Math.min(1.0, r)));
            // Example: middle atom at the origin with ends at (1, 0, 0) and (0, 2, 0) gives unit
            // vectors with dot product 0 and an angle of pi / 2.
            return Math.acos(r);
        }

        @Override
        public String getName() {
            return Internals.InternalCoordinateType.BondAngle.toString();
        }

    }

    /**
     * Cosine of the angle at the middle atom between its bonds to atoms 0 and 2, from -1 to 1,
     * with derivatives written out in closed form instead of derived from the angle.
     */
    public static class InternalCosAngle extends InternalCoordinate {

        public InternalCosAngle(double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            setType(Internals.INTERNALTYPE_COSANGLE);
            bMatLine = new BMatrixLine(atomIndeces, new double[atomIndeces.length*3]);
        }

        /**
         * With a = A - vc and b = B - vc, the value is (a · b) / (|a| |b|); each entry below is
         * one fully expanded partial derivative of that, where each long sum inside Math.pow is
         * |a|² or |b|² written out coordinate by coordinate.
         */
        @Override
        public double[] fillBMatrixLine(double[] targetArray) {
            double[] coords = getCartesianCoordinates();
            int idx0 = getAtomIndeces()[0];
            int idx1 = getAtomIndeces()[1];
            int idx2 = getAtomIndeces()[2];
            // A is atom index 0, vc (the vertex) index 1 and B index 2; these nine locals feed
            // every derivative below.
            final double xA = coords[idx0 * 3];
            final double yA = coords[idx0 * 3 + 1];
            final double zA = coords[idx0 * 3 + 2];
            final double xvc = coords[idx1 * 3];
            final double yvc = coords[idx1 * 3 + 1];
            final double zvc = coords[idx1 * 3 + 2];
            final double xB = coords[idx2 * 3];
            final double yB = coords[idx2 * 3 + 1];
            final double zB = coords[idx2 * 3 + 2];
            //Set up variables for the gradient of fdxa/dxa, etc.

            final double gradfaxa = (xB - xvc) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -1.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) * (2.0 * xA - 2.0 * xvc) / 2.0;
            final double gradfayA = (yB - yvc) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -1.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) * (2.0 * yA - 2.0 * yvc) / 2.0;
            final double gradfazA = (zB - zvc) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -1.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) * (2.0 * zA - 2.0 * zvc) / 2.0;

            //Set up variables for fdxvc/dxvc, etc
            final double gradfaxvc = (-xB + 2.0 * xvc - xA) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -1.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) * (-2.0 * xA + 2.0 * xvc) / 2.0 - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -1.5) * (-2.0 * xB + 2.0 * xvc) / 2.0;
            final double gradfayvc = (-yB + 2.0 * yvc - yA) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -1.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) * (-2.0 * yA + 2.0 * yvc) / 2.0 - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -1.5) * (-2.0 * yB + 2.0 * yvc) / 2.0;
            final double gradfazvc = (-zB + 2.0 * zvc - zA) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -1.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) * (-2.0 * zA + 2.0 * zvc) / 2.0 - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -1.5) * (-2.0 * zB + 2.0 * zvc) / 2.0;

            //Set up variables for fdxB/dxB, etc.
            final double gradfaxB = (xA - xvc) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -1.5) * (2.0 * xB - 2.0 * xvc) / 2.0;
            final double gradfayB = (yA - yvc) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -1.5) * (2.0 * yB - 2.0 * yvc) / 2.0;
            final double gradfazB = (zA - zvc) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -0.5) - ((xA - xvc) * (xB - xvc) + (yA - yvc) * (yB - yvc) + (zA - zvc) * (zB - zvc)) * Math.pow(xA * xA - 2.0 * xA * xvc + xvc * xvc + yA * yA - 2.0 * yA * yvc + yvc * yvc + zA * zA - 2.0 * zA * zvc + zvc * zvc, -0.5) * Math.pow(xB * xB - 2.0 * xB * xvc + xvc * xvc + yB * yB - 2.0 * yB * yvc + yvc * yvc + zB * zB - 2.0 * zB * zvc + zvc * zvc, -1.5) * (2.0 * zB - 2.0 * zvc) / 2.0;

            // Triples follow the atom index order: A in entries 0 to 2, vertex in 3 to 5, B in 6
            // to 8.
            targetArray[0] = gradfaxa;
            targetArray[1] = gradfayA;
            targetArray[2] = gradfazA;
            targetArray[3] = gradfaxvc;
            targetArray[4] = gradfayvc;
            targetArray[5] = gradfazvc;
            targetArray[6] = gradfaxB;
            targetArray[7] = gradfayB;
            targetArray[8] = gradfazB;
            return targetArray;
        }

        @Override
        public BMatrixLine getBMatrixLine() {

            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        @Override
        public double getValue() {
            double[] coords = getCartesianCoordinates();
            int idx0 = getAtomIndeces()[0];
            int idx1 = getAtomIndeces()[1];
            int idx2 = getAtomIndeces()[2];
            double[] v10 = unitBondVector(idx1, idx0, coords, new double[3]);
            double[] v12 = unitBondVector(idx1, idx2, coords, new double[3]);
            double r = JLinAlg.VDot(v10, v12);
            // a (bond angle), r  [-1.0, 1.0]
            r = Math.max(-1.0, (Math.min(1.0, r)));
            // Returns the clamped cosine itself, not an angle; for example ends along (1, 0, 0)
            // and (1, 1, 0) from the vertex give about 0.7071.
            return r;
        }

        @Override
        public String getName() {
            return Internals.InternalCoordinateType.CosAngle.toString();
        }
    }

    /**
     * Torsion about the bond between atoms 1 and 2 along the chain 0-1-2-3, in radians from -pi to
     * pi, with a twelve-entry derivative line.
     */
    public static class InternalDihedralAngle extends InternalCoordinate {

        public InternalDihedralAngle( double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            setType(Internals.INTERNALTYPE_DIHEDRAL);
            bMatLine = new BMatrixLine(atomIndeces, new double[atomIndeces.length*3]);
        }



        /**
         * The end atoms' triples lie along the normals of the planes 0-1-2 and 1-2-3, each divided
         * by the squared length of its cross product; the inner atoms' triples are built from
         * those two, so the order of the four blocks below matters.
         */
        @Override
        public double[] fillBMatrixLine(double[] targetArray) {
            double[] cart = getCartesianCoordinates();
            double[] b21 = null, b23 = null;
            int idx0 = getAtomIndeces()[0];
            int idx1 = getAtomIndeces()[1];
            int idx2 = getAtomIndeces()[2];
            int idx3 = getAtomIndeces()[3];
            // Three bond vectors along the chain, 0 to 1, 1 to 2 and 2 to 3, each with the earlier
            // atom as bondVector's first argument.
            b21 = bondVector(idx0, idx1, cart, new double[3]);
            b23 = bondVector(idx1, idx2, cart, new double[3]);
            // The length is saved before the next line, which passes b23 as both input and output
            // of the scaling; later steps divide by this saved length.
            double b23Length = JLinAlg.VLength(b23);
            double[] nB23 = JLinAlg.VectScale(b23, (1.0d/b23Length), b23);
            double[] b34 = bondVector(idx2, idx3, cart, new double[3]);

            //bmat01
            double[] newB = crossProduct(b21, nB23, new double[3]);
            // First atom, entries 0 to 2: the cross product of bond 0-1 with the unit middle bond,
            // scaled by -1 over its own squared length.
            JLinAlg.VectScale(3, newB, 0, -1.0d / JLinAlg.VDot(newB, newB), targetArray, 0);

            //bmat23
            newB = crossProduct(nB23, b34, newB);
            JLinAlg.VectScale(3, newB, 0, 1.0d / JLinAlg.VDot(newB, newB), targetArray, 3*3);

            // bmat12
            JLinAlg.VectScale(3, targetArray, 0, -((b23Length + JLinAlg.VDot(b21, nB23)) / b23Length), targetArray, 3);
            JLinAlg.VectScaleAndAdd(3, targetArray, 3, JLinAlg.VDot(b34, nB23) / b23Length, targetArray, 3*3, targetArray, 3);

            //bmat 21
            targetArray[6] = -targetArray[0] - targetArray[3] - targetArray[9];
            targetArray[7] = -targetArray[1] - targetArray[4] - targetArray[10];
            targetArray[8] = -targetArray[2] - targetArray[5] - targetArray[11];

           return targetArray;
        }

        @Override
        public BMatrixLine getBMatrixLine() {
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        /**
         * Builds unit normals of the planes 0-1-2 and 1-2-3, takes their dot product as the cosine
         * and their cross product dotted with the unit middle bond as the sine, so atan2 recovers
         * the sign as well as the size of the twist.
         */
        @Override
        public double getValue() {
            double[] coords = getCartesianCoordinates();
            int idx0 = getAtomIndeces()[0];
            int idx1 = getAtomIndeces()[1];
            int idx2 = getAtomIndeces()[2];
            int idx3 = getAtomIndeces()[3];
            double[] v10 = bondVector(idx0, idx1, coords, new double[3]);
            double[] v12 = unitBondVector(idx1, idx2, coords, new double[3]);
            double[] v32 = bondVector(idx2, idx3, coords, new double[3]);
            double[] xProd1 = unitCrossProduct(v10, v12, new double[3]);
            double[] xProd2 = unitCrossProduct(v12, v32, new double[3]);
            // x is the cosine of the twist; y is its sine because the cross product of two unit
            // normals both perpendicular to v12 is parallel to v12 with length equal to that sine,
            // and v12 is a unit vector.
            double x = JLinAlg.VDot(xProd1, xProd2);
            double y = JLinAlg.VDot(crossProduct(xProd1, xProd2, new double[3]), v12);

            // a (dihedral angle), r  [-pi, pi]
             x = Math.max(-1.0, (Math.min(1.0, x)));
             y = Math.max(-1.0, (Math.min(1.0, y)));
            // Example: four atoms in one plane with atoms 0 and 3 on the same side of the middle
            // bond give x = 1, y = 0 and an angle of 0; on opposite sides they give x = -1 and an
            // angle of about ±pi.
            return Math.atan2(y, x);
        }

        /**
         * Wraps a change in the dihedral into -pi to pi by adding or subtracting 2 pi until it
         * fits, so a step across the ±pi seam counts the short way round. Example: 3 pi / 2
         * becomes -pi / 2, and 5.0 becomes about -1.283.
         */
        @Override
        public double checkValueChange(double dValue) {
            double result = dValue ;
            double pi = Math.PI;
            final double pi2 = 2.0d * Math.PI;
            //Map the dihedral angle to [-pi to pi]
            while (result > pi) {
                result = result - pi2;
            }

            while (result < -pi) {
                result = result + pi2;
            }
            return result;

        }

        @Override
        public String getName() {
            return Internals.InternalCoordinateType.Dihedral.toString();
        }
    }

    /**
     * Angle between the bond from atom 1 to atom 3 and the plane of atoms 0, 1 and 2, in radians
     * from -pi / 2 to pi / 2, with atom 1 as the shared centre.
     */
    public static class InternalOutOfPlaneAngle extends InternalCoordinate{

        public InternalOutOfPlaneAngle(double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            setType(Internals.INTERNALTYPE_OUTOFPLANE);
            bMatLine = new BMatrixLine(atomIndeces, new double[atomIndeces.length*3]);
        }

        /**
         * Derivatives of asin of the unit bond 1-3 dotted with the unit plane normal: the fourth
         * atom's triple comes first, then atoms 0 and 2 from the sines and cosines of the in-plane
         * and out-of-plane angles, and atom 1 last as minus the sum of the rest.
         */
        @Override
        public double[] fillBMatrixLine(double[] targetArray) {
            double[] cart = getCartesianCoordinates();
            double[] b21 = null, b23 = null;
            int idx0 = getAtomIndeces()[0];
            int idx1 = getAtomIndeces()[1];
            int idx2 = getAtomIndeces()[2];
            int idx3 = getAtomIndeces()[3];
            // Bonds to atoms 0, 2 and 3 all use atom 1 as bondVector's first argument, the same
            // vectors getValue builds.
            b21 = bondVector(idx1, idx0, cart, new double[3]);
            double b21Length = JLinAlg.VLength(b21);
            double[] nB21 = JLinAlg.VectScale(b21, (1.0d/b21Length), new double[3]);
            b23 = bondVector(idx1, idx2, cart, new double[3]);
            double b23Length = JLinAlg.VLength(b23);
            double[] nB23 = JLinAlg.VectScale(b23, (1.0d/b23Length), new double[3]);
            // nALength, taken before the normal is scaled to unit length, equals |b21| |b23| times
            // the sine of the in-plane angle and feeds sF below.
            double[] nA = crossProduct(b21, b23, new double[3]);
            double nALength = JLinAlg.VLength(nA);
            nA = JLinAlg.VectScale(nA, (1.0d / nALength), nA);
            double[] b34 = bondVector(idx1, idx3, cart, new double[3]);
            double b34Length = JLinAlg.VLength(b34);
            // cT holds the unit bond 1-3 dotted with the unit normal, the same quantity getValue
            // passes to asin, so it is the sine of the out-of-plane angle and sT below is its
            // cosine.
            double cT = JLinAlg.VDot(b34, nA)/ b34Length;
            cT = Math.max(-1.0d, Math.min(1.0d, cT));
            // avoid nans if the angle is 90 degrees
            if(cT == 1.0d || cT == -1.0d){
                JLinAlg.VectClear(3*4, targetArray, 0);
                return targetArray;
            }
            //bmat34
            JLinAlg.VectScaleAndAdd(3, nA, 0, -cT / b34Length, b34, 0, targetArray, 3*3);
            double sT = Math.sqrt(1.0d - cT * cT);
            JLinAlg.VectScale(3, targetArray, 3*3, 1.0d/(sT * b34Length), targetArray, 3*3);
            //bmat01
            double sF = nALength / (b21Length * b23Length);
            double cF = JLinAlg.VDot(b21, b23) / (b21Length*b23Length);
            double[] n = crossProduct(b23, b34, new double[3]);
            // Common factor for both in-plane atoms; b23 × b34 for atom 0 and b34 × b21 for atom
            // 2, scaled by it, form their first terms.
            double x = 1.0d /(b21Length*b23Length * b34Length * sT * sF);
            JLinAlg.VectScale(3, n, 0, x, targetArray, 0);
            //1st term
            double[] r = JLinAlg.VectScaleAndAdd(nB21, -cF, nB23, new double[3]);
            //1st + 2nd term
            JLinAlg.VectScaleAndAdd(3, targetArray, 0, -cT / (b21Length * sT  * sF * sF), r, 0, targetArray, 0);
            //bmat 23
            n = crossProduct(b34, b21, new double[3]);
            JLinAlg.VectScale(3, n, 0, x, targetArray, 3*2);
            //1st + 2nd term
            r = JLinAlg.VectScaleAndAdd(nB23, -cF, nB21, new double[3]);
            JLinAlg.VectScaleAndAdd(3, targetArray, 3*2, -cT / (b23Length * sT  * sF * sF), r, 0, targetArray, 3*2);
            //21
            targetArray[3] = -targetArray[0] - targetArray[3*2] - targetArray[3*3];
            targetArray[4] = -targetArray[1] - targetArray[3*2 + 1] - targetArray[3*3 + 1];
            targetArray[5] = -targetArray[2] - targetArray[3*2 + 2] - targetArray[3*3 + 2];
           return targetArray;

        }

        /**
         * Refills the line, then checks that it has exactly three entries per atom index, throwing
         * UnsupportedOperationException on a mismatch.
         */
        @Override
        public BMatrixLine getBMatrixLine() {         
            fillBMatrixLine(bMatLine.lineElements);
            if(bMatLine.atomIndeces.length * 3 != bMatLine.lineElements.length)
                throw new UnsupportedOperationException("Array mismatch.");
            return bMatLine;
        }

        @Override
        public double getValue() {
              // Example: atom 1 at the origin, atoms 0 and 2 at (1, 0, 0) and (0, 1, 0), and atom
              // 3 at (1, 1, 0) lying in their plane gives a result of 0.
              double[] coords = getCartesianCoordinates();
            int idx0 = getAtomIndeces()[0];
            int idx1 = getAtomIndeces()[1];
            int idx2 = getAtomIndeces()[2];
            int idx3 = getAtomIndeces()[3];
            double[] v10 = bondVector(idx1, idx0, coords, new double[3]);
            double[] v12 = bondVector(idx1, idx2, coords, new double[3]);
            double[] xProd1 = unitCrossProduct(v10, v12, new double[3]);
            double[] v13 = bondVector(idx1, idx3, coords, new double[3]);
            double v13Length = JLinAlg.VLength(v13);
            double y = JLinAlg.VDot(v13, xProd1)/v13Length;

            // sine of the out-of-plane angle, r  [-1.0, 1.0]
             y = Math.max(-1.0, (Math.min(1.0, y)));
             
             y = Math.asin(y);
             return y;
        }

        @Override
        public String getName() {
            return Internals.InternalCoordinateType.OutOfPlane.toString();
        }
    }

    /**
     * Improper torsion computed from two ordinary dihedrals over the same four atoms; atom 1 is
     * the third atom and atom 3 the last atom of both component chains.
     */
    public static class InternalImproperDihedral extends InternalCoordinate implements CombinedInternalCoordinate{


        /**
         * coefficients[i] weights components[i]; both arrays are returned and replaced as they
         * are, not copied, by the accessors below.
         */
        private InternalCoordinate[] components = null;
        private double[] coefficients = null;



        public InternalImproperDihedral(double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            setType(Internals.INTERNALTYPE_IMPROPERDIHEDRAL);
            bMatLine = new BMatrixLine(atomIndeces, new double[atomIndeces.length*3]);
            components = new InternalCoordinate[2];
            coefficients = new double[2];
            // Default weights -0.5 and +0.5, so the value is pi - 0.5 d0 + 0.5 d1.
            coefficients[0] = -0.5d;
            coefficients[1] = 0.5d;
            int[] a = new int[4];
            // First component runs through this coordinate's atoms 0, 2, 1, 3, so its triple at
            // position p belongs to atom (0, 2, 1, 3)[p].
            a[0] = atomIndeces[0]; a[1] = atomIndeces[2]; a[2] = atomIndeces[1]; a[3] = atomIndeces[3];
            components[0] = new InternalDihedralAngle(cartesianCoordinates, a);
            a = new int[4];
            // Second component runs through atoms 2, 0, 1, 3; both chains share their last two
            // positions, which is why atoms 1 and 3 combine equal positions in fillBMatrixLine.
            a[0] = atomIndeces[2]; a[1] = atomIndeces[0]; a[2] = atomIndeces[1]; a[3] = atomIndeces[3];
            components[1] = new InternalDihedralAngle(cartesianCoordinates, a);
            setComponentInternals(components);
            setComponentCoefficients(coefficients);
        }


        @Override
        public void setType(int type){
            // Forwards unchanged; unlike InternalCartesian, no check is made on the code.
            super.setType(type);
        }

        @Override
        public double[] fillBMatrixLine(double[] targetArray) {
            // Each component's line is refilled from the current coordinates, then its triples are
            // regrouped by atom: atom 0 takes position 0 of the first and position 1 of the
            // second, atom 1 position 2 of both, atom 2 position 1 of the first and position 0 of
            // the second, atom 3 position 3 of both, each weighted by the current coefficients.
            BMatrixLine bTemp0 = getComponentInternals()[0].getBMatrixLine();
            BMatrixLine bTemp1 = getComponentInternals()[1].getBMatrixLine();
            double[] coefficients = getComponentCoefficients();

            //0 2 3 0
            targetArray[0] = coefficients[0]*bTemp0.lineElements[0] + coefficients[1]*bTemp1.lineElements[3];
            targetArray[1] = coefficients[0]*bTemp0.lineElements[1] + coefficients[1]*bTemp1.lineElements[4];
            targetArray[2] = coefficients[0]*bTemp0.lineElements[2] + coefficients[1]*bTemp1.lineElements[5];
            //1 3 6 1
            targetArray[3] = coefficients[0]*bTemp0.lineElements[6] + coefficients[1]*bTemp1.lineElements[6];
            targetArray[4] = coefficients[0]*bTemp0.lineElements[7] + coefficients[1]*bTemp1.lineElements[7];
            targetArray[5] = coefficients[0]*bTemp0.lineElements[8] + coefficients[1]*bTemp1.lineElements[8];
            //2 0 1 2
            targetArray[6] = coefficients[0]*bTemp0.lineElements[3] + coefficients[1]*bTemp1.lineElements[0];
            targetArray[7] = coefficients[0]*bTemp0.lineElements[4] + coefficients[1]*bTemp1.lineElements[1];
            targetArray[8] = coefficients[0]*bTemp0.lineElements[5] + coefficients[1]*bTemp1.lineElements[2];
             //3 3 9 3 
            targetArray[9] = coefficients[0]* bTemp0.lineElements[9] + coefficients[1] * bTemp1.lineElements[9];
            targetArray[10] = coefficients[0]* bTemp0.lineElements[10] + coefficients[1] * bTemp1.lineElements[10];
            targetArray[11] = coefficients[0]* bTemp0.lineElements[11] + coefficients[1] * bTemp1.lineElements[11];

            return targetArray;
        }

        @Override
        public BMatrixLine getBMatrixLine() {
            
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        @Override
        public double getValue() {
            // With the default weights the weighted sum of two dihedrals in -pi to pi lies in -pi
            // to pi; other weights widen or shrink that range before pi is added. Example: d0 = pi
            // / 2 and d1 = -pi / 2 give pi - pi / 4 - pi / 4 = pi / 2.
            double[] coeffs = getComponentCoefficients();
            //Add pi to make the range [0, 2pi]
            return Math.PI + coeffs[0] * this.getComponentInternals()[0].getValue() + coeffs[1] * this.getComponentInternals()[1].getValue();
        }

        @Override
        public double[] getComponentCoefficients() {
            // Returns the live array, so writes to it change later values and lines.
            return coefficients;
        }

        @Override
        public InternalCoordinate[] getComponentInternals() {
            return components;
        }

         //Coefficients may be re-set or normalized
        @Override
        public void setComponentCoefficients(double[] coefficientArray){
            coefficients = coefficientArray;
        }

        @Override
        public void setComponentInternals(InternalCoordinate[] components) {
            this.components = components;
        }

        @Override
        public void normalizeCoefficients(){
            // Rescales the coefficients in place through JLinAlg.VectNormalize with the same array
            // as source and target; the default weights change, and with them getValue and the
            // derivative line.
            JLinAlg.VectNormalize(coefficients.length, coefficients, 0, coefficients, 0);
        }

        @Override
        public String getName() {
            return Internals.InternalCoordinateType.Improper.toString();
        }
    }

    /**
     * Sum of two bond angles with atom 1 as vertex, one from atom 0 and one from atom 2, each
     * measured toward atom 3; with unit weights a straight 0-1-2 line gives pi wherever atom 3
     * sits off that line.
     */
    public static class InternalLinearBendI extends InternalCoordinate implements CombinedInternalCoordinate{

        private InternalCoordinate[] components = null;
        private double[] coefficients = null;


        //Linear Bend Type I 0 1 2 3
        //0-1-3: 0   1  3
        //2-1-3: 2   1  3
        public InternalLinearBendI(double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            setType(Internals.INTERNALTYPE_LINEARBEND_I);
            bMatLine = new BMatrixLine(atomIndeces, new double[atomIndeces.length*3]);
            // The array's runtime type is InternalBondAngle[], so storing any other kind into it
            // element by element raises ArrayStoreException; setComponentInternals replaces the
            // whole array instead.
            components = new InternalBondAngle[2];
            int[] a = new int[3];
            a[0] = atomIndeces[0]; a[1] = atomIndeces[1]; a[2] = atomIndeces[3];
            components[0] = new InternalBondAngle(cartesianCoordinates, a);
            a = new int[3];
            a[0] = atomIndeces[2]; a[1] = atomIndeces[1]; a[2] = atomIndeces[3];
            components[1] = new InternalBondAngle(cartesianCoordinates, a);
            coefficients = new double[2];
            // Unit weights make the value the plain sum of the two angles.
            coefficients[0] = 1.0d;
            coefficients[1] = 1.0d;

            setComponentInternals(components);
            setComponentCoefficients(coefficients);
        }

        @Override
        public void setType(int type){
            super.setType(type);
        }

        @Override
        public double[] fillBMatrixLine(double[] targetArray) {
            // Atoms 0 and 2 appear in one component each, so they take a single weighted triple
            // from position 0 of the first or second angle; atom 1, the shared vertex, combines
            // position 1 of both, and atom 3 position 2 of both.
            BMatrixLine bTemp0 = getComponentInternals()[0].getBMatrixLine();
            BMatrixLine bTemp1 = getComponentInternals()[1].getBMatrixLine();
            double[] coefficients = getComponentCoefficients();

            //0 2 3 0
            targetArray[0] = coefficients[0]*bTemp0.lineElements[0];
            targetArray[1] = coefficients[0]*bTemp0.lineElements[1];
            targetArray[2] = coefficients[0]*bTemp0.lineElements[2];
            //1 3 6 1
            targetArray[3] = coefficients[0]*bTemp0.lineElements[3] + coefficients[1]*bTemp1.lineElements[3];
            targetArray[4] = coefficients[0]*bTemp0.lineElements[4] + coefficients[1]*bTemp1.lineElements[4];
            targetArray[5] = coefficients[0]*bTemp0.lineElements[5] + coefficients[1]*bTemp1.lineElements[5];
            //2 0 1 2
            targetArray[6] = coefficients[1]*bTemp1.lineElements[0];
            targetArray[7] = coefficients[1]*bTemp1.lineElements[1];
            targetArray[8] = coefficients[1]*bTemp1.lineElements[2];
             //3 3 9 3 
            targetArray[9] = coefficients[0]* bTemp0.lineElements[6] + coefficients[1] * bTemp1.lineElements[6];
            targetArray[10] = coefficients[0]* bTemp0.lineElements[7] + coefficients[1] * bTemp1.lineElements[7];
            targetArray[11] = coefficients[0]* bTemp0.lineElements[8] + coefficients[1] * bTemp1.lineElements[8];

            return targetArray;
        }

        @Override
        public BMatrixLine getBMatrixLine() {
          
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        @Override
        public double getValue() {
            // Weighted sum of the two angles, with no shift or wrap.
            double[] coeffs = getComponentCoefficients();
            return coeffs[0] * this.getComponentInternals()[0].getValue() + coeffs[1] * this.getComponentInternals()[1].getValue();
        }

        @Override
        public double[] getComponentCoefficients() {
            return coefficients;
        }

        @Override
        public InternalCoordinate[] getComponentInternals() {
           return components;
        }

         //Coefficients may be re-set or normalized
        @Override
        public void setComponentCoefficients(double[] coefficientArray){
            coefficients = coefficientArray;
        }

        @Override
        public void normalizeCoefficients(){
            JLinAlg.VectNormalize(coefficients.length, coefficients, 0, coefficients, 0);
        }

        @Override
        public void setComponentInternals(InternalCoordinate[] components) {
            this.components = components;
        }

        @Override
        public String getName() {
            return Internals.InternalCoordinateType.LinearBend1.toString();
        }

       
    }

    /**
     * Linear bend from two dihedrals about the axis through atoms 1 and 3, chains 0-1-3-2 and
     * 2-1-3-0, weighted 0.5 and -0.5.
     */
    public static class InternalLinearBendII extends InternalCoordinate implements CombinedInternalCoordinate{

        private InternalCoordinate[] components = null;
        private double[] coefficients = null;


        public InternalLinearBendII(double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            setType(Internals.INTERNALTYPE_LINEARBEND_II);
            bMatLine = new BMatrixLine(atomIndeces, new double[atomIndeces.length*3]);
            // Runtime type InternalDihedralAngle[]; only dihedrals can be stored into it element
            // by element.
            components = new InternalDihedralAngle[2];
            int[] a = new int[4];
            a[0] = atomIndeces[0]; a[1] = atomIndeces[1]; a[2] = atomIndeces[3]; a[3] = atomIndeces[2];
            components[0] = new InternalDihedralAngle(cartesianCoordinates, a);
            a = new int[4];
            a[0] = atomIndeces[2]; a[1] = atomIndeces[1]; a[2] = atomIndeces[3]; a[3] = atomIndeces[0];
            components[1] = new InternalDihedralAngle(cartesianCoordinates, a);
            // The fields are assigned directly, without the setter calls the other two fixed
            // combinations make; for this class the setters only assign, so the state is the same.
            coefficients = new double[2];
            coefficients[0] = 0.5d;
            coefficients[1] = -0.5d;
        }

        @Override
        public void setType(int type){
            super.setType(type);
        }

        @Override
        public double[] fillBMatrixLine(double[] targetArray) {
            // Each component holds atoms 0 and 2 at opposite ends of its chain, positions 0 and 3,
            // so atom 0 combines position 0 of the first with position 3 of the second and atom 2
            // the reverse; atoms 1 and 3 sit at positions 1 and 2 in both.
            BMatrixLine bTemp0 = getComponentInternals()[0].getBMatrixLine();
            BMatrixLine bTemp1 = getComponentInternals()[1].getBMatrixLine();
            double[] coefficients = getComponentCoefficients();

            //0 2 3 0
            targetArray[0] = coefficients[0]*bTemp0.lineElements[0] + coefficients[1]*bTemp1.lineElements[9];
            targetArray[1] = coefficients[0]*bTemp0.lineElements[1] + coefficients[1]*bTemp1.lineElements[10];
            targetArray[2] = coefficients[0]*bTemp0.lineElements[2] + coefficients[1]*bTemp1.lineElements[11];
            //1 3 6 1
            targetArray[3] = coefficients[0]*bTemp0.lineElements[3] + coefficients[1]*bTemp1.lineElements[3];
            targetArray[4] = coefficients[0]*bTemp0.lineElements[4] + coefficients[1]*bTemp1.lineElements[4];
            targetArray[5] = coefficients[0]*bTemp0.lineElements[5] + coefficients[1]*bTemp1.lineElements[5];
            //2 0 1 2
            targetArray[6] = coefficients[0]*bTemp0.lineElements[9] + coefficients[1]*bTemp1.lineElements[0];
            targetArray[7] = coefficients[0]*bTemp0.lineElements[10] + coefficients[1]*bTemp1.lineElements[1];
            targetArray[8] = coefficients[0]*bTemp0.lineElements[11] + coefficients[1]*bTemp1.lineElements[2];
             //3 3 9 3 
            targetArray[9] = coefficients[0]* bTemp0.lineElements[6] + coefficients[1] * bTemp1.lineElements[6];
            targetArray[10] = coefficients[0]* bTemp0.lineElements[7] + coefficients[1] * bTemp1.lineElements[7];
            targetArray[11] = coefficients[0]* bTemp0.lineElements[8] + coefficients[1] * bTemp1.lineElements[8];

            return targetArray;
        }

        @Override
        public BMatrixLine getBMatrixLine() {         
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        @Override
        public double getValue() {
            double[] coeffs = getComponentCoefficients();
            // 0.5 times the first dihedral minus 0.5 times the second with the default weights,
            // not wrapped into any range; for example dihedrals 1.0 and -1.0 give 1.0.
            return coeffs[0] * this.getComponentInternals()[0].getValue() + coeffs[1] * this.getComponentInternals()[1].getValue();
        }

        @Override
        public double[] getComponentCoefficients() {
            return coefficients;
        }

        @Override
        public InternalCoordinate[] getComponentInternals() {
           return components;
        }

         //Coefficients may be re-set or normalized
        @Override
        public void setComponentCoefficients(double[] coefficientArray){
            coefficients = coefficientArray;
        }

        @Override
        public void normalizeCoefficients(){
            JLinAlg.VectNormalize(coefficients.length, coefficients, 0, coefficients, 0);
        }

        @Override
        public void setComponentInternals(InternalCoordinate[] components) {
            this.components = components;
        }

        @Override
        public String getName() {
            return Internals.InternalCoordinateType.LinearBend2.toString();
        }

      
    }


    
    /**
     * This class assumes n components and m atoms. The atomSlots array is used as a
     * backref to determine the indices where they were derived from.
     * The coefficients array also runs from [0, n)
     * The coordinates for the combined internal are defined as a linear combination
     * of m atoms.
     * The bMatLine array is always m*3 in length.
     */
    public static class GeneralCombinedInternal extends InternalCoordinate implements CombinedInternalCoordinate{

        /**
         * Both stay null until given to a constructor or built from the add lists when the object
         * is finalized.
         */
        private InternalCoordinate[] components = null;
        private double[] coefficients = null;
        /**
         * atomSlots[i][j] is the position, within this coordinate's sorted atom list, of atom j of
         * component i; fillBMatrixLine uses it to place that atom's triple.
         */
        private int[][] atomSlots = null;
        /**
         * Build-time lists filled by add; componentList is created only when the component array
         * is null at construction, coefficientList only when the coefficient array is.
         */
        private Vector<InternalCoordinate> componentList = null;
        private IntVector atomList = null;
        private DoubleVector coefficientList = null;
        /**
         * Once true, add and both setters throw; finalize, indexAtoms and initialize (when
         * components were given) set it, and nothing clears it.
         */
        private boolean finalized = false;

        /**
         * Starts an empty, unfinalized combination with no atom indices, to be filled through add
         * before its first read.
         */
        public GeneralCombinedInternal(double[] cartesianCoordinates) {
            super(cartesianCoordinates, null);
            setType(INTERNALTYPE_COMBINED);
            if(components != null)
                System.err.println("Internal error in Combined");
            initialize();
        }

        /**
         * The given atom indices seed the atom list, so any of them no component uses still get a
         * slot and a column of zeros in the derivative line.
         */
        public GeneralCombinedInternal(double[] cartesianCoordinates, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            setType(INTERNALTYPE_COMBINED);
            initialize();
        }

        /**
         * Supplying components finalizes the object during construction, building its atom slots
         * and line, so add and the setters throw afterwards; getValue reads one coefficient per
         * component.
         */
        public GeneralCombinedInternal(double[] cartesianCoordinates, InternalCoordinate[] components, double[] coefficients) {
            super(cartesianCoordinates, null);
            this.components = components;
            this.coefficients = coefficients;
            setType(INTERNALTYPE_COMBINED);
            initialize();
        }

        public GeneralCombinedInternal(double[] cartesianCoordinates,
                InternalCoordinate[] components, double[] coefficients, int[] atomIndeces) {
            super(cartesianCoordinates, atomIndeces);
            this.components = components;
            this.coefficients = coefficients;
            setType(INTERNALTYPE_COMBINED);
            initialize();
        }

        /**
         * Lists each weight and component on its own line and ends with the current value; it
         * finalizes through the getters and throws UnsupportedOperationException if the two arrays
         * differ in length.
         */
        @Override
        public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append("Combination:");
            InternalCoordinate[] comps = getComponentInternals();
            double[] coeffs = getComponentCoefficients();
            if(coeffs.length != comps.length)
                throw new UnsupportedOperationException("Length mismatch in toString");
            for (int i = 0; i < comps.length; i++) {
                sb.append("\n").append(coeffs[i]).append(" ").append(comps[i].toString());
            }
            sb.append("\n").append(getValue());
            return sb.toString();
        }

        /**
         * Appends one weighted component before finalization. Example: add(bond, 1.0) then
         * add(angle, -0.5) gives a value of bond - 0.5 angle.
         */
        public void add(InternalCoordinate componentInternal, double coefficient){
            if(finalized){
                throw new UnsupportedOperationException("This combined internal has already been finalized...");
            }
            this.componentList.add(componentInternal);
            this.coefficientList.add(coefficient);
        }

        /**
         * Sets up the build state shared by all four constructors and, when components were given,
         * finalizes at once.
         */
        private void initialize() {
            if(components != null){
                finalized = true;
            }
            else{
                this.componentList = new Vector<InternalCoordinate>();
            }
            if(this.coefficients == null){
                coefficientList = new DoubleVector();
            }
            int[] a = getAtomIndeces();
            // Atom indices handed to the superclass come first in the atom list, before any
            // component atom gets a slot.
            if(a != null){
                atomList = new IntVector(a);
            }
            else{
                atomList = new IntVector();
            }
            if(components != null)
                indexAtoms();
        }



        /**
         * First call indexes atoms and builds the line; later calls do nothing. Every getter,
         * getValue and fillBMatrixLine calls it, so the first read closes the object to add.
         */
        public void finalize(){
            if(!finalized)
                indexAtoms();
            finalized = true;
        }

        /**
         * Gathers the distinct atoms of all components, sorts them ascending, remaps every slot to
         * the sorted order, stores the sorted indices as this coordinate's atoms and sizes the
         * line to three entries per atom.
         */
        private void indexAtoms() {
            if(components == null){
                components = new InternalCoordinate[componentList.size()];
                componentList.toArray(components);
            }
            else{
                
                for (int i = 0; i < components.length; i++) {
                  
                }
            }
            atomSlots = new int[components.length][];
            // Example: with no seed atoms, bond(5, 2) and angle(2, 5, 7) give the list [5, 2, 7]
            // and slots [0, 1] and [1, 0, 2]; after sorting the list is [2, 5, 7] and the slots
            // [1, 0] and [0, 1, 2].
            for (int i = 0; i < components.length; i++) {
                int[] a = components[i].getAtomIndeces();
                atomSlots[i] = new int[a.length];
                for (int j = 0; j < a.length; j++) {
                    // indexOf gives an atom shared by several components one slot, so their
                    // triples add up in the same place.
                    int k = atomList.indexOf(a[j]);
                    if(k == -1){
                        k = atomList.size();
                        atomList.add(a[j]);
                    }
                    atomSlots[i][j] = k;
                }
            }
            int[] temp = atomList.toArray();
            // The sort permutes temp and rewrites the slot arrays in place; getReverseIndeces
            // returns those same arrays.
            IndxSort indexSorter = new IndxSort(temp, atomSlots);
            atomSlots = indexSorter.getReverseIndeces();
            setIndeces(indexSorter.getIndx());
            finalized = true;
            // Coefficients come from the add list only when none were supplied.
            if(coefficients == null){
                if(coefficientList != null)
                    coefficients = coefficientList.toArray();
            }
            // Built only here, so the line's length is fixed at three entries per distinct atom
            // once indexing is done.
            bMatLine = new BMatrixLine(getAtomIndeces(), new double[getAtomIndeces().length*3]);
        }

        /**
         * Lets JLinAlg.quickSort sort the atom indices while tracking where each came from.
         */
        private class IndxSort implements JLinAlg.Sortable {
            /**
             * order[p] is the original position of the value now at position p; indices is the
             * array being sorted and reverseIndices the slot arrays to remap.
             */
            int[] order = null;
            int[] indices = null;
            int[][] reverseIndices = null;

            public int[][] getReverseIndeces() {
                return reverseIndices;
            }

            public int[] getIndx() {
                return indices;
            }

            /**
             * Sorts arr in place, builds the inverse of the resulting permutation, and rewrites
             * each back-reference from an original position to its sorted position.
             */
            IndxSort(int[] arr, int[][] backRefs) {
                order = new int[arr.length];
                indices = arr;
                reverseIndices = backRefs;
                for (int i = 0; i < order.length; i++) {
                    order[i] = i;
                }
                int[] temp = new int[order.length];
                JLinAlg.quickSort(0, arr.length - 1, this);
                // temp[original position] = sorted position. Example: [5, 2, 7] sorts to [2, 5, 7]
                // with order [1, 0, 2], giving temp [1, 0, 2], so old slot 0 (atom 5) becomes slot
                // 1.
                for (int i = 0; i < order.length; i++) {
                    temp[order[i]] = i;
                }
                for (int i = 0; i < backRefs.length; i++) {
                    for (int j = 0; j < backRefs[i].length; j++) {
                        backRefs[i][j] = temp[backRefs[i][j]];
                    }
                }
            }

            public boolean isGreater(int idx0, int idx1) {
                // Ascending order by atom index.
                return indices[idx0] > indices[idx1];
            }

            /**
             * Swaps values and their origins together so order always matches indices.
             */
            public void swap(int idx0, int idx1) {
                int temp = indices[idx0];
                indices[idx0] = indices[idx1];
                indices[idx1] = temp;
                int iTemp = order[idx0];
                order[idx0] = order[idx1];
                order[idx1] = iTemp;
            }
        }


        @Override
        public void setType(int type){
            super.setType(type);
        }

        @Override
        public void setCartesianCoordinates(double[] cartesianCoordinates) {
            // Forwards new coordinates to every component, finalizing through
            // getComponentInternals, and does not call the superclass version; value and
            // derivatives here come only from the components, so they follow the new coordinates.
            InternalCoordinate[] comp = getComponentInternals();
            for (int i = 0; i < comp.length; i++) {
                comp[i].setCartesianCoordinates(cartesianCoordinates);
            }
        }
        

        @Override
        public double[] fillBMatrixLine(double[] targetArray) {
            // Clears the line, then adds each component's weighted triples into the slot of the
            // atom they belong to. Example: weight 2.0 on a bond over atoms 5 and 2 with line (1,
            // 0, 0, -1, 0, 0), sorted atoms [2, 5, 7], adds (2, 0, 0) to entries 3 to 5 and (-2,
            // 0, 0) to entries 0 to 2.
            finalize();
            // Clearing is required because components only add into their slots.
            JLinAlg.VectClear(targetArray);
            for (int i = 0; i < this.getComponentInternals().length; i++) {
                InternalCoordinate ic = this.getComponentInternals()[i];
                // Each component's getBMatrixLine refills its line from the current coordinates
                // before it is read.
                double[] dbVals = ic.getBMatrixLine().getLineArray();
                int[] indeces = ic.getAtomIndeces();
                for (int j = 0; j < indeces.length; j++) {
                    int k = atomSlots[i][j];
                    targetArray[k * 3] += coefficients[i]*dbVals[j*3];
                    targetArray[k * 3 + 1] += coefficients[i]*dbVals[j*3 + 1];
                    targetArray[k * 3 + 2] += coefficients[i]*dbVals[j*3 + 2];
                }

            }
            return targetArray;
        }

        @Override
        public BMatrixLine getBMatrixLine() {
            finalize();
            fillBMatrixLine(bMatLine.lineElements);
            return bMatLine;
        }

        @Override
        public double getValue() {
            // Weighted sum of the components' current values; each component's own shift or
            // wrapping applies, but the sum itself is not wrapped.
            finalize();
            double result = 0d;
            for (int i = 0; i < this.getComponentInternals().length; i++) {
                result += coefficients[i]*this.getComponentInternals()[i].getValue();
            }
            return result;
        }

        @Override
        public double[] getComponentCoefficients() {
            // Both getters finalize first, so reading components or coefficients closes the object
            // to add and the setters.
            finalize();
            return coefficients;
        }

        @Override
        public InternalCoordinate[] getComponentInternals() {
            finalize();
            return components;
        }

         //Coefficients may be normalized, but once finalized
         //Coefficients and components CANNOT be re-set
        @Override
        public void setComponentCoefficients(double[] coefficientArray){
            if(finalized){
                throw new UnsupportedOperationException("This combined internal has already been finalized...");
            }
            coefficients = coefficientArray;
            // Setting coefficients finalizes at once, so components must already have been added
            // or set.
            finalize();
        }

        @Override
        public void normalizeCoefficients(){
            // Works on the coefficients array in place and does not finalize, so coefficients must
            // already exist.
            JLinAlg.VectNormalize(coefficients.length, coefficients, 0, coefficients, 0);
        }

        @Override
        public void setComponentInternals(InternalCoordinate[] components) {
            // Unlike setComponentCoefficients this does not finalize; a later finalize builds
            // slots from this array instead of the add list.
            if(finalized){
                throw new UnsupportedOperationException("This combined internal has already been finalized...");
            }
            else{
                this.components = components;
            }
        }

        @Override
        public String getName() {
            return Internals.InternalCoordinateType.Combination.toString();
        }

       
    }

    /**
     * Difference of two atoms' positions, read at offsets idx0 * 3 and idx1 * 3 and written into
     * out; for example index 2 reads entries 6 to 8. The angle, cosine, dihedral and out-of-plane
     * classes all build bonds through it, so their direction conventions agree.
     */
    public static double[] bondVector(int idx0, int idx1, double[] cart, double[] out){
       return JLinAlg.vectSubtract(3, cart, idx1*3, cart, idx0*3, out, 0);
        
    }

    /**
     * Bond vector scaled to unit length in place; coinciding atoms give length 0 and the zero
     * vector is returned without dividing.
     */
    public static double[] unitBondVector(int idx0, int idx1, double[] cart, double[] out){
        double[] temp = bondVector(idx0, idx1, cart, out);
        double length = JLinAlg.VLength(temp);
        if(length > 0.0d)
            temp = JLinAlg.VectScale(temp, (1.0d/length), temp );
        return temp;

    }

    /**
     * result must be a different array from vA and vB, because result[0] is written before vA[0]
     * and vB[0] are read for the other entries. Example: (1, 0, 0) × (0, 1, 0) = (0, 0, 1).
     */
    public static double[] crossProduct(double[] vA, double[] vB, double[] result){
        result[0] = vA[1] * vB[2] - vA[2] * vB[1];
        result[1] = vA[2] * vB[0] - vA[0] * vB[2];
        result[2] = vA[0] * vB[1] - vA[1] * vB[0];
          return result;
    }

    /**
     * Parallel or zero inputs give a zero vector, which the callers here use as a unit normal
     * without a further check.
     */
    public static double[] unitCrossProduct(double[] vA, double[] vB, double[] result){
        result= crossProduct(vA, vB, result);
        double length = JLinAlg.VLength(result);
        if(length > 0.0d)
            result =  JLinAlg.VectScale(result, (1.0/length), result);
        return result;
    }

}
