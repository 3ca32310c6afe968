/*
 * Accumulates wall-clock milliseconds over any number of start/stop intervals, allowing only one
 * running interval at a time; the label is only stored and returned.
 */
package beldetia.marvin.modelling.util;

public class Stopper {

    private long startTime = -1L;
    private int depth = 0;
    private long elapsed = 0L;
    private String label = null;

    /**
     * Banks the running interval's time before depth changes; depth must stay 0 or 1, and a second
     * start or an extra stop throws after depth and elapsed have already changed.
     */
    private synchronized void adjust(int dir_) {
        long now_ = System.currentTimeMillis();
        if (depth > 0) {
            elapsed += depth * (now_ - startTime);
        }
        depth += dir_;
        if (depth > 0) {
            startTime = now_;
        } else if (depth < 0) {
            throw new UnsupportedOperationException("Multiple stop request");
        }
        if (depth > 1) {
            throw new UnsupportedOperationException("Multiple start request");
        }
    }

    public boolean isStartInvoked() {
        return startTime >= 0L;
    }

    public void start() {
        adjust(+1);
    }

    public Stopper() {
        start();
    }

    public Stopper(boolean startNow_, String label_) {
        if (startNow_) {
            start();
        }
        label = label_;
    }

    /**
     * It cumulates the time elapsed since last start.
     */
    public long stop() {
        adjust(-1);
        return elapsed;
    }

    public long getElapsedTime() {
        return elapsed;
    }

    public String toString() {
        return Long.toString(getElapsedTime());
    }

    public String getLabel() {
        return label;
    }
}
