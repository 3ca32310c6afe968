package beldetia.marvin.modelling.mm;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Class for simple optimization methods of a part of molecule by Dreiding force field. For this 
 * purpose only the variables of this atoms are considered.
 * <br> A molecule with or without H atoms might be optimized, depending if it contains any hydrogen 
 * atoms belong to the atom set given for the optimization.
 */
public final class ConstrainedFF implements GradientOptimization.FunctionToMinimize {

    /** The handled forced field.*/
    private final ForceField forceField;

    /** The indices of variables.*/
    private final int[] variableIndices;

    /** The variables. */
    private final double[] variables;
    
    /**
     * Reused on every getFunctionGradient call, so each call returns the same array, overwritten
     * in place.
     */
    private final double[] gradient;

    /**
     * Stays null unless a visualizer is passed to the constructor.
     */
    private Visualizer visualizer;

    /**
     * Optimizes a molecule by Dreiding forcefield.
     *
     * @param mol the molecule to optimize.
     * @param coreIdxs the indices of atoms to optimize.
     * @param elConstraint whether to consider electrostatic restraints.
     */
    public static void optimizeWithDreiding(final Molecule mol, final int[] coreIdxs, final boolean elConstraint) {
        // Bit 4 of whatToCalc is set only when elConstraint is false; MappedFF sets the same bit
        // from its noVdw flag.
        final Dreiding df = new Dreiding();
        df.whatToCalc = new BitSet();
        df.whatToCalc.set(4, !elConstraint);
        optimize(mol, coreIdxs, df, null);
    }

    /**
     * Optimizes a molecule with MMFF94 force field.
     * It adds H atoms to the molecule, optimizes it with restraints to the hydrogens,
     * then remove the H atoms.
     * 
     * @param mol the molecule to optimize
     * @param coreIdxs the list of the atoms to be considered during the restraints
     */
    public static void optimizeWithMMFF(final Molecule mol, final int[] coreIdxs) {
        MMFF94 df = new MMFF94();
        // The count before adding hydrogens marks where the new H atoms begin, because they are
        // expected at the end of the atom list.
        final int originalAtomCount = mol.getAtomCount();
        
        //add H to molecule
        Hydrogenize.convertImplicitHToExplicit(mol);
        final int atomCountWithH = mol.getAtomCount();
        
        final List<Integer> toOptimize = new ArrayList<Integer>();
        for (int i = 0; i < coreIdxs.length; i++) {
            toOptimize.add(coreIdxs[i]);
        }

        // Every added hydrogen is optimized as well. For example, 10 heavy atoms plus 4 added H
        // gives indices 10 to 13 here.
        for (int i = originalAtomCount; i < atomCountWithH; i++) {
            toOptimize.add(i);
        }
        
        final int[] optimizables = new int[toOptimize.size()];
        for (int i = 0; i < optimizables.length; i++) {
            optimizables[i] = toOptimize.get(i);
        }

        // Only the core atoms and the new hydrogens are passed as optimizable to MMFF94.
        df.init(mol, optimizables);
        try {
            df.optimize();
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new IllegalStateException(e);
        }
        // Coordinates are copied back while the hydrogens still exist, so the atom count of both
        // sides matches.
        MolGeom.putCoordinates(mol, MolGeom.getCoordniates(df.getMoleculeWithLastUsedCoordinates()));
        
        //remove H atoms
        for (int i = atomCountWithH - 1; i >= originalAtomCount; i--) {
            // Removal runs from the last index down, so removing atom i never shifts an index
            // still to be visited. A non-H atom in the added range means the hydrogens were not
            // appended, and removal stops there.
            if (mol.getAtom(i).getAtno() != 1) {
                throw new IllegalStateException("Explicit Hs are not added to the end of the structure");
            }
            mol.removeAtom(i);
        }
        // After removal the molecule must have exactly its original atom count again.
        if (mol.getAtomCount() != originalAtomCount) {
            throw new IllegalStateException("failure during H removal");
        }
    }

    /**
     * Optimizes a molecule with a given force field.
     *
     * @param mol the molecule to optimize.
     * @param coreIdxs the indices of atoms to optimize.
     * @param df the initialized force field to use as underlying calculation method
     * @param v visualizer to watch the optimization progress
     */
    static void optimize(final Molecule mol, final int[] coreIdxs, final ForceField df, final Visualizer v) {
        // The constructor calls forceField.init(mol) itself, so df is reinitialized for this
        // molecule.
        final ConstrainedFF cff = new ConstrainedFF(mol, coreIdxs, df, v);

        final GradientOptimization gr = new GradientOptimization(cff);
        // Optimization stops once the RMS of the gradient over the selected coordinates falls
        // below 0.001.
        gr.setGradientRMSLimit(0.001);
        try {
            gr.run();
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new IllegalStateException(e);
        }

        // The returned molecule is discarded; the call is made only for its effect inside the
        // force field.
        cff.getMoleculeWithLastUsedCoordinates();
    }

    /**
     * @param mol the molecule to optimize
     * @param coreIdxs the indices of atoms to optimize
     * @param df the force field
     */
    private ConstrainedFF(final Molecule mol, final int[] coreIdxs, final ForceField df) {
        this(mol, coreIdxs, df, null);
    }

    /**
     *
     * @param mol the molecule to optimize
     * @param coreIdxs list of the atoms to be considered during the optimization
     * @param df force field for the optimization
     * @param v visualizer to watch the optimization progress
     */
    private ConstrainedFF(final Molecule mol, final int[] coreIdxs, final ForceField df, final Visualizer v) {
        forceField = df;
        forceField.init(mol);
        // Each atom contributes three consecutive variables. For example, atom 2 maps to variables
        // 6, 7 and 8. Duplicate atom indices give duplicate variables.
        variableIndices = new int[coreIdxs.length * 3];
        int index = 0;
        for (int i : coreIdxs) {
            variableIndices[index++] = i * 3;
            variableIndices[index++] = i * 3 + 1;
            variableIndices[index++] = i * 3 + 2;
        }

        // The index mapping assumes the force field keeps exactly three variables per atom of mol.
        if (forceField.getVariables().length != mol.getAtomCount() * 3) {
            throw new IllegalStateException("Variables array length mismatch");
        }

        // Both buffers hold only the selected coordinates and are reused on every call.
        variables = new double[variableIndices.length];
        gradient = new double[variableIndices.length];
        if (v != null) {
            visualizer = v;
            visualizer.init(mol);
        }
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modelling.linalg.GradientOptimization.FunctionToMinimize#isCancelled()
     */
    @Override
    public boolean isCancelled() {
        // The optimization is never cancelled from here.
        return false;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modelling.linalg.GradientOptimization.FunctionToMinimize#getFunctionGradient()
     */
    @Override
    public double[] getFunctionGradient() {
        // The full gradient is cut down to the selected coordinates, so atoms outside coreIdxs get
        // no step and stay where they are.
        final double[] fgrad = forceField.getFunctionGradient();
        for (int i = 0; i < variableIndices.length; i++) {
            gradient[i] = fgrad[variableIndices[i]];
        }
        return gradient;
    }

    /**
     * For visualization watch.
     */
    @Override
    public double[] getVariables() {
        // The visualizer receives the full coordinate array, not only the selected part.
        if (visualizer != null) {
            visualizer.updateCoords(forceField.getVariables());
        }
        final double[] v = forceField.getVariables();
        for (int i = 0; i < variableIndices.length; i++) {
            variables[i] = v[variableIndices[i]];
        }
        return variables;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modelling.linalg.GradientOptimization.FunctionToMinimize#setVariables(double[])
     */
    @Override
    public boolean setVariables(final double[] nvar) {
        // The optimizer must pass exactly three values for each atom in coreIdxs.
        if (nvar.length != variables.length) {
            throw new IllegalStateException("Array length mismatch");
        }
        System.arraycopy(nvar, 0, variables, 0, nvar.length);
        // Atoms outside coreIdxs keep the force field's current coordinates; only the selected
        // entries are replaced.
        final double[] v = forceField.getVariables();
        for (int i = 0; i < variableIndices.length; i++) {
            v[variableIndices[i]] = nvar[i];
        }
        return forceField.setVariables(v);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modelling.linalg.GradientOptimization.FunctionToMinimize#getFunctionValue()
     */
    @Override
    public double getFunctionValue() {
        return forceField.getFunctionValue();
    }

    /**
     * Does nothing.
     */
    @Override
    public void print() {}

    /**
     * Does nothing.
     * @param string the message to print
     */
    @Override
    public void print(final String string) {}

    /**
     * Calculates coordinates.
     * 
     * @return the molecule with coordinates
     */
    public Molecule getMoleculeWithLastUsedCoordinates() {
        return forceField.getMoleculeWithLastUsedCoordinates();
    }

}
