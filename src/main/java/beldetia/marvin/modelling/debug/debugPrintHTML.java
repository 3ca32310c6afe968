/*
 * Writes an HTML debug page, opening it with head and body tags and falling back to standard error
 * if the file cannot be created. println appends a text line, preceded, when stack traces are
 * shown, by a small icon whose click opens a window with elapsed time, the text and a stack
 * string. Otherwise verbose lines get a V: prefix and a stack string is shown in PRE. close writes
 * the closing tags once.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;

import java.io.FileWriter;
import java.io.PrintWriter;

public class debugPrintHTML {
	PrintWriter out;
	/**
	 * 1 while the document is open; close resets it to 0 so a second close writes nothing.
	 */
	int open = 0;
	
	public debugPrintHTML(final String filename) {
		try {
		  final FileWriter fout = new FileWriter(filename);
		  // Autoflush makes each println reach the file without an explicit flush.
		  out = new PrintWriter(fout, true);
		} catch(Exception e) {
		  out = new PrintWriter(System.err);
		  out.println("ERROR! exception: "+e.getMessage());
		}
		out.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
		out.println("<BODY>");
		out.flush();
		open = 1;
	}
	
	public void println(final String text) { println(text, false, null); }
	public void println(final String text, final boolean verbose) { println(text, verbose, null); }
	public void println(final String text, final boolean verbose, final String stack) {
		boolean bShowStackStraces = CleanArgs.getTracer().isShowStackStraces();
		if( bShowStackStraces ) {
			String filename;
			// The icon image tells plain, verbose, and verbose-with-stack lines apart.
			if( verbose ) {
				if( stack==null )
					filename = "img/stackTraceV.gif";
				else
					filename = "img/stackTraceVD.gif";
			} else {
				filename = "img/stackTrace.gif";
			}
			String title = "dT= "+CleanArgs.getFormattedElapsedTime();
			String onclick = "d.document.write(\'dT="+ CleanArgs.getFormattedElapsedTime()+"<HR>\');";
			if( stack!=null ) {
				// The stack lands in double-quoted attributes, hence attrEscape; in onclick it is
				// jsEscaped first because it also sits inside a single-quoted JavaScript string.
				title = attrEscape(stack)+"\n "+title;
				onclick = "d.document.write(\'<B>"+text+"</B><HR>"+"<B>"+"<PRE>"+attrEscape(jsEscape(stack))+"</PRE></B>"+"<HR>\');"+onclick;
			}
			out.print("<img src=\""+filename+"\" width=\"8\" height=\"8\" border=\"1\" title=\""+title+"\" onclick=\"" +
					"d=window.open('','haho','fullscreen=no, width=800, height=600');"+onclick +
					"d.document.write('"+debugPrintout.getHTMLStackTrace()+"');"+
					"d.document.close();" +
					"\">"+"&nbsp;");
		} else {
			if( verbose ) out.print("<TT><B>V:</B></TT> ");
		}
		out.print(text);
		if (!bShowStackStraces && stack!=null) out.print("<PRE>"+stack+"</PRE>");
		if( bShowStackStraces ) out.println("<BR>");
		else out.println("<BR>");
	}
	/**
	 * Backslash is escaped first so the backslashes added for quotes and line breaks are not
	 * doubled.
	 */
	private static String jsEscape(final String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}
	/**
	 * Ampersand goes first so the entity just inserted for a quote is not escaped again.
	 */
	private static String attrEscape(final String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;");
	}
	public void printHR() { out.println("<HR>"); }
	public void print(final String text) { out.print(text); }
	public void printLink(final String addr, final String text) {
		out.println("<A HREF=\""+addr+"\">"+text+"</A><BR>");
	}
	public void printLink(final String addr, final String frame, final String text) {
		out.println("<A HREF=\""+addr+"\" target =\""+frame+"\">"+text+"</A><BR>");
	}

	public void close() {
		if( open>=1 ) {
		  out.println("</BODY></HTML>");
		  out.println("<!-- file generation closed -->");
		  out.flush();
		  out.close();
		  open = 0;
		}
	}
}
