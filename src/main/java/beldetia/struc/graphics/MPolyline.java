package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.awt.Color;

/**
 * A two-point line that may carry arrow heads (plain data holder for a drawing).
 */
public class MPolyline {
    private final MPoint[] points;
    private final Color lineColor;
    private final Color fillColor;
    private boolean arrow;
    private final double[] arrowLength = new double[2];
    private final double[] arrowWidth = new double[2];

    public MPolyline(MPoint p0, MPoint p1, Color lineColor, Color fillColor) {
        this.points = new MPoint[] {p0, p1};
        this.lineColor = lineColor;
        this.fillColor = fillColor;
    }

    public void setArrow(boolean arrow) {
        this.arrow = arrow;
    }

    /** Sets the length of the arrow head at point pointIdx (0 or 1). */
    public void setArrowLength(int pointIdx, double length) {
        arrowLength[pointIdx] = length;
    }

    /** Sets the width of the arrow head at point pointIdx (0 or 1). */
    public void setArrowWidth(int pointIdx, double width) {
        arrowWidth[pointIdx] = width;
    }
}
