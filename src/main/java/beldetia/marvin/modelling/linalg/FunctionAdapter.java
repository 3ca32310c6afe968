package beldetia.marvin.modelling.linalg;

import beldetia.calculations.clean.Opt3D;
import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;

/**
 * Implements a function to minimize the Dreiding energy of a molecule.
 */
public class FunctionAdapter implements GradientOptimization.FunctionToMinimize {

    /** Stream of the debug SD-file "optimizationDebug.sdf" written by the print() method. */
    private static FileOutputStream molOut = null;

    private static MolExporter mExporter = null;

    myMolecule myMol = null;

    Molecule molecule = null;

    Opt3D.Dreiding dreiding = null;

    boolean energyValid = false;

    boolean gradientValid = false;

    // Scale applied to energy and gradient.
    double energyScale = 0.0015936001019904065;

    double variables[] = null;

    double gradient[] = null;

    double energy = 0.0;

    int variableCount;

    SimpleCanceller canceller = null;

    @Override
    public boolean isCancelled() {
        // A corrupted Dreiding state counts as cancelled even without a canceller.
        if (dreiding.getCorrupted()) {
            return true;
        }
        if (canceller == null) {
            return false;
        }
        return canceller.isCancelled();
    }

    /** 
     * Note that this is NOT inherited from the interface.
     * @param  canceller the object responsible for checking for conditions defining cancellation of the computation.
     */
    public void setCanceller(final SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    /** 
     * Updates the coordinates of the molecule (a copy of the original one, created on first use) based on the last call of the setVariables() method.
     * @return  a molecule with all the updated coordinates.
     */
    public Molecule updateMolecule() {
        // Created once and reused, so every call overwrites the coordinates of the same returned
        // object.
        if (molecule == null) {
            molecule = myMol.getOriginalMolCopy();
        }
        molecule.setDim(3);

        for (int i = 0; i < myMol.atomCount; i++) {
            molecule.getAtom(i).setXYZ(myMol.coord[i][0], myMol.coord[i][1], myMol.coord[i][2]);
        }

        return molecule;
    }

    /** 
     * @return  the current internal molecule representation.
     */
    public myMolecule getMyMol() {
        return myMol;
    }

    /**
     *  Stated that the energy and the gradient is invalid. The methods getFunctionValue and getFunctionGradient will cause recactulation of the corresponding measure.
     */
    public void invalidate() {
        energyValid = false;
        gradientValid = false;
    }

    /**
     * Creates a FunctionAdapter for the given myMolecule object; the coordinates of its atoms define the initial value of the variables.
     * @param aMyMolecule the molecule description object.
     */
    public FunctionAdapter(final myMolecule aMyMolecule) {
        myMol = aMyMolecule;
        variableCount = myMol.atomCount * 3;
        dreiding = new Opt3D.Dreiding(myMol, null);
        gradient = new double[variableCount];
        variables = new double[variableCount];
    }

    /**
     * Creates a FunctionAdapter based on a given molecule to optimize.The given molecule does not have to have its 3D coordinates initialized, the current coordinates of the atoms are used to determine the starting geometry of the minimization.
     * @param aMolecule the molecule to optimize.
     */
    public FunctionAdapter(final Molecule aMolecule) {
        // With this constructor updateMolecule writes coordinates into the caller's own molecule.
        // myMol is built from a clone.
        molecule = aMolecule;
        final SelectionMolecule baseMol = new SelectionMolecule();
        aMolecule.clonecopy(baseMol);
        myMol = new myMolecule(baseMol, null, null);

        variableCount = myMol.atomCount * 3;
        dreiding = new Opt3D.Dreiding(myMol, null);
        gradient = new double[variableCount];
        variables = new double[variableCount];
    }

    /**
     * Returns the value of the input variables.
     * @return  the input variables dereference.
     */
    @Override
    public double[] getVariables() {
        // Returns the internal array, which is refilled on each call; callers must copy it to keep
        // a value.
        int index = 0;
        for (int i = 0; i < myMol.atomCount; i++) {
            for (int j = 0; j < 3; j++) {
                variables[index++] = myMol.coord[i][j];
            }
        }
        return variables;
    }

    /**
     * Returns the total energy of the molecule, i.e. the dreiding energy based calculated as Dreiding.getEnergy(true). The calculation will take place only if the energy is not valid.
     * @return  the energy of the molecule.
     */
    @Override
    public double getFunctionValue() {
        if (!energyValid) {
            energy = dreiding.getEnergy(true);
            energyValid = true;
        }
        return energy * energyScale;
    }

    /**
     * Returns the gradient of the molecule. Calculation takes place only if the gradient is not valid.
     * @return  dereference of the gradient of the molecule.
     */
    @Override
    public double[] getFunctionGradient() {
        if (!gradientValid) {
            // Order matters: the derivatives are read only after the energy evaluation for the
            // current coordinates.
            getFunctionValue(); // makes sure the energy is computed
            final int variableLength = myMol.atomCount;
            for (int atom = 0; atom < variableLength; atom++) {
                for (int axis = 0; axis < 3; axis++) {
                    // Variables are laid out as x, y, z per atom, so atom 2's y component is at
                    // index 7.
                    final int index = atom * 3 + axis;
                    final double gradientValue;

                    final double[][] deriv = dreiding.getDeriv();
                    gradientValue = deriv[atom][axis] * energyScale;

                    gradient[index] = gradientValue;
                }
            }
            gradientValid = true;
        }
        return gradient;
    }

    public void clearDreidingCorrupted() {
        dreiding.clearCorrupted();
    }

    /**
     * Sets the current variables.
     * @param variables  a point in the function domain.
     * @return  true if the variables are accepted
     */
    @Override
    public boolean setVariables(final double variables[]) {

        // The length must be three times the atom count. The method never returns false.
        if (variables.length != variableCount) {
            throw new IndexOutOfBoundsException("Variable size mismatch");
        }

        // Both caches are invalidated before the coordinates change.
        energyValid = false;
        gradientValid = false;
        int index = 0;
        for (int i = 0; i < myMol.atomCount; i++) {
            for (int j = 0; j < 3; j++) {
                myMol.coord[i][j] = variables[index++];
            }
        }
        return true;
    } // end of setVariables()

    /**
     * Calls print(String) with null argument so that no message is stored with the molecule.
     */
    @Override
    public void print() {
        print(null);
    }

    /**
     *  Appends the current molecule to a file called "optimizationDebug.sdf".
     *  @param message the message to be appended to the state of the structure.
     */
    @Override
    public void print(final String message) {

        final String fileName = "optimizationDebug.sdf";
        System.err.println("Appending molecule to \"" + fileName + "\".");
        try {
            if (molOut == null) {
                // The file is opened in append mode and closed after each write, so each call
                // appends one record. The stream is static and shared by all instances.
                molOut = new FileOutputStream(fileName, true);
                mExporter = new MolExporter(molOut, "sdf");
            }
            final Molecule exMolecule = myMolecule.constructMolecule(myMol);
            exMolecule.setProperty("CLEAN3D.TIMESTAMP", CleanArgs.getFormattedElapsedTime());
            if (message != null) {
                exMolecule.setProperty("CLEAN3D.OPTMSG", message);
            }
            mExporter.write(exMolecule);
            molOut.close();
            molOut = null;
        } catch (final Exception e) {
            // Errors are only printed, so the optimization continues.
            e.printStackTrace();
        } // end of try-catch
    } // end of print(String)

} // end of class FunctionAdapter
