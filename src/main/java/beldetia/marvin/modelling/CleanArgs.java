package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.StdErrVerbosePrinter;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;

/**
 * Static verbose / debug / trace facade of the 3D build ("clean") engine.
 * <p>
 * {@link #cltracer} is set by the clean driver when the {@code trace} option is given;
 * {@link #verboseLevel} is set by the option parsing (CleanSettings) when verbose output is
 * wanted. Verbose text goes to the current {@link StdErrVerbosePrinter}; nested levels are
 * opened with {@link #verboseInc(String)} and closed with {@link #verboseDec(String)}.
 */
public class CleanArgs {

    /** The offline tracer, null unless tracing is on. */
    public static Tracer cltracer = null;

    /** Verbosity of the clean; &gt; 0 means verbose. */
    public static int verboseLevel = 0;

    /** Default number of conformers kept in the first fuse build round (FuseBuilder.CleanPreferences). */
    public static int OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT = 20;

    /** Upper limit of the conformer count the fuse build rounds may grow to. */
    public static int OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT = 50;

    /** Index into {@link #OPT_LIMITS_VALUES}: optimization of an intermediate fuse step. */
    public static int OPT_LIMITS_PREOPT = 0;

    /** Index into {@link #OPT_LIMITS_VALUES}: optimization of the last fuse step. */
    public static int OPT_LIMITS_LASTOPT = 1;

    /** Index into {@link #OPT_LIMITS_VALUES}: last fuse step when conformer analysis is asked. */
    public static int OPT_LIMITS_LASTOPTCA = 2;

    /** Gradient RMS limits of the force field optimizations, from coarse to fine. */
    public static double[] OPT_LIMITS_VALUES = { 0.1, 0.01, 0.001 };

    private static StdErrVerbosePrinter vp = null;

    private static final long startTime = System.currentTimeMillis();

    /** @return the debug printout of the tracer's current level, or null */
    public static debugPrintout getDebug() {
        return (cltracer == null) ? null : cltracer.getDebug();
    }

    public static Tracer getTracer() {
        return cltracer;
    }

    /** @return the time since this class was loaded (the start of the clean), "s.mmm" */
    public static String getFormattedElapsedTime() {
        return TextUtils.formatTimeSMMM(System.currentTimeMillis() - startTime);
    }

    /** Makes p the current verbose printer (called when a printer opens a child). */
    public static void setVP(StdErrVerbosePrinter p) {
        vp = p;
    }

    /** @return true if verbose output is on */
    public static boolean doVerbose() {
        return verboseLevel > 0 || current() != null;
    }

    public static void verbose(String text) {
        if (doVerbose()) {
            printer().print(text);
        }
    }

    public static void verbose(String text, String detail) {
        if (doVerbose()) {
            printer().print(text, detail);
        }
    }

    /** Opens a nested verbose level labelled text. */
    public static void verboseInc(String text) {
        if (doVerbose()) {
            printer().incDetail(text);
        }
    }

    /** Closes the current verbose level with text and returns to its parent. */
    public static void verboseDec(String text) {
        StdErrVerbosePrinter p = current();
        if (p != null) {
            p.close(text);
            vp = p.getParent();
        }
    }

    /**
     * @param label printed to the current printer
     * @return the current verbose printer, or null when not verbose
     */
    public static VerbosePrinter getVerbosePrinter(String label) {
        if (!doVerbose()) {
            return null;
        }
        VerbosePrinter p = printer();
        p.print(label);
        return p;
    }

    /** The current open printer (closed ones are left for their parents), or null. */
    private static StdErrVerbosePrinter current() {
        while (vp != null && vp.isClosed()) {
            vp = vp.getParent();
        }
        return vp;
    }

    private static StdErrVerbosePrinter printer() {
        if (current() == null) {
            vp = new StdErrVerbosePrinter(getDebug());
        }
        return vp;
    }
}
