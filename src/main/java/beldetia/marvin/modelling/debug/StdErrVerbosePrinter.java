/*
 * Prints nested, indented progress messages to standard error and, when a debugPrintout is
 * attached, mirrors them into it with nesting levels. incDetail opens a child printer one level
 * deeper, registers it with CleanArgs.setVP and returns it; a parent keeps one open child at a
 * time. Any print, incDetail or close on the parent first closes that child through
 * closeFromParent. Closing a child reports its text back to the parent via arriveBack, and later
 * printing or closing on a closed printer throws UnsupportedOperationException.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;

public class StdErrVerbosePrinter implements VerbosePrinter {
	private int indentLevel = 0;
	private boolean closed = false;

	private StdErrVerbosePrinter child = null;

	private StdErrVerbosePrinter parent = null;

	private debugPrintout debugPrinter = null;

	private String indentString = null;

	private String id = null;

	/**
	 * Two spaces per level, so level 3 indents by six spaces.
	 */
	private void setIndent(final int level) {
		indentLevel = level;
		if( level==0 ) {
			indentString = "";
		} else {
			final StringBuffer sb = new StringBuffer(2*level+2);
			for(int i=0; i<level; ++i) { sb.append(' '); sb.append(' '); }
			indentString = sb.toString();
		}
	}

	private StdErrVerbosePrinter(final int indentLevel, final StdErrVerbosePrinter parent, final debugPrintout d) {
		setIndent(indentLevel);
		this.debugPrinter = d;
		// The ID is passed as the detail text of each mirrored debug line and named in the child's
		// "Opened by" line.
		id = Tracer.getNewID();
		this.parent = parent;
	}

	public StdErrVerbosePrinter() { setIndent(0); id=Tracer.getNewID();}
	
	private void printIndent() { System.err.print( indentString ); }

	public StdErrVerbosePrinter(final debugPrintout d) {
		setIndent( 0 );
		debugPrinter = d;
		id = Tracer.getNewID();
	}
	
	public void setDebugPrinter( debugPrintout d ) { this.debugPrinter = d; }

	/**
	 * Called by a child as it closes: prints the child's closing text at the parent's indent and
	 * forgets the child, so the next print does not close it again.
	 */
	private void arriveBack(String text, final String txt2) {
		if( closed ) throw new UnsupportedOperationException("ArriveBack() on closed verbose printer");
		if( text!=null ) {
			printIndent();
			System.err.print("<<<");
			System.err.print(text);
			if( txt2!=null ) System.err.print( txt2 );
			System.err.println();
		}
		child = null;
	}
	
	private void prepareForPrint() {
		if( closed ) throw new UnsupportedOperationException("Printing attempt on closed verbose printer ID="+id);
		// An open child is closed before the parent prints, so output from a deeper level never
		// follows the parent's own lines.
		if( child!=null ) { child.closeFromParent(); child = null; }
	}

	@Override
	public void print(final String text) {
		prepareForPrint();
		if( debugPrinter!=null )
			debugPrinter.println(text, true, id);
		printIndent();
		System.err.println(text);
	}
	
	@Override
	public void print(final String text, final String text2) {
		prepareForPrint();
		if( debugPrinter!=null )
			debugPrinter.println(text, true, (text2==null) ? id : (text2+"<BR>"+id) );
		printIndent();
		System.err.println( text+" "+text2 );
	}
	
	@Override
	public VerbosePrinter incDetail(String text) { return incDetail(text, false); }
	
	/**
	 * With silentChild the child gets no debug printout and the debug level is not raised, so its
	 * messages go only to standard error.
	 */
	public VerbosePrinter incDetail(final String text, final boolean silentChild) {
		prepareForPrint();
		printIndent();
		System.err.println( ">>>"+text );
		if( debugPrinter!=null && !silentChild )
			debugPrinter.incLevel(text);
		child = new StdErrVerbosePrinter(indentLevel + 1, this, (silentChild) ? null : debugPrinter);
		CleanArgs.setVP(child);
		child.print("Opened by "+id);
		return child;
	}
	
	@Override
	public void close(final String text, final String text2) {
		// Printing first also closes any open child, and throws if this printer is already closed.
		print("(close)");
		if( text!=null ) {
			printIndent();
			System.err.print("<<<"); System.err.print(text);
			if( text2!=null ) System.err.println(" "+text2);
			if( debugPrinter!=null ) {
				debugPrinter.println(text, true, text2);
				// For a child, this decLevel matches the incLevel its parent called in incDetail;
				// a silent child has no debug printout and skips both.
				debugPrinter.decLevel( text );
			}
		} else {
			if( debugPrinter!=null )
				debugPrinter.decLevel();
		}
		closed = true;
		child = null;
		if( parent!=null ) parent.arriveBack(text, text2);
	}

	@Override
	public void close(final String text) { close(text, (String)null); }
	
	@Override
	public void close() { close((String)null, (String)null); }
	
	public boolean isClosed() { return closed; }
	
	public StdErrVerbosePrinter getParent() { return parent; }
	
	/**
	 * Unlike close, this does not call arriveBack, since the parent clears its own child reference
	 * right after.
	 */
	private void closeFromParent() {
		prepareForPrint();
		print("Close from parent");
		if( debugPrinter!=null )
			debugPrinter.decLevel();
		child = null;
		closed = true;
	}
}
