package beldetia.marvin.modelling.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ShortestPath;

import java.util.BitSet;
import java.util.Random;
import java.util.Vector;

/**
 * Aligns a molecule by rotating dihedrals about rotatable bonds and, for flexible rings, by
 * stepping through ring configurations. It minimizes the sum of constraint energies with a
 * gradient optimizer. Subclasses supply mapping, constraint creation, ring marking and the
 * optimization scheme.
 */
public abstract class FlexibleAlignment extends Alignment {

    protected Molecule m;
    /**
     * The number of shared atoms at which two rings count as fused, and at
     * which a path counts as running through a ring.
     */
    private final int sharedAtomLimit = 2;
    /**
     * A ring is handled as flexible only if it has more potentially
     * rotatable bonds than this value.
     * It has a default value. Use the method 'setRingFlexibilityProperties'
     * to change it.
     */
    private int minRotRingBonds = 4;
    /**
     * This variable specifies the minimum size of a ring to take
     * into account.
     * If it is 3, then rings of size 3 and less are not handled.
     * It has a default value. Use the method 'setRingFlexibilityProperties'
     * to change it.
     */
    private int minRingSize = 3;
    private double energyScale = 1.0f;
    private double stepTolerance = 0.5;
    /**
     * A weighting factor for proximity constraint.
     */
    private double proximityWeight = 1.0f;
    /**
     * The maximum time spent in optimization in millisec.
     * We use default value -1 to denote unlimited run.
     * Use the method 'setTimeLimit' to change it.
     */
    private int timeLimit = -1;
    /**
     * The maximum number of steps for optimization.
     * We use default value -1 to denote unlimited run.
     * Use the method 'setStepLimit' to change it.
     */
    private int stepLimit = -1;
    /**
     * The optimization runs until this limit reached.
     * In this case, that is the RMS of Derivatives.
     */
    private double gradientRmsLimit = 0.001;
    private long startTime;
    /**
     * If true, every flexible ring is used, not only the currently affected ones.
     */
    protected boolean useAllRings = false;
    private TopologyAnalyser topologyAnalyser;
    /**
     * Array of the rings of the current molecule which are handled as
     * flexible: an ordered atom list with rotatable / fix flags on its edges.
     */
    protected FlexibleRing[] twRings;
    protected ShortestPath sp;
    /**
     * ctab and btabMod are neighborlist and boundlist as in beldetia.struc.Mol.
     * sp ((ShortestPath))  is reloaded to reflect the changes in bonds.
     */
    protected int[][] ctab;
    protected int[][] btabMod;
    /**
     * helper variables used in some methods to speed up processing
     */
    private int[] pathBuffer;
    private int pathLength;
    private int[][] ringNeighbors;
    private int[] rotPath;
    private int rotPathLength;
    /**
     * Index of the rotatable dihedrals in the dihedral Vector.
     * the row index and the colindex is the id of the two atoms
     * of the rotatable bond, the value of each element representing the
     * dihedral id in dihedral Vector or -1 if means it's not yet there.
     */
    private int[][] dihedralIndex;
    /**
     * This Vector can be thought as a set, keeps the rotatable dihedral
     * which are needed to add, delete while running alignment operations
     */
    private Vector dihedrals;
    /**
     * This Vector can be thought as a set also, which keeps the constraints
     * of the optimization.
     */
    protected Vector constraints;
    private BitSet visited;
    private BitSet barredAtoms;
    private BitSet rotatableBonds;
    /**
     * helper variables used in some methods to speed up processing
     */
    private int visitCount = 0;
    private int[] visitedList;
    private double[] angles;
    private double[] derivatives;
    private Opt functionToMinimize;
    /**
     * This variable keeps the coordinates of whole molecule after init,
     * used for restoring the molecule to the original state in findNext
     */
    protected double[][] crdSafe;
    /**
     * If it is true then the very fist calculation starts with random dihedral
     */
    protected boolean randomize = true;
    protected int stepCount;
    /**
     * counter variable, incremented every time when an ring based evaluation happens (findFirst, findNext)
     */
    protected int ringEvalCount = 0;
    /**
     * This variable defines how many ring-based calculation should be done in
     * one session, by default unlimited.
     */
    protected int ringEvalCountLimit = -1;
    /**
     * integer value refers to the optimization strategy. The possible values are
     * 1, 2 and 3 (default strategy).
     */
    protected int optimizationScheme = 3;
    /**
     * At this index the first constraint is inserted after init
     */
    int constraintStart = 0;
    protected double tmp[][];
    protected boolean areThereRings = false;
    int ringIndexBase = 0;
    private int[][] bondTable;

    public FlexibleAlignment(byte type) {

        super(type);
        constraints = new Vector();
        // tmp is a 5 by 3 scratch array shared by every dihedral and proximity constraint built
        // later.
        tmp = new double[5][3];
        functionToMinimize = new Opt();
        topologyAnalyser = new TopologyAnalyser();
        sp = new ShortestPath();
    }

    public FlexibleAlignment() {

        this((byte) 0);
    }


    /**
     * Decides whether a bond can be broken
     * @param atom1 from atom1.
     * @param atom2 from atom2.
     * @return true if it's acceptable.
     */
    public boolean isAcceptablebond(int atom1, int atom2) {

        // atom1 and atom2 must be bonded in btabMod, because a bond index of -1 makes BitSet.get
        // throw IndexOutOfBoundsException.
        if (rotatableBonds.get(btabMod[atom1][atom2])) {
            return true;
        }
        // setRingEvalCountLimit rejects values below -1, so this is the limit-0 case. Ring
        // evaluation is off, and only topologically rotatable bonds are accepted.
        if (ringEvalCountLimit != -1 && !(ringEvalCountLimit > 0)) {
            return false;
        }
        // The first ring with an opinion decides: 1 rejects, 2 accepts, and any other value defers
        // to the next ring.
        for (int r = 0; r < twRings.length; r++) {
            int acceptableBond = twRings[r].isAcceptableBond(atom1, atom2);
            if (acceptableBond == 1) {
                return false;
            }
            if (acceptableBond == 2) {
                return true;
            }
        }
        return false;

    }

    /** This method returns the the next valid atom index in pathBuffer
     *  where connectivity Path between two atoms is collected.
     * @param index current position in pathBuffer
     * @return the valid index which is > than index, or -1 if there is none
     */
    private int nextAtomIndex(int index) {

        // Skips barred atoms and returns -1 once the path end is reached.
        do {
            index++;
            if (index == pathLength) {
                return -1;
            }
        } while (barredAtoms.get(pathBuffer[index]));
        return index;
    }

    /**
     * Creates a constraint.
     * It's the responsibility of the caller to know that a bond is rigid or flexible.
     * @param atom1
     * @param atom2
     * @param d
     * @throws beldetia.marvin.modelling.alignment.AlignmentException
     */
    public abstract void addConstraint(int atom1, int atom2, double d) throws AlignmentException;

    /**
     * Fills up the rotDih vector and the boolean vector of an internalConstraint based on the atoms.
     *
     * @param IC an InternalConstraint
     * @return number of active dihedrals for constraint
     */
    protected int fillInternalConstraintWithDihedrals(InternalConstraint IC) {
        // Clears the constraint's dihedrals, signs and stored distance, then refills them from the
        // current path; dihedrals already present are reused.
        IC.removeAllDihedrals();
        IC.setDist(-1.0);
        IC.clearSigns();

        int nD = collectDihedralsBetweenTwoAtoms(IC.getAtom1(), IC.getAtom2(), IC.getRotDih(), IC.getMinus(), false);

        return nD;
    }

    /** This method collects the rotDih vector and the minus of an
     * internalConstraint based on the atoms.
     * It creates dihedrals if it is necessary.
     * @param atom1
     * @param atom2
     * @param v the vector which will contain dihedrals
     * @param minus The minus set of the operand2's dihedral vector.
     *@param forbidOldBonds  If it is true, then only dihedrals created by this call
     * are collected. False means that any kind existing bonds allowed in
     * dihedral.
     *@return  number of dihedrals between atom1 and atom2, equal to  v.size()
     */
    protected int collectDihedralsBetweenTwoAtoms(int atom1, int atom2, Vector v, BitSet minus,
                                                  boolean forbidOldBonds) {
        pathLength = sp.getPath(atom2, atom1, pathBuffer); // getPath fills from its last argument: atom1 ... atom2
        // A dihedral needs at least four path atoms. Shorter paths return 0 and leave v untouched.
        if (pathLength <= 3) {
            return 0;
        }
        for (int i = 0; i < pathLength - 3; i++) {
            boolean dihExists = false;

            int i1, i2;
            // Barred atoms (both ends of triple bonds, set in init) are skipped as second and
            // third atoms. i is moved so that i1 is the entry just before second, and the loop's
            // i++ then resumes from second.
            int second = nextAtomIndex(i);
            if (second == -1) {
                // Running out of unbarred atoms ends collection early; v.size() still counts what
                // was collected.
                return v.size();
            }
            i = second - 1;
            i1 = pathBuffer[i];
            i2 = pathBuffer[second];

            int third = nextAtomIndex(second);
            if (third == -1) {
                return v.size();
            }
            int i3 = pathBuffer[third];
            int bondIndex = btabMod[i2][i3];
            if (dihedralIndex[i2][i3] == -1) {      // does not exist yet
                // A bondIndex of -1 means i2 and i3 are not directly bonded in btabMod, for
                // instance when barred atoms between them were skipped. Such a pair is still given
                // a dihedral. isAcceptablebond is reached only for bonded pairs.
                if (((bondIndex != -1) && isAcceptablebond(i2, i3)) ||
                    (bondIndex == -1)) {
                    // The fourth atom is the path entry right after i3. When i3 ends the path, no
                    // dihedral is created and dihExists stays false.
                    third++;
                    if (third < pathLength) {
                        addRotatableDihedral(i1, i2, i3, pathBuffer[third]);
                        dihExists = true;
                    }
                }
            }
            // With forbidOldBonds set, only dihedrals created in this call are collected;
            // otherwise any dihedral on the path is. Every collected dihedral is set active.
            if (((dihedralIndex[i2][i3] != -1) && ((forbidOldBonds && dihExists) || (!forbidOldBonds)))) {
                int rotDihIndex = dihedralIndex[i2][i3];
                if (rotDihIndex < -1) {
                    minus.set(v.size());
                    // A reverse entry (below -1) means the dihedral was built walking i3 to i2,
                    // against this path's direction. Its position in v is flagged in minus and the
                    // index is decoded as -(value+2).
                    rotDihIndex = -1 * (rotDihIndex + 2);
                }
                RotatableDihedral rDih = (RotatableDihedral) dihedrals.get(rotDihIndex);
                rDih.setActive(true);
                v.add(rDih);
            }
        }
        return v.size();
    }

    /**
     * Create the appropriate constraints for the given ring.
     * @param fRing the current ring
     * @return false if there was an error
     */
    protected boolean createConstraintsOfThisRing(FlexibleRing fRing) {

        RingConstraint rConstr[] = fRing.createConstraintsForThisRing(btabMod, ctab);
        if (rConstr != null) {
            for (int i = 0; i < rConstr.length; i++) {
                constraints.add(rConstr[i]);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method delete rotatable bonds from dihedrals which reside
     * in the specified ring.
     * @param fRing  fRing to delete bonds.
     */
    protected void deleteRotBondsOfThisRing(FlexibleRing fRing) {
        int ringAtoms[] = fRing.getAtoms();
        int deleted = 0;
        int shifts[] = new int[dihedrals.size()];

        //Mark and delete dihedrals
        for (int i = 0; i < ringAtoms.length; i++) {
            // Every dihedral whose bond has a ring atom at either end is removed, including bonds
            // leading out of the ring. Both direction entries are cleared here, so the remap below
            // only meets surviving dihedrals.
            for (int j = 0; j < dihedralIndex[ringAtoms[i]].length; j++) {
                int rotDihIndex = dihedralIndex[ringAtoms[i]][j];

                if (rotDihIndex != -1) {
                    if (rotDihIndex < -1) {
                        rotDihIndex = (rotDihIndex + 2) * -1;
                    }
                    RotatableDihedral rDih = (RotatableDihedral) dihedrals.get(rotDihIndex);
                    dihedralIndex[ringAtoms[i]][j] = -1;
                    dihedralIndex[j][ringAtoms[i]] = -1;
                    rDih.setDelete(true);
                    deleted++;
                }
            }
        }
        if (deleted == 0) {
            return;
        }
        // Compacting pass: j walks the original positions and i the current ones. shifts[j] ends
        // up as the number of dihedrals removed before original index j. If entries 1 and 3 of
        // 0..4 are removed, originals 0, 2 and 4 get shifts 0, 1 and 2.
        for (int i = 0, s = 0, j = 0; i < dihedrals.size(); j++) {
            if (((RotatableDihedral) dihedrals.get(i)).isDelete()) {
                dihedrals.remove(i);
                s++;
            } else {
                shifts[j] = s;
                i++;
            }

        }
        // Remaps every surviving entry through shifts. Forward entries subtract the shift and
        // reverse entries add it, which keeps the -index-2 layout: original index 5 with a shift
        // of 2 turns -7 into -5, which decodes to 3.
        for (int i = 0; i < dihedralIndex.length; i++) {
            for (int j = 0; j < dihedralIndex.length; j++) {
                if (dihedralIndex[i][j] > -1) {
                    dihedralIndex[i][j] -= shifts[dihedralIndex[i][j]];
                }
                if (dihedralIndex[i][j] < -1) {
                    int index = (dihedralIndex[i][j] + 2) * -1;
                    dihedralIndex[i][j] += shifts[index];
                }
            }
        }

    }

    /**
     * Delete the specified ring's constraints from the constraints vector,
     * matched by the ring id.
     * @param fRing the specified ring
     */
    protected void deleteConstraintsOfThisRing(FlexibleRing fRing) {
        // Only entries from constraintStart on are examined, so constraints placed before init
        // stay. Ring constraints are matched by SSSR id, and a failed cast marks any other
        // constraint type.
        for (int i = constraintStart, remConstCounter = 0; i <
                     constraints.size();) {
            try {
                int doubleCheck = ((RingConstraint) constraints.get(i)).
                                  getRingId();
                if (doubleCheck == fRing.getSssrID()) {
                    constraints.remove(i);
                    remConstCounter++;
                } else {
                    i++;
                }
            } catch (ClassCastException e) { // Constraint is not ringConstraint
                i++;
            }
        }
    }

    /**
     * Adds an atom pair to map.
     * @param a1 from molecule1.
     * @param a2 from molecule2.
     * @throws AlignmentException
     */
    public abstract void map(int a1, int a2) throws AlignmentException;

    protected static double[][] arrayCopy(double[][] src) {
        double[][] trg = new double[src.length][];
        for (int i = 0; i < src.length; i++) {
            trg[i] = new double[src[i].length];
        }
        arrayCopy(src, trg);
        return trg;
    }

    /**
     * Writes into the existing rows of trg, which needs at least as many rows and columns as src;
     * trg itself is returned.
     */
    protected static double[][] arrayCopy(double[][] src, double[][] trg) {
        for (int i = 0; i < src.length; i++) {
            for (int j = 0; j < src[i].length; j++) {
                trg[i][j] = src[i][j];
            }
        }
        return trg;
    }

    protected static int[][] arrayCopy(int[][] src) {
        int[][] trg = new int[src.length][];
        for (int i = 0; i < src.length; i++) {
            trg[i] = arrayCopy(src[i]);
        }
        return trg;
    }

    protected static int[] arrayCopy(int[] src) {
        int[] trg = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            trg[i] = src[i];
        }
        return trg;
    }

    private double distance(int indexa, int indexb) {
        return Math.sqrt(squaredDistance(crd[indexa], crd[indexb]));
    }

    protected boolean afterCheck() {
        double tol = 0.05;
        double tolProx = 0.3;
        double a, b;
        ShortestPath spp = new ShortestPath();
        spp.setNNodes(bondTable.length);
        spp.calculate(bondTable);

        // Scans pairs i<j of the original bond table. bondTable is used rather than btabMod, and
        // spp is built from it instead of reusing sp, so changes made to btabMod do not affect
        // this check.
        for (int i = 0; i < bondTable.length - 1; i++) {
            for (int j = i + 1; j < bondTable[i].length; j++) {
                b = distance(i, j);
                if (bondTable[i][j] != -1) { // bonds
                    a = PeriodicSystem.getCovalentRadius(m.getAtom(j).
                            getAtno()) +
                        PeriodicSystem.getCovalentRadius(m.
                            getAtom(i).getAtno());
                    // A bonded pair passes if its distance is at most 5% above the sum of covalent
                    // radii and at least 5% of it. For a sum of 1.5, the accepted range is 0.075
                    // to 1.575.
                    if (((b > (1.0f + tol) * a) || (b < tol * a))) {
                        return false;
                    }
                } else { // non bonds
                    // if 1-3 contact
                    if (spp.minDist(i, j) < 4) {
                        // Taken when minDist is below 4, which covers pairs two or three bonds
                        // apart; farther pairs use van der Waals radii.
                        a = PeriodicSystem.getAtomicRadius(m.
                                getAtom(j).getAtno()) +
                            PeriodicSystem.getAtomicRadius(m.
                                getAtom(i).getAtno());
                    } else {
                        a = PeriodicSystem.getVanDerWaalsRadius(m.
                                getAtom(j).getAtno()) +
                            PeriodicSystem.getVanDerWaalsRadius(m.
                                getAtom(i).getAtno());
                    }
                    // A non-bonded pair fails when closer than 70% of its radius sum. The
                    // engineering status records that pair.
                    if (b < (1.0f - tolProx) * a) {
                        if (statusType == 1) {
                            StatusEngineering s = (StatusEngineering) status;
                            int[][] atoms = new int[1][2];
                            atoms[0][0] = i;
                            atoms[0][1] = j;
                            s.setAtoms(atoms);

                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads visitCount+1 entries of visitedList and writes visitCount, so `without` must occur
     * exactly once among them.
     */
    private int[] visitedExcluding(int without) {
        int[] vis = new int[visitCount];
        for (int i = 0, j = 0; j < visitCount + 1; j++) {
            if (visitedList[j] != without) {
                vis[i++] = visitedList[j];
            }
        }
        return vis;
    }

    private void addRotatableDihedral(int i1, int i2, int i3, int i4) {

        markVisitedPath(i1, i3);
        int minDist = sp.minDist(i2, i3);
        // Counts the atoms on the i2 side: all atoms, minus the minDist+1 atoms on the i2..i3
        // path, minus the visitCount atoms beyond i3. With 20 atoms, i2-i3 directly bonded and 4
        // atoms beyond i3, remaining = 20-1-1-4 = 14, so the 4-atom i3 side is the one rotated.
        int remaining = molecule_atomCount() - minDist - 1 - visitCount;
        // The smaller side is the one moved. When the i2 side is smaller, the atom order is
        // reversed, that side is collected instead, and the two index entries swap roles.
        boolean rotList = remaining < visitCount;
        int count = visitCount;
        RotatableDihedral rotDih = null;
        if (!rotList) {
            rotDih = new RotatableDihedral(new int[] {
                                           i1, i2, i3, i4}, visitedExcluding(i3),
                                           crd, tmp);
            // Layout of dihedralIndex: the entry for the direction the dihedral was built in (i2
            // to i3 here) holds its index in dihedrals, the reverse entry holds -index-2, and -1
            // means none. A dihedral at index 5 stores 5 and -7, and -(-7+2) decodes back to 5.
            // Index 0 stores -2, so every reverse value is below -1.
            dihedralIndex[i2][i3] = dihedrals.size();
            dihedralIndex[i3][i2] = -1 * dihedrals.size() - 2;
        } else {
            markVisitedPath(i4, i2);
            rotDih = new RotatableDihedral(new int[] {
                                           i4, i3, i2, i1}, visitedExcluding(i2),
                                           crd, tmp);
            dihedralIndex[i3][i2] = dihedrals.size();
            dihedralIndex[i2][i3] = -1 * dihedrals.size() - 2;
            // The flood fill from i2 must find exactly the number of atoms predicted by remaining.
            // Any mismatch aborts with an exception.
            if (remaining != visitCount) {
                System.out.println("VisitedCount new: " + visitCount +
                                   " Old: " + count);
                throw new UnsupportedOperationException(
                        "ERROR: atoms to rotate mismatch");
            }
        }

        dihedrals.add(rotDih);

    }

    private int molecule_atomCount() {
        return m.getAtomCount();
    }

    private void visitConnected(int current) {
        for (int i = 0; i < ctab[current].length; i++) {
            // ctab entries of -2 are skipped. The recursion depth grows with the size of the side
            // being filled.
            if (ctab[current][i] != -2) {
                int node = ctab[current][i];
                if (!visited.get(node)) {
                    visitedList[visitCount++] = node;
                    visited.set(node, true);
                    visitConnected(node);
                }
            }
        }
    }

    // Sets the atoms of the shorter path visited and computes the visitedCount
    private void markVisitedPath(int i1, int i2) {
        // Path atoms other than rotPath[0], the fill's start atom, are marked visited, so the fill
        // cannot run back along the path. The start atom itself is normally reached again from a
        // neighbour and recorded once. The decrement removes it from the count, and
        // visitedExcluding removes it from the list.
        visitCount = 0;
        visited.clear();

        rotPathLength = sp.getPath(i1, i2, rotPath);
        for (int i = 1; i < rotPathLength; i++) { // we don't process rotPath[0] !
            visited.set(rotPath[i], true);
        }
        visitConnected(i2);
        // avoid counting the first item
        visitCount--;

    }

    /**
     * Inits the engine for the given molecule.
     * @param m molecule, the molecule to be aligned.
     * @return  status  the status object of the engine. status.isOk() returns boolean.
     */
    public Status init(Molecule m) throws AlignmentException {
        boolean rigidMolecule = true;
        // init needs at least one constraint recorded beforehand (constraintStart non-zero).
        // removeAllConstraints sets it back to 0.
        if (constraintStart == 0) {
            throw new AlignmentException("No constraints added");
        }
        canTouchConstraints = false;
        if (m.getDim() != 3) {
            status.setStatus(8);
        }
        if (m.getFragCount() > 1) {
            status.setStatus(32);
        }
        // Non-3D input sets 8 and more than one fragment sets 32. If the status is then not OK,
        // init returns before storing the molecule.
        if (!status.isOk()) {
            return status;
        }

        this.m = m;
        crd = extractCrd(m);
        // crdSafe is kept only when ring evaluation is enabled or scheme 3 is selected; otherwise
        // it stays unset.
        if (ringEvalCountLimit == -1 || ringEvalCountLimit > 0 ||
            optimizationScheme == 3) {
            crdSafe = arrayCopy(crd);
        }
        resetMap();

        ctab = m.getCtab();
        bondTable = m.getBtab();
        // btabMod is a separate copy passed to the ring code. bondTable keeps the molecule's own
        // bonds for afterCheck and proximity constraints.
        btabMod = arrayCopy(bondTable);

        sp.setNNodes(m.getAtomCount());
        sp.calculate(btabMod);

        pathBuffer = new int[m.getAtomCount()];
        pathLength = 0;

        rotPath = new int[m.getAtomCount()];
        rotPathLength = 0;

        topologyAnalyser.setMolecule(m);
        visited = new BitSet(m.getAtomCount());
        barredAtoms = new BitSet(m.getAtomCount());
        rotatableBonds = new BitSet(m.getBondCount());

        // Scans pairs i<j. Both atoms of a triple bond are barred, so dihedral paths skip over
        // them.
        for (int i = 0; i < btabMod.length - 1; i++) {
            for (int j = i + 1; j < btabMod[i].length; j++) {
                if (btabMod[i][j] != -1) {
                    if (m.getBond(btabMod[i][j]).getType() ==
                        (byte) 3) { //Triple Bond
                        barredAtoms.set(i, true);
                        barredAtoms.set(j, true);

                    }
                    if (topologyAnalyser.isRotatableBond(btabMod[i][j])) {
                        rotatableBonds.set(btabMod[i][j], true);
                    }
                }
            }
        }
        dihedrals = new Vector(m.getAtomCount());
        visitedList = new int[m.getAtomCount()];
        // -1 means "no dihedral exits yet"
        dihedralIndex = new int[m.getAtomCount()][m.getAtomCount()];
        // An n by n table for atom pairs, so memory grows with the square of the atom count.
        for (int i = 0; i < dihedralIndex.length; i++) {
            for (int j = i; j < dihedralIndex.length; j++) {
                dihedralIndex[i][j] = -1;
                dihedralIndex[j][i] = -1;
            }
        }


        if (ringEvalCountLimit == -1 || ringEvalCountLimit > 0) {
            setUpRings();
            if (twRings.length > 0) {
                rigidMolecule = false;
            }
        }
        // Status 64: no flexible ring and no rotatable bond, so nothing can move.
        if (rigidMolecule && (topologyAnalyser.rotatableBondCount() == 0)) {
            status.setStatus(64);
        }
        return status;
    }


    /**
     * Sets up the ring representation of molecule.
     */
    private void setUpRings() {
        int sssrRings[][] = m.getSSSR();
        int sssrLookup[][] = m.getSSSRIdxesForAtoms();
        BitSet ringEnlisted = new BitSet(sssrRings.length);
        BitSet handledRing = new BitSet(sssrRings.length);
        BitSet common1 = new BitSet(sssrRings.length);
        BitSet common = new BitSet(sssrRings.length);
        Vector twRingList = new Vector();
        int bondType;
        for (int i = 0; i < sssrRings.length; i++) {
            // With the default minRingSize of 3, only rings of 4 or more atoms are examined.
            if (sssrRings[i].length <= minRingSize) {
                continue;
            }
            int len = sssrRings[i].length;
            BitSet possibleRotatable = new BitSet(len);
            BitSet forbidded = new BitSet(len);
            // Bond j joins ring atoms j and j+1; k wraps to 0 so the last bond closes the ring.
            for (int j = 0, k = 1; j < len; j++, k++) {
                if (k == len) {
                    k = 0;
                }
                int i1 = sssrRings[i][j];
                int i2 = sssrRings[i][k];
                // A bond is a rotation candidate if at least one end is not barred, it is single,
                // and its two atoms are not both aromatic.
                if ((!topologyAnalyser.isBarredAtom(i1)) ||
                    (!topologyAnalyser.isBarredAtom(i2))) {
                    bondType = m.getBond(btabMod[i1][i2]).getType();
                    if (bondType == 1 && !bothAromatic(i1, i2)) {
                        possibleRotatable.set(j, true);
                    }
                }
                // sssrLookup lists the SSSR rings of each atom. If both atoms share two or more
                // rings, the bond is a fusion bond and is marked forbidden.
                if (!sharesAtMostOne(sssrLookup[i1], sssrLookup[i2])) {
                    forbidded.set(j, true);
                }
            }
            // A ring is enlisted if it has more than minRotRingBonds candidates (at least 5 by
            // default) and not every bond is forbidden. ringEnlisted is indexed by position in
            // twRingList, handledRing by SSSR index.
            if ((possibleRotatable.cardinality() > minRotRingBonds) &&
                (forbidded.cardinality() < sssrRings[i].length)) {
                ringEnlisted.set(twRingList.size(), true);
                handledRing.set(i, true);
                int ringAtom[] = sssrRings[i];
                FlexibleAlignmentClosure t = new FlexibleAlignmentClosure(this, i, ringAtom, possibleRotatable, forbidded);
                twRingList.add(t);
            }
        }
        // Strips the rotatable flag from any bond that also lies in a ring that is not handled.
        // common holds the rings containing both atoms, and a drop in cardinality after the AND
        // with handledRing means one of them is unhandled. If this leaves a ring at or below
        // minRotRingBonds, that ring is unhandled too and the scan restarts, because bonds it
        // shares with other rings must now lose their flags. Each restart drops one ring, so the
        // loop ends.
        boolean restart = true;
        while (restart) {
            restart = false;
            for (int i = 0; i < twRingList.size(); i++) {
                FlexibleRing t = (FlexibleRing) twRingList.get(i);
                if (!ringEnlisted.get(i)) {
                    continue;
                }
                // Rings still enlisted are expected to keep more than minRotRingBonds rotatable
                // bonds; otherwise init aborts with this exception.
                if (t.numberOfRotBondInRing() <= minRotRingBonds) {
                    throw new UnsupportedOperationException(
                            "ERROR:  Rotatable ring has a few rotatableBonds");
                }
                for (int j = 0; j < t.getAtoms().length; j++) {
                    if (!t.isRotatable(j)) {
                        continue;
                    }
                    int i1 = t.getAtoms()[j];
                    int i2 = t.getAtoms()[t.getNextAtomIndex(j)];

                    fillAtomBits(sssrLookup[i1], common);
                    fillAtomBits(sssrLookup[i2], common1);
                    common.and(common1);
                    int oldCardinality = common.cardinality();
                    common.and(handledRing);
                    if (common.cardinality() < oldCardinality) {
                        t.removeRotatableFlag(j);
                        if (t.numberOfRotBondInRing() <= minRotRingBonds) {
                            handledRing.set(t.getSssrID(), false);
                            ringEnlisted.set(i, false);
                            restart = true;
                            break;
                        }
                    }
                }
            }
        }

        // Collects the enlisted rings.
        twRings = new FlexibleRing[ringEnlisted.cardinality()];
        if (twRings.length == 0) {
            return;
        }
        for (int i = 0, k = 0; i < twRingList.size(); i++) {
            if (ringEnlisted.get(i)) {
                twRings[k] = (FlexibleRing) twRingList.get(i);
                k++;
            }
        }
        // detect rings which share at least two atoms with another ring
        ringNeighbors = new int[twRings.length][];
        // Neighbours are rings sharing at least sharedAtomLimit atoms. The first pass over the
        // pairs counts neighbours to size each row; the counters are then reset and a second pass
        // fills the rows.
        int neighborCounts[] = new int[twRings.length];
        for (int i = 0; i < twRings.length; i++) {
            for (int j = i + 1; j < twRings.length; j++) {
                if (sharesTwoAtoms(twRings[i], twRings[j])) {
                    neighborCounts[j]++;
                    neighborCounts[i]++;
                }
            }
        }
        for (int i = 0; i < twRings.length; i++) {
            ringNeighbors[i] = new int[neighborCounts[i]];
            neighborCounts[i] = 0;
        }
        for (int i = 0; i < twRings.length; i++) {
            for (int j = i + 1; j < twRings.length; j++) {
                if (sharesTwoAtoms(twRings[j], twRings[i])) {
                    ringNeighbors[j][neighborCounts[j]++] = i;
                    ringNeighbors[i][neighborCounts[i]++] = j;
                }
            }
        }
    }

    /**
     * Fills up the bits to the same number as atom ID-s, clears bitset
     * before that.
     * @param atomIDs ids of the atoms
     * @param bitSet bitset to receive flags for IDs of that ring
     */
    private static void fillAtomBits(int[] atomIDs, BitSet bitSet) {
        bitSet.clear();
        for (int i = 0; i < atomIDs.length; i++) {
            bitSet.set(atomIDs[i], true);
        }
    }

    /**
     * Returns true as soon as sharedAtomLimit (2) common atoms are found.
     */
    private boolean sharesTwoAtoms(FlexibleRing t1, FlexibleRing t2) {
        int shared = 0;
        int[] atoms1 = t1.getAtoms();
        int[] atoms2 = t2.getAtoms();
        for (int i = 0; i < atoms1.length; i++) {
            for (int j = 0; j < atoms2.length; j++) {
                if (atoms1[i] == atoms2[j]) {
                    shared++;
                }
                if (shared == sharedAtomLimit) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applied to the SSSR ring lists of two atoms: false once they share sharedAtomLimit rings.
     */
    private boolean sharesAtMostOne(int[] atoms1, int[] atoms2) {

        int shared = 0;
        for (int i = 0; i < atoms1.length; i++) {
            for (int j = 0; j < atoms2.length; j++) {
                if (atoms1[i] == atoms2[j]) {
                    if (++shared == sharedAtomLimit) {
                        return false;
                    }
                }
            }
        }
        return true;

    }

    private boolean bothAromatic(int atom1, int atom2) {
        if (topologyAnalyser.isAromaticAtom(atom1) &&
            topologyAnalyser.isAromaticAtom(atom2)) {
            return true;
        }
        return false;
    }

    private boolean notConstrained(int atom1, int atom2, int nConstraints) {
        for (int i = 0; i < nConstraints; i++) {
            if (!(constraints.get(i) instanceof InternalConstraint)) {
                continue; // external constraints hold one atom
            }
            InternalConstraint IC = (InternalConstraint) constraints.get(i);
            if ((IC.getAtom1() == atom1 && IC.getAtom2() == atom2) ||
                (IC.getAtom1() == atom2 && IC.getAtom2() == atom1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets up a set of non-bonded contact constraints for atom pairs which are
     * more than two bonds apart and are not constrained yet.
     */
    protected void setUpProximityConstraints() {

        int nConstraints = constraints.size();
        for (int i = 0; i < bondTable.length - 1; i++) {
            for (int j = i + 1; j < bondTable[i].length; j++) {
                // Keeps only unbonded pairs more than two bonds apart in the current path table
                // that are not already joined by an internal constraint. nConstraints is taken
                // before the loop, so newly added proximity constraints are not rescanned.
                if ((bondTable[i][j] == -1) && (sp.minDist(i, j) > 2) && notConstrained(i, j, nConstraints)) {
                    // The target distance is the sum of the two van der Waals radii.
                    double d0 = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).
                            getAtno()) +
                                PeriodicSystem.getVanDerWaalsRadius(m.getAtom(j).
                            getAtno());
                    ProximityConstraint proximC = new ProximityConstraint(crd,
                            tmp, proximityWeight, d0);
                    proximC.setAtom1(i);
                    proximC.setAtom2(j);

                    // A pair with no dihedral between its atoms cannot change its distance, so no
                    // constraint is kept for it.
                    if (fillInternalConstraintWithDihedrals(proximC) > 0) {
                        constraints.add(proximC);
                    }
                }
            }
        }
    }

    private static void printMatrix(int[][] m) {
        for (int i = 0; i < m.length; i++) {
            int[] line = m[i];
            System.out.print(i + 1 + ". ");
            for (int j = 0; j < line.length; j++) {
                if (line[j] != -1) {
                    System.out.print((j + 1) + " ");
                }
            }
            System.out.println("");
        }
    }

    private static void printShiftedMatrix(int[][] m) {
        int shift = 0;
        for (int i = 0; i < m.length; i++) {
            int[] line = m[i];
            System.out.print(i + shift + ". ");
            for (int j = 0; j < line.length; j++) {
                System.out.print((line[j] + shift) + " ");
            }
            System.out.println("");
        }
    }

    /**
     * marks rings affected by this one (going down in recursion)
     * @param index index of ring of interest
     */
    private void markAffectedRings(int index) {
        // The affected flag doubles as the visited mark. It stops the recursion on cycles of fused
        // rings while still reaching every ring connected through fusions.
        for (int i = 0; i < ringNeighbors[index].length; i++) {
            if (!twRings[ringNeighbors[index][i]].isCurrentlyAffected()) {
                twRings[ringNeighbors[index][i]].setCurrentlyAffected(true);
                markAffectedRings(ringNeighbors[index][i]);
            }
        }
    }

    /**
     * Sets the currently affected flag on rings, if they have at least 2 atoms on the specified shortest path
     * @param atom1
     * @param atom2
     */
    protected void setActiveRingsOnPath(int atom1, int atom2) {
        // Marks a ring when at least sharedAtomLimit of its atoms lie on the shortest path between
        // atom1 and atom2; rings already marked are skipped.
        pathLength = sp.getPath(atom1, atom2, pathBuffer);
        for (int i = 0; i < twRings.length; i++) {
            FlexibleRing fRing = twRings[i];
            if (!fRing.isCurrentlyAffected()) {
                int shared = 0;
                for (int k = 0;
                     k < fRing.getAtoms().length &&
                     !fRing.isCurrentlyAffected(); k++) {
                    int atom = fRing.getAtoms()[k];
                    for (int j = 0; j < pathLength; j++) {
                        if (atom == pathBuffer[j]) {
                            shared++;
                        }
                        if (shared == sharedAtomLimit) {
                            fRing.setCurrentlyAffected(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the "currently affected" rings before optimizations.
     */
    protected abstract void markActiveRings();

    protected boolean collectActiveRings() {
        // Unless all rings are used, the flags are cleared, the subclass marks the starting rings,
        // and the marking spreads to fused neighbours before any ring constraints are built.
        if (!useAllRings) {
            for (int i = 0; i < twRings.length; i++) {
                twRings[i].setCurrentlyAffected(false);
            }
            markActiveRings();
            for (int i = 0; i < twRings.length; i++) {
                if (twRings[i].isCurrentlyAffected()) {
                    markAffectedRings(i);
                }
            }
        }
        boolean hasRings = false;
        for (int i = 0; i < twRings.length; i++) {
            if (useAllRings || twRings[i].isCurrentlyAffected()) {
                // A ring that cannot produce constraints here aborts with an exception, which
                // findFirst turns into status 4.
                if (!createConstraintsOfThisRing(twRings[i])) {
                    throw new UnsupportedOperationException("ring init error");
                }
                hasRings = true;
            }
        }
        return hasRings;
    }

    protected abstract void initFindFirst() throws AlignmentException;

    public Status findFirst() throws AlignmentException {
        initFindFirst();

        System.out.println("ringEvalCount: " + ringEvalCount);
        // initFindFirst runs before this check, so it also runs on a repeated call that is then
        // rejected.
        if (ringEvalCount != 0) {
            throw new AlignmentException(
                    "findFirst can only be applied once, use findNext.");
        }
        // Scheme 2 always uses every flexible ring, not only the affected ones.
        if (optimizationScheme == 2) {
            useAllRings = true;
        }
        try {
            if (ringEvalCountLimit == -1 || ringEvalCount < ringEvalCountLimit) {
                if (collectActiveRings()) {
                    ringEvalCount++;
                    areThereRings = true;
                    // Rebuilt after ring constraints are created, since these take btabMod and may
                    // change its bonds.
                    sp.calculate(btabMod);
                }
            }

            optimizationScheme();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            status.setStatus(4);
            status.setStacktrace(e.getMessage());
        }
        if (statusType == 1) {
            writeEngineeringInfo();
        }
        return this.status;
    }

    /**
     * Removes all existing proximity constraints.
     */
    protected void removeProximityConstraints() {
        // Constraints before constraintStart are never removed; a failed cast means the entry is
        // not a proximity constraint and is kept.
        int i = constraintStart;
        while (i < constraints.size()) {
            try {
                ProximityConstraint pConstr = (ProximityConstraint)
                                              constraints.get(i);
                constraints.removeElementAt(i);
            } catch (ClassCastException e) { //not proximityConstraint
                i++;
            }
        }

    }

    /**
     * Removes all existing ring constraints.
     */
    protected void removeRingConstraints() {
        int i = constraintStart;
        while (i < constraints.size()) {
            try {
                RingConstraint pConstr = (RingConstraint) constraints.get(i);
                constraints.removeElementAt(i);
            } catch (ClassCastException e) { //not ringConstraint
                i++;
            }
        }

    }

    /**
     * Call this method after a successful run of findFirst
     * to evaluate the next ring configuration.
     * In any case it removes all proximity constraints
     * @return Status object found.
     * @throws AlignmentException if findFirst has not been called.
     */
    public Status findNext() throws AlignmentException {
        try {
            if (areThereRings && (ringEvalCountLimit == -1 || ringEvalCount < ringEvalCountLimit)) {
                if (ringEvalCount < 1) {
                    throw new AlignmentException(
                            "findNext must be applied after findFirst .");
                }
                // When all rings were used but the scheme is not 2, rings not flagged as currently
                // affected are restored and stripped of their constraints and dihedrals before the
                // next configuration.
                if (useAllRings && optimizationScheme != 2) {
                    for (int i = 0; i < twRings.length; i++) {
                        if (!twRings[i].isCurrentlyAffected()) {
                            twRings[i].restore(btabMod, ctab);
                            deleteConstraintsOfThisRing(twRings[i]);
                            deleteRotBondsOfThisRing(twRings[i]);
                        }
                    }
                }
                removeProximityConstraints();
                if (tryRingFrom(0)) {
                    // Each configuration starts again from the coordinates saved in init. The
                    // values are copied into the existing crd rows, so dihedrals and constraints
                    // built on crd keep seeing the current array.
                    arrayCopy(crdSafe, crd);
                    if (statusType == 0) {
                        status.reset();
                    } else {
                        status = new StatusEngineering();
                    }

                    // btabMod may have changed along with the ring configuration, so the path
                    // table is rebuilt before optimizing.
                    sp.calculate(btabMod);
                    ringEvalCount++;
                    optimizationScheme();
                } else {
                    status.setStatus(1024);

                }
            } else {
                status.setStatus(1024);
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            status.setStatus(4);
            status.setStacktrace(e.getMessage());
        }
        if (statusType == 1) {
            writeEngineeringInfo();
        }
        return this.status;
    }

    protected abstract void writeEngineeringInfo();

    /**
     * which optScheme to run
     * @throws AlignmentException
     */
    protected abstract void optimizationScheme() throws AlignmentException;

    /**
     * this routine is called at every step of optimization.
     */
    protected abstract void runThisBeforeEachOptStep();

    /**
     * Steps ring configurations like an odometer. The first affected ring from ringIndex on moves
     * to its next configuration. When that ring has none left, it is reset to its first
     * configuration and the next affected ring is advanced. false means every combination has been
     * tried.
     */
    private boolean tryRingFrom(int ringIndex) {
        boolean rc = true;
        if (!useAllRings) {
            while (ringIndex < twRings.length &&
                   !twRings[ringIndex].isCurrentlyAffected()) {
                ringIndex++;
            }
        }
        if (ringIndex == twRings.length) {
            return false;
        }
        twRings[ringIndex].restore(btabMod, ctab);
        deleteConstraintsOfThisRing(twRings[ringIndex]);
        deleteRotBondsOfThisRing(twRings[ringIndex]);
        if (createConstraintsOfThisRing(twRings[ringIndex])) {
            return rc;
        }
        // When the last ring runs out of configurations, the search ends and that ring is left as
        // it is, without a reset.
        if ((twRings.length - 1) == ringIndex) {
            return false;
        }
        twRings[ringIndex].reset();
        createConstraintsOfThisRing(twRings[ringIndex]);

        rc = tryRingFrom(++ringIndex);

        return rc;
    }

    private void printDihedrals() {
        System.out.println("-----------------------------");
        for (int i = 0; i < dihedrals.size(); i++) {
            RotatableDihedral r = (RotatableDihedral) dihedrals.elementAt(i);
            System.out.println(i + ".");
            if (r == null) {
                System.out.println("null");
            } else {
                System.out.println(r.toString());
            }
        }
        System.out.println("-----------------------------");
    }

    public void setOptimizationScheme(int optimizationScheme) throws
            AlignmentException {
        if (optimizationScheme != 1 && optimizationScheme != 2 &&
            optimizationScheme != 3) {
            throw new AlignmentException("invalid optimizationScheme value");
        }
        this.optimizationScheme = optimizationScheme;
    }

    public int getOptimizationScheme() {
        return optimizationScheme;
    }

    protected void optimize() {

        // angles and derivatives are sized to the dihedral count at this point, so dihedrals must
        // not be added or removed while the minimizer runs.
        angles = new double[dihedrals.size()];
        derivatives = new double[dihedrals.size()];
        stepCount = 0;
        GradientOptimization minimizer = new GradientOptimization(functionToMinimize);
        minimizer.setGradientRMSLimit(gradientRmsLimit);
        startTime = System.currentTimeMillis();
        try {
            minimizer.run();
        } catch (GradientOptimization.
                 GradientOptimizationException e) {
            status.setStatus(4);
            status.setStacktrace(e.getStackTrace().toString());
        }
        // Time and step count are recorded only with the engineering status.
        if (statusType != 0) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            System.out.println("steps: " + stepCount);
            ((StatusEngineering) status).setTime(elapsedTime);
            ((StatusEngineering) status).setStepCount(stepCount);


        }
    }

    public boolean isRandomizeFirst() {
        return randomize;
    }

    /**
     * @param randomize if false, then no random rotation will be done after init
     */
    public void setRandomizeFirst(boolean randomize) {
        this.randomize = randomize;
    }

    public void randomizeActiveDihedrals() {
        // With the fixed seed 40, the same dihedral list always gets the same angles, uniform in
        // [-π, π). Every dihedral in the list is rotated.
        Random r = new Random(40);
        try {
            for (int i = 0; i < dihedrals.size(); i++) {
                ((RotatableDihedral) dihedrals.get(i)).rotateTo( 2.0 *
                    (r.nextDouble() - 0.5) * Math.PI);
            }
            if (statusType == 1) {
                ((StatusEngineering) status).setCRandom(arrayCopy(crd));
            }
        } catch (MolGeom.LinearBondAngleException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }

    }

    /**
     * The iteration stops when the GradientRMS is lower than this limit.
     * This is a stop criterion for optimalization
     * @return gradientRMSlimit. Default is 0.001.
     */
    public double getGradientRMSLimit() {
        return gradientRmsLimit;
    }

    public void setGradientRMSLimit(double gradientRmsLimit) {
        this.gradientRmsLimit = gradientRmsLimit;
    }

    /**
     * @return the maximum number of steps been set.
     */

    public int getStepLimit() {
        return stepLimit;
    }

    /**
     * Sets the maximum number of steps for optimalization.
     * The iteration stops when the number of function evaluations reaches this parameter.
     * -1 means no limit.
     */

    public void setStepLimit(int stepLimit) {
        this.stepLimit = stepLimit;
    }

    /**
     * @return maximum time (milliseconds) allowed for one optimization.
     */
    public int getTimeLimit() {
        return timeLimit;
    }

    /**
     * Sets the properties deciding which rings are handled as flexible.
     * @param minRotRingBonds Minimum number of rotatable ring bonds
     * @param minRingSize  Minimum ring size
     */

    public void setRingFlexibilityProperties(int minRotRingBonds,
                                             int minRingSize) {
        this.minRotRingBonds = minRotRingBonds;
        this.minRingSize = minRingSize;
    }

    public int getRingEvalCountLimit() {
        return ringEvalCountLimit;
    }

    public void setRingEvalCountLimit(int ringEvalCountLimit) throws
            AlignmentException {
        this.ringEvalCountLimit = ringEvalCountLimit;
        // -1 means unlimited and 0 disables ring evaluation.
        if (ringEvalCountLimit < -1) {
            throw new AlignmentException("ringEvalCountLimit must be >= -1");
        }
    }

    /**
     * Sets the time limit in milliseconds.
     * The optimization stops when the time spent becomes greater than this parameter.
     * -1 means no limit.
     * @param timeLimit The timeLimit
     */

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    protected abstract double getMSD();

    public abstract void resetMap();

    /**
     * Clears the constraints and the molecule. With constraintStart back at 0, init refuses to run
     * until new constraints are added.
     */
    public void removeAllConstraints() {
        constraintStart = 0;
        constraints.removeAllElements();
        m = null;
        if (statusType == 0) {
            status.reset();
        } else {
            status = new StatusEngineering();
        }

    }

    private class Opt implements GradientOptimization.FunctionToMinimize {

        private final FlexibleAlignment owner;

        private Opt() {
            owner = FlexibleAlignment.this;
        }

        /**
         * The minimizer calls this method to check whether the optimization should stop.
         * @return True if the optimization is cancelled (too many steps or too much time was spent)
         */
        public boolean isCancelled() {
            // stepCount counts function evaluations, since getFunctionValue increments it. The
            // default stepLimit of -1 never equals it, so there is no step limit. 2048 marks the
            // step limit and 4096 the time limit, measured from the start of optimize.
            if ((owner.stepCount > -1) && (owner.stepCount ==
                                           FlexibleAlignment.this.stepLimit)) {
                owner.status.setStatus(2048);
                return true;
            } else {
                if (timeLimit > -1) {
                    if (System.currentTimeMillis() - startTime > timeLimit) {
                        owner.status.setStatus(4096);
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * This method is called by the minimizer to get the point of function.
         * @return it returns the sum of the energies of the constraints
         */
        public double getFunctionValue() {
            double d = 0.0;
            for (int i = 0; i < constraints.size(); i++) {

                Constraint c = (Constraint) constraints.get(i);
                d += c.getEnergy();
            }
            stepCount++;

            return d;
        }

        /**
         * Another method to be called by the minimizer to obtain function
         * derivatives.
         *
         * @return it returns derivatives of the function by all variables.
         */
        public double[] getFunctionGradient() {

            runThisBeforeEachOptStep();


            // Dihedral derivatives are cleared first, then every constraint's calcDerivative runs,
            // then they are read, so nothing from the previous step remains. The returned array is
            // the shared derivatives field, overwritten on each call.
            for (int i = 0; i < getDihedrals(owner).size(); i++) {
                RotatableDihedral r = (RotatableDihedral) getDihedrals(owner)
                        .
                        get(i);
                r.nullDerivate();
            }

            /*
             * Calculate the derivatives of all the constraints
             */
            for (int i = 0; i < constraints.size(); i++) {

                Constraint c = (Constraint) constraints.get(i);
                c.calcDerivative();
            }

            /*
             * Collect the derivatives of the dihedrals
             * in the derivatives array
             */
            for (int i = 0; i < getDihedrals(owner).size(); i++) {

                RotatableDihedral r = (RotatableDihedral) getDihedrals(owner)
                        .
                        get(i);
                getDerivatives(owner)[i] = r.getDerivative();
            }
            return getDerivatives(owner);
        }

        /**
         * it's called by the minimizer to rotate dihedrals
         *
         * @param x the angles are passed in
         * @return true
         */
        public boolean setVariables(double[] x) {
            for (int i = 0; i < getDihedrals(owner).size(); i++) {

                RotatableDihedral r = (RotatableDihedral) getDihedrals(owner)
                        .
                        get(i);
                try {
                    r.rotateTo(x[i]);
                } catch (MolGeom.LinearBondAngleException e) {
                    // A linear bond angle sets 512 and is rethrown as an unchecked exception.
                    owner.status.setStatus(512);
                    throw new UnsupportedOperationException(e.getMessage());
                }
            }

            // After rotating, every constraint's distance is reset to -1, as
            // fillInternalConstraintWithDihedrals does for a newly filled constraint.
            for (int c = 0; c < constraints.size(); c++) {

                Constraint co = (Constraint) constraints.get(c);
                co.setDist( -1);

            }
            return true;

        }

        public void print() {
            System.out.println("HAHO");
        }

        /**
         * @param msg String
         */
        public void print(String msg) {
            System.out.println("HAHO msg=" + msg);
        }

        /**
         * This returns the current dihedral angles, used to initialize
         * variables of the GradientOptimization minimizer.
         * @return angles double[].
         */
        public double[] getVariables() {
            for (int i = 0; i < getDihedrals(owner).size(); i++) {

                RotatableDihedral r = (RotatableDihedral) getDihedrals(owner)
                        .
                        get(i);
                try {
                    getAngles(owner)[i] = r.getAngle();
                } catch (MolGeom.LinearBondAngleException e) {
                    owner.status.setStatus(512);
                    throw new UnsupportedOperationException(e.getMessage());
                }
            }
            return getAngles(owner);
        }
    }

    static double getDistance(FlexibleAlignment alignment, int i1, int i2) {
        return alignment.distance(i1, i2);
    }

    static Vector getDihedrals(FlexibleAlignment alignment) {
        return alignment.dihedrals;
    }

    static double[] getDerivatives(FlexibleAlignment alignment) {
        return alignment.derivatives;
    }

    static double[] getAngles(FlexibleAlignment alignment) {
        return alignment.angles;
    }

    static double getEnergyScale(FlexibleAlignment alignment) {
        return alignment.energyScale;
    }

    static double getStepTolerance(FlexibleAlignment alignment) {
        return alignment.stepTolerance;
    }

    static int timeLimitOf(FlexibleAlignment alignment) {
        return alignment.timeLimit;
    }

    static int stepLimitOf(FlexibleAlignment alignment) {
        return alignment.stepLimit;
    }

    static long getStartTime(FlexibleAlignment alignment) {
        return alignment.startTime;
    }
}
