package beldetia.marvin.modelling.alignment;

import beldetia.struc.Molecule;

import java.util.Vector;

/**
 *  This class calculates best rigid alignment of molecules by shifting their
 *  centroid into the origo, and than rotate molecules using quaternion algebra.
 */
public class RigidAlignment extends Alignment {

    /**
     * Passed to jacobiEigen as its sweep cap. Eigenvalues get sorted only if the iteration
     * converges within this many sweeps.
     */
    private int jacobiSweepLimit = 300;

    /**
     * Quaternion of the last fit, scalar part first: [w, x, y, z].
     */
    private double[] quaternion = new double[4];
    private double[] constraintCentroid = new double[3];
    private double[] targetCentroid = new double[3];
    private double[][] rotationMatrix = new double[3][3];

    /**
     * init fills both with 1. weights feed the correlation sums and sqrtWeights the centroids, so
     * with unit weights the centroid is the plain mean.
     */
    private double[] weights;
    private double[] sqrtWeights;

    /**
     * constraintCoords rows are copies of the constraint points. targetCoords rows are the very
     * rows of crd, so every shift or rotation of crd also moves them.
     */
    private double[][] constraintCoords;
    private double[][] targetCoords;

    /** <code>mapping[0][i]</code> stores the index of the constraint for <code>i</code>-th map.<br />
     * <code>mapping[1][i]</code> stores the atom id of the molecule coordinate array for <code>i</code>-th map.
     */
    private int[][] mapping;

    /**
     * It stores added constraints specified with types.
     */
    Vector constraints = new Vector();

    /**
     * This is only for convenience, which stores the number of defined maps.
     */
    private int mapCount;

    /**
     * Instantiates this class with specified fine tune flag.
     * @param finetune the fine tune flag
     */
    public RigidAlignment(byte finetune) {
        super(finetune);
    }

    public RigidAlignment() {
        this((byte)0);
    }

    /**
     *  Adds a constraint point with the given type. Constraints can only be added
     *  before initialization with {@link RigidAlignment#init(double[][])} or {@link RigidAlignment#init(Molecule)}.
     */
    public void addConstraint(int type, double[] constraint) throws AlignmentException {
        if (!canTouchConstraints)
            throw new AlignmentException("Cannot add constraints after initMol.");
        constraints.add(new PointRig(type, constraint));
    }

    /**
     * Clearing mapping makes the next init reallocate the per-constraint arrays for the new
     * constraint count. Clearing crd makes map() refuse until init runs again.
     */
    public void removeAllConstraints() {
        canTouchConstraints = true;
        constraints.removeAllElements();
        mapping = null;
        crd = null;
    }

    public Status init(Molecule target) throws AlignmentException {
        return init(extractCrd(target));
    }

    public Status init(double[][] mol) throws AlignmentException {
        if (constraints.size()==0) {
            throw new AlignmentException("No constraints added");
        }
        canTouchConstraints = false;
        crd = mol;
        int i;

        // Each init starts a fresh mapping. The arrays below are sized once by constraint count
        // and kept across inits until removeAllConstraints.
        mapCount = 0;
        if (mapping==null) {
            mapping = new int[2][constraints.size()];
            weights = new double[constraints.size()];
            sqrtWeights = new double[constraints.size()];

            for (i=0; i<mapping[0].length; ++i) {
                weights[i] = 1;
                sqrtWeights[i] = Math.sqrt(weights[i]);
            }

            constraintCoords = new double[constraints.size()][];
            targetCoords = new double[mapping[0].length][3];
        }

        resetMap();
        return status;
    }

    /**
     * Linear search, so with duplicate type ids the first added constraint wins. Returns -1 when
     * no constraint has this type.
     */
    private int findConstraintIndex(int constraintTypeId) {
        int i;
        for (i=0; i<constraints.size(); ++i) {
            if (((Point)constraints.get(i)).getId()==constraintTypeId) return i;
        }
        return -1;
    }

    /**
     * Defines a map between an atom of a molecule and a constraint with
     * specified type.
     * @param atom
     * @param constraintTypeId
     * @throws AlignmentException
     */
    public void map(int atom, int constraintTypeId) throws AlignmentException {
        if (crd==null) throw new AlignmentException("First define molecule, than add map.");
        // Only constraints.size() maps fit before the array overflows. An unknown type stores -1,
        // which makes the constraints.get call in findFirst throw.
        mapping[0][mapCount] = findConstraintIndex(constraintTypeId);
        mapping[1][mapCount++] = atom;
    }
    /**
     * Finds an optimal alignment between the constraints set and the mapped atoms
     * by the <I>jacobiEigen</I>
     */
    public Status findFirst() throws AlignmentException {
        if (mapCount==0) throw new AlignmentException("No map was defined, cannot calculate rigid alignment between coordniates and the constraint points.");
        int i;
        for (i=0; i<mapCount; ++i) {
            // Cloned so the centroid shifts below never move the stored constraint points.
            constraintCoords[i] = ((Point)constraints.get(mapping[0][i])).getCrd().clone();
            targetCoords[i] = crd[mapping[1][i]];
        }

        shiftByCentroid(constraintCoords, 1, constraintCentroid, mapCount);
        // Mode 4 only computes the centroid. The targetCoords rows are shared with crd, so
        // shifting both would move the mapped atoms twice.
        shiftByCentroid(targetCoords, 4, targetCentroid, mapCount);
        // This also centers targetCoords through the shared rows.
        shiftByCentroid(crd, 2, targetCentroid, crd.length); //shifts the molecule by the target centroid

        // Both sets must be centered here, because the quaternion fit finds only the rotation, not
        // the translation.
        computeRotationQuaternion(mapCount, targetCoords, constraintCoords, weights, quaternion, rotationMatrix, jacobiSweepLimit);

        // Source and destination are the same array. applyRotation reads all three components
        // before writing, so in-place use works, and targetCoords sees the rotated rows.
        applyRotation(crd,crd, rotationMatrix, crd.length); //rotates the molecule

        // Moves the molecule onto the constraint centroid and restores the constraint copies, so
        // the score compares positions in the constraint frame.
        shiftByCentroid(crd, 3, constraintCentroid, crd.length);
        shiftByCentroid(constraintCoords, 3, constraintCentroid, mapCount);

        status.setScore(computeScore());

        return status;
    }

    /**Calculates the mean squared deviation between two point sets - constraint and molecule
     *
     */
    private double computeScore() {
        // Mean of squared distances, not its root. Example: two maps 1 and 3 apart give (1 + 9) /
        // 2 = 5. mapCount is at least 1 because findFirst checks it.
        double score = 0;
        int i;
        for (i=0;i<mapCount;++i) {
            double x = constraintCoords[i][0] - targetCoords[i][0];
            double y = constraintCoords[i][1] - targetCoords[i][1];
            double z = constraintCoords[i][2] - targetCoords[i][2];
            score += x*x + y*y + z*z;
        }
        return score/mapCount;
    }
    /**
     * This function performs the centroid shift of the coordinates array with use of the
     * weights array.
     * @param crd
     * @param what 2: shifts by the negative of <code>center</code>; 3: shifts by <code>center</code>;
     * 4: only computes the weighted centroid into <code>center</code>; any other value computes the
     * weighted centroid and shifts by its negative.
     * @param center The vector to store the centroid or to use during transformation.
     * @param coordCount
     */
    private void shiftByCentroid(double crd[][], int what, double[] center, int coordCount) {
        // Modes 1 and 4 index sqrtWeights per point, so there coordCount must not exceed the
        // constraint count. Modes 2 and 3 use only center and work on any count. Example: (0,0,0)
        // and (2,0,0) with unit weights give the centroid (1,0,0).
        int i;
        double d;
        if (what==2)
            d = -1;
        else if (what==3)
            d = 1;
        else {
            d = -1;
            center[0]=0;
            center[1]=0;
            center[2]=0;
            double allWeight = 0;
            for (i=0;i<coordCount; ++i) {
                center[0] += crd[i][0]*sqrtWeights[i];
                center[1] += crd[i][1]*sqrtWeights[i];
                center[2] += crd[i][2]*sqrtWeights[i];
                allWeight += sqrtWeights[i];
            }
            center[0] /= allWeight;
            center[1] /= allWeight;
            center[2] /= allWeight;
        }

        if (what==4) return;
        for (i=0;i<coordCount;++i) {
            crd[i][0] += d*center[0];
            crd[i][1] += d*center[1];
            crd[i][2] += d*center[2];
        }
    }
    /**
     * Transforms the moving set of points using the Rotation matrix.
     * @param startPoint
     * @param endPoint
     * @param rotationMatrix
     * @param size
     */
    private void applyRotation(double[][] startPoint, double[][] endPoint, double rotationMatrix[][], int size) {
        double x;
        double y;
        double z;
        int i;
        for (i = 0;i<size;++i) {
            // Multiplies by the transpose of rotationMatrix. This pairs with the signs in K's
            // first row in computeRotationQuaternion, and changing only one side reverses the
            // rotation.
            x =     rotationMatrix[0][0]*startPoint[i][0]+
                    rotationMatrix[1][0]*startPoint[i][1]+
                    rotationMatrix[2][0]*startPoint[i][2];
            y =     rotationMatrix[0][1]*startPoint[i][0]+
                    rotationMatrix[1][1]*startPoint[i][1]+
                    rotationMatrix[2][1]*startPoint[i][2];
            z =     rotationMatrix[0][2]*startPoint[i][0]+
                    rotationMatrix[1][2]*startPoint[i][1]+
                    rotationMatrix[2][2]*startPoint[i][2];
            endPoint[i][0] = x;
            endPoint[i][1] = y;
            endPoint[i][2] = z;
        }
    }

    /*
     * Jacobi eigenvalue iteration of a symmetric 4x4 matrix (upper triangle used).
     * On convergence the eigenvalues in D are sorted ascending together with the
     * eigenvector columns of V.
     */
    private static void jacobiEigen(double[][] A, double[] D, double[][] V, int maxSweepsCount) {
        // A is overwritten as its upper off-diagonal is driven to zero. V starts as the identity
        // and accumulates rotations, so its columns stay unit length.
        int i, j, k, p, q;
        for (i = 0; i < 4; ++i) {
            for (j = 0; j < 4; ++j) V[i][j] = 0;
            V[i][i] = 1;
            D[i] = A[i][i];
        }
        int sweep;
        for (sweep = 1; sweep <= maxSweepsCount; ++sweep) {
            double sa = 0;
            double sd = 0;
            for (q = 0; q < 4; ++q) {
                sd += Math.abs(D[q]);
                for (p = 0; p <= (q - 1); ++p)
                    sa += Math.abs(A[p][q]);
            }
            // Converged when the off-diagonal sum is at most 1e-12 of the diagonal sum. If both
            // sums are zero the ratio is NaN, the test fails and sweeps run to the limit.
            if ((sa / sd) <= 1.0e-12) {
                // Selection sort into ascending order that moves the eigenvector columns along,
                // leaving the largest eigenvalue's vector in column 3.
                for (i = 0; i < 3; ++i) {
                    k = i;
                    double dMin = D[k];
                    for (j = i + 1; j <= 3; ++j) {
                        if (D[j] < dMin) {
                            k = j;
                            dMin = D[k];
                        }
                    }

                    if (k > i) {
                        D[k] = D[i];
                        D[i] = dMin;
                        for (j = 0; j < 4; ++j) {
                            double tmp = V[j][k];
                            V[j][k] = V[j][i];
                            V[j][i] = tmp;
                        }
                    }
                }
                return;
            }
            for (p = 1; p < 4; ++p) {
                for (q = 0; q < p; ++q) {
                    double apq = A[q][p];
                    // Written as a negation so that both exact zeros and NaN entries are skipped.
                    if (!(Math.abs(apq) > 0.0)) continue;
                    double diff = D[p] - D[q];
                    double t;
                    // When apq is negligible beside diff, theta squared could overflow, so t is
                    // approximated by apq/diff.
                    if ((Math.abs(diff) + Math.abs(apq)) <= Math.abs(diff)) {
                        t = apq / diff;
                    }
                    else {
                        double theta = 0.5 * diff / apq;
                        // Smaller root of t² + 2θt − 1 = 0, which keeps the rotation angle within
                        // 45 degrees.
                        t = 1 / (Math.abs(theta) + Math.sqrt(1 + theta * theta));
                        if (theta < 0) t = -t;
                    }
                    double c = 1 / Math.sqrt(t * t + 1);
                    double s = t * c;
                    A[q][p] = 0.0;
                    // Only the upper triangle is kept, so the three loops choose A[k][q] or
                    // A[q][k] by whether k lies before q, between q and p, or after p.
                    for (k = 0; k < q; ++k) {
                        double tmp = c * A[k][q] - s * A[k][p];
                        A[k][p] = s * A[k][q] + c * A[k][p];
                        A[k][q] = tmp;
                    }
                    for (k = q + 1; k < p; ++k) {
                        double tmp = c * A[q][k] - s * A[k][p];
                        A[k][p] = s * A[q][k] + c * A[k][p];
                        A[q][k] = tmp;
                    }
                    for (k = p + 1; k < 4; ++k) {
                        double tmp = c * A[q][k] - s * A[p][k];
                        A[p][k] = s * A[q][k] + c * A[p][k];
                        A[q][k] = tmp;
                    }
                    for (k = 0; k < 4; ++k) {
                        double tmp = c * V[k][q] - s * V[k][p];
                        V[k][p] = s * V[k][q] + c * V[k][p];
                        V[k][q] = tmp;
                    }
                    // Held in a temporary because the new D[p] still needs the old D[q].
                    double dq = c * c * D[q] + s * s * D[p] - 2 * c * s * apq;
                    D[p] = s * s * D[q] + c * c * D[p] + 2 * c * s * apq;
                    D[q] = dq;
                }
            }
        }
    }

    /**
     *
     * A quaternion is defined by the general expression q = xi + yj + zk + w
     * where x, y, z, and w are real numbers, and i, j, and k are vectors of unit
     * length directed along the three mutually orthogonal axes.
     * Here w is <code>quaternion[0]</code>, x, y, z are <code>quaternion[1..3]</code>.
     * <pre>
    	*
    	*
    	* Diagonal elements:
    	*	m00 = 1 - 2y2 - 2z2
    	*	m11 = 1 - 2x2 - 2z2
    	*	m22 = 1 - 2x2 - 2y2
    	*
    	*	Off-diagonal elements:
    	*	m01 = 2xy - 2wz
    	*	m10 = 2xy + 2wz
    	*
    	*	m02 = 2xz + 2wy
    	*	m20 = 2xz - 2wy
    	*
    	*	m12 = 2yz - 2wx
    	*	m21 = 2yz + 2wx
     * </pre>
     * @param quaternion
     * @param rotationMatrix Result matrix of the rotation transformation stored in common way.
     */
    private static void quaternionToMatrix(double[] quaternion, double[][] rotationMatrix) {

        //From Quaternion Algebra
        rotationMatrix[0][0] = quaternion[0] * quaternion[0] + quaternion[1] * quaternion[1] - quaternion[2] * quaternion[2] - quaternion[3] * quaternion[3];
        rotationMatrix[0][1] = 2 * (quaternion[1] * quaternion[2] - quaternion[0] * quaternion[3]);
        rotationMatrix[0][2] = 2 * (quaternion[1] * quaternion[3] + quaternion[0] * quaternion[2]);

        rotationMatrix[1][0] = 2 * (quaternion[2] * quaternion[1] + quaternion[0] * quaternion[3]);
        // The diagonal uses the squared form, which equals the 1 − 2x² − 2z² form above only for a
        // unit quaternion, and the Jacobi eigenvectors are unit length. Example: [1,0,0,0] gives
        // the identity.
        rotationMatrix[1][1] = quaternion[0] * quaternion[0] - quaternion[1] * quaternion[1] + quaternion[2] * quaternion[2] - quaternion[3] * quaternion[3];
        rotationMatrix[1][2] = 2 * (quaternion[2] * quaternion[3] - quaternion[0] * quaternion[1]);

        rotationMatrix[2][0] = 2 * (quaternion[3] * quaternion[1] - quaternion[0] * quaternion[2]);
        rotationMatrix[2][1] = 2 * (quaternion[3] * quaternion[2] + quaternion[0] * quaternion[1]);
        rotationMatrix[2][2] = quaternion[0] * quaternion[0] - quaternion[1] * quaternion[1] - quaternion[2] * quaternion[2] + quaternion[3] * quaternion[3];
    }

    /**
     * This calculates the rotation quaternion from weighted squre difference, which has to be minimized.
     * @param pointCount Count of points in the constraint and moving set.
     * @param movingPoints the moving set.
     * @param staticPoints the constraint set.
     * @param weights The weight array correspont the points.
     * @param quaternion Result vector storing the quaternion.
     * @param rotationMatrix Result matrix of the rotation transformation stored in common way.
     * @param jacobiSweepLimit Maximal number of Jacobi sweeps.
     */
    public static void computeRotationQuaternion(
            int pointCount,
            double[][] movingPoints,
            double[][] staticPoints,
            double[] weights,
            double[] quaternion,
            double[][] rotationMatrix,
            int jacobiSweepLimit) {
        double[][] K = new double[4][4];
        double[][] V = new double[4][4];
        double[] D = new double[4];

        double Sxx = 0;
        double Sxy = 0;
        double Sxz = 0;
        double Syx = 0;
        double Syy = 0;
        double Syz = 0;
        double Szx = 0;
        double Szy = 0;
        double Szz = 0;

        //From Quaternion Algebra
        int i;
        // S_ab is the weighted sum of moving coordinate a times static coordinate b. Both sets
        // must already be centered.
        for (i = 0; i < pointCount; i++) {
            Sxx += movingPoints[i][0] * staticPoints[i][0] * weights[i];
            Sxy += movingPoints[i][0] * staticPoints[i][1] * weights[i];
            Sxz += movingPoints[i][0] * staticPoints[i][2] * weights[i];
            Syx += movingPoints[i][1] * staticPoints[i][0] * weights[i];
            Syy += movingPoints[i][1] * staticPoints[i][1] * weights[i];
            Syz += movingPoints[i][1] * staticPoints[i][2] * weights[i];
            Szx += movingPoints[i][2] * staticPoints[i][0] * weights[i];
            Szy += movingPoints[i][2] * staticPoints[i][1] * weights[i];
            Szz += movingPoints[i][2] * staticPoints[i][2] * weights[i];
        }
        // Only K's upper triangle is filled because jacobiEigen reads nothing else. The lower part
        // stays zero.
        for (i = 0; i < 4; ++i)
            for(int j = 0; j < 4; ++j)
                K[i][j] = 0;

        K[0][0] = Sxx + Syy + Szz;
        K[0][1] = Szy - Syz;
        K[1][1] = Sxx - Syy - Szz;
        K[0][2] = Sxz - Szx;
        K[1][2] = Sxy + Syx;
        K[2][2] = Syy - Szz - Sxx;
        K[0][3] = Syx - Sxy;
        K[1][3] = Szx + Sxz;
        K[2][3] = Syz + Szy;
        K[3][3] = Szz - Sxx - Syy;

        jacobiEigen(K, D, V, jacobiSweepLimit);

        // The eigenvector of the largest eigenvalue gives the best-fit rotation, and after a
        // converged sort it is column 3.
        quaternion[0] = V[0][3];
        quaternion[1] = V[1][3];
        quaternion[2] = V[2][3];
        quaternion[3] = V[3][3];

        quaternionToMatrix(quaternion, rotationMatrix);
    }

    /**It initializes the mapping table to -1, that means nothing is mapped to the any constraint.
     *
     */
    public void resetMap() {
        // Needs mapping, so this only works after init.
        int i;
        for (i = 0; i < mapping[0].length; i++) {
            mapping[0][i] = -1;
            mapping[1][i] = -1;
        }
    }

    protected static interface Point {
        double[] getCrd();

        int getId();
    }

    /**
     * Holds the coordinate array by reference, and findFirst works on a clone.
     */
    protected static class PointRig implements Point {
        double[] crd;
        int id;

        public PointRig(int id, double[] crd) {
            this.id = id;
            this.crd = crd;
        }

        public double[] getCrd() {
            return crd;
        }

        public int getId() {
            return id;
        }
    }
}
