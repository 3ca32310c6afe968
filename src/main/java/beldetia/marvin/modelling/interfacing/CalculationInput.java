package beldetia.marvin.modelling.interfacing;

// Contains input information which is necessary to execute the calculation.
public interface CalculationInput {
    // the fragments of the input, same in meaning as SelectionMolecule.findFrags()
    CalculationInput [] findFrags();

    // index size is getAtomCount
    // the indexed value is the ID of the fragment to which 
    // a particular atom belongs.
    int [] getAtomToFrag();
    
    // returns the subset of atoms in the form of indices
    // for the original molecule.
    int [] getFragIndex();

    // is a single fragment?
    boolean isSingleFrag();

    /**
     * Implementations may return themselves, as CxnMoleculeInput does.
     */
    CalculationInput getInputDescriptor();

    int getAtomCount();

    /**
     * Coordinates of one molecule as [atomIndex][axis].
     */
    double[][] getCoordinates(int molIndex);

    // [molIndex][atomIndex][axis:{0,1,2}]
    double[][][] getCoordinates();

    double getEnergy(int molIndex);

    double [] getEnergy();

    /**
     * Check these before calling the getters, which may throw when data is unavailable.
     */
    boolean isEnergyAvailable();
    boolean isCoordinatesAvailable();
}
