/*
 * Runs a delegate calculation fragment by fragment and merges the per-fragment results into one
 * result for the whole input. When energy is not needed, the largest fragment keeps all its
 * conformers, and every other fragment adds its single conformer to each combined conformer. If
 * all fragments return coordinates, each fragment's conformers are passed through V.moveMCToOrigo
 * and then offset by their own cell of a cube raster. After that, atoms are scattered back into
 * whole-molecule order through each fragment's index map, and energies are summed per combined
 * conformer.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

public class MultifragMoleculeAdapter extends InvokeCalculation {

    InvokeCalculation delegate;

    public MultifragMoleculeAdapter(InvokeCalculation delegate){
        this.delegate = delegate;
    }

    @Override
    public CalculationResult invoke( final CalculationInput input, boolean energyNeeded )
            throws CalculationAbortedException, CalculationFailedException {

        CalculationInput[] inputs = input.findFrags();
        // A single fragment needs no merging, so the delegate's result is returned unchanged.
        if(inputs.length==1){
            return delegate.invoke(inputs[0],energyNeeded);
        }

        // aopr is the one fragment allowed several conformers. A value of -1 means there is none,
        // and n is then forced to 1 below. Otherwise the first fragment with the highest atom
        // count wins, because an equal count does not replace it.
        int aopr;
        if(energyNeeded){
            aopr = -1;
        } else{
            aopr = 0;
            for(int i = 0; i < inputs.length; i++){
                if(inputs[i].getAtomCount()>inputs[aopr].getAtomCount()){
                    aopr = i;
                }
            }
        }

        boolean allEnergy = true;
        boolean allCoords = true;
        MultipleConformerResult[] mcs = new MultipleConformerResult[inputs.length];
        for( int i = 0; i < inputs.length; i++ ){
            boolean eneeded = (energyNeeded || i!=aopr);
            mcs[i] = (MultipleConformerResult) delegate.invoke(inputs[i],eneeded);
            if(!mcs[i].isEnergyAvailable()){ allEnergy = false; }
            if(!mcs[i].isCoordinatesAvailable()){ allCoords = false; }
            // Every fragment asked for energy must give exactly one conformer, because the merge
            // below always reads conformer 0 for such fragments.
            if(eneeded&&mcs[i].size()!=1){ throw new UnsupportedOperationException(); }
        }

        if(allCoords){

            //collect cube-size
            double maxabsi, maxcube = 0;
            for( int i = 0, j; i < inputs.length; i++ ){
                for( j = 0; j < mcs[i].size(); j++ ){
                    V.moveMCToOrigo(mcs[i].getCoordinates(j));
                }
                maxabsi = U.maxAbs(mcs[i].getCoordinates());
                if( maxabsi > maxcube ){
                    maxcube = maxabsi;
                }
            }

            // The first argument is twice the largest absolute coordinate plus 1.5, for example
            // 9.5 when maxcube is 4. The raster gives one offset per fragment, indexed by
            // fragment.
            double[][] all = V.genCubeRaster(2*maxcube+1.5,inputs.length);
            for( int i = 0, j; i < inputs.length; i++ ){
                for( j = 0; j < mcs[i].size(); j++ ){
                    // The assembly below reads the same coordinate arrays back from mcs, so this
                    // offset has to be held in them.
                    V.plusWriteBackToAllA(mcs[i].getCoordinates(j),all[i]);
                }
            }
        }

        int n = energyNeeded ? 1 : mcs[aopr].size();
        double collectOptLimits = MultipleConformerResult.collectOptLimits(mcs);
        double[][][] coords = null;
        if(allCoords){
            coords = new double[n][input.getAtomCount()][];
            for( int i = 0, j, k, idi; i < inputs.length; i++ ){
                for( j = 0; j < n; j++ ){
                    // Every fragment other than aopr always uses conformer 0. For example, with A
                    // (aopr, 3 conformers) and B (1 conformer), each of the 3 combined conformers
                    // gets A's j-th geometry and B's only one. Rows are stored by reference, so
                    // B's rows are shared by all three.
                    idi = i==aopr ? j : 0;
                    int[] ids = inputs[i].getFragIndex();
                    double[][] caux = mcs[i].getCoordinates(idi);
                    for( k = 0; k < ids.length; k++ ){
                        coords[j][ids[k]] = caux[k];
                    }
                }
            }
        }
        double[] energies = null;
        if(allEnergy){
            energies = new double[n];
            for( int i = 0, j, idi; i < inputs.length; i++ ){
                for( j = 0; j < n; j++ ){
                    idi = i==aopr ? j : 0;
                    // Combined energy j is aopr's j-th energy plus the single energy of every
                    // other fragment, for example E_A(j) + E_B(0).
                    energies[j] += mcs[i].getEnergy(idi);
                }
            }
        }
        MultipleConformersResultImpl mcr = null;
        if(allCoords && allEnergy){
            mcr = new MultipleConformersResultImpl(
                input, coords, energies
            );
            mcr.overrideOptLimit(collectOptLimits);
        } else if(allCoords){
            mcr = new MultipleConformersResultImpl(
                input, coords
            );
            mcr.overrideOptLimit(collectOptLimits);
        } else if(allEnergy){
            mcr = new MultipleConformersResultImpl(
                input, energies
            );
        } else{
            throw new UnsupportedOperationException();
        }
        return mcr;
    }
}
