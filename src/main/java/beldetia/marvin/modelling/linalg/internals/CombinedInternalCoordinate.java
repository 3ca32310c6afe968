package beldetia.marvin.modelling.linalg.internals;

public interface CombinedInternalCoordinate {
    public void setType(int type);

    public InternalCoordinate[] getComponentInternals();

    public void setComponentInternals(InternalCoordinate[] components);

    /**
     * convex linear combination of more than 1 Internal Coordinate.
     *
     * @return  array cont. coeffs.
     */
    public double[] getComponentCoefficients();

    /**
     * Per its own note, call normalizeCoefficients after changing the coefficients or the
     * component internals.
     */
    public void setComponentCoefficients(double[] components);


    /**
     * Should be called after modify inner structure
     */
    public void normalizeCoefficients();
}
