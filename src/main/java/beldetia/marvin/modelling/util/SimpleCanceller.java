package beldetia.marvin.modelling.util;

/**
 * Interface to implement canceling a running thread.
 *
 */
public interface SimpleCanceller {
    /**
     * True means the running work should stop at its next check.
     */
    public boolean isCancelled();
}
