/*
 * Rotates a chosen set of atoms rigidly about the bond between the second and third of four
 * dihedral atoms. It works in place on a coordinate array supplied by the caller and caches the
 * resulting dihedral angle. getAngle computes the angle lazily and keeps it until
 * setIsAngleReady(false) invalidates it, while rotateTo and rotateBy move the coordinates and
 * update the cache. A caller-supplied 5x3 buffer holds every scratch vector, so no arrays are
 * allocated per call.
 */
package beldetia.marvin.modelling.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

/**Encapsulates functions to rigid rotate part of molecule around a given chemical bond on a given constraint dihedral angle.
 *
 */
public class RotatableDihedral extends MolGeom {

    private boolean delete = false;

    /**
     * Accumulates contributions through addDerivate until nullDerivate resets it to zero.
     */
    private double derivative = 0;
    private int[] atoms;
    private int[] movingAtoms;
    private double angle;
    private boolean active = false;
    /**
     * Marks angle as valid for the current coordinates; code that moves crd elsewhere must clear
     * it with setIsAngleReady(false), or getAngle returns a stale value.
     */
    private boolean angleReady = false;
    /**
     * Never changed in the shown code, so the three bond vectors are always scaled to unit length
     * before the angle is taken.
     */
    private boolean normalize = true;

    private double[][] crd;
    private double[][] tempBuffer;

    public RotatableDihedral(int[] atoms, int[] movingAtoms, double[][] crd, /*a 5x3 buffer*/ double[][] tempBuffer) {
        this.atoms = atoms;
        this.movingAtoms = movingAtoms;
        this.crd = crd;
        // Rows 0 to 4 are overwritten as scratch by computeAngle, and row 3 also by the rotations,
        // so the buffer holds no state between calls.
        if (!((tempBuffer.length == 5) && (tempBuffer[0].length == 3)))
            throw new UnsupportedOperationException("temporary buffer size mismatch");
        this.tempBuffer = tempBuffer;
    }

    public boolean isActive() {
        return active;
    }

    public void setIsAngleReady(boolean b) {
        angleReady = b;
    }

    public void setActive(boolean b) {
        active = b;
    }

    public double getDerivative() {
        return derivative;
    }

    public double getAngle()
    throws MolGeom.LinearBondAngleException {
        if (!angleReady) {
            computeAngle();
            angleReady = true;
        }
        return angle;
    }

    private double computeAngle() throws MolGeom.LinearBondAngleException {
        /*buffer allocation begins*/
        double[] A = tempBuffer[0];
        double[] B = tempBuffer[1];
        double[] C = tempBuffer[2];
        double[] helperVecorForAngleAccuring = tempBuffer[3];
        double[] result = tempBuffer[4];
        /*buffer allocation ends*/

        /*
         * This calcs the dihedral angle
         */
        cpVec(crd[atoms[1]], A);
        cpVec(crd[atoms[2]], B);
        cpVec(crd[atoms[3]], C);
        substr(A, crd[atoms[0]]);
        substr(B, crd[atoms[1]]);
        substr(C, crd[atoms[2]]);
        if (normalize) {
            mul(A, 1.0 / getLength(A));
            mul(B, 1.0 / getLength(B));
            mul(C, 1.0 / getLength(C));
        }
        angle =  getDihedByVec(A, B, C, helperVecorForAngleAccuring, result, normalize);
        return angle;
    }

    public void nullDerivate() {
        derivative = 0;
    }

    public void addDerivate(double derivative) {
        this.derivative += derivative;
    }

    public void rotateTo(double target) throws MolGeom.LinearBondAngleException
    {
        // Applies the signed difference from the current angle to the target, then sets the cache
        // to target directly instead of recomputing it.
        double delta = MolGeom.dihedralDifference(getAngle(), target);
        rigidRotate(crd, movingAtoms, delta, atoms[1], atoms[2], tempBuffer[3]);
        angle = target;
        angleReady = true;
    }

    public void rotateBy(double delta) throws MolGeom.LinearBondAngleException
    {
        rigidRotate(crd, movingAtoms, delta, atoms[1], atoms[2], tempBuffer[3]);
        // When the cache is invalid it stays invalid, so the next getAngle recomputes from the
        // moved coordinates.
        if (angleReady) {
            angle = MolGeom.dihedralDifference(getAngle() - delta, 0);
        }
    }

    public String toString() {
        // Atom indices are printed one-based, so index 0 appears as 1.
        int offs = 1;
        String rot = "DIHEDRAL "+(atoms[0]+offs)+" ";
        rot += (atoms[1]+offs)+" ";
        rot += (atoms[2]+offs)+" ";
        rot += (atoms[3]+offs)+" \n";
        rot += "ROTATE   ";
        for (int i=0;i<movingAtoms.length;++i) {
            rot += (movingAtoms[i]+offs)+" ";
        }
        rot+="\n";
        rot+="DELETE? "+delete+"\n";
        return rot;
    }

    public int[] getAtomsOfDihedral() {
        return atoms;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
