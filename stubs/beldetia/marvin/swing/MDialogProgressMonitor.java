package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * Plain stand-in for the host program's progress dialog: a {@link ProgressMonitor} opened over the parent component
 * when the calculation starts.
 */
public class MDialogProgressMonitor implements MProgressMonitor {
    private final Component parent;
    private final String title;
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    private ProgressMonitor monitor = null;

    public MDialogProgressMonitor(Component parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    /** @param millis time after which the dialog decides whether the work takes long enough to show it */
    public void setMillisToDecideToPopup(int millis) {
        millisToDecideToPopup = millis;
    }

    /** @param millis the shortest expected duration of the work for which the dialog is shown */
    public void setMillisToPopup(int millis) {
        millisToPopup = millis;
    }

    @Override
    public void initProgressMonitor(String label, int min, int max) {
        if (monitor != null) {
            monitor.close();
        }
        monitor = new ProgressMonitor(parent, title, label, min, max);
        monitor.setMillisToDecideToPopup(millisToDecideToPopup);
        monitor.setMillisToPopup(millisToPopup);
    }

    @Override
    public boolean setProgressValue(int value) {
        if (monitor == null) {
            return true;
        }
        monitor.setProgress(value);
        return !monitor.isCanceled();
    }
}
