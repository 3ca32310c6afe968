package beldetia.marvin.modelling.util;

/**
 * Mutable int holder (e.g. a loop counter read by anonymous classes).
 */
public class IntegerBuffer {
    public int v;
}
