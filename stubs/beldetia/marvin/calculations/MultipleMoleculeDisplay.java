package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;

import java.awt.Component;
import java.util.Properties;

/**
 * Plain stand-in for the host program's display base of a calculator plug-in whose results are molecules: the
 * host gives it the display parameters, asks whether to animate the molecules, in how many dimensions to show them,
 * and for a progress monitor to show while the plug-in works.
 */
public abstract class MultipleMoleculeDisplay {

    /** @return true if the result molecules are shown one after the other as an animation */
    protected abstract boolean isAnimated();

    /** @return 2 or 3: the dimension of the view */
    protected abstract int getViewDim();

    /**
     * @param c the component the monitor belongs to
     * @return the monitor to show while the plug-in works, or null for none
     */
    public abstract MProgressMonitor getProgressMonitor(Component c);

    /** @param props the display parameters */
    public abstract void setParameters(Properties props);

    /** @return the title of the display's windows */
    protected String getTitle() {
        return "Calculation";
    }
}
