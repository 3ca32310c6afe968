/*
 * Abstract type that is both a calculation input and a result. It holds a set of conformers with
 * optional coordinates, optional energies and an optimization limit. The static helpers reduce an
 * array of such results to one limit or one availability flag.
 */
package beldetia.marvin.modelling.interfacing;

public abstract class MultipleConformerResult
    implements CalculationInput, CalculationResult {

    abstract public int size();

    @Override
    abstract public double[][] getCoordinates( int i );

    @Override
    abstract public double[][][] getCoordinates();

    @Override
    abstract public double getEnergy( int i );

    @Override
    abstract public double[] getEnergy();

    @Override
    abstract public boolean isEnergyAvailable();

    @Override
    abstract public boolean isCoordinatesAvailable();

    /**
     * This is used by the optimizer calculation only.
     */
    abstract public void overrideEnergy( int i, double d );

    abstract public void overrideOptLimit( double d );

    abstract public double getOptLimit();

    /**
     * Returns the largest limit, or -1 as soon as any result reports a negative limit. For
     * example, {0.1, 0.5} gives 0.5 and {0.1, -1} gives -1. The array must not be empty, because
     * element 0 seeds the maximum.
     */
    static public double collectOptLimits( MultipleConformerResult[] mcrs ){
        double aopr = mcrs[0].getOptLimit(), auxd;
        for( int i = 0; i < mcrs.length; i++ ){
            auxd = mcrs[i].getOptLimit();
            if( auxd < 0 ){
                return -1;
            }
            if( auxd > aopr ){
                aopr = auxd;
            }
        }
        return aopr;
    }

    /**
     * True only when every result has energies; an empty array gives true.
     */
    static public boolean collectAllEnergyAvailable( MultipleConformerResult[] mcrs ){
        for( int i = 0; i < mcrs.length; i++ ){
            if(!mcrs[i].isEnergyAvailable()){
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as above, applied to coordinates.
     */
    static public boolean collectAllCoordAvailable( MultipleConformerResult[] mcrs ){
        for( int i = 0; i < mcrs.length; i++ ){
            if(!mcrs[i].isCoordinatesAvailable()){
                return false;
            }
        }
        return true;
    }
}
