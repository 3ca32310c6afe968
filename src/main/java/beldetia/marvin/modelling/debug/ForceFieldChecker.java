/*
 * Wraps another function under minimisation and passes every call through to it, checking on each
 * gradient request that its analytic gradient agrees with a forward-difference estimate.
 * setVariables records the values last set, and checkVariables compares the wrapped function's
 * variables with that record between steps, so a call that alters them raises an exception. When
 * the function value or either gradient fails U.isDoubleOK, or U.maxDiff between the two gradients
 * exceeds 0.01, gradient norms for a range of step sizes are printed to standard error. In that
 * case the molecule, with these numbers attached as properties, can also be appended to a file.
 */
package beldetia.marvin.modelling.debug;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.linalg.GradientOptimization.FunctionToMinimize;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;

/**
 * <p><font size=-1 face='arial,sans-serif'>Checks the validity of another
 * FunctionToMinimize, especially in terms of gradient values.</font></p>
 */
public class ForceFieldChecker implements FunctionToMinimize {

    /**
     * Set by the first dump, so later errors skip saving unless alwaysDump is set.
     */
    private boolean dumped = false;
    private FunctionToMinimize base = null;
    private ForceField forceField = null;
    private Molecule molecule = null;
    /**
     * Copy of the values passed to the last setVariables call; it stays null until the first call,
     * and until then checkVariables does nothing.
     */
    private double[] lastVariables = null;
    private boolean alwaysDump = false;
    private boolean skipNumericCheck = false;

    /**
     * <p><font size=-1 face='arial,sans-serif'>Constructs a ForceFieldChecker
     * wrapping the given function.</font></p>
     * @param base The FunctionToMinimize to be checked.
     * @param molecule Molecule saved on gradient errors, or <code>null</code>.
     * @param alwaysDump If <code>true</code>, a molecule is saved at every
     * gradient error, not only at the first one.
     * @param skipNumericCheck If <code>true</code> skips checking numerically
     * calculated gradient values.
     */
    public ForceFieldChecker(FunctionToMinimize base, Molecule molecule, boolean alwaysDump, boolean skipNumericCheck) {
        this.base = base;
        this.molecule = molecule;
        this.alwaysDump = alwaysDump;
        this.skipNumericCheck = skipNumericCheck;
        // Only a ForceField base gets its energy and force-field gradient written into a dumped
        // molecule.
        if (base instanceof ForceField) {
            forceField = (ForceField) base;
        }
    }

    @Override
    public boolean isCancelled() {
        return base.isCancelled();
    }

    @Override
    public double[] getVariables() {
        return base.getVariables();
    }

    @Override
    public double getFunctionValue() {
        return base.getFunctionValue();
    }

    private double[] savedVariables = null;
    private double[] numericGradient = null;
    /**
     * Step sizes tried when an error is reported, from 1e-3 down to 1e-11.
     */
    private double[] epsilons = {
                                .001, .0001, 1.e-5, 1.e-6, 1.e-7, 1.e-8,
                                1.e-9,
                                1.e-10,
                                1.e-11};
    /**
     * Index 2 selects 1e-5 as the step for the routine check; the error report marks that step
     * with an asterisk.
     */
    private int epsIndex = 2;

    /**
     * Throws if the wrapped function's variables differ in length or in any value from the last
     * ones set; exact equality is required, because any difference means a call has changed the
     * state.
     */
    private void checkVariables() {
        if (lastVariables == null) {
            return;
        }
        double[] vars = base.getVariables();
        if (vars.length != lastVariables.length) {
            throw new UnsupportedOperationException("Variable size mismatch");
        }
        for (int i = 0; i < vars.length; i++) {
            if (vars[i] != lastVariables[i]) {
                throw new UnsupportedOperationException("Variable mismatch");
            }
        }
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Calculates the gradient of the
     * given FunctionToMinimize by numerical method.</font></p>
     * @param ftm The FunctionToMinimize to evaluate.
     * @param eps The <i>epsilon</i> factor of the numerical method.
     * @return The gradient calculated by the numerical method.
     */
    public static double[] getNumericGradient(FunctionToMinimize ftm, double eps) {
        // The value at the unperturbed point is taken before any step and serves as the base of
        // every difference.
        double[] orig_param = ftm.getVariables();
        double orig_value = ftm.getFunctionValue();
        double[] numericGradient = new double[orig_param.length];
        fillNumericGradient(ftm, eps, orig_value, orig_param, numericGradient);
        return numericGradient;
    }

    private static void fillNumericGradient(FunctionToMinimize ftm, double eps, double orig_value, double[] vars, double[] output) {
        double v;
        double tmp;
        
        for (int i = 0; i < output.length; i++) {
            v = vars[i];
            // Forward difference on one variable at a time: with f = 2 at x and f = 2.00003 after
            // a step of 1e-5, the entry is 3.
            vars[i] += eps;
            ftm.setVariables(vars);
            output[i] = (ftm.getFunctionValue() - orig_value) / eps;
            // Restoring the variable and setting the vector again must return exactly the original
            // value; any drift, even from rounding, throws, since later entries would otherwise be
            // measured from a different base.
            vars[i] = v;
            ftm.setVariables(vars);
            if ((tmp = ftm.getFunctionValue()) != orig_value) {
                throw new UnsupportedOperationException("Energy mismatch. Before: " + orig_value + " after: " + tmp);
            }
        }
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Returns the gradient of the
     * associated <code>FunctionToMinimize</code>. Unless the numeric check is
     * skipped, the gradient is also evaluated numerically, and mismatches or
     * invalid values are reported.</font></p>
     * @return The analytically calculated gradient value vector.
     */
    @Override
    public double[] getFunctionGradient() {
        // Checking between each pair of calls to the base shows which call changed the variables.
        checkVariables();
        double[] vars = base.getVariables();
        checkVariables();
        double orig_value = base.getFunctionValue();
        checkVariables();
        // Buffers are sized on the first call and reused afterwards, so the variable count must
        // not change between calls.
        if (savedVariables == null) {
            savedVariables = U.clone(vars); // So that the contents won't change by the object methods.
            numericGradient = new double[vars.length];
        } else {
            U.copyTo(savedVariables, vars);
        }
        double[] ag = base.getFunctionGradient();
        checkVariables();
        boolean err = false;
        if (!U.isDoubleOK(orig_value)) {
            err = true;
        }
        if (!skipNumericCheck) {
            // Each step is undone inside the loop, so the base ends set to the original variables.
            fillNumericGradient(base, epsilons[epsIndex], orig_value, vars, numericGradient);
            checkVariables();
        }

        if (!U.isDoubleOK(orig_value) || !U.isDoubleOK(ag) || !U.isDoubleOK(numericGradient)) {
            err = true;
        } else {
            if (!skipNumericCheck) {
                // 0.01 is the allowed difference between the analytic and numeric gradients at the
                // default step.
                if (U.maxDiff(ag, numericGradient) > 0.01) {
                    err = true;
                }
            }
        }
        if (err) {
            Molecule structure = null;
            if (molecule != null) {
                // The molecule is cloned only for the first error unless alwaysDump is set; with
                // structure left null the report still prints but nothing is saved.
                if (alwaysDump || !dumped) {
                    dumped = true;
                    structure = molecule.cloneMolecule();
                }
            }
            double agabs = V.vectLen(ag);
            long time = System.currentTimeMillis();
            System.err.println("Gradient error.\tagabs=" + agabs + "\tf=" + orig_value + "\ttimestamp=" + time);
            double ngabs;
            // Recomputing at every step size shows whether the mismatch shrinks as the step
            // shrinks; numericGradient is overwritten on each pass, so the NGRAD property for
            // index i holds the values for step i.
            for (int i = 0; i < epsilons.length; i++) {
                fillNumericGradient(base, epsilons[i], orig_value, vars, numericGradient);
                ngabs = V.vectLen(numericGradient);
                double dabs = V.vectLen(ag, numericGradient);                
                System.err.println("\t" + (i == epsIndex ? "*" : " ") + "eps=" + epsilons[i] + "\tngabs=" + ngabs + "\tdabs=" + dabs);
                if (structure != null) {
                    structure.setProperty("CLEAN3D.EPS" + i, "" + epsilons[i]);
                    structure.setProperty("CLEAN3D.NGRADABS" + i, "" + ngabs);
                    structure.setProperty("CLEAN3D.ANGRDDIFFABS" + i, "" + dabs);
                    structure.setProperty("CLEAN3D.AGRAD" + i, U.sel(ag));
                    structure.setProperty("CLEAN3D.NGRAD" + i, U.sel(numericGradient));
                    structure.setProperty("CLEAN3D.ANGRADDIFF" + i, U.sel(V.minus(ag, numericGradient)));
                }
            }
            if (structure != null) {
                structure.setProperty("CLEAN3D.timestamp", "" + time);
                structure.setProperty("CLEAN3D.AGRADABS", "" + agabs);
                structure.setProperty("CLEAN3D.FVALUE", "" + orig_value);
                if (forceField != null) {
                    structure.setProperty("CLEAN3D.ENERGY", "" + forceField.getEnergy());
                    structure.setProperty("CLEAN3D.FORCEFIELDGRAD", U.sel(forceField.getForceFieldGradient()));
                }
                // The current variables are split into 3D points and written as the coordinates of
                // the dumped molecule.
                ConformersDescriptor.writeCoords(structure, U.splitTo3D(vars));
                String out = "gradientMismatch.mrvmultiple";
                System.err.println("Appending molecule to \"" + out + "\".");
                try {
                    // Append mode lets repeated errors collect in one multi-molecule file in the
                    // working directory.
                    FileOutputStream fos = new FileOutputStream(out, true);
                    MolExporter mexp = new MolExporter(fos,"mrv");
                    mexp.write(structure);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The analytic gradient is returned unchanged even when an error was reported.
        return ag;
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Returns the FunctionToMinimize
     * associated to the Force Field Checker.</font></p>
     * @return The associated FunctionToMinimize.
     */
    public FunctionToMinimize getBase() {
        return base;
    }

    @Override
    public boolean setVariables(double[] newVars) {
        // The first call fixes the expected length; a later call with another length throws.
        if (lastVariables == null) {
            lastVariables = new double[newVars.length];
        }
        if (newVars.length != lastVariables.length) {
            throw new UnsupportedOperationException("Variable size mismatch");
        }
        U.copyTo(lastVariables, newVars);
        return base.setVariables(newVars);
    }

    @Override
    public void print() {
        base.print();
    }

    @Override
    public void print(String sofar) {
        base.print(sofar);
    }

}
