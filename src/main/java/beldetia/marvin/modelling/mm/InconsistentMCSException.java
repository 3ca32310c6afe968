/*
 * Unchecked exception for an atom map whose mapped atoms lack the expected reference bond.
 */
package beldetia.marvin.modelling.mm;

public class InconsistentMCSException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InconsistentMCSException(final String message) {
        super(message);
    }
}
