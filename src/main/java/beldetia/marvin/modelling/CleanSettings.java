package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.SimpleVerbosePrinter;
import beldetia.marvin.modelling.debug.StdErrSimpleVerbosePrinter;
import beldetia.marvin.modelling.debug.StdErrVerbosePrinter;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;

/**
 * The options of one 3D clean, parsed from the tokens of {@link TextUtils#tokenizeOptions}.
 * <p>
 * Options read here (others, such as {@code c3}, {@code [prehydrogenize]} or {@code [trace]}, are the clean
 * driver's and are ignored):
 * <ul>
 * <li>{@code S{fast}}: one conformer is built; {@code S{fine}} (default): a few conformers are built and the
 * lowest in energy is kept; {@code S{hyperfine}}: as fine, then the conformers are re-optimized with a tight limit;
 * {@code S{conformers}}: conformer analysis, many conformers are built and all distinct ones reported;</li>
 * <li>{@code [timelimit=N]}: the clean is cancelled after N seconds;</li>
 * <li>{@code [timing]}: the stoppers measure the time spent in the fuse builder and in the duplicate filters;</li>
 * <li>{@code [verbose]} or {@code [verbose]{N}}: verbose output on stderr, level N (default 1);</li>
 * <li>{@code [confanal]{N}} (the name of a {@link Verbosers} value): that printer's level.</li>
 * </ul>
 */
public class CleanSettings {

    /** Gradient RMS limit of the optimizations of the build commands unless set otherwise. */
    public static double BUILDCOMMAND_DEFAULTOPTLIMITVALUE = 0.01;

    /** The named simple verbose printers. */
    public enum Verbosers {
        /** conformer analysis of the build tree */
        CONFANAL
    }

    /** Measures FuseBuilder.makeCoords2; null unless [timing] is given. */
    public Stopper OPT_stopper_Fusebuilder_makecoords = null;

    /** Measures the duplicate filters of the conformer pools; null unless [timing] is given. */
    public Stopper OPT_stopper_equivalences = null;

    private static final int MODE_FAST = 0;
    private static final int MODE_FINE = 1;
    private static final int MODE_HYPERFINE = 2;
    private static final int MODE_CONFORMERS = 3;

    private int mode = MODE_FINE;
    private int verboseLevel = 0;
    private final int[] verboserLevels = new int[Verbosers.values().length];
    private SimpleCanceller canceller = null;

    /**
     * @param tokens the option tokens: name, then arguments (TextUtils.tokenizeOptions); unknown ones are ignored
     */
    public CleanSettings(String[][] tokens) {
        for (int i = 0; i < tokens.length; i++) {
            String[] t = tokens[i];
            if (t.length == 0) {
                continue;
            }
            String name = t[0];
            String arg = t.length > 1 ? t[1] : null;
            if (name.equals("S") && arg != null) {
                if (arg.equalsIgnoreCase("fast")) {
                    mode = MODE_FAST;
                } else if (arg.equalsIgnoreCase("fine")) {
                    mode = MODE_FINE;
                } else if (arg.equalsIgnoreCase("hyperfine")) {
                    mode = MODE_HYPERFINE;
                } else if (arg.equalsIgnoreCase("conformers")) {
                    mode = MODE_CONFORMERS;
                }
            } else if (name.toLowerCase().startsWith("timelimit=")) {
                double seconds = Double.parseDouble(name.substring("timelimit=".length()));
                canceller = new TimeoutCancellerImpl((long) (seconds * 1000));
            } else if (name.equalsIgnoreCase("timing")) {
                OPT_stopper_Fusebuilder_makecoords = new Stopper(false, "FuseBuilder.makeCoords2");
                OPT_stopper_equivalences = new Stopper(false, "equivalences");
            } else if (name.equalsIgnoreCase("verbose")) {
                verboseLevel = level(arg);
            } else {
                for (Verbosers v : Verbosers.values()) {
                    if (name.equalsIgnoreCase(v.name())) {
                        verboserLevels[v.ordinal()] = level(arg);
                    }
                }
            }
        }
        CleanArgs.verboseLevel = verboseLevel;
    }

    private static int level(String arg) {
        return arg == null || arg.length() == 0 ? 1 : Integer.parseInt(arg);
    }

    /** @return the canceller of the time limit, or null */
    public SimpleCanceller getCanceller() {
        return canceller;
    }

    /** @return the number of conformers the build tree is asked for */
    public int getGeneratedConformerCount() {
        switch (mode) {
            case MODE_FAST:
                return 1;
            case MODE_CONFORMERS:
                return CleanArgs.OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT;
            default:
                return 3;
        }
    }

    /** @return the number of conformers reported; 0 or less means all */
    public int getReportedConformerCount() {
        return mode == MODE_CONFORMERS ? 0 : 1;
    }

    /** @return the RMSD (&Aring;) below which two final conformers are the same */
    public double getFinalRMSDLimit() {
        return 0.1;
    }

    /** @return the energy difference (kcal/mol) within which final conformers are compared for sameness */
    public double getFinalDEnergy() {
        return 0.5;
    }

    /** @return the gradient RMS limit of the final optimization */
    public double getOptLimitFinaloptValue() {
        return CleanArgs.OPT_LIMITS_VALUES[mode == MODE_CONFORMERS
                ? CleanArgs.OPT_LIMITS_LASTOPTCA : CleanArgs.OPT_LIMITS_LASTOPT];
    }

    /** @return true for S{hyperfine} */
    public boolean isOptionHyperfineGiven() {
        return mode == MODE_HYPERFINE;
    }

    /** @return true for conformer analysis, S{conformers} */
    public boolean isOptionCAGiven() {
        return mode == MODE_CONFORMERS;
    }

    /** @return the diagnostic flag recorder; no option attaches one, so null */
    public Instrumentation getInst() {
        return null;
    }

    /** The same as getVerbosePrinter(label, false). */
    public VerbosePrinter getVerbosePrinter(String label) {
        return getVerbosePrinter(label, false);
    }

    /**
     * Opens a nested verbose level under the current printer of {@link CleanArgs}; the caller closes it.
     *
     * @param label the title of the level
     * @param silent true: the level is not mirrored into the debug HTML
     * @return the printer of the new level, or null when not verbose
     */
    public VerbosePrinter getVerbosePrinter(String label, boolean silent) {
        if (verboseLevel <= 0) {
            return null;
        }
        StdErrVerbosePrinter current = (StdErrVerbosePrinter) CleanArgs.getVerbosePrinter(label);
        return current == null ? null : current.incDetail(label, silent);
    }

    /** @return the printer of v at its level (0, printing nothing, unless its option is given); never null */
    public SimpleVerbosePrinter getVerbosePrinter(Verbosers v) {
        return new StdErrSimpleVerbosePrinter(verboserLevels[v.ordinal()], v.name());
    }
}
