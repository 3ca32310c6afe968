/*
 * Either computes the forcefield energy of each conformer, or optimizes each conformer and then
 * records its energy, depending on the mode given at construction. A plain CxnMoleculeInput is
 * wrapped in a new result whose energies start at zero. Any other input is cast to
 * MultipleConformerResult and updated directly. The forcefield fragment comes from the
 * descriptor's molecule using the stored CleanSettings, and optimization also stamps its limit on
 * the result.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.util.U;

/**
 * Multiplexer-type InvokeCalculator
 * with two submechanisms: Energy calculation and Optimization.
 * Operates on either MultipleConformerResult or CxnMoleculeInput.
 */
public class OptimizerCalculation
        extends InvokeCalculation {

    /**
     * enum
     */
    public static final int CALCULATE_ENERGY = 1;

    /**
     * enum
     */
    public static final int CALCULATE_OPTIMIZE = 2;

    /**
     * Holds CALCULATE_ENERGY or CALCULATE_OPTIMIZE. Any other value leaves both switches idle, so
     * invoke returns null for a CxnMoleculeInput and the unchanged input for anything else.
     */
    private int mode = 0;

    private CleanSettings cleanSettings = null;

    public OptimizerCalculation( int mode ){
        this.mode = mode;
    }

    private double optLimit = CleanSettings.BUILDCOMMAND_DEFAULTOPTLIMITVALUE;

    public void setOptLimit( double d ){
        this.optLimit = d;
    }

    public void setCleanSettings( CleanSettings settings ){
        this.cleanSettings = settings;
    }


    @Override
    public CalculationResult invoke( CalculationInput descr, boolean needed )
            throws CalculationAbortedException, CalculationFailedException {

        VerbosePrinter vp = CleanArgs.getVerbosePrinter("OptimizerCalculation.invoke()");
        if(vp!=null){ vp.print("Aquire input"); }
        // The descriptor, not the input itself, supplies the molecule, so both input kinds are
        // handled the same way here.
        CxnMoleculeInput molin = (CxnMoleculeInput) descr.getInputDescriptor();

        MultipleConformerResult mcr = null;
        double[][][] inpcoords = descr.getCoordinates();
        if( descr instanceof CxnMoleculeInput ){
            if(vp!=null){ vp.print("Input is CxnMoleculeInput"); }
            switch( mode ){
                case CALCULATE_OPTIMIZE:
                    if(vp!=null){ vp.print("Allocate res for optimization"); }
                    // The result keeps inpcoords itself, so whatever optimizeForcefield writes
                    // into inpcoords[i] is what the result reports.
                    mcr = new MultipleConformersResultImpl(
                            molin, inpcoords, new double[inpcoords.length] );
                    break;
                case CALCULATE_ENERGY:
                    if(vp!=null){ vp.print("Allocate res for energy"); }
                    mcr = new MultipleConformersResultImpl(
                            molin, new double[inpcoords.length] );
            }
        } else{
            if(vp!=null){ vp.print("Input is a MultipleConformerResult"); }
            mcr = (MultipleConformerResult) descr;
        }

        if(vp!=null){ vp.print("Get fragment"); }
        Fragment selMolFrag = molin.getSelMolFrag(false, cleanSettings);

        switch( mode ){
            case CALCULATE_OPTIMIZE:
                for( int i = 0; i < inpcoords.length; i++ ){
                    if(vp!=null){
                        vp.print("Invoke optimization on frag"+i,"coords: "+U.toString(inpcoords[i]));
                    }
                    // A conformer that fails to optimize aborts the whole call, even though the
                    // conformers before it have already been processed and given energies.
                    if(!selMolFrag.optimizeForcefield(inpcoords[i], this.optLimit)){
                        throw new CalculationFailedException();
                    }
                    if(vp!=null){
                        vp.print("Optimizer converged and returned.","coords: "+U.toString(inpcoords[i]));
                    }
                    // The energy is computed after optimization, on the same coordinate array.
                    double calcForcefield = selMolFrag.calcForcefield(inpcoords[i]);
                    if(vp!=null){ vp.print("E="+calcForcefield); }
                    mcr.overrideEnergy(i,calcForcefield);
                }
                // Only optimization stamps the limit; energy mode leaves the result's limit as it
                // was.
                mcr.overrideOptLimit(this.optLimit);
                break;
            case CALCULATE_ENERGY:
                {
                    if(vp!=null){ vp.print("Invoke energy"); }
                    for( int i = 0; i < inpcoords.length; i++ ){
                        mcr.overrideEnergy(i,selMolFrag.calcForcefield(inpcoords[i]));
                    }
                }
        }
        return mcr;
    }
}
