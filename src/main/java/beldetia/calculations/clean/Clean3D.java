package beldetia.calculations.clean;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationFailedException;
import beldetia.marvin.modelling.interfacing.CxnMoleculeAdapter;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.InvokeFFFBuildCalculation;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.struc.Molecule;

/**
 * The 3D clean of a molecule, which {@code Molecule.clean(3, options)} runs: the molecule is split into fragments,
 * each fragment is built atom by atom and the fragments are fused (InvokeFFFBuildCalculation, for every fragment of
 * a multi-fragment molecule or reaction). The atoms get the 3D coordinates of the lowest energy conformer and the
 * molecule dim 3; the property "Energy" gets its DREIDING energy (kcal/mol).
 * <p>
 * Options (besides those of {@link CleanSettings}, such as {@code S{fast}}, {@code S{conformers}} or
 * {@code [timelimit=N]}): {@code c3} (the dimension, ignored); {@code [prehydrogenize]}: the implicit hydrogens are
 * made explicit first, so they get coordinates too; {@code S{conformers}}: the conformers are stored in the property
 * "Clean3DConformersDescriptor"; {@code [trace]{...}}: the build is traced into HTML files under DEBUG/ (see
 * {@link Tracer}, {@code [tracehelp]}).
 * <p>
 * When the clean fails or is cancelled, "Energy" is set to CLEAN3D_FAILED or CLEAN3D_ABORTED, the coordinates stay
 * as they were and an IllegalStateException follows. No checked exception is thrown.
 */
public class Clean3D {

    /** Test switch: every fragment build fails at once. */
    public static boolean OPT_DEBUG_SKIPBUILD = false;

    private Clean3D() {
    }

    /**
     * Cleans the molecule in 3D.
     *
     * @param mol the molecule
     * @param opts the options, or null
     */
    public static void clean(Molecule mol, String opts) {
        String[][] tokens = TextUtils.tokenizeOptions(opts, null);
        Tracer.checkTracehelp(tokens);
        boolean prehydrogenize = false;
        String[] trace = null;
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].length == 0) {
                continue;
            }
            String name = tokens[i][0];
            if (name.equalsIgnoreCase("prehydrogenize")) {
                prehydrogenize = true;
            } else if (name.equalsIgnoreCase("trace")) {
                trace = tokens[i];
            }
        }
        if (trace != null) {
            CleanArgs.cltracer = new Tracer();
            CleanArgs.cltracer.parseOptionParameters(trace);
        }
        try {
            CleanSettings settings = new CleanSettings(tokens);
            boolean conformers = settings.isOptionCAGiven();
            if (prehydrogenize) {
                mol.hydrogenize(true);
            }
            if (mol.getAtomCount() == 0) {
                return;
            }
            CxnMoleculeInput input = new CxnMoleculeInput(mol);
            InvokeFFFBuildCalculation calc = new InvokeFFFBuildCalculation();
            calc.setSettings(settings);
            String failure = null;
            try {
                MultipleConformerResult result =
                        (MultipleConformerResult) new CxnMoleculeAdapter(calc).invoke(input, !conformers);
                input.storeConformer(result, conformers);
                if (result.isEnergyAvailable()) {
                    input.storeEnergy(result.getEnergy(0));
                }
            } catch (CalculationAbortedException e) {
                input.storeEnergyAborted();
                failure = "3D clean cancelled";
            } catch (CalculationFailedException e) {
                input.storeEnergyFailed();
                failure = "3D clean failed";
            }
            if (failure != null) {
                throw new IllegalStateException(failure);
            }
        } finally {
            if (trace != null) {
                CleanArgs.cltracer.close();
                CleanArgs.cltracer = null;
            }
        }
    }
}
