/*
 * Contract for a printer that prints messages only at levels up to an enabled maximum.
 */
package beldetia.marvin.modelling.debug;

public interface SimpleVerbosePrinter {
    
    
    public boolean isVerbosityLevelEnabled(int verbosityLevel ) throws IllegalArgumentException;
    
    public int getMaxEnabledLevel();
    
    
    public void print(int verbosityLevel, String message) throws IllegalArgumentException;
    
    
}
