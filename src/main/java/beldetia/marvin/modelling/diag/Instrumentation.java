package beldetia.marvin.modelling.diag;

import java.util.Vector;

/**
 * Diagnostic flag recorder of a clean: the build code adds a flag when it meets a noteworthy event.
 */
public class Instrumentation {

    /** An event worth recording. */
    public abstract static class Flag {
    }

    /** A fuse of two fragments needed the build command for overlapping anchors (OABuildCommand). */
    public static class OABuildCommandFoundFlag extends Flag {
    }

    /** An optimization turned a conformer into a sterically or stereochemically wrong one. */
    public static class OptimizationCorruptedFlag extends Flag {
    }

    private final Vector<Flag> flags = new Vector<Flag>();

    /** Records the flag. */
    public void addFlag(Flag f) {
        flags.add(f);
    }
}
