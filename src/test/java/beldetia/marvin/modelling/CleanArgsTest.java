package beldetia.marvin.modelling;

import static org.junit.Assert.*;

import org.junit.Test;

public class CleanArgsTest {

    @Test
    public void nestedVerboseLevelReturnsToItsParent() {
        CleanArgs.verboseLevel = 1;
        try {
            CleanArgs.verbose("root");
            CleanArgs.verboseInc("level 1");
            CleanArgs.verbose("inside", "detail");
            CleanArgs.verboseDec("done");
            // the closed child is left: printing goes to the parent again
            CleanArgs.verbose("after");
            assertNotNull(CleanArgs.getVerbosePrinter("label"));
        } finally {
            CleanArgs.verboseLevel = 0;
            CleanArgs.verboseDec("end");
        }
        assertFalse(CleanArgs.doVerbose());
        assertNull(CleanArgs.getVerbosePrinter("label"));
    }
}
