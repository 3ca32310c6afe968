/*
 * Concrete conformer container holding an input descriptor, a conformer count, optional
 * per-conformer coordinate arrays and optional energies. Each kind counts as available exactly
 * when its array is non-null, so callers check the availability methods before reading.
 * Constructors that take coordinates cast the descriptor to CxnMoleculeInput and reject atom-count
 * mismatches with UnsupportedOperationException. Energies can be filled in later through
 * overrideEnergy, and fragment splitting is answered from the data given to setFrags.
 */
package beldetia.marvin.modelling.interfacing;

public class MultipleConformersResultImpl
        extends MultipleConformerResult {

    /**
     * Stays -1 until a constructor sets it. It counts conformers and sets the length of energies
     * that overrideEnergy allocates later.
     */
    private int size = -1;

    @Override
    public int size(){
        return size;
    }

    private CalculationInput descr;


    private double[][][] coordinates = null;

    private double[] energies = null;

    /**
     * A negative value means no limit is known; collectOptLimits turns any negative limit into -1
     * for the whole set.
     */
    private double optLimit = -1;

    @Override
    public double[][][] getCoordinates(){
        return coordinates;
    }

    @Override
    public double[] getEnergy(){
        return energies;
    }

    @Override
    public double[][] getCoordinates( int i ){
        return coordinates[i];
    }

    @Override
    public double getEnergy( int i ){
        return energies[i];
    }

    @Override
    public boolean isEnergyAvailable(){
        return energies != null;
    }

    @Override
    public boolean isCoordinatesAvailable(){
        return coordinates != null;
    }

    @Override
    public double getOptLimit(){
        return optLimit;
    }

    @Override
    public int getAtomCount() {
        if(!isCoordinatesAvailable()){
            return 0;
        }
        // The atom count is read from conformer 0's row count, so at least one conformer must
        // exist once coordinates are set.
        return getCoordinates(0).length;
    }

    @Override
    public void overrideEnergy( int i, double energy ){
        // Energies are allocated on the first write. With no data at all, the result becomes one
        // conformer with one energy. With coordinates only, the array length matches the conformer
        // count. In both cases i must fit that length.
        if(energies==null&&coordinates==null){
            size = 1;
            energies = new double[1];
        } else if(energies==null){
            energies = new double[size];
        }
        energies[i] = energy;
    }

    @Override
    public void overrideOptLimit( double d ){
        optLimit =  d;
    }

    @Override
    public CalculationInput getInputDescriptor(){
        return descr;
    }

    private CalculationInput[] frags = null;

    public void setFrags( MultipleConformerResult[] frags, int[] atomToFrag ){
        this.frags = frags;
        this.atomToFrag = atomToFrag;
    }

    @Override
    public CalculationInput[] findFrags(){
        // When setFrags has not been called, the result counts as one fragment made of itself.
        if(frags==null){
            return new CalculationInput[]{this};
        } else{
            return this.frags;
        }
    }

    private int[] atomToFrag = null;

    @Override
    public int[] getAtomToFrag(){
        return atomToFrag;
    }

    private int[] fragIndex = null;

    @Override
    public int[] getFragIndex(){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSingleFrag(){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Result with one conformer and an energy only.
     */
    public MultipleConformersResultImpl( CalculationInput descr,
                                      double energy ){
        this.size = 1;
        this.energies = new double[] {energy};
        this.descr = descr;
    }


    /**
     * The cast means descr must be a CxnMoleculeInput; any other input type fails with
     * ClassCastException before the row-count check.
     */
    public MultipleConformersResultImpl( CalculationInput descr,
                                      double[][] coordinates ){
        if(((CxnMoleculeInput)descr).getAtomCount() != coordinates.length){
            throw new UnsupportedOperationException();
        }
        this.size = 1;
        this.descr = descr;
        this.coordinates = new double[][][] {coordinates};
    }

    public MultipleConformersResultImpl( CalculationInput descr,
                                      double[][][] coordinates ){
        CxnMoleculeInput molin = (CxnMoleculeInput)descr;
        for( int i = 0; i < coordinates.length; i++ ){
            if(molin.getAtomCount() != coordinates[i].length){
                throw new UnsupportedOperationException();
            }
        }
        this.size = coordinates.length;
        this.descr = descr;
        this.coordinates = coordinates;
    }

    public MultipleConformersResultImpl( CalculationInput descr,
                                      double[][] coordinates, double energy ){
        if(((CxnMoleculeInput)descr).getAtomCount() != coordinates.length){
            throw new UnsupportedOperationException();
        }
        this.size = 1;
        this.descr = descr;
        this.coordinates = new double[][][] {coordinates};
        this.energies = new double[] {energy};
    }

    /**
     * Copies the first n conformers, each cut to its first atomCount rows. For example, 5
     * conformers of 12 rows with atomCount 10 and n 2 give 2 conformers of 10 rows. The rows
     * themselves are taken by reference, and an n larger than the supplied count throws an index
     * error.
     */
    public MultipleConformersResultImpl( CalculationInput descr,
                                      double[][][] coordinates, double[] energies,
                                      int atomCount, int n ){
        if(((CxnMoleculeInput)descr).getAtomCount() != atomCount){
            throw new UnsupportedOperationException();
        }
        for( int i = 0; i < coordinates.length; i++ ){
            if(coordinates[i].length<atomCount){
                throw new UnsupportedOperationException();
            }
        }
        if(coordinates.length != energies.length){
            throw new UnsupportedOperationException();
        }
        this.size = n;
        this.descr = descr;
        this.coordinates = new double[n][atomCount][];
        this.energies = new double[n];
        for( int i = 0, j; i < n; i++ ){
            for( j = 0; j < atomCount; j++ ){
                this.coordinates[i][j] = coordinates[i][j];
            }
            this.energies[i] = energies[i];
        }
    }

    /**
     * Keeps only the first n conformer and energy entries in new outer arrays; the conformer
     * arrays themselves are shared with the caller.
     */
    public MultipleConformersResultImpl( CalculationInput descr,
                                      double[][][] coordinates, double[] energies,
                                      int n ){
        CxnMoleculeInput molin = (CxnMoleculeInput)descr;
        for( int i = 0; i < coordinates.length; i++ ){
            if(molin.getAtomCount() != coordinates[i].length){
                throw new UnsupportedOperationException();
            }
        }
        if(coordinates.length != energies.length){
            throw new UnsupportedOperationException();
        }
        this.size = n;
        this.descr = descr;
        this.coordinates = new double[n][][];
        this.energies = new double[n];
        for( int i = 0; i < n; i++ ){
            this.coordinates[i] = coordinates[i];
            this.energies[i] = energies[i];
        }

    }

    /**
     * Stores both arrays as given, so later writes through the caller's arrays show up in this
     * result.
     */
    public MultipleConformersResultImpl( CalculationInput descr,
                                      double[][][] coordinates, double[] energies ){
        CxnMoleculeInput molin = (CxnMoleculeInput)descr;
        for( int i = 0; i < coordinates.length; i++ ){
            if(molin.getAtomCount() != coordinates[i].length){
                throw new UnsupportedOperationException();
            }
        }
        if(coordinates.length != energies.length){
            throw new UnsupportedOperationException();
        }
        this.size = coordinates.length;
        this.descr = descr;
        this.coordinates = coordinates;
        this.energies = energies;
    }

    /**
     * Result with energies only; the conformer count is the length of the energy array and
     * coordinates stay unavailable.
     */
    public MultipleConformersResultImpl( CalculationInput descr,
                                      double[] energies ){
        this.size = energies.length;
        this.descr = descr;
        this.energies = energies;
    }


}
