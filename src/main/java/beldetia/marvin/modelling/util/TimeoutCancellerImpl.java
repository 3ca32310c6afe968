/*
 * Reports cancellation once an absolute deadline taken from the constructor argument has passed or
 * set() was called, and while it is being polled it can ping a callback about every 100 ms.
 * Cancellation is sticky: after isCancelled returns true once it always returns true.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

/**
 * Implementation of Canceller interface.
 * Canceling is done for timeout.
 *
 */
public class TimeoutCancellerImpl implements Canceller {

    private boolean cancelled = false;

    @Override
    public void reset() {
    }

    CallbackIface callback = null;

    public void setPing100ms(CallbackIface callback_) {
        callback = callback_;
    }
    /**
     * if set 0, then never times out
     */
    private long deadline = 0;
    private long lastCheck = 0;
    private Throwable cause = null;
    private long nextPing = -1L;
    private int checkCounter = 10;

    /**
     * relativeTime_ is in milliseconds from construction; 0 means no deadline.
     */
    public TimeoutCancellerImpl(long relativeTime_) {
        if (relativeTime_ != 0) {
            deadline = relativeTime_ + System.currentTimeMillis();
        }
    }

    Throwable captureStack() {
        Throwable t_ = null;
        t_ = new Throwable();
        t_.fillInStackTrace();
        t_ = new Throwable();
        t_.fillInStackTrace();
        return t_;
    }

    /**
     * Joins the method, class and line of frames 1 to 4; t_ needs at least five stack frames.
     */
    String formatStack(Throwable t_) {
        if (t_ == null) {
            return null;
        }
        StackTraceElement[] trace_ = t_.getStackTrace();
        return trace_[1].getMethodName() + "()." + trace_[2].getClassName() + " (" + trace_[2].getLineNumber() + ") /" + trace_[2].getMethodName() + "()." + trace_[3].getClassName() + " (" + trace_[3].getLineNumber() + ") /" + trace_[3].getMethodName() + "()." + trace_[4].getClassName() + " (" + trace_[4].getLineNumber() + ")";
    }

    /**
     * The callback is pinged before the deadline test, even with no deadline, but only during
     * polls that find no cancellation; e.g. polls at 0, 50 and 120 ms ping at 0 and 120 only.
     */
    @Override
    public boolean isCancelled() {
        if (cancelled) {
            return true;
        }
        long now_ = System.currentTimeMillis();
        long lastPause_ = now_ - lastCheck;
        if (callback != null && (nextPing <= 0 || now_ > nextPing)) {
            callback.callback(null, this);
            nextPing = now_ + 100;
        }
        if (deadline == 0) {
            return false;
        }

        checkCounter = 10;
        lastCheck = now_;

        if (now_ > deadline) {
            cancelled = true;
            return true;
        }
        return false;
    }

    @Override
    public void set() {
        cancelled = true;
    }
}
