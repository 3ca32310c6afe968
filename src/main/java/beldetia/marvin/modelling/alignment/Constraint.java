package beldetia.marvin.modelling.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;
import java.util.Vector;

/* this class keeps a vector of rotatable dihedral angeles with their signs, which
 * determine this  constraint.
 * It knows how to calculate the energy term for a constraint and it also
 * knows how to pass derivative to the rotatable dihedrals.
 */

public abstract class Constraint {
    protected int atom1 = -1;
    protected double dist0;
    /**
     * A value of -1.0 marks the cached distance as stale, so getDist recomputes it; reset it after
     * the coordinates move.
     */
    protected double dist = -1.0;
    protected Vector rotDih;
    protected BitSet minus;
    protected double weight = 1.0;
    protected double crdMol[][];
    /**
     * These are rows of the shared workVec, held by reference. Every constraint built from the
     * same array overwrites them in calcDerivative.
     */
    double workVec0[], workVec1[], workVec2[];

    public Constraint(double workVec[][], double weight,
    double dist0) {
        this.weight = weight;
        this.dist0 = dist0;
        rotDih = new Vector();
        minus = new BitSet();
        // workVec needs at least three rows of length 3.
        workVec0 = workVec[0];
        workVec1 = workVec[1];
        workVec2 = workVec[2];

    }

    public void setCrdMol(double crd[][]) {
        crdMol = crd;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight){
      this.weight = weight;
    }

    public void setAtom1(int seq) {
        atom1 = seq;
    }

    public int getAtom1() {
        return atom1;
    }

    public abstract double getEnergy();

    public abstract void calcDerivative();

    public abstract String toString();

    public abstract double getDist();

    public double getDist0() {
        return dist0;
    }

    public void setDist(double dist) {
        this.dist = dist;
    }

    public void setDist0(double dist) {
        this.dist0 = dist;
    }

    /** empties the vector of RotatableDihedrals containing
     * the dihedrals, which moves the given atom (atom1 or atom2
     * depending on the class )
     */
    public void removeAllDihedrals() {
        rotDih.removeAllElements();
    }

    /** removes all the sign information
     */
    public void clearSigns() {
        minus.clear();
    }

    public BitSet getMinus() {
        return minus;
    }

    public void setMinus(BitSet minus) {
        this.minus = minus;
    }

    public Vector getRotDih() {
        return rotDih;
    }

    public void setRotDih(Vector rotDih) {
        this.rotDih = rotDih;
    }

    /**
     * Writes crd1 - crd2 into return_crd and returns it, allocating nothing.
     */
    protected static double[] minusVec(double crd1[], double crd2[],
    double return_crd[]) {
        return_crd[0] = crd1[0] - crd2[0];
        return_crd[1] = crd1[1] - crd2[1];
        return_crd[2] = crd1[2] - crd2[2];
        return return_crd;

    }

    /**
     * Central difference for each rotatable dihedral. Each dihedral is turned by +dx, then -2dx,
     * then +dx, so it ends where it started. Result i is (E(-dx) - E(+dx)) / 2dx, which is the
     * negative slope.
     */
    public double[] getNumericDerivates() {
        double dx = 0.00000001;
        double retur[] = new double[rotDih.size()];
    try {
    for (int i=0; i < retur.length; i++){
        RotatableDihedral dih = (RotatableDihedral)rotDih.get(i);
        dih.rotateBy(dx);
        // The cached distance is cleared before each energy call; otherwise the rotated geometry
        // would be ignored.
        dist = -1.0;
        double en0 = this.getEnergy();
        dih.rotateBy(-2*dx);
        dist = -1.0;
        double en1 = this.getEnergy();
        dih.rotateBy(dx);
        retur[i] = (en1 - en0) / (2* dx);
    }
    }catch(MolGeom.LinearBondAngleException ex){ ex.printStackTrace(); }
        return retur;
    }
}
