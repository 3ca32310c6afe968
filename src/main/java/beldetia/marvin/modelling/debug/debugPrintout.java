/*
 * Writes leveled debug output as a tree of linked HTML files under DEBUG/htmls, each with a
 * frameset page under DEBUG/frames. Each instance owns one HTML file, and incLevel opens a nested
 * child instance with its own file while debugLevel exceeds currentLevel. Every output call is
 * passed down the childPrintout chain, so text lands in the deepest open file. decLevel and close
 * walk back up the chain, and closeFrame writes into the parent a link to the child's frameset,
 * boxed in red with the first message when errors were reported meanwhile. The root needs init
 * before output reaches a file, and each incLevel needs a matching decLevel.
 */
package beldetia.marvin.modelling.debug;

import beldetia.core.util.BondTable;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;

public class debugPrintout {

    /**
     * Depth of this instance in the child chain: the root keeps 0 and each child gets its parent's
     * value plus one; it names the frames and stops decLevel from closing the top level.
     */
    int myLevel;
    /**
     * Output threshold: printing happens only while debugLevel is greater than currentLevel, and
     * levels opened below it get their own child files.
     */
    int debugLevel;
    /**
     * Base name of this instance's HTML and frame files; a child uses it plus an underscore and
     * frameCount, so with the default the first child is debug_0 and that child's first child is
     * debug_0_0.
     */
    public String fPrefix;
    debugPrintHTML htmlPrinter;
    /**
     * When set, output is mirrored to System.err, indented by debugTab; each child inherits it
     * with two more spaces of indent.
     */
    boolean echo = false;
    String debugTab = "";
    /**
     * HTML stack trace taken in init and printed when decLevel closes this level, to show where
     * the level was opened.
     */
    String openStackTrace = "N/A";
    /**
     * Number of children created so far, which gives each child file a distinct name.
     */
    int frameCount;
    /**
     * Currently open nested printout; while it is non-null, all output is forwarded to it instead
     * of this file.
     */
    debugPrintout childPrintout = null;

    //are we linked by an HTML frame ?
    boolean hasFrames = false;

    /**
     * Level counter moved by incLevel, decLevel and setLevel; a child starts at 0 and counts only
     * the levels opened after it.
     */
    int currentLevel = 0;
    /**
     * Threshold for doCheck, separate from the printing levels.
     */
    private int backCheckLevel = 0;

    /**
     * Errors reported while the current child was open; reset when a new child is made, and shown
     * with firstError in the link written by closeFrame.
     */
    private int errorCount = 0;
    private String firstError;
    /**
     * Link text, target file and frame name for the current child, stored by incLevel and used by
     * closeFrame.
     */
    private String label;
    private String frameLink;
    private String frameName;

    /**
     * Cached result of debugLevel > currentLevel, recomputed whenever either changes; print,
     * println and printHR write HTML only when it is true.
     */
    boolean willPrint = false;

    /**
     * Prints the notice first, while output is still on, then sets debugLevel to currentLevel so
     * that every print guard returns at once. The old level is returned for a later startDebug;
     * for example, at currentLevel 2 with debugLevel 5 it returns 5 and leaves debugLevel at 2.
     */
    public int stopDebug() {
        println("Debug Stopped at level " + currentLevel);
        willPrint = false;
        int d = debugLevel;
        debugLevel = currentLevel;
        return d;
    }

    /**
     * Restores a threshold, usually the value stopDebug returned, then prints the notice, which
     * appears only if the new level exceeds currentLevel.
     */
    public void startDebug(int level) {
        debugLevel = level;
        willPrint = debugLevel > currentLevel;
        println("Debug restarted.");
    }

    public debugPrintout() {
        fPrefix = "debug";
    }

    public debugPrintout(String fileName) {
        fPrefix = fileName;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Sets the counter without opening or closing any child file; incLevel uses it to start a
     * fresh child at 0.
     */
    public void setCurrentLevel(int l) {
        currentLevel = l;
        willPrint = debugLevel > currentLevel;
    }

    /**
     * Opens a shaded, full-width table cell so that the following output appears boxed until
     * endGroup closes the table.
     */
    public int beginGroup() {
        print("<BR><TABLE BORDER=1  BGCOLOR=\"#F0F0D0\" WIDTH=100%><TR><TD>");
        return 0;
    }

    public void endGroup(int syncLevel) {
        print("</TABLE><BR>");
    }

    /**
     * Builds an HTML table of at most 19 caller frames. It starts at index 1 to drop this method
     * itself and skips frames whose class name contains Tracer or debugPrint, or is the named
     * nested class, so the rows begin at the code that asked for output. Each frame gives its line
     * number, method, class and file name.
     */
    public static String getHTMLStackTrace() {
        Throwable t = new Throwable();
        t.fillInStackTrace();
        StackTraceElement e[] = t.getStackTrace();
        String s = "<TABLE>";
        //we have to skip ourself
        for (int i = 1; i < 20 && i < e.length; i++) {
            String cn = e[i].getClassName();
            if (cn.equalsIgnoreCase("beldetia.marvin.modules.Clean3D$debugPrintout") ||
                    cn.indexOf("Tracer") >= 0 ||
                    cn.indexOf("debugPrint") >= 0)
                continue; //skip tracers
            s += "<TR><TD><TT>" +
                    "<B>" + e[i].getLineNumber() + "</B>" +
                    "</TD>" +
                    "<TD><TT>" + e[i].getMethodName() + "</TT></TD></TR>" +
                    "<TD>" + "</TD>" +
                    "<TD><TT>" + e[i].getClassName() + "</TT></TD></TR>" +
                    "<TD>" + "</TD>" +
                    "<TD><TT>" + e[i].getFileName() + "</TT></TD></TR>";
        }
        s += "</TABLE>";
        return s;
    }

    /**
     * Closes any file opened by an earlier init, starts a new one and resets the level counter.
     * setMyLevel must come first because the level number is written into the file here, and the
     * stack trace that decLevel prints is taken now.
     */
    public void init() {
        if (htmlPrinter != null)
            htmlPrinter.close();
        htmlPrinter = new debugPrintHTML("DEBUG" + File.separator + "htmls" + File.separator + fPrefix + ".html");
        currentLevel = 0;
        willPrint = debugLevel > currentLevel;
        htmlPrinter.println("LEVEL: " + myLevel);
        openStackTrace = getHTMLStackTrace();
    }

    /**
     * Finishes the current child: closes it, which closes its own children and writes its
     * frameset, and drops the reference so output returns to this file. It then writes here the
     * link that loads the child's frameset into the right-hand frame named frame(myLevel+1). If
     * errors were counted since the child opened, the link sits in a red box with the count and
     * the first message.
     */
    private void closeFrame(String labOvr) {
        willPrint = debugLevel > currentLevel;
        if (labOvr != null) label = labOvr;
        if (childPrintout != null) {
            childPrintout.close();
            childPrintout = null;
            if (errorCount > 0) {
                htmlPrinter.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
                htmlPrinter.printLink(frameLink, frameName, label);
                htmlPrinter.print("</TD></TR><TR><TD bgcolor=\"#ff6666\">");
                htmlPrinter.print("<B>" + errorCount + " ERROR(s).<B> first:<BR>");
                htmlPrinter.print(firstError);
                htmlPrinter.println("</TD></TR></TABLE>");
            } else htmlPrinter.printLink(frameLink, frameName, label);
        }
    }

    public boolean getWillPrint() {
        return willPrint;
    }

    /**
     * Increments the level; if the new level is still below debugLevel, the call goes down the
     * chain, and the last instance, having no child, creates a new child file. Example with
     * debugLevel 3 on a fresh root: the first call makes currentLevel 1 and a child debug_0; the
     * second makes 2 and forwards, so debug_0 creates debug_0_0; the third reaches 3 and only
     * writes desc underlined in the root file.
     */
    public void incLevel(String desc) {
        currentLevel++;
        willPrint = debugLevel > currentLevel;

        if (debugLevel > currentLevel) {
            if (childPrintout != null) {
                childPrintout.incLevel(desc);
            } else {
                String fp = fPrefix + "_" + frameCount;
                label = desc;
                frameLink = "../frames/" + fp + "_frame.html";
                frameName = "frame" + (myLevel + 1);
                errorCount = 0;
                if (echo) System.err.println(debugTab + desc);
                // The child gets the same echo flag, a deeper indent and its depth before init;
                // afterwards it takes the same threshold and a counter of 0.
                childPrintout = new debugPrintout(fp);
                childPrintout.setEcho(echo);
                childPrintout.setDebugTab(debugTab + "  ");
                childPrintout.setMyLevel(myLevel + 1);
                childPrintout.init();
                childPrintout.println("<CENTER><B>" + desc + "</CENTER></B>");
                childPrintout.setDebugLevel(debugLevel);
                childPrintout.setCurrentLevel(0);
                frameCount++;
                hasFrames = true;
            }
        }
        // At exactly the threshold no file is opened, and the description is only written
        // underlined in this instance's own file.
        if (debugLevel == currentLevel) {
            if (htmlPrinter != null) {
                htmlPrinter.println("<U>" + desc + "</U>");
            }
        }
    }

    public boolean decLevel() {
        return decLevel(null);
    }

    /**
     * Closes one level, matching incLevel. Below the threshold the call goes down the chain; the
     * deepest child, having no child of its own, writes the open and close stack traces, closes
     * itself and returns true, and its parent then runs closeFrame to link it and drop it. A false
     * result means nothing was closed at this depth. At or above the threshold only the counter
     * moves, never below 0.
     */
    public boolean decLevel(String labOvr) {
        willPrint = debugLevel > currentLevel;
        if (debugLevel > currentLevel) {
            if (childPrintout != null) {
                if (childPrintout.decLevel(labOvr)) {
                    closeFrame(labOvr);
                }
            } else {
                // The root has no parent to link it, so a decLevel that reaches it without an open
                // child only logs an error, and the counter still goes down.
                if (myLevel == 0) {
                    println("ERROR! Tried to close top level!");
                    println(getHTMLStackTrace());
                } else {
                    if (labOvr != null) println("<B>Overriden label: " + labOvr + "</B>");
                    println("<BR>\n<BR>\n<HR>\nLEVEL OPEN INVOCATION:");
                    println(openStackTrace);
                    println("LEVEL CLOSE INVOCATION:");
                    println(getHTMLStackTrace());
                    close();
                    return true; //we could have been closed
                }
            }
        }

        if (currentLevel > 0) currentLevel--;
        return false;
    }


    /**
     * Closes any open child first, so the whole subtree is written before this file ends, then
     * writes this file's frameset page.
     */
    public void close() {
        willPrint = debugLevel > currentLevel;
        if (childPrintout != null) {
            //Flushing current child. we will step up, so nullpointer error if we
            //would not flush here
            closeFrame(null);
        }
        if (htmlPrinter != null) {
            htmlPrinter.close();
            PrintWriter fw;
            try {
                // The frameset page sits beside the htmls directory; the links written by
                // closeFrame point at it through ../frames/.
                FileWriter f = new FileWriter("DEBUG" + File.separator + "frames" + File.separator + fPrefix + "_frame.html");
                fw = new PrintWriter(f, true);
            } catch (Exception e) {
                fw = new PrintWriter(System.err);
                fw.println("ERROR! exception: " + e.getMessage());
            }
            // With children, a 200px left column shows this file and a right frame named
            // frame(myLevel+1) receives the pages its links open; without children, only this file
            // is shown.
            if (hasFrames) {
                fw.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
                fw.println("<FRAMESET cols= \"200px, *\" >");
                fw.println("<FRAME src=\"../htmls/" + fPrefix + ".html\" name=\"frameTop" + myLevel + "\" >");
                fw.println("<FRAME src=\"\" name=\"frame" + (myLevel + 1) + "\" >");
                fw.println("</FRAMESET>");
                fw.println("<NOFRAMES>");
                fw.println("<P>This frameset document contains:");
                fw.println("</NOFRAMES>");
                fw.println("</FRAMESET>");
                fw.println("</HTML>");
            } else {
                fw.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
                fw.println("<FRAMESET cols= \"*\" >");
                fw.println("<FRAME src=\"../htmls/" + fPrefix + ".html\" name=\"frameTop" + myLevel + "\" >");
                fw.println("</FRAMESET>");
                fw.println("<NOFRAMES>");
                fw.println("<P>This frameset document contains:");
                fw.println("</NOFRAMES>");
                fw.println("</FRAMESET>");
                fw.println("</HTML>");
            }
            fw.flush();
        }
    }

    /**
     * Jumps the counter straight to l. When l is below the threshold, the instance whose myLevel
     * equals l closes its open child, and deeper instances are reached by passing l down the
     * chain. For example, setLevel(1) on the root goes to the depth-1 child, which drops its own
     * child.
     */
    public void setLevel(int l) {
        //we never need to call anything if the print is not enabled
        currentLevel = l;
        willPrint = debugLevel > currentLevel;
        //the closing part:
        if (l < debugLevel) {
            if (myLevel == l) {
                if (childPrintout != null)
                    closeFrame(null);
            } else {
                if (childPrintout != null) {
                    childPrintout.setLevel(l);
                }
            }
        }
    }

    public void setMyLevel(int l) {
        myLevel = l;
    }


    public void setDebugTab(String dt) {
        debugTab = dt;
    }

    public void setDebugLevel(int l) {
        debugLevel = l;
        willPrint = debugLevel > currentLevel;
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public void setEcho(boolean b) {
        echo = b;
    }

    /**
     * Errors go to the deepest open file in a red box, and also to System.err when echoing. Each
     * ancestor on the way counts them for its current child and keeps the first text, so
     * closeFrame can flag the link to that child. Unlike print, this is not gated by the level.
     */
    public void reportError(String err) {
        if (childPrintout == null) {
            if (htmlPrinter != null) {
                htmlPrinter.print("<TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=0><TR><TD bgcolor=\"#ff6666\">");
                htmlPrinter.print("<B>ERROR: " + err + "</B>");
                htmlPrinter.println("</TD></TR></TABLE>");
            }
            if (echo) {
                System.err.println(debugTab + "ERROR: " + err);
            }
        } else {
            errorCount++;
            if (errorCount == 1) {
                firstError = err;
            }
            childPrintout.reportError(err);
        }
    }

    /**
     * Returns the writer of the deepest open file so callers can write to it directly, or null
     * when there is no open file yet.
     */
    public PrintWriter getPrintWriter() {
        if (childPrintout == null) {
            if (htmlPrinter != null)
                return htmlPrinter.out;
            else
                return null;
        } else
            return childPrintout.getPrintWriter();
    }

    /**
     * Draws a rule in the deepest open file; the echo gets a dashed line.
     */
    public void printHR() {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            if (htmlPrinter != null && willPrint) {
                htmlPrinter.printHR();
            }
            if (echo) {
                System.err.println(debugTab + "-----------------------------------------------------------------------------------------");
            }
        } else
            childPrintout.printHR();
    }

    public void println(String s, boolean right) {
        println(s, right, null);
    }

    /**
     * The echo appends a dash and the style, so a null style shows as -null.
     */
    public void println(String s, boolean right, String style) {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            if (htmlPrinter != null && willPrint) {
                htmlPrinter.println(s, right, style);
            }
            if (echo) {
                System.err.println(debugTab + s + "-" + style);
            }
        } else
            childPrintout.println(s, right, style);
    }

    public void println(String s) {
        println(s, false);
    }


    /**
     * Writes only the indent for an echoed line, at the deepest open level; nothing goes to the
     * HTML file.
     */
    public void startPrint() {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            if (echo)
                System.err.print(debugTab);
        } else
            childPrintout.startPrint();
    }

    /**
     * Indents the echo at the deepest level, then prints s, which print routes down the chain
     * again.
     */
    public void startPrint(String s) {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            if (echo) System.err.print(debugTab);
        } else
            childPrintout.startPrint();
        print(s);
    }

    /**
     * Core of the output routing: nothing happens once currentLevel reaches debugLevel. Otherwise
     * the text is passed to the open child, or written here to the HTML file and, when echoing, to
     * System.err without any indent.
     */
    public void print(String s) {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            if (htmlPrinter != null && willPrint) {
                htmlPrinter.print(s);
            }
            if (echo) System.err.print(s);
        } else
            childPrintout.print(s);
    }

    public void printBC(String s) {
        print("<CENTER><B>" + s + "</B></CENTER>\n");
    }

    public void printB(String s) {
        print("<B>" + s + "</B><BR>\n");
    }

    //TABLE ROUTINES, FOR LONGER SUMMARIES
    public void Tstart() {
        print("<TABLE border=1>");
    }

    public void Tstop() {
        print("</TABLE>");
    }

    public void Trow() {
        print("<TR>");
    }

    /**
     * Writes one table cell piece by piece through print; a span of 0 leaves its attribute out,
     * and bold wraps centering. For example, Tprint(0, 2, true, false, "x") gives <TD
     * colspan=2><b>x</b></TD>. The other Tprint variants fix some of these arguments.
     */
    public void Tprint(int rspan, int cspan, boolean bold, boolean center, String s) {
        print("<TD");
        if (rspan != 0) print(" rowspan=" + rspan);
        if (cspan != 0) print(" colspan=" + cspan);
        print(">");
        if (bold) print("<b>");
        if (center) print("<center>");
        print(s);
        if (center) print("</center>");
        if (bold) print("</b>");
        print("</TD>");
    }

    public void Tprint(int cspan, String s) {
        Tprint(0, cspan, false, false, s);
    }

    public void Tprint(String s) {
        Tprint(0, 0, false, false, s);
    }

    public void TprintB(String s) {
        Tprint(0, 0, true, false, s);
    }

    public void TprintC(String s) {
        Tprint(0, 0, false, true, s);
    }

    public void TprintC(int cspan, String s) {
        Tprint(0, cspan, false, true, s);
    }

    public void TprintBC(int i) {
        Tprint(0, 0, true, true, Integer.toString(i));
    }

    public void TprintBC(String s) {
        Tprint(0, 0, true, true, s);
    }

    public void TprintBC(int cspan, String s) {
        Tprint(0, cspan, true, true, s);
    }

    public void TprintBC(int rspan, int cspan, String s) {
        Tprint(rspan, cspan, true, true, s);
    }

    public void println() {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            if (htmlPrinter != null && willPrint) {
                htmlPrinter.println("");
            }
            if (echo) System.err.println();
        } else
            childPrintout.println();

    }

    /**
     * Shorthand for a seven-character field with three decimals, used by the matrix and coordinate
     * printouts.
     */
    public static String formatNumber(double d) {
        return formatNumber(7, 3, d);
    }


    /**
     * Pads d to maxlen characters for aligned columns: the sign position holds a space or a minus,
     * leading zeros become spaces, and NaN and the infinities get fixed strings. Tracing maxlen 7
     * and maxdec 3: the pattern is 00.000, so 3.14159 gives " 03.142" and then "  3.142". -0.5
     * formats as -00.500, becomes "- 0.500" and, after the minus moves right, " -0.500".
     */
    public static String formatNumber(int maxlen, int maxdec, double d) {
        if (Double.isNaN(d)) return " NaN ";
        if (d == Double.POSITIVE_INFINITY) return "+INF";
        if (d == Double.NEGATIVE_INFINITY) return "-INF";
        //maxlen - contains one dot
        int declen = maxlen - 1;
        //minimal length is three
        if (maxlen < 4) {
            // For maxlen 3 this gives the pattern 000, and the decimal clamp below leaves no dot.
            declen = 3;
        }
        char[] ch = new char[declen];

        //fill up the stuff with 0-s
        for (int i = 0; i < ch.length; i++) {
            ch[i] = '0';
        }
        //clamp the number of decimals
        if (maxdec < 0) maxdec = 0;
        // At most maxlen-3 decimals, which keeps room for the sign and at least one digit before
        // the dot; with maxlen 7 the widest pattern is 0.0000.
        if (maxdec > maxlen - 3) maxdec = maxlen - 3;

        //now put a dot before it
        if (maxdec != 0) ch[ch.length - maxdec - 1] = '.';
        //Done with the format!

        DecimalFormat df = new DecimalFormat(String.valueOf(ch));
        String s = "";
        //we want to put a space for a minus
        if (d < 0)
            s = "";
        else s = " ";
        s += df.format(d);
        ch = s.toCharArray();
        //For a nice output we want to shift 0-s by a char
        //and we want to swap '-' with the space
        if (ch != null) {
            // Starting at 1 skips the sign position, and stopping before the digit ahead of the
            // dot keeps one zero, so 0.5 ends as "  0.500".
            int i = 1;
            //set all 0-s to spaces before the dot
            while (i < ch.length - 2 && ch[i] == '0' && ch[i + 1] != '.')
                ch[i++] = ' ';
            i = 0;
            //swap space with minus
            while (i < ch.length - 1 && ch[i] == '-' && ch[i + 1] == ' ') {
                ch[i] = ' ';
                ch[++i] = '-';
            }

            s = String.valueOf(ch);

        }
        return s;
    }

    /**
     * Prints a possibly ragged matrix as a right-aligned table, each row as long as its own array;
     * cs is the widest row and only fills the cols attribute. The echo writes one indented line
     * per row.
     */
    public void printMatrix(double[][] a) {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            int rs = a.length;
            int cs = 0;
            for (int i = 0; i < rs; i++)
                if (cs < a[i].length) cs = a[i].length;
            htmlPrinter.println("<TABLE cols=" + cs + ">");
            for (int i = 0; i < rs; i++) {
                htmlPrinter.print("  <TR>");
                for (int j = 0; j < a[i].length; j++)
                    htmlPrinter.print("<TD align=\"right\">" + formatNumber(a[i][j]) + "</TD>");
                htmlPrinter.print("</TR>\n");
            }
            htmlPrinter.println("</TABLE>");
            if (echo) {
                for (int i = 0; i < rs; i++) {
                    System.err.print(debugTab);
                    for (int j = 0; j < a[i].length; j++)
                        System.err.print(formatNumber(a[i][j]) + " ");
                    System.err.println();
                }
            }
        } else
            childPrintout.printMatrix(a);
    }

    /**
     * Same layout for integers, written as they are, without formatNumber.
     */
    public void printMatrix(int[][] a) {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            int rs = a.length;
            int cs = 0;
            for (int i = 0; i < rs; i++)
                if (cs < a[i].length) cs = a[i].length;
            if (htmlPrinter != null) {
                htmlPrinter.println("<TABLE cols=" + cs + ">");
                for (int i = 0; i < rs; i++) {
                    htmlPrinter.print("  <TR>");
                    for (int j = 0; j < a[i].length; j++)
                        htmlPrinter.print("<TD align=\"right\">" + a[i][j] + "</TD>");
                    htmlPrinter.print("</TR>\n");
                }
                htmlPrinter.println("</TABLE>");
            }
            if (echo) {
                for (int i = 0; i < rs; i++) {
                    System.err.print(debugTab);
                    for (int j = 0; j < a[i].length; j++)
                        System.err.print(a[i][j] + " ");
                    System.err.println();
                }
            }
        } else
            childPrintout.printMatrix(a);
    }

    /**
     * Prints the full square of bond indices, atom count by atom count, with getBondIndex(i, j) in
     * row i and column j.
     */
    public void printMatrix(BondTable bondtab) {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            int rs = bondtab.getAtomCount();
            int cs = 0;
            for (int i = 0; i < rs; i++)
                if (cs < bondtab.getAtomCount()) cs = bondtab.getAtomCount();
            if (htmlPrinter != null) {
                htmlPrinter.println("<TABLE cols=" + cs + ">");
                for (int i = 0; i < rs; i++) {
                    htmlPrinter.print("  <TR>");
                    for (int j = 0; j < bondtab.getAtomCount(); j++)
                        htmlPrinter.print("<TD align=\"right\">" + bondtab.getBondIndex(i, j) + "</TD>");
                    htmlPrinter.print("</TR>\n");
                }
                htmlPrinter.println("</TABLE>");
            }
            if (echo) {
                for (int i = 0; i < rs; i++) {
                    System.err.print(debugTab);
                    for (int j = 0; j < bondtab.getAtomCount(); j++)
                        System.err.print(bondtab.getBondIndex(i, j) + " ");
                    System.err.println();
                }
            }
        } else
            childPrintout.printMatrix(bondtab);
    }

    /**
     * A null vector prints NULL; otherwise it is shown as a one-row matrix.
     */
    public void printVector(int[] vect) {
        if (debugLevel <= currentLevel) return;
        if (vect == null) {
            println("NULL");
            return;
        }

        int[][] a = new int[1][];
        a[0] = vect;
        printMatrix(a);
    }

    /**
     * Shown as a one-row matrix of formatted numbers.
     */
    public void printVector(double[] vect) {
        if (debugLevel <= currentLevel) return;
        double[][] a = new double[1][];
        a[0] = vect;
        printMatrix(a);
    }

    /**
     * Prints the center in the first row, then one row per coordinate array after the spacer.
     */
    public void printCoord(double[][] crd, double[] cen) {
        if (debugLevel <= currentLevel) return;
        // row 1 stays an empty row between the center and the coordinates
        double[][] a = new double[crd.length + 2][0];
        a[0] = cen;
        for (int i = 0; i < crd.length; i++)
            a[i + 2] = crd[i];
        printMatrix(a);
    }

    /**
     * Prints the center, a blank spacer row, then each listed atom's index and coordinates. Only
     * the first rs entries are used, rs being the smallest of the lengths of crd, atomind and
     * issp. atomind holds indices into crd and issp, and an atom whose issp entry is -1 is
     * skipped. The extra column holds the index label, such as 4:.
     */
    public void printCoordEnchanced(double[][] crd, double[] cen, int[] atomind, int[] issp) {
        if (debugLevel <= currentLevel) return;
        if (childPrintout == null) {
            int rs = crd.length;
            if (rs > atomind.length) rs = atomind.length;
            if (rs > issp.length) rs = issp.length;
            int cs = 0;
            if (cen.length > cs) cs = cen.length;
            for (int i = 0; i < rs; i++)
                if (cs < crd[i].length)
                    cs = crd[i].length;
            if (htmlPrinter != null) {
                htmlPrinter.print("<TABLE cols=" + (cs + 1) + ">");
                htmlPrinter.print("  <TR><TD></TD>");
                for (int i = 0; i < cen.length; i++)
                    htmlPrinter.print("<TD align=\"right\">" + formatNumber(cen[i]) + "</TD>");
                htmlPrinter.print("</TR>\n");
                htmlPrinter.print("  <TR><TD colspan=" + (cs + 1) + ">&nbsp;</TD></TR>\n");

                for (int i = 0; i < rs; i++) {
                    if (issp[atomind[i]] != -1) {
                        htmlPrinter.print("  <TR>");
                        htmlPrinter.print("<TD align=\"right\">" + atomind[i] + ":</TD>");
                        for (int j = 0; j < crd[atomind[i]].length; j++)
                            htmlPrinter.print("<TD align=\"right\">" + formatNumber(crd[atomind[i]][j]) + "</TD>");
                        htmlPrinter.print("</TR>\n");
                    }
                }
                htmlPrinter.println("</TABLE>");
            }
            if (echo) {
                for (int i = 0; i < cen.length; i++)
                    System.err.print(formatNumber(cen[i]) + " ");
                System.err.println();
                System.err.println();
                for (int i = 0; i < rs; i++) {
                    if (issp[atomind[i]] != -1) {
                        System.err.print(debugTab + atomind[i] + ": ");
                        for (int j = 0; j < crd[atomind[i]].length; j++)
                            System.err.print(formatNumber(crd[atomind[i]][j]) + " ");
                        System.err.println();
                    }
                }
            }
        } else
            childPrintout.printCoordEnchanced(crd, cen, atomind, issp);
    }

    public void setBackCheckLevel(int level) {
        backCheckLevel = level;
    }

    public int getBackCheckLevel() {
        return backCheckLevel;
    }

    /**
     * True when level is at most backCheckLevel; this threshold is separate from the printing
     * levels and changes only through setBackCheckLevel.
     */
    public boolean doCheck(int level) {
        return (level <= backCheckLevel);
    }
}
