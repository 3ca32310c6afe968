/*
 * Builds one random single-conformer geometry and a random energy for a single-fragment molecule,
 * returning both whatever the energy flag says.
 */
package beldetia.marvin.modelling.interfacing;

/**
 * Generates coordinates randomly
 * without seriously respecting any physics.
 */
public class RandomCoordinatesCalculation
        extends InvokeCalculation {

    @Override
    public CalculationResult invoke( CalculationInput crin, boolean eneed ){
        
        CxnMoleculeInput cxnmin = (CxnMoleculeInput)crin;

        if( !cxnmin.isSingleFrag() ){
            throw new UnsupportedOperationException("Not single fragment.");
        }

        double[][] coordinates = new double[cxnmin.getSelMol().getAtomCount()][3];

        // size falls in [1, 11) and energy in [-400, -200). Each coordinate below falls in [-size,
        // size).
        double size = 1 + 10 * Math.random();
        double energy = -400d+(Math.random()*200);

        for( int i = 0, j; i < coordinates.length; i++ ){
            for( j = 0; j < 3; j++ ){
                coordinates[i][j] = ((-1 + 2 * Math.random()) * size);
            }
        }

        return new MultipleConformersResultImpl(
                cxnmin, coordinates, energy
        );
    }
}
