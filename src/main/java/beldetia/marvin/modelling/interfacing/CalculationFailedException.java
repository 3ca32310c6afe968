package beldetia.marvin.modelling.interfacing;

// This class of exceptions is used when the calculation has failed.
public class CalculationFailedException extends Exception {
    /**
     * Carries no message or cause; callers tell failures apart only by type.
     */
    public CalculationFailedException() { super(); }
}
