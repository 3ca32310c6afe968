package beldetia.marvin.util;

/**
 * A piece of work or a value handed over to be called back later
 * (work queue items, cancellation pings, debug structure providers).
 */
public interface CallbackIface {

    /**
     * Performs the callback.
     *
     * @param name the name of the callback (the callers pass null)
     * @param arg an argument, may be null
     * @return the result, may be null
     */
    Object callback(String name, Object arg);
}
