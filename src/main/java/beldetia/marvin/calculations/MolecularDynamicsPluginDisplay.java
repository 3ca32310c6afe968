/*
 * Controls how molecular dynamics results are shown: always in a 3D view, and animated unless the
 * "display" property names another mode. A dialog progress monitor that pops up after 5 ms is
 * offered only in animation mode; otherwise no monitor is given.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.swing.MDialogProgressMonitor;

import java.awt.Component;
import java.util.Properties;

public class MolecularDynamicsPluginDisplay extends MultipleMoleculeDisplay {

    private String displayMode = "animation";

    @Override
    protected boolean isAnimated() {
        return displayMode.equals("animation");
    }

    @Override
    protected int getViewDim() {
        return 3;
    }

    @Override
    public MProgressMonitor getProgressMonitor(Component c) {
        if (!isAnimated()) {
            return null;
        }
        MDialogProgressMonitor mon = new MDialogProgressMonitor(c, getTitle());
        mon.setMillisToDecideToPopup(5);
        mon.setMillisToPopup(5);
        return mon;
    }

    @Override
    public void setParameters(Properties props) {
        displayMode = props.getProperty("display", "animation");
    }
}
