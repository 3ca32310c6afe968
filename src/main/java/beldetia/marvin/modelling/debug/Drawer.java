package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

/**
 * <p><font size=-1 face='arial,sans-serif'>Draws geometric or other objects
 * whose coordinates can be attained by (real or fake) 3D coordinates. The
 * drawing is built as an MDocument structure and placed in an applet.</font></p>
 */
public class Drawer {

    private StringBuffer xml = new StringBuffer(1000);
    private boolean closed = false;
    private int idCounter;

    /**
     * <p><font size=-1 face='arial,sans-serif'>Constructs a new Drawer.</font>
     * </p>
     */
    public Drawer() {
        xml.append("<?xml version=\"1.0\" ?><cml><MDocument>\n");
        // Ids start at 1 and each added object uses one id, written with an "o" prefix.
        idCounter = 1;
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Adds a line between the two
     * given points.</font></p>
     * @param a Coordinates of the start point.
     * @param b Coordinates of the end point.
     */
    public void addLine(final double[] a, final double[] b) {
        xml.append("    <MPolyline id=\"o" + (idCounter++) + "\">\n");
        appendPoint(a);
        appendPoint(b);
        xml.append("    </MPolyline>\n");
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Adds each point in the given
     * 2D array of points.</font></p>
     * @param points The points to be added.
     */
    public void addPoints(final double[][] points) {
        for (int i = 0; i < points.length; i++) {
            addPoint(points[i]);
        }
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Draws a point at the given
     * coordinates.</font></p>
     * @param p Coordinates of the point.
     */
    public void addPoint(double[] p) {
        // A point is drawn as a polyline whose two ends are the same coordinates.
        xml.append("    <MPolyline id=\"o" + (idCounter++) + "\">\n");
        appendPoint(p);
        appendPoint(p);
        xml.append("    </MPolyline>\n");
    }


    /**
     * <p><font size=-1 face='arial,sans-serif'>Adds a cross at the given
     * coordinates, extending on the three axes.</font></p>
     * @param x Center of the cross.
     * @param extent Extent of the cross in each direction.
     */
    private void appendCross(final double[] x, final double extent) {
        double[] upper;
        double[] lower;
        for (int i = 0; i < 3; i++) {
            upper = U.clone(x);
            lower = U.clone(x);
            upper[i] += extent;
            lower[i] -= extent;
            addLine(upper, lower);
        }
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Draws a small cross at the
     * given point.</font></p>
     * @param point Coordinates of the center of the cross.
     */
    public void addSmallCross(double point[]) {
        appendCross(point, 0.2);
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Appends a given point to the
     * XML.</font></p>
     * @param p Coordinates of the point.
     */
    private void appendPoint(final double[] p) {
        // p needs at least three entries. Any entries after the third are ignored.
        xml.append("        <MPoint x=\"" + p[0] + "\" y=\"" + p[1] + "\" z=\"" +
                   p[2] + "\" />\n");
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Appends four points in a
     * rectangle pattern to the XML. The rectangle would contain the given
     * point at the center, but the coordinates can be adjusted.</font></p>
     * @param point Coordinates of the center of the rectangle.
     * @param extent Extent of the rectangle in all directions.
     * @param xoff Offset applied along the first coordinate, in units of extent.
     * @param yoff Offset applied along the second coordinate, in units of extent.
     * @param coor1 Index of the first coordinate of the rectangle plane.
     * @param coor2 Index of the second coordinate of the rectangle plane.
     */
    private void appendRectanglePoints(final double[] point, final double extent,
                                       final double xoff, final double yoff,
                                       final int coor1, final int coor2) {
        // Visits the corners (-1,-1), (1,-1), (1,1), (-1,1) in that order, then breaks, so exactly
        // four points are appended. The second coordinate is subtracted, so with extent 0.1 and no
        // offsets the first corner is at x - 0.1, y + 0.1.
        double[] x;
        int coor10 = -1;
        int coor20 = -1;
        do {
            x = U.clone(point);
            x[coor1] += (coor10 + xoff) * extent;
            x[coor2] -= (coor20 + yoff) * extent;
            appendPoint(x);
            if (coor10 == -1 && coor20 == -1) {
                coor10 = 1;
                coor20 = -1;
            } else if (coor10 == 1 && coor20 == -1) {
                coor10 = 1;
                coor20 = 1;
            } else if (coor10 == 1 && coor20 == 1) {
                coor10 = -1;
                coor20 = 1;
            } else {
                break;
            }
        } while (true);
    }

    public void addPointSmallr(double[] point) {
        xml.append("    <MRectangle id=\"o" + (idCounter++) + "\">\n");
        // This rectangle lies in the plane of coordinates 0 and 1 with half-width 0.1.
        // addPointMedr and addPointBigR use coordinates 0 and 2 with half-widths 0.2 and 0.4.
        appendRectanglePoints(point, 0.1, 0, 0, 0, 1);
        xml.append("    </MRectangle>\n");
    }

    /**
     * <p><font size=-1 face='arial,sans-serif'>Appends a textbox to the
     * XML.</font></p>
     * @param text The text to display.
     * @param point Determines the position of the textbox.
     * @param coor1 First coordinate of the offset.
     * @param coor2 Second coordinate of the offset.
     */
    private void appendTextBox(String text, double[] point, int coor1, int coor2) {
        xml.append("    <MTextBox id=\"" + (idCounter++) +
                   "\" toption=\"NOROT\" fontScale=\"5.0\">\n");
        xml.append("        <Field name=\"text\">" + text + "</Field>\n");
        // An extent of 2.0 with offsets of 1 gives a 4 by 4 box with one corner at the point. It
        // extends +4 along coor1 and -4 along coor2.
        appendRectanglePoints(point, 2.0, 1, 1, coor1, coor2);
        xml.append("    </MTextBox>\n");
    }

    public void addPointMedr(double[] point, String text) {
        xml.append("    <MRectangle id=\"o" + (idCounter++) + "\">\n");
        appendRectanglePoints(point, 0.2, 0, 0, 0, 2);
        xml.append("    </MRectangle>\n");
        if (text != null) {
            appendTextBox(text, point, 0, 1);
        }
    }

    public void addPointBigR(double[] point, String text) {
        xml.append("    <MRectangle id=\"o" + (idCounter++) + "\">\n");
        appendRectanglePoints(point, 0.4, 0, 0, 0, 2);
        xml.append("    </MRectangle>\n");
        if (text != null) {
            appendTextBox(text, point, 0, 1);
        }
    }

    public void addVector(double scale, final double[] a, final double[] offset,
                          final String text) {
        addArrow(offset, V.plus(offset, V.dot(scale, a)),
                 text);
    }

    public void addArrow(final double[] offset, final double[] point,
                         final String text) {
        // headLength and headWidth make this polyline display as an arrow from offset to point.
        xml.append("    <MPolyline id=\"o" + (idCounter++) +
                   "\" headLength=\"0.8\" headWidth=\"0.5\">\n");
        appendPoint(offset);
        appendPoint(point);
        xml.append("    </MPolyline>\n");
        if (text != null) {
            appendTextBox(text, point, 0, 1);
        }
    }

    private void closeDocument() {
        if (closed) {
            return; // To be able to call it several times without a real effect.
        }
        closed = true;
        xml.append("</MDocument></cml>\n");
    }

    public void placeApplet(debugPrintout out, final String text) {
        closeDocument();
        // The document must be closed before it is stored, so the stored file holds well-formed
        // XML.
        String mrvFile = Printouts.storeStructure(this.toString(), null, ".mrv");
        Printouts.placeApplet(new String[] {mrvFile}, "msg", null, null, null, 1,
                              text, out);
    }

    @Override
    public String toString() {
        if (!closed) {
            closeDocument();
        }
        return xml.toString();
    }


}
