package beldetia.common.util;

/**
 * A progress monitor that a long calculation reports to, for example a progress dialog.
 * The monitor also tells the calculation whether the user has cancelled it.
 */
public interface MProgressMonitor {

    /**
     * Starts the monitor.
     *
     * @param label text describing the work
     * @param min the value at the start
     * @param max the value at the end
     */
    void initProgressMonitor(String label, int min, int max);

    /**
     * Sets the current progress.
     *
     * @param value the current value, between min and max
     * @return false if the user has cancelled the work, true otherwise
     */
    boolean setProgressValue(int value);
}
