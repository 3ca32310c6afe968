/*
 * Each display test starts the player through its main method on a separate thread and then finds
 * its window by polling Frame.getFrames until the window is shown and has a stream iterator.
 * Buttons are clicked on the Swing event thread, and the test polls in 20 ms steps until the
 * expected state appears. The test ends by choosing the last item of the first menu and joining
 * the main thread. user.home points at a temporary folder during each test, so settings the player
 * saves stay out of the real home.
 */
package beldetia.marvin.modelling.gui;

import static org.junit.Assert.*;

import beldetia.struc.Molecule;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the player as its command line does, on live MD of ethanol, and presses its Step and Play buttons; on a
 * file of several molecules, with the source "File", presses Next.
 * It needs a display (run under xvfb-run); without one it is skipped.
 */
public class MViewPlayerTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private String userHome;

    @Before
    public void keepUserSettingsAside() {
        // The assumption runs before user.home is changed, so a skipped test leaves the property
        // untouched and userHome stays null.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void restoreUserHome() {
        // A null userHome means setup was skipped, so there is nothing to restore.
        if (userHome != null) {
            System.setProperty("user.home", userHome);
        }
    }

    @Test(timeout = 120000)
    public void stepAndPlayShowMdFrames() throws Exception {
        String file = resource("ethanol.sdf");
        // main runs on its own thread so this one can drive the window; exit joins it after File /
        // Exit.
        Thread main = new Thread(() -> MViewPlayer.main(new String[] {file, "-ff", "cxn"}));
        MViewPlayer player = start(main);
        Molecule shown = player.getViewPane().getDocuments()[0].getAllMolecules()[0];
        double[] start = coordinates(shown);
        // Baseline frame count, so that later counts can be checked relative to it.
        int frames = player.moleculeCount;

        press(player.getViewPane().getVisibleButtonB(2)); // Step
        // Loops until both the count has risen and the atoms have moved, because the two updates
        // may be seen in either order.
        while (player.moleculeCount == frames || Arrays.equals(start, coordinates(shown))) {
            Thread.sleep(20);
        }
        assertEquals(frames + 1, player.moleculeCount);
        double[] stepped = coordinates(shown);
        AbstractButton play = player.getViewPane().getVisibleButtonB(1);
        // The Play button's label reads "Play" again once the single step has finished and the run
        // is paused.
        while (!play.getText().equals("Play")) {
            Thread.sleep(20);
        }
        // If no more frames arrive within 300 ms, stepping advanced exactly one frame.
        Thread.sleep(300);
        assertEquals("paused after one step", frames + 1, player.moleculeCount);

        press(play);
        // With a baseline of 1, this waits until the count reaches 11.
        while (player.moleculeCount < frames + 10) {
            Thread.sleep(20);
        }
        assertFalse(Arrays.equals(stepped, coordinates(shown)));

        exit(player, main);
        // The player writes its settings on exit into the redirected home.
        assertTrue(new File(home.getRoot(), ".beldetia/settings.properties").isFile());
    }

    @Test(timeout = 120000)
    public void nextShowsTheNextMoleculeOfTheFile() throws Exception {
        String file = resource("../struc/s3d-targets.sdf");
        Thread main = new Thread(() -> MViewPlayer.main(new String[] {file}));
        MViewPlayer player = start(main);
        // Each Next is expected to show the following molecule of the file, in this order.
        for (String next : new String[] {"benzyl-alcohol", "ethanol"}) {
            press(player.getViewPane().getVisibleButtonB(0)); // Next, with the live MD of the molecule shown
            while (!next.equals(player.getViewPane().getDocuments()[0].getAllMolecules()[0].getName())) {
                Thread.sleep(20);
            }
        }
        exit(player, main);
    }

    @Test(timeout = 120000)
    public void aMoleculeThatMdRefusesIsStillShown() throws Exception {
        File file = home.newFile("argon.sdf");
        Files.write(file.toPath(), ("argon\n\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 Ar  0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n$$$$\n").getBytes());
        // Built directly, with no main thread, so dispose alone closes it.
        MViewPlayer player = new MViewPlayer(new String[] {file.getPath()}); // MD refuses a single atom
        assertEquals("argon", player.getViewPane().getDocuments()[0].getAllMolecules()[0].getName());
        player.dispose();
    }

    private String resource(String name) throws Exception {
        return new File(getClass().getResource(name).toURI()).getPath();
    }

    private static MViewPlayer start(Thread main) throws Exception {
        main.start();
        MViewPlayer player = null;
        // The loop keeps the last displayable player frame found.
        while (player == null || !player.isVisible() || player.getStreamIterator() == null) {
            Thread.sleep(20);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof MViewPlayer && f.isDisplayable()) {
                    player = (MViewPlayer) f;
                }
            }
        }
        return player;
    }

    private static void exit(MViewPlayer player, Thread main) throws Exception {
        JMenu menu = player.getJMenuBar().getMenu(0);
        press(menu.getItem(menu.getItemCount() - 1)); // File / Exit
        main.join();
    }

    private static void press(AbstractButton b) throws Exception {
        // invokeAndWait returns only after the click handler has run on the event thread.
        SwingUtilities.invokeAndWait(b::doClick);
    }

    private static double[] coordinates(Molecule m) {
        // Three values per atom in x, y, z order, so two atoms give length 6.
        double[] c = new double[3 * m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            c[3 * i] = m.getAtom(i).getX();
            c[3 * i + 1] = m.getAtom(i).getY();
            c[3 * i + 2] = m.getAtom(i).getZ();
        }
        return c;
    }
}
