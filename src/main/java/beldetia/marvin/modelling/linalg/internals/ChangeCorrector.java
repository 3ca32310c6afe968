package beldetia.marvin.modelling.linalg.internals;

/**
 * If the internal coordinate is periodic, this can calculate the correct change from the old and new values
 */
public interface ChangeCorrector {

    /**
     * Calculates the correct value to add to the old internal coordinate value to get the new one
     * @param vals the old and new internal coordinate values
     * @return the difference between the old and new values
     */
    public double[] correct(double[] vals);
}
