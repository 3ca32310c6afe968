package beldetia.marvin.modelling.newmd;

import java.io.PrintStream;

/**
 * This class is a help tool for developing/debugging. It contains some simple
 * constants for debugging and the stream debug output is printed to.
 */
public class Debug {
  /**
   * The flags are distinct powers of two. They can be OR-ed into debuglevel and tested with a
   * bitwise AND.
   */
  public static final int DEBUG_INPUT_DATA = 1;
  public static final int DEBUG_OUTPUT_DATA = 2;
  public static final int DEBUG_INTERMEDIATE_DATA = 4;
  public static final int DEBUG_ARGUMENTS = 8;

  public static final int DEBUG_CALL=16;

  public static int debuglevel = 0;

  public static PrintStream debugstream = System.err;
}
