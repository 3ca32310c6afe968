package beldetia.marvin.modelling.interfacing;

// contains output information of the calculation.
public interface CalculationResult {
    /**
     * The input this result was computed from.
     */
    CalculationInput getInputDescriptor();
}
