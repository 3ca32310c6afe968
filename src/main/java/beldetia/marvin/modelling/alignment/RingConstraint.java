package beldetia.marvin.modelling.alignment;

/**
 * This special type of constraint is designed to hold special ring related data as the molecule geometry which already adjusted to best fit.
 */
public class RingConstraint extends InternalConstraint {
	
    /** 
     * ID of the ring in the ring set of the molecule
     */
    private int ringId;
    
    /**
     * It will be used to store molecule's best fit coordinates
     */
    public RingConstraint(double[][] crdMol, double[][] bondsBetweenConstrainedAtoms, double distanceToConstrainAtoms, double weight, int ringId) {
        super(bondsBetweenConstrainedAtoms, distanceToConstrainAtoms, weight);
        // The best-fit molecule coordinates go through the superclass setter after construction,
        // while ringId is kept only here.
        super.setCrdMol(crdMol);
        this.ringId = ringId;
    }
	
    /** Returns the ring's ID.
     * 
     * @return ring ID of the instance
     */
    public int getRingId() {
        return ringId;
    }
	
    /**{@inheritDoc}
     */
    public String toString() {
        return super.toString()
                +"RingID: "+ringId+"\n";
    }
	
}
