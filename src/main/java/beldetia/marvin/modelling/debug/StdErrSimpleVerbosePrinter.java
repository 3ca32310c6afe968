/*
 * Prints messages to standard error, prefixed with a label and level, when the level does not
 * exceed a maximum fixed at construction; levels must be positive.
 */
package beldetia.marvin.modelling.debug;

public class StdErrSimpleVerbosePrinter implements SimpleVerbosePrinter {
    
    private final String  label;
    
    private final int maxLevel;
    
    
    
    /**
     * A null label becomes empty and a negative maxLevel becomes 0; with 0 nothing prints, since
     * every valid level is at least 1.
     */
    public StdErrSimpleVerbosePrinter(int     maxLevel
                                       , String label
                                       ) {
        
        if ( label == null ) {
            this.label = "";
        }
        else {
            this.label = label;
        }
        
        if ( maxLevel < 0 ) {
            this.maxLevel = 0;
        }
        else {
            this.maxLevel = maxLevel;
        }
        
        
    }
    
    
        
    public boolean isVerbosityLevelEnabled(int verbosityLevel ) throws IllegalArgumentException {
        
        if ( verbosityLevel <= 0 ) {
            throw new IllegalArgumentException("Negative or zero level " + verbosityLevel + " is invalid.");
        }
        
        
        return ( maxLevel >= verbosityLevel );
        
    }
    
    
    public int getMaxEnabledLevel() { return maxLevel; }
    
    public void print(int verbosityLevel, String message) throws IllegalArgumentException {
        
        if ( verbosityLevel <= 0 ) {
            throw new IllegalArgumentException("Negative or zero level " + verbosityLevel + " is invalid.");
        }
        
        // Levels above the maximum are dropped silently, but only after the level has been
        // validated.
        if ( verbosityLevel > maxLevel ) { return; }
            
        
        // Example: label mod, level 2 and message done print the line [mod:2] done.
        System.err.print('[');
        System.err.print(label);
        System.err.print(':');
        System.err.print(verbosityLevel);
        System.err.print("] ");
        System.err.println(message);
        
    }
    
    
}
