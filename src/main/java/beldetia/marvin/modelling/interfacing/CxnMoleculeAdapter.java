/*
 * Sends a calculation input to one of two adapters that wrap the same InvokeCalculation. A
 * reaction adapter handles inputs whose descriptor is a reaction molecule, and the multifragment
 * adapter handles all others. The multifragment adapter is built in the constructor; the reaction
 * adapter is created on first need and then reused.
 */
package beldetia.marvin.modelling.interfacing;

public class CxnMoleculeAdapter extends InvokeCalculation {
    private InvokeCalculation calculation = null;
    private MultifragMoleculeAdapter multifragAdapter = null;
    private RxnMoleculeAdapter rxnAdapter = null;
        
    public CxnMoleculeAdapter (InvokeCalculation calculation) {
        setVerbosePrinter(calculation.getVerbosePrinter());
        if (vp != null) vp.print("CxnMoleculeAdapter constructed");
        this.calculation = calculation;
        multifragAdapter = new MultifragMoleculeAdapter(calculation);
    }
    
    public CalculationResult invoke(CalculationInput input, boolean isCalledFromRunQuick)
            throws CalculationAbortedException, CalculationFailedException {
        // The cast means the descriptor must be a CxnMoleculeInput; any other CalculationInput
        // type throws ClassCastException here.
        if (RxnMoleculeAdapter.isRxnMolecule((CxnMoleculeInput) input.getInputDescriptor())) {
            if (vp != null) vp.print("Invoke on RxnMolecule");
            if (rxnAdapter == null) rxnAdapter = new RxnMoleculeAdapter(calculation);
            // isCalledFromRunQuick is passed only to the multifragment adapter, not to this one.
            return (rxnAdapter.invoke(input));
        } else {
            if (vp != null) vp.print("Invoke on Multifrag");
            return (multifragAdapter.invoke(input, isCalledFromRunQuick));
        }
    }
}
