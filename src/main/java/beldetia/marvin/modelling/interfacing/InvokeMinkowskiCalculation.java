/*
 * Cleans a CxnMoleculeInput's SelectionMolecule with a MinkowskiBuilder and wraps the returned
 * coordinates as a multiple-conformer result for the same input. The input must come from a
 * SelectionMolecule constructor, because getSelMol() is used both to build the builder and to run
 * the clean.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.MinkowskiBuilder;
import beldetia.marvin.modelling.debug.debugPrintout;

public class InvokeMinkowskiCalculation extends InvokeCalculation {
    
    private CleanSettings settings = null;
    
    public InvokeMinkowskiCalculation () {
    }
    
    public void setSettings (CleanSettings settings) {
        this.settings = settings;
    }
    
    /**
     * The boolean argument is not read; the settings from setSettings go only to startClean.
     */
    public CalculationResult invoke (CalculationInput molIn, boolean isProgressable)
            throws CalculationAbortedException, CalculationFailedException {
    	
    	CxnMoleculeInput input = (CxnMoleculeInput) molIn;
    	
        debugPrintout debug = CleanArgs.getDebug();
        
        // A new debugPrintout is passed when CleanArgs has none, so the builder always receives a
        // non-null printer.
        MinkowskiBuilder cleaner = new MinkowskiBuilder(debug == null ? new debugPrintout() : debug,
                input.getSelMol(), 48, true);
        
        if (debug != null) debug.printBC("Invoke startClean");
        double [][] coordinates = cleaner.startClean(null, input.getSelMol(), settings);
        if (debug != null) debug.printBC("startClean returned.");
        
        return new MultipleConformersResultImpl(molIn, coordinates);
    }
}
