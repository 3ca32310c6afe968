package beldetia.marvin.modelling.linalg.internals;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/** The InternalCoordinateTools command on a 2D SDF: each molecule is cleaned to 3D, then its B-matrix checked. */
public class InternalCoordinateToolsTest {

    @Test
    public void commandCleansEach2DMoleculeAndFindsTheBMatrixRight() throws Exception {
        String sdf = new File(getClass().getResource("ict-2d.sdf").toURI()).getPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // Both streams are swapped so the command output can be read back, and they are restored
        // in finally even when main throws, so later tests still print.
        PrintStream sysOut = System.out, sysErr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            InternalCoordinateTools.main(new String[] {sdf});
        } finally {
            System.setOut(sysOut);
            System.setErr(sysErr);
        }
        String log = err.toString();
        // Reaching molecule #3 shows the run did not stop early.
        assertTrue(log, log.contains("Processing molecule #3"));
        // Exceptions that are only logged, not thrown, must still fail the test.
        assertFalse(log, log.contains("Exception"));
        // the molecules whose B-matrix rows disagree are printed: none
        assertEquals("", out.toString().trim());
    }
}
