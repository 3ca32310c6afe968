/*
 * Hands the whole calculation to FragClean.startCleanOnSingleFragment, passing the input, the
 * settings stored through setSettings and the boolean flag unchanged.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.FragClean;

public class InvokeFFFBuildCalculation extends InvokeCalculation {
    
    private CleanSettings settings = null;
    
    public InvokeFFFBuildCalculation () {
    }
    
    public void setSettings (CleanSettings settings) {
        this.settings = settings;
    }
    
    public CalculationResult invoke (CalculationInput molIn, boolean isProgressable)
            throws CalculationAbortedException, CalculationFailedException {
        return FragClean.startCleanOnSingleFragment(molIn, settings, isProgressable);
    }
}
