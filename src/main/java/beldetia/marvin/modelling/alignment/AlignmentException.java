/*
 * Checked exception that the alignment methods throw for invalid input or state.
 */
package beldetia.marvin.modelling.alignment;

public class AlignmentException extends Exception {


	public AlignmentException() {
		super();
	}

	public AlignmentException(String mesg) {
		super(mesg);
	}
}
