/*
 * Base type for calculations run on a CalculationInput. Subclasses implement the two-argument
 * invoke, and the one-argument form calls it with false. The VerbosePrinter field is protected,
 * and CxnMoleculeAdapter checks it for null before printing.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.debug.VerbosePrinter;

public abstract class InvokeCalculation {

    protected VerbosePrinter vp = null;
    
    public abstract CalculationResult invoke(CalculationInput molIn, boolean isCalledFromRunQuick)
            throws CalculationAbortedException, CalculationFailedException;

    public CalculationResult invoke(CalculationInput molIn)
    		throws CalculationAbortedException, CalculationFailedException {
        return invoke(molIn, false);
    }
    
    public void setVerbosePrinter(VerbosePrinter vp) {
        this.vp = vp;
    }
    
    public VerbosePrinter getVerbosePrinter() {
    	return vp;
    }
    
}
