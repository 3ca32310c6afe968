/*
 * Molecular-mechanics energy and its gradient over a molecule's 3D coordinates, offered to
 * GradientOptimization as the function to minimize. setUp flattens the coordinates into crd and
 * reads the connection tables. init() builds the terms into ffComp in a fixed order: bonds, then
 * angles from pairs of bonds at an atom, then dihedrals and inversions from pairs and triples of
 * angles; non-bonded pairs go into a bit set. Each pass of calc() refreshes every term from crd,
 * sums the energy into totalEnergy and the gradient into gradient, and skips the work when the
 * coordinates have not changed. The inner term classes share crd, gradient and totalEnergy through
 * FFAtom. Subclasses supply the concrete terms through the abstract factory methods, and the
 * molecule must be set up and init() run before any energy is asked for.
 */
package beldetia.marvin.modelling.mm;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Vector;

public abstract class ForceField
    extends MolGeom
    implements GradientOptimization.FunctionToMinimize {

    /**
     * Bit positions in whatToCalc; within this class only DISABLE_VDW is tested, in calcTerms.
     */
    public static final int DISABLE_BOND = 0;
    public static final int DISABLE_ANGLE = 1;
    public static final int DISABLE_DIHEDRAL = 2;
    public static final int DISABLE_INVERSION = 3;
    public static final int DISABLE_VDW = 4;

    /**
     * One FFAtom per molecule atom, indexed like the molecule's atoms, built by calcAtoms at the
     * start of init().
     */
    protected FFAtom atoms[];
    /**
     * All terms except the long-range ones, in build order: bonds first, then angles, then
     * dihedrals and inversions mixed. init() relies on this order to find the angle block by
     * index.
     */
    public Vector ffComp;
    /**
     * A single long-range term object that calcTerms reuses for every accepted pair by resetting
     * its two atoms.
     */
    public FFLongRange vdw;
    protected Molecule mol;

    /**
     * Flat coordinates: atom i has x, y, z at 3i, 3i+1, 3i+2; FFAtom reads and writes through the
     * same layout.
     */
    protected double crd[];
    /**
     * Copy of crd taken whenever crd is set from outside; calc compares the two to notice
     * coordinates written in place.
     */
    protected double crdDump[];

    /**
     * Accumulates the derivative of totalEnergy per coordinate, same layout as crd; terms add into
     * it and calc zeroes it first.
     */
    protected double gradient[];
    /**
     * gradient times scaleForOptimizer, the array handed to the optimizer.
     */
    protected double gradientScaled[];

    /**
     * Neighbour lists per atom; btab[i][j] holds the bond index between atoms i and j, or -1 when
     * they are not bonded.
     */
    protected int ctab[][];
    protected int btab[][];

    private boolean useMinkowski3DCleaner = false;
    protected double totalEnergy = 0.0;
    private boolean coordsChanged = true;
    /**
     * Distance beyond which a long-range pair is skipped; a value of -1 or below turns the cutoff
     * off in FFLongRange.calcGeom.
     */
    protected double cutOffForVDW = 10.0;
    /**
     * Square of the cutoff, so the distance test can compare squared lengths without a square
     * root.
     */
    protected double cutOffForVDWsq;

    /**
     * Multiplies the energy and gradient seen by the optimizer only; getEnergy and
     * getForceFieldGradient stay unscaled.
     */
    protected double scaleForOptimizer = 1.0;

    protected static double angleLimitForZeroDerivate;

    /**
     * bondsOfAtom[i] lists the indices of the bonds at atom i, taken from row i of btab in column
     * order.
     */
    protected int bondsOfAtom[][];
    private boolean wishCheckGradient = false;
    /**
     * When false, calc and every term skip the gradient and only the energy is computed.
     */
    protected boolean wishDerivates = true;

    /**
     * Bit set of DISABLE_* flags; null means every component is calculated.
     */
    protected BitSet whatToCalc;
    private Molecule workingMolecule;
    // the molecule given to init / the constructor; receives the coordinates in getMoleculeWithLastUsedCoordinates
    private Molecule inputMolecule;
    // aromatize flag of init(Molecule)
    protected boolean aromatize = true;
    // atoms that move (init(Molecule, int[])); null if all do
    protected BitSet movableAtoms;
    private boolean initialized = false;
    // bit (atomCount * i + j) is set if the pair i < j gets a long range (van der Waals) term
    private BitSet vdwPairs;
    FFLongRange longRangeComponent;
    private BondAngleObserver angleObserver = null;
    /**
     * True once gradientScaled matches the current gradient; calc clears it whenever it recomputes
     * with derivatives.
     */
    private boolean gradientValid = false;
    private SimpleCanceller canceller = null;
    /**
     * Sticky flag set when coordinates, energy or gradient fail U.isDoubleOK; only
     * clearForceFieldCorrupted resets it.
     */
    private boolean corrupted = false;

    public void showSteps() {
    }

    private void beforeGradient() {
    }

    /**
     * Receives each freshly evaluated bond angle (radians) with its equilibrium value, see
     * FFAngle.getAngle.
     */
    public static interface BondAngleObserver {
        public void notifyAngleEvaluation(double angle, double equilibrium);
    }

    public void setBondAngleObserver(BondAngleObserver ao) {
        angleObserver = ao;
    }

    /**
     * @param workingFormalMolecule The molecule you want to have a force field on
     * @param aromatize true to build the force field on an aromatized clone of the molecule
     * @param cutOffForVDW 3D cutoff distance for the van der Waals calc.
     */
    public ForceField(Molecule workingFormalMolecule, boolean aromatize,
        double cutOffForVDW) {
        // Only takes the molecule; the terms are not built and isInit stays false until init() or
        // init(Molecule) runs.
        setUp(workingFormalMolecule, aromatize, cutOffForVDW);
    }

    /**
     * A force field without a molecule: give it one with {@link #init(Molecule)}.
     */
    protected ForceField() {
        // Leaves crd, atoms and the tables unset, so init(Molecule) must come before any energy or
        // gradient call.
        ffComp = new Vector();
    }

    /**
     * Takes the molecule, its topology and coordinates (the terms are built by {@link #init()}).
     *
     * @param workingFormalMolecule The molecule you want to have a force field on
     * @param aromatize true to build the force field on an aromatized clone of the molecule
     * @param cutOffForVDW 3D cutoff distance for the van der Waals calc.
     */
    protected void setUp(Molecule workingFormalMolecule, boolean aromatize,
        double cutOffForVDW) {
        // The caller's molecule is kept so getMoleculeWithLastUsedCoordinates can write the result
        // back into it.
        inputMolecule = workingFormalMolecule;
        coordsChanged = true;
        workingMolecule = workingFormalMolecule;
        // With aromatize set the terms are built on a clone, so the caller's molecule keeps its
        // own bond types.
        if (aromatize) {
          this.workingMolecule = workingFormalMolecule.cloneMolecule();
          this.workingMolecule.aromatize();
        }
        ffComp = new Vector();
        mol = this.workingMolecule;
        // ctab and btab come from the given molecule while atoms and bond types are read from mol,
        // the clone when aromatize is set.
        ctab = workingFormalMolecule.getCtab();
        btab = workingFormalMolecule.getBtab();

        crd = new double[workingFormalMolecule.getAtomCount() * 3]; // x, y, z of each atom
        crdDump = new double[workingFormalMolecule.getAtomCount() * 3]; // x, y, z of each atom

        gradient = new double[workingFormalMolecule.getAtomCount() * 3];
        gradientScaled = new double[workingFormalMolecule.getAtomCount() * 3];
        calcBondsOfAtom();

        // The squared value is stored alongside so the long-range distance test needs no square
        // root.
        this.cutOffForVDW = cutOffForVDW;
        this.cutOffForVDWsq = cutOffForVDW * cutOffForVDW;

        // Coordinates come from the working molecule, three per atom in x, y, z order.
        for (int i = 0, h = 0; i < workingMolecule.getAtomCount(); i++) {
            crd[h++] = workingMolecule.getAtom(i).getX();
            crd[h++] = workingMolecule.getAtom(i).getY();
            crd[h++] = workingMolecule.getAtom(i).getZ();
        }
        // crdDump starts equal to crd, so the first calc reports no mismatch.
        for (int i = 0; i < crd.length; i++) {
            crdDump[i] = crd[i];
        }
    }

    /**
     * Builds the force field on the molecule; every atom moves.
     */
    public void init(Molecule m) {
        init(m, null);
    }

    /**
     * Builds the force field on the molecule. The variables are the coordinates of all atoms, but only the
     * atoms in movable (0-based indices) move: the gradient of the others is 0.
     */
    public void init(Molecule m, int[] movable) {
        // Reuses the current aromatize and cutOffForVDW fields, true and 10.0 unless changed.
        setUp(m, aromatize, cutOffForVDW);
        // Reset so a previous movable set never leaks into a new molecule; for movable {0, 2},
        // atoms 0 and 2 move and gradient entries 3 to 5 are forced to 0.
        movableAtoms = null;
        if (movable != null) {
            movableAtoms = new BitSet();
            for (int i = 0; i < movable.length; i++) {
                movableAtoms.set(movable[i]);
            }
        }
        // Builds the terms; a FFComponentException inside is printed and the flag below is still
        // set.
        init();
        initialized = true;
    }

    public boolean isInit() {
        return initialized;
    }

    /**
     * Minimizes the energy (gradient RMS limit 0.001); the coordinates are then the variables.
     */
    public void optimize() throws GradientOptimization.GradientOptimizationException {
        // The optimizer drives getVariables, setVariables, getFunctionValue and
        // getFunctionGradient of this object until the gradient RMS falls below 0.001; its
        // exception is passed on.
        GradientOptimization o = new GradientOptimization(this);
        o.setGradientRMSLimit(0.001);
        o.run();
    }

    public abstract double getEqulibriumBondLength(int a1, int a2);

    /**
     * Builds every term in three stages whose order matters: bonds and long-range pairs from the
     * upper triangle of btab, angles from pairs of bonds at each atom, then dihedrals and
     * inversions from pairs and triples of those angles. A FFComponentException from any factory
     * is printed and ends the build, keeping the terms added so far.
     */
    protected void init() {
        FFBond ffb[];
        FFAngle ffa;

        try {
            calcAtoms();
            // One slot per bond; after sorting, ffb[k] is the term for bond k, which the angle
            // stage needs.
            ffb = new FFBond[mol.getBondCount()];
            int lastAt = atoms.length - 1;
            int firstCompIndex = 0;
            int actCompIndex = 0;
            int h = 0;

            // The size is only a starting capacity; bits are set at n*i + j for n atoms.
            vdwPairs = new BitSet((workingMolecule.getAtomCount() - 1) * workingMolecule.getAtomCount());

            // Each unordered pair i < j is visited once, so each bond gets exactly one FFBond.
            for (int i = 0; i < lastAt; i++) {
                for (int j = i + 1; j < lastAt + 1; j++) {
                    if (btab[i][j] > -1) {
                        ffb[h] = createFFBond(atoms[i], atoms[j],
                            mol.getBond(btab[i][j]).getType(), btab[i][j]);
                        ffComp.add(ffb[h++]);
                    }
                    else if (acceptVDWBetween(i, j)) {
                        // For 5 atoms, pair (1, 3) sets bit 5*1 + 3 = 8; calcTerms decodes 8 back
                        // as floor(8/5) = 1 and 8 - 5 = 3.
                        int index = workingMolecule.getAtomCount() * i + j;
                        vdwPairs.set(index, true);
                    }
                }
            }
            // Created after the pair scan; the same object is reused for every pair at evaluation
            // time.
            vdw = createFFLongRange();
            // Bonds were found in atom-pair order; sorting by bond index lets bondsOfAtom's bond
            // indices address ffb directly.
            Arrays.sort(ffb, new Comparator() {
                public int compare(Object a, Object b) {
                    FFBond fa = (FFBond) a;
                    FFBond fb = (FFBond) b;
                    return fa.getBondSeqInMol() - fb.getBondSeqInMol();
                }
            });
            // Everything before this index is a bond; angles start here.
            firstCompIndex = actCompIndex = ffComp.size();

            // Every unordered pair of bonds at atom i yields an angle centred on i; an atom with
            // three bonds gives three angles, one with one bond none.
            for (int i = 0; i < bondsOfAtom.length; i++) {
                if (bondsOfAtom[i].length > 1) {
                    for (int j = 0; j < bondsOfAtom[i].length - 1; j++) {
                        for (int k = j + 1; k < bondsOfAtom[i].length; k++) {
                            if ( (ffa = createFFAngle(ffb[bondsOfAtom[i][j]],
                                ffb[bondsOfAtom[i][k]])) != null) {
                                ffComp.add(ffa);
                            }
                        }
                    }
                }
            }
            // Angles fill ffComp from firstAngleIndex up to lastAngleIndex; later additions are
            // dihedrals and inversions only.
            actCompIndex = ffComp.size();

            int firstAngleIndex = firstCompIndex;
            int lastAngleIndex = actCompIndex;

            // Each angle is paired with every later angle once, so no dihedral or inversion is
            // created twice from the same pair.
            for (int i = firstAngleIndex; i < lastAngleIndex - 1; i++) {
                FFAngle firstAngle = (FFAngle) ffComp.get(i);
                int firstAtom = firstAngle.getA2().getID();
                int beginB1 = firstAngle.getB1().getBondSeqInMol();
                int beginB2 = firstAngle.getB2().getBondSeqInMol();
                FFAngle secondAngle = null;
                // the two further angles around a three-connected central atom
                FFAngle invAngle1 = null;
                FFAngle invAngle2 = null;
                int inv = 0;

                for (int j = i + 1; j < lastAngleIndex; j++) {
                    secondAngle = (FFAngle) ffComp.get(j);
                    // Different centres and a shared bond mean the two angles chain into a torsion
                    // over four atoms.
                    if (firstAtom != secondAngle.getA2().getID()) {
                        int endB1 = secondAngle.getB1().getBondSeqInMol();
                        int endB2 = secondAngle.getB2().getBondSeqInMol();
                        if ( (beginB1 == endB1) || (beginB1 == endB2) ||
                            (beginB2 == endB1) || (beginB2 == endB2)) {
                            // angles sharing a bond form a dihedral
                            FFDihedral ffd = createFFDihedral(firstAngle,
                                secondAngle);
                            if (ffd != null) {
                                ffComp.add(ffd);
                            }
                        }
                    }
                    else if (ctab[firstAtom].length == 3) {
                        if (invAngle1 == null) {
                            invAngle1 = secondAngle;
                        }
                        else if (invAngle2 == null) {
                            invAngle2 = secondAngle;
                            inv = 1;
                        }
                        else {
                            // A fourth angle at the same centre cancels the inversion.
                            inv = 0;
                        }
                    }
                }
                // For a three-neighbour centre only its first-listed angle sees both other angles,
                // so the inversions are made once per centre; the three calls rotate which angle
                // is angle1.
                if (inv != 0) {
                    FFInversion ffi = createFFInversion(firstAngle, invAngle1,
                        invAngle2);
                    if (ffi != null) {
                        ffComp.add(ffi);
                        ffComp.add(createFFInversion(invAngle1, firstAngle,
                            invAngle2));
                        ffComp.add(createFFInversion(invAngle2, invAngle1,
                            firstAngle));
                    }
                }
            }

            // Only terms from the dihedral and inversion stage are given their dihedral factor
            // here, after every dihedral exists, so dihedralCount on each central bond is final.
            for (int i = lastAngleIndex; i < ffComp.size(); i++) {
                try {
                    calcFactorForDihedral((FFDihedral) ffComp.elementAt(i));
                }
                catch (ClassCastException ex3) {
                    // inversions are skipped
                }
            }
        }
        catch (FFComponentException e1) {
            // The message goes to standard error and the remaining stages are skipped.
            System.err.println(e1.getMessage());
        }
    }

    /**
     * Counts the neighbours of atom at whose atomic number equals which.
     */
    protected int neighAt(int at, int which) {
        int h = 0;

        for (int i = 0; i < ctab[at].length; i++) {
            if (mol.getAtom(ctab[at][i]).getAtno() == which) {
                h++;
            }
        }
        return h;
    }

    /**
     * Returns 1 for an atom with exactly two double bonds or with a triple bond, 2 or 4 when a
     * bond of that type is met first, otherwise 3.
     */
    protected int getHybr(int at) {
        int btOfAt[] = bondsOfAtom[at];
        int bt;

        // two double bonds on the same atom: sp
        if (btOfAt.length == 2 &&
            mol.getBond(btOfAt[0]).getType() == 2 &&
            mol.getBond(btOfAt[1]).getType() == 2) {
            return 1;
        }

        // Bonds are checked in order, so with types [2, 3] the double bond returns 2 before the
        // triple is seen.
        for (int i = 0; i < btOfAt.length; i++) {
            bt = mol.getBond(btOfAt[i]).getType();
            if (bt == 3) {
                return 1;
            }
            if (bt == 2 || bt == 4) {
                return bt;
            }
        }
        return 3;
    }

    /**
     * Integer power by repeated multiplication; intPow(2, -3) multiplies three times to 8 and
     * returns 1/8 = 0.125, and p = 0 gives 1.
     */
    protected static double intPow(double base, int p) {
        double h = 1.0;
        int a = Math.abs(p);

        for (int i = 0; i < a; i++) {
            h *= base;
        }
        if (p < 0) {
            h = 1 / h;
        }
        return h;
    }

    /**
     * Two passes per btab row: the first counts the bonds to size the array, the second fills it
     * in column order.
     */
    protected void calcBondsOfAtom() {
        int h, j;

        bondsOfAtom = new int[mol.getAtomCount()][];

        for (int i = 0; i < btab.length; i++) {

            for (j = h = 0; j < btab[i].length; j++) {
                if (btab[i][j] > -1) {
                    h++;
                }
            }
            bondsOfAtom[i] = new int[h];

            for (j = h = 0; j < btab[i].length; j++) {
                if (btab[i][j] > -1) {
                    bondsOfAtom[i][h++] = btab[i][j];
                }
            }
        }
    }

    protected abstract boolean acceptVDWBetween(int i, int j);

    protected abstract FFAtom createFFAtom(int atomIndex);

    protected abstract FFBond createFFBond(FFAtom a1, FFAtom a2, int type,
                                           int bondSeqInMol);

    protected abstract FFLongRange createFFLongRange();

    protected abstract FFAngle createFFAngle(FFBond b1, FFBond b2) throws
        FFComponentException;

    protected abstract FFDihedral createFFDihedral(FFAngle a1, FFAngle a2) throws
        FFComponentException;

    protected abstract void calcFactorForDihedral(FFDihedral a);

    protected abstract FFInversion createFFInversion(FFAngle a1, FFAngle a2,
        FFAngle a3) throws FFComponentException;

    /**
     * Calls the subclass factory once per atom, in index order.
     */
    protected void calcAtoms() {
        atoms = new FFAtom[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            atoms[i] = createFFAtom(i);
        }
    }

    /**
     * Clamps to [-1, 1] so acos of the result stays defined when rounding pushes the product of
     * two unit vectors past 1.
     */
    protected static double myCos(double v1[], double v2[]) {
        return Math.max( -1.0, Math.min(1.0, V.dot(v1, v2)));
    }

    // central difference gradient, used to check the analytic one
    public double[] getNumericDerivates() {
        // Derivatives are switched off during the probes so the energy evaluations leave the
        // analytic gradient alone, and the old setting is put back afterwards.
        boolean wishDerivatesStore = wishDerivates;

        double[] h = new double[gradient.length];
        final double diff = .00001;
        double e1, e2;

        wishDerivates = false;
        for (int i = 0, k = 0; i < atoms.length; i++) {
            FFAtom a = atoms[i];

            for (int j = 0; j < 3; j++) {
                double dump = a.getCoordinate(j);

                a.setCoordinate(j, dump + diff);
                // FFAtom.setCoordinate writes crd directly, so the flag forces calc to recompute
                // at the shifted point.
                coordsChanged = true;
                e1 = getEnergy();
                a.setCoordinate(j, dump - diff);
                coordsChanged = true;
                e2 = getEnergy();
                // Central difference with step 1e-5: (E(x + h) - E(x - h)) / 2h.
                h[k++] = (e1 - e2) / (2 * diff);
                a.setCoordinate(j, dump);
                // After restoring the coordinate the flag makes the next calc recompute at the
                // original point.
                coordsChanged = true;
            }
        }
        wishDerivates = wishDerivatesStore;
        return h;

    }

    /**
     * Sets the DISABLE_VDW bit, creating the set on first use; calcTerms then skips the long-range
     * pairs.
     */
    public void dontUseLongRange() {
        if (whatToCalc == null) {
            whatToCalc = new BitSet();
        }
        whatToCalc.set(ForceField.DISABLE_VDW, true);
    }

    /**
     * Replaces the whole flag set, dropping any bits set earlier by dontUseLongRange.
     */
    protected void disableEnergyComponent(BitSet whatToCalc) {
        System.out.println("[ WARNING ] Disabling user requested energy components.");
        this.whatToCalc = whatToCalc;
    }

    /**
     * Same as setVariables; the array is kept as crd, not copied.
     */
    public void setCrd(double d[]) {
        setVariables(d);
    }

    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    public String toString() {
        String ret = "";
        int h = atoms.length;
        int i;

        for (i = 0; i < h; i++) {
            ret += atoms[i].toString();
        }
        int h0 = ffComp.size();
        for (i = 0; i < h0; i++) {
            FFComponent ffp = (FFComponent) ffComp.get(i);
            ret += ( (i + "") + ".\t" + ffp.toString()) + "\n";
        }
        return ret;
    }

    /**
     * Without a canceller the optimization is never reported as cancelled.
     */
    public boolean isCancelled() {
        if (canceller == null) {
            return false;
        } else {
            return canceller.isCancelled();
        }
    }

    protected void setForceFieldCorrupted() {
        corrupted = true;
    }

    public void clearForceFieldCorrupted() {
        corrupted = false;
    }
    public boolean isForceFieldCorrupted() {
        return corrupted;
    }

    int evaluationCount = 0;

    /**
     * Returns the live crd array; the counter appears in the coordinate-mismatch warnings to tell
     * evaluations apart.
     */
    public double[] getVariables() {
        evaluationCount++;
        return crd;
    }

    /**
     * The optimizer minimizes the scaled energy; with a scale of 2, an energy of 5 is reported as
     * 10.
     */
    public double getFunctionValue() {
        return getEnergy() * scaleForOptimizer;
    }


    public double getEnergy() {
        calc(); // recalculates only if the coordinates changed
        return totalEnergy;
    }


    /**
     * Recalculates energy and, if wished, the gradient when the coordinates changed.
     */
    protected void calc() {
        // crdDump only changes in setUp, setVariables and centerCoordinates, so a difference means
        // crd was written in place and the cached energy is stale.
        for (int i = 0; i < crd.length; i++) {
            if (crdDump[i] != crd[i]) {
                System.err.println("crdDump: " + crdDump[i] + " crd: " + crd[i]);
                System.err.println("[ WARNING ] coordinates mismatch " +
                    evaluationCount);
                coordsChanged = true;
            }
        }

        // Nothing changed since the last pass: totalEnergy and gradient are reused.
        if (!coordsChanged) {
            return;
        }

        // The check only raises the corrupted flag; the calculation still runs.
        if (!U.isDoubleOK(crd)) {
          setForceFieldCorrupted();
        }

        // Terms add into gradient with +=, so it must start at zero each pass.
        if (wishDerivates) {
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = 0;
            }
            gradientValid = false;
        }

        totalEnergy = 0;

        calcTerms();

        // Fixed atoms lose their gradient after all terms are summed; index i belongs to atom i /
        // 3, e.g. entry 7 is the y of atom 2.
        if (wishDerivates && movableAtoms != null) {
            for (int i = 0; i < gradient.length; i++) {
                if (!movableAtoms.get(i / 3)) {
                    gradient[i] = 0;
                }
            }
        }

        // Cleared before the checks below, so a corrupted result is still cached for the same
        // coordinates.
        coordsChanged = false;

        if (wishDerivates) {
            if (!U.isDoubleOK(gradient)) {
              setForceFieldCorrupted();
            }
        }
        if (!U.isDoubleOK(totalEnergy)) {
          setForceFieldCorrupted();
        }
    }


    /**
     * Adds the energy of every term to totalEnergy and, if derivatives are wished, its gradient to gradient
     * (calc() clears both first). A force field not built of components overrides this.
     */
    protected void calcTerms() {
        // Every term is flushed before any is evaluated, so no term reads a cached value from the
        // previous coordinates, whatever the list order.
        for (int i = 0; i < ffComp.size(); i++) {
            ( (FFComponent) ffComp.get(i)).flush();
        }

        // Bonds precede angles in ffComp, so each bond recomputes its vectors, which the angles
        // share by reference, before the angles read them.
        for (int i = 0; i < ffComp.size(); i++) {
            ( (FFComponent) ffComp.get(i)).calcFF();
        }

        // Skipped only when the DISABLE_VDW bit is set.
        if (whatToCalc == null || !whatToCalc.get(ForceField.DISABLE_VDW)) {
            for (int i = 0; i < vdwPairs.length(); i++) {
                if (vdwPairs.get(i)) {
                    // Decodes bit n*i + j back to the pair (i, j) stored by init().
                    int a1 = (int) Math.floor((double) i / workingMolecule.getAtomCount());
                    int a2 = i - (a1 * workingMolecule.getAtomCount());

                    // The shared term must be flushed before its atoms change, or calcGeom would
                    // reuse the previous pair's distance.
                    vdw.flush();
                    vdw.setA1(atoms[a1]);
                    vdw.setA2(atoms[a2]);
                    vdw.calcFF();
                }
            }
        }
    }

    /**
     * calc, reached through getForceFieldGradient, clears gradientValid when it recomputes, so the
     * scaled copy is rebuilt once per coordinate set; the same array is returned each time.
     */
    public double[] getFunctionGradient() {
        getForceFieldGradient();
        if (!gradientValid) {
            for (int i = 0; i < gradient.length; i++) {
                gradientScaled[i] = gradient[i] * scaleForOptimizer;
            }
            gradientValid = true;
        }
        return gradientScaled;
    }


    /**
     * Moves the centroid to the origin by subtracting the mean x, y and z; atoms at x = 0 and x =
     * 2 end at -1 and 1.
     */
    private void centerCoordinates() {
        double cx = 0, cy = 0, cz = 0;
        int crdM = crd.length / 3;

        for (int i = 0, j = 0; i < crdM; i++) {
            cx += crd[j++];
            cy += crd[j++];
            cz += crd[j++];
        }
        cx /= ((double)crd.length)/3;
        cy /= ((double)crd.length)/3;
        cz /= ((double)crd.length)/3;
        // crdDump is shifted with crd so calc does not report a mismatch after centring.
        for (int i = 0, j = 0, k = 0; i < crdM; i++) {
            crd[j++] -= cx;
            crd[j++] -= cy;
            crd[j++] -= cz;

            crdDump[k++] -= cx;
            crdDump[k++] -= cy;
            crdDump[k++] -= cz;
        }
    }

    /**
     * Writes the molecule in the "mol" format to the file, replacing its contents; a missing path
     * is only printed.
     */
    private static void writeMolecule(Molecule m, String filename) {
        System.out.println("Output to:" + filename);
        try {
            PrintStream stStream = new PrintStream(new FileOutputStream(
                filename));
            stStream.print(m.toFormat("mol"));
            stStream.flush();
            stStream.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Throws when derivatives are switched off, since gradient would not be maintained.
     */
    public double[] getForceFieldGradient() {
        if (!wishDerivates) {
            throw new UnsupportedOperationException("wishDerivates is false !!!");
        }
        calc();

        beforeGradient();

        // Debugging check of the analytic gradient against central differences at the same
        // coordinates.
        if (wishCheckGradient) {
            double[] g0 = getNumericDerivates();
            for (int i = 0; i < gradient.length; i++) {
                double e1 = g0[i], e2 = gradient[i];
                // Puts the larger value in e1 and the smaller in e2 before comparing them.
                if (e1 < e2) {
                    double d = e1;
                    e1 = e2;
                    e2 = d;
                }
                int atno = i / 3;

                // Fails when the values differ by more than 10 percent and by more than 1e-4:
                // numeric 1.0 against analytic 0.8 gives ratio 0.8 and difference 0.2, and throws.
                if ( (e2 / e1 < .9) && (e1 - e2 > .0001)) {
                    System.err.println(atno + " Error: " + g0[i] + "\t" +
                        gradient[i] + "\t" + (e2 / e1) + " " +
                        evaluationCount);
                    throw new UnsupportedOperationException(
                        "Analitic derivates mismatch at coordinate " + i);
                }
            }
        }

        if (!U.isDoubleOK(gradient)) {
          setForceFieldCorrupted();
        }
        return gradient;
    }

    /**
     * d must hold three values per atom, because crdDump has that fixed length and is copied from
     * it.
     */
    public boolean setVariables(double d[]) {
        if (!U.isDoubleOK(d)) {
          setForceFieldCorrupted();
        }

        // The array is kept as crd, so later writes by the caller into d change the coordinates in
        // place; calc notices them through the crdDump comparison.
        coordsChanged = true;
        crd = d;

        for (int i = 0; i < crd.length; i++) {
            crdDump[i] = crd[i];
        }

        return true;
    }

    public void print() {
        print(null);
    }

    // appends the molecule with the current coordinates to a debug SDF file
    public void print(String msg) {
        // The debug note reads getVariables, which also counts as an evaluation.
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.println("Export to optimizationDebug.sdf", false,
                "Variables: " + U.sel(getVariables()));
        }
        // Appends to this file in the working directory; any error is printed and the optimization
        // continues.
        String fileName = "optimizationDebug.sdf";
        System.err.println("Appending molecule to \"" + fileName + "\".");
        try {
            FileOutputStream os = new FileOutputStream(fileName, true);
            MolExporter exporter = new MolExporter(os, "sdf");
            Molecule m = mol.cloneMolecule();
            m.setProperty("CLEAN3D.TIMESTAMP", CleanArgs.getFormattedElapsedTime());
            if (msg != null) {
                m.setProperty("CLEAN3D.OPTMSG", msg);
            }
            // The exported copy gets the current crd, split into one triple per atom.
            ConformersDescriptor.writeCoords(m, U.splitTo3D(getVariables()));
            exporter.write(m);
            os.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isWishCheckGradient() {
        return wishCheckGradient;
    }

    public boolean isWishDerivates() {
        return wishDerivates;
    }

    public void setWishCheckGradient(boolean wishCheckGradient) {
        this.wishCheckGradient = wishCheckGradient;
        if (wishCheckGradient) {
            System.out.println("[ WARNING ] Numeric derivate calculation is on, debugging mode.");
        }
    }

    public void setWishDerivates(boolean wishDerivates) {
        this.wishDerivates = wishDerivates;
    }

    public boolean isUseMinkowski3DCleaner() {
        return useMinkowski3DCleaner;
    }

    public void setUseMinkowski3DCleaner(boolean useMinkowski3DCleaner) {
        this.useMinkowski3DCleaner = useMinkowski3DCleaner;
    }

    public double getCutOffForVDW() {
        return cutOffForVDW;
    }

    public double getScaleForOptimizer() {
        return scaleForOptimizer;
    }

    public void setScaleForOptimizer(double scaleForOptimizer) {
        this.scaleForOptimizer = scaleForOptimizer;
    }

    /**
     * Writes the coordinates into the molecule given to init (and its aromatized clone) and returns it.
     */
    public Molecule getMoleculeWithLastUsedCoordinates() {
        // Without aromatize both molecules are the same object and each coordinate is simply
        // written twice.
        for (int i = 0, h = 0; i < workingMolecule.getAtomCount(); i++) {
            workingMolecule.getAtom(i).setX(crd[h]);
            inputMolecule.getAtom(i).setX(crd[h++]);
            workingMolecule.getAtom(i).setY(crd[h]);
            inputMolecule.getAtom(i).setY(crd[h++]);
            workingMolecule.getAtom(i).setZ(crd[h]);
            inputMolecule.getAtom(i).setZ(crd[h++]);
        }
        return inputMolecule;
    }

    /**
     * Handle for one atom that maps axis 0, 1, 2 onto crd and gradient at 3 * atomIndex + axis;
     * terms reach coordinates and gradient only through it.
     */
    public class FFAtom {

        private int atomIndex;
        public FFAtom(int i) {
            atomIndex = i;
        }

        public int getID() {
            return atomIndex;
        }

        /**
         * An overload, not an override of Object.equals; the terms here call it with FFAtom
         * arguments, so index equality decides.
         */
        public boolean equals(FFAtom a) {
            return atomIndex == a.getID();
        }

        /**
         * Adds into, never sets, the gradient entry, so several terms can contribute to one
         * coordinate.
         */
        public void addD(int index, double v) {
            gradient[atomIndex * 3 + index] += v;
        }

        public double getCoordinate(int index) {
            return crd[atomIndex * 3 + index];
        }

        public void setCoordinate(int index, double value) {
            crd[atomIndex * 3 + index] = value;
        }

        public int getPos() {
            return atomIndex * 3;
        }

        public String toString() {
            return "AtomSeq: " + atomIndex;
        }

    }

    /**
     * Base of every term: calcFF adds the term's energy to totalEnergy and, when wished, its
     * gradient; flush drops values cached from earlier coordinates.
     */
    protected abstract class FFComponent {

        protected FFComponent() {
        }

        // energy of the term and its derivative by the term's coordinate, set by calc_E_dE()
        protected double energy;
        protected double energyDerivative;

        public abstract void calcFF();

        protected abstract void calc_E_dE();

        public abstract void flush();

    }

    /**
     * Thrown by term constructors when the given bonds or angles do not share the atoms the term
     * needs.
     */
    public static class FFComponentException
        extends Exception {
        public FFComponentException(String s) {
            super(s);
        }
    }

    /**
     * Two-atom component; adds the energy derivative along the a1-a2 vector to the gradient.
     */
    protected abstract class FFVector
        extends FFComponent {

        /**
         * The term acts along the vector from a1 to a2; vec and normalizedVec are filled by
         * calcGeom.
         */
        protected FFAtom a1;
        protected FFAtom a2;
        protected double[] vec;
        protected double[] normalizedVec;
        /**
         * -1 until calcGeom runs.
         */
        protected double length = -1;
        /**
         * Lets FFLongRange reuse its geometry until flush; FFBond ignores it.
         */
        protected boolean valuesFilled = false;

        public String toString() {
            return "between: " + (a1.getID() + 1) + " " + (a2.getID() + 1) + " L:" +
                length;
        }

        {
            vec = new double[3];
            normalizedVec = new double[3];
        }

        public FFVector() {

        }

        public FFVector(FFAtom a1, FFAtom a2) {
            this();
            this.a1 = a1;
            this.a2 = a2;
        }

        public void setA1(FFAtom a) {
            this.a1 = a;
        }

        public void setA2(FFAtom a) {
            this.a2 = a;
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public double[] getVector() {
            calcGeom();
            return vec;
        }

        public double getLength() {
            calcGeom();
            return length;
        }

        public double[] getNormalizedVector() {
            calcGeom();
            return normalizedVec;
        }

        protected abstract boolean calcGeom();

        /**
         * A false from calcGeom (a pair beyond the cutoff) means no energy and no gradient.
         */
        public void calcFF() {
            if (!calcGeom()) {
                return;
            }
            calc_E_dE();
            totalEnergy += energy;
            // energyDerivative is dE/dr by the distance; since dr/da2 is the unit vector from a1
            // to a2, a2 receives +dE times it and a1 the opposite.
            double dE = energyDerivative;
            if (wishDerivates) {
                a2.addD(0, normalizedVec[0] * dE);
                a2.addD(1, normalizedVec[1] * dE);
                a2.addD(2, normalizedVec[2] * dE);
                // For a1 at the origin, a2 at (2, 0, 0) and dE = 3, a2's x entry gains 3 and a1's
                // loses 3; the pair's contributions sum to zero.
                a1.addD(0, normalizedVec[0] * dE * -1);
                a1.addD(1, normalizedVec[1] * dE * -1);
                a1.addD(2, normalizedVec[2] * dE * -1);
            }
        }

        public void flush() {
            valuesFilled = false;
        }
    }

    protected abstract class FFLongRange
        extends FFVector {

        public FFLongRange() {
            super();
        }

        /**
         * Cached until flush, so repeated calls within one pass do the arithmetic once.
         */
        protected boolean calcGeom() {
            if (valuesFilled) {
                return true;
            }

            vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
            vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
            vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);

            // Squared distance, compared against cutOffForVDWsq: with cutoff 10, a pair 11 apart
            // has 121 > 100 and is skipped.
            double factor = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
            // pairs beyond the cutoff are skipped
            if (cutOffForVDW > -1) {
                if (cutOffForVDWsq < factor) {
                    return false;
                }
            }
            // The square root is taken only for pairs that pass the cutoff.
            length = Math.sqrt(factor);

            normalizedVec[0] = vec[0] / length;
            normalizedVec[1] = vec[1] / length;
            normalizedVec[2] = vec[2] / length;

            valuesFilled = true;
            return true;
        }
    }

    protected abstract class FFBond
        extends FFVector {

        private int bondSeqInMol = -1;
        /**
         * Same vector reversed, pointing from a2 to a1; angles and dihedrals pick one of the two
         * so their vectors point the way they need.
         */
        private double[] invertedVec;
        private double[] invertedNormalizedVec;
        private int type;
        /**
         * Stored for subclasses; nothing in this class reads it.
         */
        protected boolean wishScale = false;

        public String toString() {
            String s = "Bond " + super.toString();
            return s + " bondSeqInMol: " + bondSeqInMol + " Type: " + type +
                " dihedralCount: " + dihedralCount;
        }

        public FFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
            this(a1, a2, type, bondSeqInMol, false);
        }

        public FFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol,
                      boolean wishScale) {
            super(a1, a2);
            this.type = type;
            this.bondSeqInMol = bondSeqInMol;
            this.wishScale = wishScale;
            invertedVec = new double[3];
            invertedNormalizedVec = new double[3];
        }

        public int getDihedralCount() {
            return dihedralCount;
        }

        public void incDihedralCount() {
            dihedralCount++;
        }

        public int getBondSeqInMol() {
            return bondSeqInMol;
        }

        public double[] getInvertedVector() {
            calcGeom();
            return invertedVec;
        }

        public double[] getInvertedNormalizedVector() {
            calcGeom();
            return invertedNormalizedVec;
        }

        public int getType() {
            return type;
        }

        public boolean isWishScale() {
            return wishScale;
        }

        /**
         * Number of dihedrals built with this bond as their central bond, counted in the
         * FFDihedral constructor.
         */
        private int dihedralCount = 0;

        /**
         * Recomputed on every call, no cache; angles and dihedrals hold references to these
         * arrays, so their values follow the latest coordinates after this runs.
         */
        protected boolean calcGeom() {
            vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
            vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
            vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);

            length = MolGeom.getLength(vec);

            normalizedVec[0] = vec[0] / length;
            normalizedVec[1] = vec[1] / length;
            normalizedVec[2] = vec[2] / length;

            // The inverted copies are refreshed together with the forward ones, so both always
            // describe the same geometry.
            cpVec(vec, invertedVec);
            cpVec(normalizedVec, invertedNormalizedVec);

            mul(invertedNormalizedVec, -1);
            mul(invertedVec, -1);
            return true;
        }

    }

    protected abstract class FFInversion
        extends FFComponent {

        protected FFAtom a1 = null;
        protected FFAtom a2 = null;
        protected FFAtom a3 = null;
        protected FFAtom a4 = null;
        private double[] vec1 = null;
        private double[] vec2 = null;
        private double[] vec3 = null;

        protected FFBond b1;
        protected FFBond b2, b3;

        /**
         * angle1 lies in the reference plane a1-a2-a3 with centre a2; angle2 holds the
         * out-of-plane atom a4 and shares a1, angle3 shares a3.
         */
        protected FFAngle angle1, angle2, angle3;
        protected double invCos, invSin;
        private double[][] tmpVecs;
        private boolean inSrc1S3ReverseA2 = false;
        private boolean inSrc1S3ReverseA3 = false;

        public String toString() {
            int dumpI = 1;

            return "Inversion around " + (a1.getID() + dumpI) + " " +
                (a2.getID() + dumpI) + " " +
                (a3.getID() + dumpI) + " " +
                (a4.getID() + dumpI) + " " + "Angle(deg)= " +
                forHumans(Math.acos(invCos));

        }

        /**
         * The angles may come in any order: each of the other two is filed as angle3 if it shares
         * angle1's A3, or as angle2 if it shares angle1's A1.
         */
        public FFInversion(FFAngle angle1, FFAngle angle2, FFAngle angle3) throws
            FFComponentException {
            this.angle1 = angle1;
            // all three angles must share the central atom
            if (! (this.angle1.getA2().equals(angle2.getA2()) &&
                   this.angle1.getA2().equals(angle3.getA2()))) {
                throw new FFComponentException("Cannot form inversion form these two angles.\n"
                                               +
                                               "angle1.getA1(): " + this.angle1.getA1().getID() + "\n" +
                                               "angle1.getA2(): " + this.angle1.getA2().getID() + "\n" +
                                               "angle1.getA3(): " + this.angle1.getA3().getID() + "\n" +
                                               "angle2.getA1(): " + angle2.getA1().getID() + "\n" +
                                               "angle2.getA2(): " + angle2.getA2().getID() + "\n" +
                                               "angle2.getA3(): " + angle2.getA3().getID() + "\n");
            }

            // Checked against A3 first, so an angle touching both outer atoms of angle1 is filed
            // as angle3.
            if ( (this.angle1.getA3().equals(angle2.getA1())) || (this.angle1.getA3().equals(angle2.getA3()))) {
                this.angle3 = angle2;
            }
            else if ( (this.angle1.getA1().equals(angle2.getA1())) ||
                     (this.angle1.getA1().equals(angle2.getA3()))) {
                this.angle2 = angle2;
            }

            if ( (this.angle1.getA3().equals(angle3.getA1())) || (this.angle1.getA3().equals(angle3.getA3()))) {
                this.angle3 = angle3;
            }
            else if ( (this.angle1.getA1().equals(angle3.getA1())) ||
                     (this.angle1.getA1().equals(angle3.getA3()))) {
                this.angle2 = angle3;
            }

            // angle1 fixes the reference plane; vec1 and vec2 are its bond directions pointing
            // away from the centre a2.
            a1 = this.angle1.getA1();
            a2 = this.angle1.getA2();
            a3 = this.angle1.getA3();
            this.b1 = this.angle1.getB1();
            this.b2 = this.angle1.getB2();

            // invert flags of angle1 tell which stored bond vector points away from the centre, so
            // vec1 and vec2 reference that one.
            if (this.angle1.isInvertB1()) {
                vec1 = b1.invertedNormalizedVec;
            }
            else {
                vec1 = this.b1.normalizedVec;
            }
            if (this.angle1.isInvertB2()) {
                vec2 = b2.invertedNormalizedVec;
            }
            else {
                vec2 = this.b2.normalizedVec;
            }

            // a4 is angle2's outer atom other than a1, and vec3 is its bond's unit vector from the
            // centre toward a4.
            if (a1.equals(this.angle2.getA3()) && (!a3.equals(this.angle2.getA1()))) {
                this.a4 = this.angle2.getA1();
                this.b3 = this.angle2.getB1();
                if (this.angle2.isInvertB1()) {
                    vec3 = b3.invertedNormalizedVec;
                }
                else {
                    vec3 = this.b3.normalizedVec;
                }
            }
            else if (a1.equals(this.angle2.getA1()) && (!a3.equals(this.angle2.getA3()))) {
                // angle2 lists a1 first here, the reverse of the other branch, so its cross
                // product has the opposite sense and calcFF negates it.
                this.a4 = this.angle2.getA3();
                this.b3 = this.angle2.getB2();
                inSrc1S3ReverseA2 = true;
                if (this.angle2.isInvertB2()) {
                    vec3 = b3.invertedNormalizedVec;
                }
                else {
                    vec3 = this.b3.normalizedVec;
                }
            }

            // The same reversal test for angle3, whose cross product calcFF then negates.
            if (a3.equals(this.angle3.getA3()) && (!a1.equals(this.angle3.getA1()))) {
                inSrc1S3ReverseA3 = true;
            }

            tmpVecs = new double[3][3];
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public FFAtom getA3() {
            return a3;
        }

        public FFAtom getA4() {
            return a4;
        }

        public void flush() {

        }

        public void calcFF() {
            // A straight reference angle or out-of-plane angle leaves the plane normal undefined,
            // so the term adds nothing.
            if (angle1.isLinear() || angle2.isLinear()) {
                return;
            }

            double dE;

            double[] v1 = tmpVecs[0]; // unit normal of the angle1 plane

            cpVec(angle1.getV1Xv2(), v1);
            mul(v1, 1 / getLength(angle1.getV1Xv2()));

            // The cosine between a4's bond and the plane normal is the sine of the out-of-plane
            // angle, 0 when a4 lies in the plane.
            invSin = myCos(vec3, v1);
            invCos = Math.sqrt(1 - invSin * invSin);
            // A bond along the normal gives invCos 0, and the derivative factors below would
            // divide by it, so the term is skipped.
            if (ifzero(invCos)) {
                return;
            }

            calc_E_dE();
            totalEnergy += energy;
            dE = energyDerivative;

            if (wishDerivates) {
                // Cross products of angle3 and angle2 with a common orientation; when a flag is
                // set the negated copy is built in tmpVecs so the angle's own cache stays
                // unchanged.
                double[] v2 = (inSrc1S3ReverseA3) ? tmpVecs[1] : angle3.getV1Xv2();
                double[] v3 = (inSrc1S3ReverseA2) ? tmpVecs[2] : angle2.getV1Xv2();

                if (inSrc1S3ReverseA3) {
                    cpVec(angle3.getV1Xv2(), v2);
                    mul(v2, -1);
                }
                if (inSrc1S3ReverseA2) {
                    cpVec(angle2.getV1Xv2(), v3);
                    mul(v3, -1);
                }

                // Shared factors of the chain rule; each divides by invCos, which the check above
                // keeps away from zero.
                double c1 = 1 / (invCos * angle1.getAngleSin());
                double c2 = invSin / invCos;
                double c3 = c2 / angle1.getAngleSinSq();

                {
                    for (int i = 0; i < 3; i++) {

                        double dA4 = ( (c1 * angle1.getV1Xv2()[i]) - (c2 * vec3[i])) /
                            b3.getLength();
                        double dA1 = ( (c1 * v2[i]) -
                                      (c3 *
                                       (vec1[i] - angle1.getAngleCos() * vec2[i]))) /
                            b1.getLength();
                        double dA3 = ( (c1 * v3[i]) -
                                      (c3 *
                                       (vec2[i] - angle1.getAngleCos() * vec1[i]))) /
                            b2.getLength();
                        // The centre atom takes the negative sum of the other three, so the term's
                        // gradient sums to zero and shifting the whole molecule leaves its energy
                        // unchanged.
                        double dA2 = -(dA1 + dA4 + dA3);
                        a1.addD(i, dA1 * dE);
                        a2.addD(i, dA2 * dE);
                        a3.addD(i, dA3 * dE);
                        a4.addD(i, dA4 * dE);
                    }
                }
            }
        }
    }

    protected abstract class FFDihedral
        extends FFComponent {

        protected FFAtom a1 = null;
        protected FFAtom a2 = null;
        protected FFAtom a3 = null;
        protected FFAtom a4 = null;

        /**
         * vecA is the unit vector of bond b1 pointing from a1 toward a2; the constructor chooses
         * the stored direction to get this.
         */
        private double[] vecA = null;
        private double[] vecB = null;
        private double[] vecC = null;
        private double[] vecD = null;
        private double[] vecE = null;
        /**
         * Sign flips for angle2's and angle1's cross products, so both plane normals follow the
         * a1-a2-a3-a4 order.
         */
        private boolean invertV1 = false;
        private boolean invertV2 = false;

        protected FFBond b1, b2, b3;

        protected double psi;
        protected FFAngle angle1, angle2;

        /**
         * Drops the cached normals so the next calcFF builds them from the angles' fresh cross
         * products.
         */
        public void flush() {
            v1v2Cached = false;
            v2v3Cached = false;

        }

        public String toString() {
            int dumpI = 1;

            return "Dihedral between: " + (a1.getID() + dumpI) + " " +
                (a2.getID() + dumpI) + " " + (a3.getID() + dumpI) + " " +
                (a4.getID() + dumpI) + " = " + forHumans(getPsi());
        }

        public FFDihedral(FFAngle angle1, FFAngle angle2) throws
            FFComponentException {
            this.angle1 = angle1;
            this.angle2 = angle2;
            vecD = new double[3];
            vecE = new double[3];

            // orders the four atoms a1-a2-a3-a4 along the chain of the two angles
            if (angle1.getA1().equals(angle2.getA2()) &&
                angle1.getA2().equals(angle2.getA1())) {
                // Each branch puts angle2's centre at a2 and angle1's centre at a3, making b2 the
                // shared central bond.
                this.a1 = angle2.getA3();
                this.a2 = angle2.getA2();
                this.a3 = angle1.getA2();
                this.a4 = angle1.getA3();
                this.b1 = angle2.getB2();
                this.b2 = angle2.getB1();
                this.b3 = angle1.getB2();
                // angle1 runs from a2 to a4 here, so its cross product points the opposite way and
                // is negated.
                invertV2 = true;
                if (angle2.isInvertB2()) {
                    vecA = this.b1.normalizedVec;
                }
                else {
                    vecA = b1.invertedNormalizedVec;
                }
                if (angle2.isInvertB1()) {
                    vecB = b2.invertedNormalizedVec;
                }
                else {
                    vecB = this.b2.normalizedVec;
                }
                if (angle1.isInvertB2()) {
                    vecC = b3.invertedNormalizedVec;
                }
                else {
                    vecC = this.b3.normalizedVec;
                }
            }
            else if (angle1.getA1().equals(angle2.getA2()) &&
                     angle1.getA2().equals(angle2.getA3())) {
                // angle2 starts at a1 and angle1 starts at a2 here, so both cross products are
                // negated.
                this.a1 = angle2.getA1();
                this.a2 = angle2.getA2();
                this.a3 = angle1.getA2();
                this.a4 = angle1.getA3();
                this.b1 = angle2.getB1();
                this.b2 = angle2.getB2();
                this.b3 = angle1.getB2();
                invertV1 = true;
                invertV2 = true;
                if (angle2.isInvertB1()) {
                    vecA = this.b1.normalizedVec;
                }
                else {
                    vecA = b1.invertedNormalizedVec;
                }
                if (angle2.isInvertB2()) {
                    vecB = b2.invertedNormalizedVec;
                }
                else {
                    vecB = this.b2.normalizedVec;
                }
                if (angle1.isInvertB2()) {
                    vecC = b3.invertedNormalizedVec;
                }
                else {
                    vecC = this.b3.normalizedVec;
                }

            }
            else if (angle1.getA2().equals(angle2.getA1()) &&
                     angle1.getA3().equals(angle2.getA2())) {
                // angle1 is read from its A3 end here, giving the order a1-a2-a3-a4 without
                // negating either normal.
                this.a1 = angle2.getA3();
                this.a2 = angle2.getA2();
                this.a3 = angle1.getA2();
                this.a4 = angle1.getA1();
                this.b1 = angle2.getB2();
                this.b2 = angle2.getB1();
                this.b3 = angle1.getB1();
                if (angle2.isInvertB2()) {
                    vecA = this.b1.normalizedVec;
                }
                else {
                    vecA = b1.invertedNormalizedVec;
                }
                if (angle2.isInvertB1()) {
                    vecB = b2.invertedNormalizedVec;
                }
                else {
                    vecB = this.b2.normalizedVec;
                }
                if (angle1.isInvertB1()) {
                    vecC = b3.invertedNormalizedVec;
                }
                else {
                    vecC = this.b3.normalizedVec;
                }
            }
            else if (angle1.getA3().equals(angle2.getA2()) &&
                     angle1.getA2().equals(angle2.getA3())) {

                // Only angle2 runs against the chain order here, so only its normal is negated.
                this.a1 = angle2.getA1();
                this.a2 = angle2.getA2();
                this.a3 = angle1.getA2();
                this.a4 = angle1.getA1();
                this.b1 = angle2.getB1();
                this.b2 = angle2.getB2();
                this.b3 = angle1.getB1();
                invertV1 = true;
                if (angle2.isInvertB1()) {
                    vecA = this.b1.normalizedVec;
                }
                else {
                    vecA = b1.invertedNormalizedVec;
                }
                if (angle2.isInvertB2()) {
                    vecB = b2.invertedNormalizedVec;
                }
                else {
                    vecB = this.b2.normalizedVec;
                }
                if (angle1.isInvertB2()) {
                    vecC = b3.invertedNormalizedVec;
                }
                else {
                    vecC = this.b3.normalizedVec;
                }
            }
            else {
                // The two angles do not chain through a shared bond with adjacent centres.
                throw new FFComponentException("Cannot form dihedral form these two angles." +
                                               "\n" +
                                               angle1.getB1().getBondSeqInMol() +
                                               " " +
                                               angle1.getB2().getBondSeqInMol() +
                                               " " +
                                               angle2.getB1().getBondSeqInMol() +
                                               " " +
                                               angle2.getB2().getBondSeqInMol() +
                                               "\n Angle1: \n" +
                                               angle1.getA1().getID() +
                                               " " +
                                               angle1.getA2().getID() +
                                               " " +
                                               angle1.getA3().getID() +
                                               "\n Angle2: \n" +
                                               angle2.getA1().getID() +
                                               " " +
                                               angle2.getA2().getID() +
                                               " " +
                                               angle2.getA3().getID() +
                                               "\n ");
            }
            // The central bond records every dihedral around it, so subclasses can spread a
            // torsion over them.
            b2.incDihedralCount();
        }

        private boolean v1v2Cached = false;
        private boolean v2v3Cached = false;

        /**
         * Normal of the plane a1-a2-a3, taken from angle2 and sign-adjusted; cached until flush.
         */
        public double[] getV1v2() {
            if (!v1v2Cached) {
                int r1 = 1;
                if (invertV1) {
                    r1 = -1;
                }
                vecD[0] = r1 * angle2.getV1Xv2()[0];
                vecD[1] = r1 * angle2.getV1Xv2()[1];
                vecD[2] = r1 * angle2.getV1Xv2()[2];
                v1v2Cached = true;
            }
            return vecD;
        }

        public double[] getV2v3() {
            if (!v2v3Cached) {
                int r2 = 1;
                if (invertV2) {
                    r2 = -1;
                }
                vecE[0] = r2 * angle1.getV1Xv2()[0];
                vecE[1] = r2 * angle1.getV1Xv2()[1];
                vecE[2] = r2 * angle1.getV1Xv2()[2];
                v2v3Cached = true;
            }
            return vecE;
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public FFAtom getA3() {
            return a3;
        }

        public FFAtom getA4() {
            return a4;
        }

        public double getPsi() {
            return psi;
        }

        public void calcFF() {

            double dE;
            // All three bonds are refreshed first because the angles and vecA read these bond
            // arrays by reference.
            b1.calcGeom();
            b2.calcGeom();
            b3.calcGeom();

            // A straight angle has no plane, so the torsion is undefined and the term adds
            // nothing.
            if (angle1.isLinear() || angle2.isLinear()) {
                return;
            }

            // Signed torsion in (-pi, pi]: atan2 of vecA against the second normal and of the two
            // normals against each other.
            psi = Math.atan2(V.dot(vecA, getV2v3()), V.dot(getV1v2(), getV2v3()));
            calc_E_dE();
            totalEnergy += energy;
            dE = energyDerivative;

            if (wishDerivates) {
                double[] v1v2 = getV1v2();
                double[] v2v3 = getV2v3();

                double dE_dPsi = 0;
                double derivateA1 = 0;
                double derivateA4 = 0;
                // Cosines and squared sines of the two bond angles enter the standard torsion
                // derivative; a linear angle would make a squared sine zero, which the check above
                // rules out.
                double cosToMul1 = angle2.getAngleCos();
                double cosToMul2 = angle1.getAngleCos();
                double sinSqFor1 = angle2.getAngleSinSq();
                double sinSqFor2 = angle1.getAngleSinSq();

                for (int i = 0; i < 3; i++) {
                    // The outer atoms move along their plane normals, scaled by 1 / (bond length
                    // times squared sine of the angle).
                    derivateA1 = (v1v2[i] / b1.getLength() / sinSqFor1) * dE;
                    derivateA4 = (v2v3[i] / b3.getLength() / sinSqFor2) * dE;
                    dE_dPsi = ( (v1v2[i] * cosToMul1) / (b2.getLength() * sinSqFor1) +
                               (v2v3[i] * cosToMul2) / (b2.getLength() * sinSqFor2)) * dE;

                    // The four contributions sum to zero: -A1 + (A1 - P) + (-A4 + P) + A4, so a
                    // rigid shift leaves the energy unchanged.
                    a1.addD(i, -derivateA1);
                    a2.addD(i, derivateA1 + -dE_dPsi);
                    a3.addD(i, -derivateA4 + dE_dPsi);
                    a4.addD(i, derivateA4);
                }

            }

        }

    }

    /**
     * Bond angle atom1-atom2-atom3 formed by two bonds sharing atom2.
     */
    protected abstract class FFAngle
        extends FFComponent {

        /**
         * atom2 is the shared atom of the two bonds; atom1 and atom3 are the outer ends.
         */
        private FFAtom atom1 = null;
        private FFAtom atom2 = null;
        private FFAtom atom3 = null;

        private boolean invertB1 = false;
        private boolean invertB2 = false;
        private FFBond bond1, bond2;
        private double angleValue,
            angleCosSqValue,
            angleSinSqValue,
            angleCosValue,
            angleSinValue;

        protected boolean angleCosSqCalculated = false;
        protected boolean angleSinSqCalculated = false;
        protected boolean angleCosCalculated = false;
        protected boolean angleSinCalculated = false;
        protected boolean angleCalculated = false;

        /**
         * Cross product of the two unit bond vectors, cached until flush; its length is the
         * angle's sine.
         */
        private double[] v1Xv2;
        protected boolean v1Xv2Calculated = false;
        boolean valid = true;
        private double[][] tmpMatrix;

        /**
         * References to the bond arrays themselves, oriented away from atom2, so they update
         * whenever the bonds recompute.
         */
        double[] normalizedV1, normalizedV2;

        public String toString() {
            int dumpI = 1;

            return "Angle between: " + (atom1.getID() + dumpI) + " " +
                (atom2.getID() + dumpI) + " " + (atom3.getID() + dumpI) + " = " +
                forHumans(getAngle());
        }

        public abstract double getEqulibriumAngle();

        public FFAngle(FFBond b1, FFBond b2) throws FFComponentException {
            this.bond1 = b1;
            this.bond2 = b2;
            // the common atom becomes atom2; bond vectors are inverted to point away from it

            if (b1.getA1().equals(b2.getA1())) {
                this.atom1 = b1.getA2();
                this.atom2 = b1.getA1();
                this.atom3 = b2.getA2();
                normalizedV1 = b1.normalizedVec;
                normalizedV2 = b2.normalizedVec;
            }
            else if (b1.getA1().equals(b2.getA2())) {
                this.atom1 = b1.getA2();
                this.atom2 = b1.getA1();
                this.atom3 = b2.getA1();
                normalizedV1 = b1.normalizedVec;
                normalizedV2 = b2.invertedNormalizedVec;
                invertB2 = true;
            }
            else if (b1.getA2().equals(b2.getA1())) {
                this.atom1 = b1.getA1();
                this.atom2 = b1.getA2();
                this.atom3 = b2.getA2();
                normalizedV1 = b1.invertedNormalizedVec;
                normalizedV2 = b2.normalizedVec;
                invertB1 = true;
            }
            else if (b1.getA2().equals(b2.getA2())) {
                this.atom1 = b1.getA1();
                this.atom2 = b1.getA2();
                this.atom3 = b2.getA1();
                normalizedV1 = b1.invertedNormalizedVec;
                normalizedV2 = b2.invertedNormalizedVec;
                invertB1 = true;
                invertB2 = true;
            }
            else {
                throw new FFComponentException("The two bond has no common atom");
            }


            v1Xv2 = new double[3];

            tmpMatrix = new double[3][3];

        }

        public void flush() {
            angleCosSqCalculated = false;
            angleSinSqCalculated = false;
            angleCosCalculated = false;
            angleSinCalculated = false;
            angleCalculated = false;
            v1Xv2Calculated = false;
        }

        /**
         * True when the outer atoms are bonded to each other as well, as in a three-membered ring.
         */
        public boolean isA1A3Connected() {
            if (btab[atom1.getID()][atom3.getID()] == -1) {
                return false;
            }
            else {
                return true;
            }
        }

        public double[] getNormalizedV1() {
            return normalizedV1;
        }

        public double[] getNormalizedV2() {
            return normalizedV2;
        }

        public FFAtom getA1() {
            return atom1;
        }

        public FFAtom getA2() {
            return atom2;
        }

        public FFAtom getA3() {
            return atom3;
        }

        public double getLength1() {
            return bond1.getLength();
        }

        public double getLength2() {
            return bond2.getLength();
        }

        /**
         * The angle in radians from the clamped cosine; cached, so the observer hears of it at
         * most once per pass.
         */
        public double getAngle() {
            if (!angleCalculated) {
                angleValue = Math.acos(getAngleCos());
                angleCalculated = true;
                // Only angles above angleLimitForZeroDerivate are reported to the observer.
                if (angleObserver != null && angleValue > angleLimitForZeroDerivate) {
                    angleObserver.notifyAngleEvaluation(angleValue, getEqulibriumAngle());
                }
            }
            return angleValue;
        }

        /**
         * Each derived value is computed once per pass and reset by flush.
         */
        public double getAngleCos() {
            if (!angleCosCalculated) {
                angleCosValue = myCos(getNormalizedV1(), getNormalizedV2());
                angleCosCalculated = true;
            }
            return angleCosValue;
        }

        public double getAngleCosSq() {
            if (!angleCosSqCalculated) {
                angleCosSqValue = getAngleCos() * getAngleCos();
                angleCosSqCalculated = true;
            }
            return angleCosSqValue;

        }

        public double getAngleSin() {
            if (!angleSinCalculated) {
                angleSinValue = Math.sqrt(getAngleSinSq());
                angleSinCalculated = true;
            }
            return angleSinValue;
        }

        /**
         * From the cosine, not from the cross product: a cosine of 0.5 gives 0.75, and getAngleSin
         * then about 0.866.
         */
        public double getAngleSinSq() {
            if (!angleSinSqCalculated) {
                angleSinSqValue = 1 - getAngleCosSq();
                angleSinSqCalculated = true;
            }
            return angleSinSqValue;
        }

        /**
         * Reads the bond vectors as they stand, so the bonds must have been recomputed in this
         * pass.
         */
        public double[] getV1Xv2() {
            if (!v1Xv2Calculated) {
                getVector3D(normalizedV1, normalizedV2, v1Xv2);
                v1Xv2Calculated = true;
            }
            return v1Xv2;
        }

        /**
         * The test is made on the clamped cosine, the same value getAngle uses.
         */
        public boolean isLinear() {
            return ifLinear(getAngleCos());
        }

        public FFBond getB1() {
            return bond1;
        }

        public FFBond getB2() {
            return bond2;
        }


        /**
         * energyDerivative is dE by the angle; the energy is always added, but the gradient needs
         * the plane normal and is skipped for a straight or folded angle.
         */
        public void calcFF() {
            calc_E_dE();
            totalEnergy += energy;
            double dE = energyDerivative;
            if (wishDerivates) {
                double[] v1Xv2 = tmpMatrix[0];
                double dA1, dA3;

                if ( (getAngleCos() >= 1.0) || (getAngleCos() <= -1.0)) {
                    return;
                }

                cpVec(getV1Xv2(), v1Xv2);

                // Two parallel bond vectors give a zero cross product and no usable normal, so no
                // gradient is added.
                if (getLength(v1Xv2) == 0) {
                    return;
                }
                mul(v1Xv2, 1 / getLength(v1Xv2));

                double[] dt_dar1_ar1 = tmpMatrix[1];
                double[] dt_dbr2_br2 = tmpMatrix[2];

                // With n the unit normal, (v1 x n) / |r1| equals (v1 cos - v2) / (|r1| sin), the
                // derivative of the angle by atom1; likewise (n x v2) / |r2| for atom3.
                getVector3D( (normalizedV1), v1Xv2, dt_dar1_ar1);
                mul(dt_dar1_ar1, 1 / getLength1());
                getVector3D(v1Xv2, (normalizedV2), dt_dbr2_br2);
                mul(dt_dbr2_br2, 1 / getLength2());

                for (int i = 0; i < 3; i++) {
                    dA1 = dt_dar1_ar1[i] * dE;
                    dA3 = dt_dbr2_br2[i] * dE;
                    atom1.addD(i, dA1);
                    // atom2 takes the negative sum of the outer atoms' terms, so the three
                    // contributions cancel under a rigid shift.
                    atom2.addD(i, -(dt_dar1_ar1[i] + dt_dbr2_br2[i]) * dE);
                    atom3.addD(i, dA3);
                }

            }
        }

        public boolean isInvertB1() {
            return invertB1;
        }

        public boolean isInvertB2() {
            return invertB2;
        }
    }
}
