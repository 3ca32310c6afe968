package beldetia.marvin.modelling.util;

/**
 * A {@link SimpleCanceller} that can be signalled: {@link #set()} requests the
 * cancellation, {@link #reset()} withdraws it where the implementation allows.
 */
public interface Canceller extends SimpleCanceller {

    /** Requests cancellation; {@link #isCancelled()} answers true afterwards. */
    public void set();

    /** Withdraws a cancellation request. */
    public void reset();
}
