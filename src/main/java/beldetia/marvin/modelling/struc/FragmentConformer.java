package beldetia.marvin.modelling.struc;

/**
 * One conformer of a fragment: coordinates in the fragment's atom order, its force field energy (computed when
 * first asked for) and its optimization state.
 */
public class FragmentConformer {

    public Fragment fragment;
    public double[][] coordinates;

    private double energy;
    private boolean energyValid;
    /** gradient RMS limit of the last converged optimization, -1 if none */
    private double optLimit = -1;
    private boolean optimizationRequired = false;

    public FragmentConformer(Fragment fragment, double[][] coordinates) {
        this.fragment = fragment;
        this.coordinates = coordinates;
    }

    /** @param energy the known energy of the coordinates (kcal/mol) */
    public FragmentConformer(Fragment fragment, double[][] coordinates, double energy) {
        this(fragment, coordinates);
        this.energy = energy;
        this.energyValid = true;
    }

    public double[][] getCoordinates() {
        return coordinates;
    }

    /** @return the force field energy (kcal/mol) */
    public double getEnergy() {
        if (!energyValid) {
            energy = fragment.calcForcefield(coordinates);
            energyValid = true;
        }
        return energy;
    }

    /** @return true if an optimization converged on these coordinates */
    public boolean isOptimized() {
        return optLimit >= 0;
    }

    /** @return true if an optimization with a gradient RMS limit of at most limit converged on these coordinates */
    public boolean isOptimized(double limit) {
        return optLimit >= 0 && optLimit <= limit;
    }

    /**
     * Optimizes the coordinates in place to the gradient RMS limit; the energy is computed again and the
     * conformer no longer requires optimization.
     */
    public void optimize(double limit) {
        boolean converged = fragment.optimizeForcefield(coordinates, limit);
        if (converged && (optLimit < 0 || limit < optLimit)) {
            optLimit = limit;
        }
        energyValid = false;
        optimizationRequired = false;
    }

    /** @return true if the conformer must be optimized before it can be accepted */
    public boolean getOptimizationRequired() {
        return optimizationRequired;
    }

    public void setOptimizationRequired() {
        optimizationRequired = true;
    }
}
