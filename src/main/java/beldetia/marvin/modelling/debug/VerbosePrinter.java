/*
 * Contract for nested progress printers: print lines, open a deeper level, and close it.
 */
package beldetia.marvin.modelling.debug;

public interface VerbosePrinter {
	public void print(String text);

	public void print(String text, String detail);


	public VerbosePrinter incDetail(String text);

	public void close(String text, String text2);

	public void close(String text);

	public void close();
}
