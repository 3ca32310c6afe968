/*
 * Builds a Dreiding-based force field that pulls a target molecule towards the geometry of a
 * reference molecule through an atom map. The map is indexed by target atom ID and holds the
 * reference atom index, or -1 for unmapped atoms. While the superclass builds its terms, the
 * overridden factory methods replace bonds, angles, dihedrals and inversions whose atoms are all
 * mapped with Ref* terms. Those terms take their equilibrium values from the reference
 * coordinates, and chiral centres also get distance restraints. Unmapped parts get either the
 * plain Dreiding terms or nothing, depending on useDefaultTerms. The static optimize methods run a
 * GradientOptimization over this field and reject a run that does not converge.
 */
package beldetia.marvin.modelling.mm;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Tethered optimization of the target molecule to the reference molecule based on the atommapping.
 * Current implementation restricting molecule to be rigid.
 *  
 */
public final class MappedFF extends Dreiding {
    
    /**
     * Holds the reference bond lengths, and through bondTable the check that a mapped bond exists
     * in the reference.
     */
    private final Molecule referenceMolecule;
    private final int[] atomMap;
    private final BondTable bondTable;
    /**
     * Reference coordinates indexed by reference atom, read by RefAngle, RefInversion and
     * RefDihedral.
     */
    private final double[][] referenceCoordinates;
    private Visualizer visualizer;
    /**
     * When false, unmapped bonds become zero-strength NoBond terms and unmapped angles, dihedrals
     * and inversions are not created (null is returned).
     */
    private final boolean useDefaultTerms;
    
    /**
     * Optimizes the target molecule to the reference molecule.
     * 
     * @param referenceMolecule the molecule to make MCS property
     * @param targetMolecule the molecule to optimize
     * @param atomMap array if used for map the target atoms indices to the reference atoms, index of
     * not mapped atoms are -1.
     * @param useDefaultTerms use dihedral partial bond restriction, inversion, angle, and bond terms
     * @param rmsLimit the grad RMS limit for the transformation
     */
    public static void optimize(final Molecule referenceMolecule, final Molecule targetMolecule, final int[] atomMap, 
                                final boolean useDefaultTerms, final double rmsLimit) {
        optimize(referenceMolecule, targetMolecule, atomMap, useDefaultTerms, rmsLimit, null);
    }
    
    /**
     * Package-private variant that also lets a visualizer follow the coordinates at each
     * getVariables call.
     */
    static void optimize(final Molecule referenceMolecule, final Molecule targetMolecule, final int[] atomMap, 
                                final boolean useDefaultTerms, final double rmsLimit, Visualizer v) {
        final MappedFF mff = new MappedFF(referenceMolecule, targetMolecule, atomMap, useDefaultTerms, v);

        final GradientOptimization opt = new GradientOptimization(mff);
        opt.setGradientRMSLimit(rmsLimit);
        try {
            opt.run();
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new IllegalStateException(e);
        }

        // A run that ends without reaching the gradient RMS limit is treated as a failure, not
        // accepted as a partial result.
        if (!opt.isOptimizationConverged()) {
            throw new IllegalStateException("Optimization was not converged");
        }
        
        mff.getMoleculeWithLastUsedCoordinates();
    }
    
    /**
     * Creates and initializes a mapped forcefield.
     * 
     * @param referenceMolecule the molecule to make MCS to
     * @param targetMolecule the molecule that is created and initialized for optimization
     * @param atomMap array if used for map the target atoms indices to the reference atoms, index of
     * not mapped atoms are -1.
     * @param useDefaultFFTerms if true then dihedral partial bond restriction, inversion, angle, and bond 
     * terms are also applied for unmapped parts of molecule
     */
    public MappedFF(final Molecule referenceMolecule, final Molecule targetMolecule,
                    final int[] atomMap, final boolean useDefaultFFTerms, Visualizer v) {
        
        this(referenceMolecule, targetMolecule, atomMap, useDefaultFFTerms, false, v);
    }
    
    /**
     * 
     * @param referenceMolecule the reference molecule
     * @param targetMolecule the target molecule
     * @param atomMap the valid atom map
     * @param useDefaultFFTerms if true then use dihedral partial bond restriction, inversion, angle, 
     * and bond terms
     * @param noVdw if true then no Vdw interaction calculated 
     */
    public MappedFF(final Molecule referenceMolecule, final Molecule targetMolecule,
                    final int[] atomMap, final boolean useDefaultFFTerms, 
                    final boolean noVdw, final Visualizer v) {
        
        super(null);
        this.referenceMolecule = referenceMolecule;
        this.bondTable = this.referenceMolecule.getBondTable();
        this.atomMap = atomMap;
        this.referenceCoordinates = MolGeom.getCoordniates(referenceMolecule);
        // A fresh BitSet is used, so every bit starts clear; only bit 4 is set here, and only when
        // noVdw is true.
        whatToCalc = new BitSet();
        whatToCalc.set(4, noVdw);
        
        // All fields read by the factory overrides and the Ref* terms are assigned before init, so
        // they are already set for any term built during init.
        useDefaultTerms = useDefaultFFTerms;
        init(targetMolecule);
        // Runs after init because it reads mol, atoms and the ctab and appends to ffComp.
        addChiralRestraints();
        
        if (v != null) {
            visualizer = v;
            visualizer.init(targetMolecule);
        }
    }

    /*
     * Adds distance restraints between each pair of neighbours of the atoms
     * with odd or even parity in order to keep their configuration.
     */
    private void addChiralRestraints() {
        // For every atom with parity 1 or 2, each unordered pair of its neighbours gets a RefChir
        // distance restraint. For example, a centre with 4 neighbours gives 4·3/2 = 6 restraints,
        // which hold the neighbour positions apart at their starting distances.
        final int[][] ctab = mol.getCtab();
        
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getParity(i) == 2 || mol.getParity(i) == 1) {
                final int[] neis = ctab[i];
                for (int j = 0; j < neis.length - 1; j++) {
                    for (int k = j + 1; k < neis.length; k++) {
                        ffComp.add(new RefChir(atoms[neis[j]], atoms[neis[k]]));
                    }
                }
            }
        }
    }
    
    /*
     * remove the dihedral terms where atomId is one of the 4 atoms of the dreidihedral
     */
    private void removeDihedralsWithAtom(int atomId) {
        int index = 0;
        while (index < ffComp.size()) {
            if (ffComp.get(index) instanceof FFDihedral) {
                FFDihedral fd = (FFDihedral) ffComp.get(index);
                if (fd.getA1().getID() == atomId
                    || fd.getA2().getID() == atomId 
                    || fd.getA3().getID() == atomId 
                    || fd.getA4().getID() == atomId) {
                        ffComp.remove(index);
                } else {
                    index++;
                }
            } else {
                index++;
            }
        }
    }

    @Override
    public double[] getVariables() {
        // Passes the superclass's coordinate array on to the visualizer before returning that same
        // array.
        final double[] variables = super.getVariables();
        if (visualizer != null) {
            visualizer.updateCoords(variables);
        }
        return variables;
    }
    
    
    /**
     * This field takes bond lengths from the reference molecule, so asking it for an equilibrium
     * bond length always throws.
     */
    @Override
    public double getEqulibriumBondLength(int a1, int a2) {
        throw new UnsupportedOperationException("Not supported");
    }
    
    private final class RefBond extends DreidingBond {
        public RefBond(DreidingAtom a1, DreidingAtom a2, int whatBond, int whatSkeletal) {
            super(a1, a2, whatBond, whatSkeletal);
            // createFFBond only builds a RefBond when both atoms are mapped, so this check guards
            // against direct use with unmapped atoms.
            if (atomMap[a1.getID()] == -1 || atomMap[a2.getID()] == -1) {
                throw new IllegalStateException("Cannot form MCS bond beetwee nonMCS atoms.");
            }
            
            // The two mapped reference indices must be bonded in the reference. For example,
            // target atoms mapped to reference atoms 7 and 9 with no bond between them give a
            // message naming atoms 8 and 10, because the message is 1-based.
            final int bondIdx = bondTable.getBondIndex(atomMap[a1.getID()], atomMap[a2.getID()]);
            if (bondIdx == -1) {
                throw new InconsistentMCSException("Inconsistent atommap is given."
                        + " Bond is expected between atoms: " + (atomMap[a1.getID()] + 1) + " " + (atomMap[a2.getID()] + 1));
            }

            // The equilibrium length is the current length of the matching reference bond, not a
            // Dreiding parameter.
            equilibriumLength = referenceMolecule.getBond(bondIdx).getLength();
        }
    }

    /**
     * Harmonic restraint on the distance between two atoms that are not necessarily bonded;
     * indices -1, -1 are passed to the FFBond constructor.
     */
    private final class RefChir extends FFBond {
        private final double b0;
        private final double K = 7000.0;

        public RefChir(FFAtom a1, FFAtom a2) {
            super(a1, a2, -1, -1);
            final double[] v = new double[3];
            v[0] = a1.getCoordinate(0) - a2.getCoordinate(0);
            v[1] = a1.getCoordinate(1) - a2.getCoordinate(1);
            v[2] = a1.getCoordinate(2) - a2.getCoordinate(2);
            // The target length b0 is the distance between the two atoms at construction time,
            // taken from the target's starting coordinates.
            b0 = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        }

        protected void calc_E_dE() {
            energy = 0.0;
            energyDerivative = 0.0;
            // Energy is 0.5·K·dr² and its derivative K·dr. For example, a stretch of 0.01 gives
            // 0.5·7000·0.0001 = 0.35 and a derivative of 70.
            final double dr = super.getLength() - b0;
            energy = 0.5 * K * dr * dr;
            energyDerivative = K * dr;
        }

    }
    
    private final class RefAngle extends DreidingAngle {
        public RefAngle(RefBond b1, RefBond b2) throws FFComponentException {
            super(b1, b2);
            // The equilibrium angle is measured between the mapped reference atoms in the
            // reference coordinates.
            equilibriumAngle = MolGeom.getAngle(atomMap[getA1().getID()], atomMap[getA2().getID()],
                                 atomMap[getA3().getID()], referenceCoordinates);
        }
        
        public double getEqulibriumAngle() {
            return equilibriumAngle;
        }
    }
    
    /**
     * Takes the a2→a1 and a2→a3 vectors and builds a normalized normal vector from them with
     * MolGeom.getVector3D. It returns myCos of that normal and the normalized a2→a4 vector. A
     * cosine against the plane normal equals the sine of a4's elevation above the plane.
     */
    private static double sinInversionOf(final double[] a1, final double[] a2, final double[] a3, final double[] a4) {
        final double[] v1 = new double[3];
        final double[] v2 = new double[3];
        final double[] v4 = new double[3];
        
        MolGeom.minusVec(a1, a2, v1);
        MolGeom.minusVec(a3, a2, v2);
        MolGeom.minusVec(a4, a2, v4);

        final double[] normal = new double[3];
        MolGeom.getVector3D(v1, v2, normal);
        MolGeom.normalize(normal);
        MolGeom.normalize(v4);
        
        return myCos(v4, normal);
    }
    
    private final class RefInversion extends FFInversion {
        private final double referenceSinInversion;
        private final static double K = 40.0;
        
        /**
         * The reference value is computed once, from the mapped atoms in reference order A1..A4,
         * with the same plane construction used by sinInversionOf.
         */
        public RefInversion(RefAngle a1, RefAngle a2, RefAngle a3) throws FFComponentException {
            super(a1, a2, a3);
            referenceSinInversion = sinInversionOf(referenceCoordinates[atomMap[getA1().getID()]],
                               referenceCoordinates[atomMap[getA2().getID()]],
                               referenceCoordinates[atomMap[getA3().getID()]],
                               referenceCoordinates[atomMap[getA4().getID()]]);
        }
        
        @Override
        public String toString() {
            // IDs are printed 1-based.
            final int atomOffset = 1;
            StringBuilder toRet = new StringBuilder();
            toRet.append(getA1().getID() + atomOffset).append(" ");
            toRet.append(getA2().getID() + atomOffset).append(" ");
            toRet.append(getA3().getID() + atomOffset).append(" ");
            toRet.append(getA4().getID() + atomOffset).append(" ");

            toRet.append("invSin: ").append(invSin);
            return toRet.toString();
        }

        protected void calc_E_dE() {
            energy = 0.0;
            energyDerivative = 0.0;
            // Bit 3 of whatToCalc turns this term off, leaving zero energy and zero derivative.
            if (whatToCalc != null && whatToCalc.get(3)) {
                return;
            }
            
            // The energy is 0.5·K·dif²/3. For example, dif = 0.3 gives 0.5·40·0.09/3 = 0.6. The
            // derivative is only filled in when wishDerivates is set, and uses invCos.
            final double dif = referenceSinInversion - invSin;
            energy = 0.5 * K * dif * dif / 3.0;
            if (wishDerivates) {
                energyDerivative = -K * dif * invCos / 3.0;
            }
        }

    }
    
    private final class RefDihedral extends FFDihedral {
        private final double referenceDihedral;
        private double K = 70.0;

        public RefDihedral(final RefAngle a1, final RefAngle a2) throws FFComponentException {
            super(a1, a2);
            double initialDreidihedral = 0;
            final int r1 = atomMap[getA1().getID()];
            final int r2 = atomMap[getA2().getID()];
            final int r3 = atomMap[getA3().getID()];
            final int r4 = atomMap[getA4().getID()];
            
            // If the reference dihedral is undefined because of a linear angle, the reference
            // value falls back to 0 and K is set to 0, so the term adds no energy or force.
            try {
                initialDreidihedral = MolGeom.getDihedral(r1, r2, r3, r4, referenceCoordinates, true);
            } catch (MolGeom.LinearBondAngleException e) {
                initialDreidihedral = 0.0;
                K = 0.0;
            }
            referenceDihedral = initialDreidihedral;
        }

        protected void calc_E_dE() {
            energy = 0.0;
            energyDerivative = 0.0;
            // Bit 2 of whatToCalc turns this term off.
            if (whatToCalc != null && whatToCalc.get(2)) {
                return;
            }
            // The deviation of the current psi from the reference dihedral comes from
            // MolGeom.dihedralDifference and enters a plain harmonic term with energy 0.5·K·dif²
            // and derivative K·dif.
            final double dif = MolGeom.dihedralDifference(psi, referenceDihedral);
            
            energy = 0.5 * K * dif * dif;
            energyDerivative = K * dif;
        }
        
        @Override
        public String toString() {
            final int atomOffset = 1;
            StringBuilder toRet = new StringBuilder();
            toRet.append(getA1().getID() + atomOffset).append(" ");
            toRet.append(getA2().getID() + atomOffset).append(" ");
            toRet.append(getA3().getID() + atomOffset).append(" ");
            toRet.append(getA4().getID() + atomOffset).append(" ");

            toRet.append("psi: ").append(psi);
            return toRet.toString();
        }
    }
    
    private class NoBond extends DreidingBond {
        NoBond(DreidingAtom a1, DreidingAtom a2, int whatBond, int whatSkeletal) {
            super(a1, a2, whatBond, whatSkeletal);
            // The zero force constant keeps the bond as a component while making it exert no
            // force.
            super.forceConstant = 0.0;
        }
    }
  
    @Override
    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int whatBond, int whatSkeletal) {
        // If either atom is unmapped, the bond gets plain Dreiding treatment when useDefaultTerms
        // is set and a zero-strength NoBond otherwise. Only bonds between two mapped atoms become
        // RefBonds.
        if (atomMap[a1.getID()] == -1 || atomMap[a2.getID()] == -1) {
            if (useDefaultTerms) {
                return super.createFFBond(a1, a2, whatBond, whatSkeletal);
            } else {
                return new NoBond((DreidingAtom) a1, (DreidingAtom) a2, whatBond, whatSkeletal);
            }
        }
            
        return new RefBond((DreidingAtom) a1, (DreidingAtom) a2, whatBond, whatSkeletal);
    }
    
    @Override
    protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException {
        // An angle becomes a RefAngle only when both of its bonds are RefBonds, meaning all three
        // atoms are mapped and bonded in the reference.
        if (b1 instanceof RefBond && b2 instanceof RefBond) {
            return new RefAngle((RefBond) b1, (RefBond) b2);
        } else if (useDefaultTerms) {
            return super.createFFAngle(b1, b2);
        }
        
        return null;
    }
    
    @Override
    protected FFDihedral createFFDihedral(FFAngle a1, FFAngle a2) throws FFComponentException {
       // Same rule as for angles: both angles must be RefAngles to get a RefDihedral with a
       // reference target.
       if (a1 instanceof RefAngle && a2 instanceof RefAngle) {
           return new RefDihedral((RefAngle) a1, (RefAngle) a2);
       } else if (useDefaultTerms) {
           return super.createFFDihedral(a1, a2);
       }
       return null;
    }

    /**
     * Returns null, so this subclass provides no long-range component.
     */
    protected FFLongRange createFFLongRange() {
        return null;
    }

    @Override
    protected void calcFactorForDihedral(final FFDihedral fd) {
        // Only DreidingDihedral terms get the superclass factor; RefDihedral uses its own fixed K.
        if (!(fd instanceof DreidingDihedral)) {
            return;
        }
        super.calcFactorForDihedral(fd);
    }

    @Override
    protected boolean acceptVDWBetween(int i, int j) {
        // Rejects every atom pair, so no VDW pair is accepted in this field.
        return false;
    }

    @Override
    protected FFInversion createFFInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException {
        if (a1 instanceof RefAngle && a2 instanceof RefAngle && a3 instanceof RefAngle) {
            // The central atom of the inversion is A2 of the first angle. Chiral centres (parity 1
            // or 2) keep the standard inversion term because their configuration is already held
            // by RefChir restraints. Other fully mapped centres are pulled to the reference
            // out-of-plane value.
            final int parity = mol.getParity(a1.getA2().getID());
            if (parity == 1 || parity == 2) {
                return super.createFFInversion(a1, a2, a3);
            }
            return new RefInversion((RefAngle) a1, (RefAngle) a2, (RefAngle) a3);
        } else if (useDefaultTerms) {
            return super.createFFInversion(a1, a2, a3);
        }
        
        return null;
    }
}
