package beldetia.marvin.modelling.alignment;

import beldetia.struc.Molecule;

/**
 * Base of the aligners. status holds the result, crd the working coordinates, and
 * canTouchConstraints starts true.
 */
public abstract class Alignment {
    protected Status status;
    protected double crd[][];
    protected byte statusType;
    protected boolean canTouchConstraints =true;

    public Alignment(byte statusType) {
        this.statusType = statusType;
        // A statusType of 0 gives a plain Status; any other value gives a StatusEngineering, which
        // subclasses may cast status to.
        if (statusType == 0) {
            status = new Status();
        }else{
            status = new StatusEngineering();
        }
    }

    /** 
     * call this function before findFirst(). It extracts the information
     * from the molecule into this class 
     */
    public abstract Status init(Molecule m)throws AlignmentException;

    /**
     * add the geometrical coordinates of the molecule,
     * rotate to minimum distance
     */
    public abstract Status findFirst()throws AlignmentException;

    public abstract void removeAllConstraints();

    public abstract void map(int p1,int p2)throws AlignmentException;

    public abstract void resetMap();

    public double[][] getCrd() {
        return crd;
    }

    public Status getStatus(){
        return status;
    }

    /** extract the coordinates of the molecule from the molecule*/
    static double[][] extractCrd(Molecule mol) {
        // Rows follow atom index order and each row is x, y, z; a molecule without atoms gives a
        // zero-length array.
        double[][] crd = new double[mol.getAtomCount()][3];
        for (int i = 0;i < mol.getAtomCount();i++){
            crd[i][0] = mol.getAtom(i).getX();
            crd[i][1] = mol.getAtom(i).getY();
            crd[i][2] = mol.getAtom(i).getZ();
        }
        return crd;
    }

    /** apply the coordinates to a molecule*/
    static Molecule applyCrd(Molecule mol,double [][] crd){
        // crd needs at least getAtomCount() rows. The molecule is changed in place, and the same
        // object is returned.
        for (int i = 0;i < mol.getAtomCount();i++){
            mol.getAtom(i).setX(crd[i][0]);
            mol.getAtom(i).setY(crd[i][1]);
            mol.getAtom(i).setZ(crd[i][2]);
        }
        return mol;
    }

    /**
     * @return squared distance of two vectors
     */
    static double squaredDistance(double[] crd1,double[] crd2){
        // There is no square root, so distances compare cheaply; for example (0,0,0) and (1,2,2)
        // give 9.
        double dx = crd1[0] - crd2[0];
        double dy = crd1[1] - crd2[1];
        double dz = crd1[2] - crd2[2];
        return dx*dx + dy*dy + dz*dz;

    }

    /** 
     * @return statusType given to the constructor; 0 means the status
     *  is a plain Status, any other value means it is a StatusEngineering.
    */
    public byte getResultType(){
        return statusType;
    }
}
