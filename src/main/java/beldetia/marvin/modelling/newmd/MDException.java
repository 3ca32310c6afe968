/*
 * Checked exception raised by dynamics setup and stepping, optionally with a message.
 */
package beldetia.marvin.modelling.newmd;

public class MDException extends Exception {
    public MDException(){ super(); }
	public MDException(String s){ super(s); }
	private static final long serialVersionUID = -1849639401608259009L;
}
