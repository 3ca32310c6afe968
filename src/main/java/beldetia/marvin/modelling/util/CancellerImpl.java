package beldetia.marvin.modelling.util;

/**
 * Plain flag canceller: cancelled once {@link #set()} is called, until {@link #reset()}.
 */
public class CancellerImpl implements Canceller {

    private volatile boolean cancelled;

    /**
     * @param cancelled the initial state of the flag
     */
    public CancellerImpl(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void set() {
        cancelled = true;
    }

    @Override
    public void reset() {
        cancelled = false;
    }
}
