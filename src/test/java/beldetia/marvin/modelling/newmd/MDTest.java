package beldetia.marvin.modelling.newmd;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MD command (J1) with each force field, and the temperature of the dynamics. */
public class MDTest {

    /** ethanol from Open Babel's --gen3d */
    static final String ETHANOL = "\n OpenBabel\n\n"
        + "  9  8  0  0  0  0  0  0  0  0999 V2000\n"
        + "    1.0621    0.0652   -0.0545 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.5764    0.0714   -0.0507 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    3.0581    0.6423    1.1569 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.6773   -0.3816   -0.9754 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.6701    1.0838    0.0335 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    0.6766   -0.4996    0.8008 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.9678    0.6495   -0.8934 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.9634   -0.9492   -0.1233 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.7185    1.5521    1.2071 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  1  4  1  0  0  0  0\n  1  5  1  0  0  0  0\n  1  6  1  0  0  0  0\n"
        + "  2  3  1  0  0  0  0\n  2  7  1  0  0  0  0\n  2  8  1  0  0  0  0\n  3  9  1  0  0  0  0\n"
        + "M  END\n$$$$\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The child runs on the same Java installation as the test.
     */
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    /** Ek of ethanol's 2 torsional degrees of freedom at 300 K (the bonds and angles are frozen), kcal/mol */
    private static final double EK = 1.987e-3 * 300;

    /**
     * Runs "MD ethanol.sdf -count 3 -T 300 -o out.sdf -ff ff" in a new JVM, checks the 4 records and returns the
     * first one's Energy: the start geometry's potential energy plus EK.
     */
    private double runCommand(String ff, String... jvmOptions) throws Exception {
        // EK = 1.987e-3 kcal/mol/K * 300 K = 0.596 kcal/mol, which is kT, or 2 * kT / 2 for the
        // two torsions.
        File in = tmp.newFile("ethanol.sdf");
        Files.write(in.toPath(), ETHANOL.getBytes(StandardCharsets.US_ASCII));
        File out = new File(tmp.getRoot(), "out.sdf");
        List<String> cmd = new ArrayList<String>();
        cmd.add(JAVA);
        cmd.addAll(Arrays.asList(jvmOptions));
        // The child gets the test's class path, so MD's main class and every force field load in
        // the new JVM. Any jvmOptions come before "-cp" and so apply to the child JVM.
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), MD.class.getName(),
            in.getPath(), "-count", "3", "-T", "300", "-o", out.getPath(), "-ff", ff));
        // Output and errors go to a file, so the child cannot block on a full, unread pipe.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
            .redirectOutput(new File(tmp.getRoot(), "log")).start();
        assertEquals(0, p.waitFor());
        String sdf = new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII);
        // Splitting on "$$$$" leaves one more piece than there are records, because a newline
        // follows the last separator.
        assertEquals(4, sdf.split("\\$\\$\\$\\$").length - 1);
        assertTrue(sdf.contains("MD Step 4"));
        // The value sits on the line after the <Energy> tag.
        Matcher e = Pattern.compile("<Energy>\\s*\\n(\\S+)").matcher(sdf);
        assertTrue(e.find());
        double first = Double.parseDouble(e.group(1));
        // One Energy field is expected per record, four in all.
        int n = 1;
        while (e.find()) {
            n++;
        }
        assertEquals(4, n);
        return first;
    }

    @Test(timeout = 60000)
    public void commandWithMMFF94() throws Exception {
        // Open Babel's obenergy -ff MMFF94 gives -1.3362 kcal/mol for the start geometry
        assertEquals(-1.3362 + EK, runCommand("mmff"), 0.01);
    }

    @Test(timeout = 60000)
    public void commandWithDreiding() throws Exception {
        Dreiding ff = new Dreiding();
        ff.init(new MolImporter(new ByteArrayInputStream(ETHANOL.getBytes(StandardCharsets.US_ASCII))).read());
        // The reference is the in-process Dreiding energy of the same start geometry plus EK.
        assertEquals(ff.getEnergy() + EK, runCommand("dreiding"), 0.05);
    }

    @Test(timeout = 60000)
    public void commandWithGaussianStandIn() throws Exception {
        // This is the directory or jar that holds the test class GaussianStandIn, used as the
        // class path of the command the child runs as Gaussian.
        String classes = new File(gaussian.GaussianStandIn.class.getProtectionDomain().getCodeSource().getLocation()
            .toURI()).getPath();
        // Only the exit code and the four records are checked here, not the energy.
        runCommand("gaussian", "-Dgaussian.command=" + JAVA + " -cp " + classes + " gaussian.GaussianStandIn");
    }

    /**
     * The bonds and angles are frozen: only ethanol's two torsions move, so the temperature is that of 2 degrees of
     * freedom, Ek = 2 * kT / 2.
     */
    @Test
    public void temperatureStaysNearTarget() throws Exception {
        Molecule m = new MolImporter(new ByteArrayInputStream(ETHANOL.getBytes(StandardCharsets.US_ASCII))).read();
        MDSettings settings = new MDSettings();
        settings.setTemperature(300);
        settings.setForceFieldType(MDSettings.FF_DREIDING);
        new MD(settings, m).setUserSettings(new UserSettings()); // the settings panel has no window
        MolecularDynamics dynamics = new MolecularDynamics(settings, m);
        // Every one of the 20 steps is checked, not just an average.
        for (int i = 0; i < 20; i++) {
            dynamics.NextStep();
            // A band of ±60 K around 300 K and ±0.12 kcal/mol around EK = 0.596.
            assertEquals(300, dynamics.getLastTemperature(), 60);
            assertEquals(EK, dynamics.getLastKineticEnergy(), 0.12);
        }
    }
}
