/*
 * Runs FuseBuilder on the plain Fragment built from a CxnMoleculeInput, trying each CleanParams in
 * the params list in order until one succeeds. setParams and setSettings must be called before
 * invoke. params is read for its size and entries, and settings is used for the Fragment build and
 * makeCoords2. Success returns the builder's coordinates and energies as a multiple-conformer
 * result; cancellation and running out of parameters raise the two checked exceptions.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;

public class InvokeFAFBuildCalculation extends InvokeCalculation {
    
    private myList params = null;
    private CleanSettings settings = null;
    
    public InvokeFAFBuildCalculation() {
    }

    public void setSettings(CleanSettings settings) {
        this.settings = settings;
    }

    public void setParams(myList params) {
        this.params = params;
    }

    /**
     * The boolean argument is not read.
     */
    public CalculationResult invoke(CalculationInput molIn, boolean unusedParam)
    		throws CalculationAbortedException, CalculationFailedException {
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null && debug.getWillPrint()) {
            debug.println("StartClean2() invoked");
            debug.incLevel("Parameters:");
            for (int p = 0; p < params.size(); p++) {
                ((FuseBuilder.CleanParams) params.get(p)).printout(debug);
            }
            debug.decLevel();
        }
        // The Fragment without added hydrogens is cached in the input, so repeated invokes on the
        // same input reuse it.
        Fragment frag = ((CxnMoleculeInput) molIn).getSelMolFrag( false, settings );
        StereoCriteriaList mp1 = frag.getStereo();
        myMolecule mm1 = frag.getFragMol();
        // One builder serves every attempt; each parameter set is tried through makeCoords2 on it.
        FuseBuilder cleaner = new FuseBuilder(mm1, mp1);
        if (debug != null && debug.getWillPrint()) {
            debug.incLevel("Given molecule:");
            mm1.printout(debug);
            debug.decLevel();
        }
        //
        // Try the CleanParams in order until one succeeds.
        // Result codes: 1 = OK, 2 = FAILED, 3 = CANCELLED.
        //
        int pp = 0;
        boolean again = false;
        do {
        	FuseBuilder.CleanParams p = (FuseBuilder.CleanParams) params.get(pp);
            // When a tracer is active, the task ID is changed before each attempt and debug is
            // read again from CleanArgs, so later printing uses the current printer.
            if( CleanArgs.cltracer != null ) {
            	CleanArgs.cltracer.changeTaskID( 3,0 );
            	debug = CleanArgs.getDebug();
            }
            int result = cleaner.makeCoords2(p, null, settings, settings.isOptionCAGiven());
            if (debug != null && debug.getWillPrint()) {
                debug.printB("Cleaner result:");
                switch (result) {
                    case 1: debug.println("OK."); break;
                    case 2: debug.println("FAILED."); break;
                    case 3: debug.println("CANCELLED."); break;
                }
            }
            again = false;
            // Trace with three params: FAILED on the first two sets pp to 1 and then 2 and loops
            // again. A third FAILED leaves again false and throws CalculationFailedException. A
            // result code other than 1, 2 or 3 also throws at once.
            if (result == 3) {
                throw new CalculationAbortedException();
            } else if (result == 1) {
                return new MultipleConformersResultImpl(molIn, cleaner.getCoordinates(), cleaner.getEnergies());
            } else {
                if (result == 2 && params.size() > pp + 1) {
                    pp ++;
                    again = true;
                }
            }
            if (result != 1 && !again) throw new CalculationFailedException();
        } while(again);
        throw new CalculationFailedException();
    }
}
