package beldetia.marvin.modelling.interfacing;

// contains information which is necessary to execute the calculation.
// this interface is currently EMPTY. There are no parameters.
public interface CalculationArgument {
}
