/*
 * Hands out sequential identifiers and builds HTML for viewing a batch of molecules.
 * MolAppletRecorder collects one name, selection and caption per molecule through add. Then
 * placeButtonApplet writes a script and a button into the given printout, plus a separate page
 * holding an MView applet whose cells are the recorded molecules. The script and the page are both
 * named after one fresh identifier from getNewStringID, which ties the button to the page written
 * with it.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.util.myList;

public class CleanDebug {
    public CleanDebug() {
    }

    /**
     * Counter shared by all callers; each call to getNewStringID consumes one value, so
     * identifiers run uid_0, uid_1 and so on for the life of the class.
     */
    private static int ASSIGNEDSTRIDCOUNT = 0;

    public static String getNewStringID() {
        String result = "uid_" + ASSIGNEDSTRIDCOUNT;
        ASSIGNEDSTRIDCOUNT++;
        return result;
    }

    /**
     * Keeps three parallel lists with one entry per accepted molecule, so index i in each list
     * describes the same cell; add keeps them aligned by storing empty strings for a missing
     * selection or caption.
     */
    public static class MolAppletRecorder {
        public MolAppletRecorder(String buttonLabel, String caption) {
            cellNames = new myList(50);
            selections = new myList(50);
            cellValues = new myList(50);
            // Null arguments leave the field defaults of empty strings in place.
            if (buttonLabel != null) {
                this.buttonLabel = buttonLabel;
            }
            if (caption != null) {
                this.caption = caption;
            }
        }

        public void add(String mol, String selection, String caption) {
            // A null molecule is dropped entirely, so no list grows and cellCount stays equal to
            // each list's size.
            if (mol != null) {
                cellNames.add(mol);
                if (selection != null) {
                    selections.add(selection);
                } else {
                    selections.add("");
                }
                if (caption != null) {
                    cellValues.add(caption);
                } else {
                    cellValues.add("");
                }
                cellCount++;
            }
        }

        public void placeButtonApplet(debugPrintout out) {
            int visibleRows;
            int cols;
            int molCount = cellCount;
            // Ceiling of molCount/3 for a three-column grid: 7 molecules give 2 full rows plus one
            // more, so rows = 3.
            int rows = (molCount % 3 == 0) ? molCount / 3 : molCount / 3 + 1;
            // At most two rows are shown at once; with rows = 3 the remaining row is scrolled to,
            // and with rows = 1 only one row is shown.
            visibleRows = 2;
            if (rows < visibleRows) {
                visibleRows = rows;
            }
            cols = 3;
            // Fewer than three molecules narrow the grid, e.g. 2 molecules give cols = 2 and a
            // window width of 2*300+50 = 650.
            if (molCount < 3) {
                cols = molCount;
            }
            final String numberID = CleanDebug.getNewStringID();
            out.print("<script type=\"text/javascript\">\n");
            out.print("<!--\n");
            out.print("function NewWindow_" + numberID + "( ){\n");
            out.print("    MyExample=window.open(\"" + numberID +
                      ".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width=" +
                      (cols * 300 + 50) + ",height=" + (visibleRows * 300 + 120) +
                      "\");\n");
            out.print("}\n");
            out.print("// -->\n");
            out.print("</script>\n");
            out.print("<FORM>");
            out.print("<input type=\"button\" value=\"" + buttonLabel +
                      "\" OnClick=\"NewWindow_" + numberID + "()\")\">");
            out.print("</FORM>");
            // The page file name is built from the same numberID that the script above passes to
            // window.open.
            final debugPrintHTML htmlout = new debugPrintHTML("DEBUG/" +
                    numberID + ".html");
            htmlout.print(
                    "<CENTER>" + caption + "</CENTER><BR>");
            // The applet area is 300 pixels per cell plus a margin, e.g. 3 columns by 2 visible
            // rows give 922 by 642.
            htmlout.print(
                    "<CENTER><applet" +
                    " CODEBASE=\"marvin\"" +
                    " ARCHIVE=\"marvin.jar\"" +
                    " CODE=\"MView\"" + " WIDTH=" + (cols * 300 + 22) +
                    " HEIGHT=" + (visibleRows * 300 + 42) + ">\n");
            htmlout.print("<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
            htmlout.print("<param NAME=\"border\" VALUE=\"" + 1 + "\">\n");
            htmlout.print("<param NAME=\"molbg\" VALUE=\"" + "#000000" +
                          "\">\n");
            htmlout.print("<param NAME=\"cols\" VALUE=\"" + cols + "\">\n");
            htmlout.print("<param NAME=\"visibleRows\" VALUE=\"" + visibleRows +
                          "\">\n");
            htmlout.print("<param NAME=\"implicitH\" VALUE=\"off\">\n");
            htmlout.print("<param NAME=\"navmode\" VALUE=\"" + "rot3d" +
                          "\">\n");
            htmlout.print("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            htmlout.print("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
            htmlout.print("<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");

            for (int i = 0; i < molCount; i++) {
                final String molfilename = numberID + "_conf" + i + ".mol";
                // Each cell parameter has the form |name|caption, with name and caption taken from
                // the same index.
                final String celltag = "|" + (String)cellNames.get(i) + "|" +
                                 (String)cellValues.get(i);
                htmlout.print("<param NAME=\"cell" + i + "\" VALUE=\"" +
                              celltag + "\">\n");

                String selection = (String)selections.get(i);
                if (selection != "") {
                    htmlout.print("<param NAME=\"selection" + i +
                                  "\" VALUE=\"" + selection + "\">\n");
                }

            }
            htmlout.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");

            htmlout.print("</applet></CENTER>\n");
            htmlout.print(
                    "<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            // Closing finishes the separate page; the button markup has already been written to
            // out.
            htmlout.close();
        }

        myList cellNames;
        myList selections;
        myList cellValues;
        int cellCount = 0;
        String buttonLabel = "";
        String caption = "";
    }

}
