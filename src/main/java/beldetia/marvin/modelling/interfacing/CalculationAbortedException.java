/*
 * Checked exception with no message for a cancelled calculation; InvokeFAFBuildCalculation throws
 * it on cleaner result code 3.
 */
package beldetia.marvin.modelling.interfacing;

public class CalculationAbortedException extends Exception {
    public CalculationAbortedException ()  { super(); }
}
