/*
 * Shows a sequence of molecular structures in a Swing window and animates their coordinates,
 * taking frames from a molecule Iterator and from a StructureStream, such as the molecular
 * dynamics source built in the String[] constructor. A worker thread running run() pulls molecules
 * or coordinate sets. setMolecule, setCoordinates and updateMoleculeCoordinates copy them into
 * shared fields and post "newMol" or "redraw" events to actionQueue, which run() hands to an
 * ActionPerformedQueue on its own thread. Playback is coordinated through boolean flags (pause,
 * settingMolecule, waitingForNext, stepRequested, oneStepAllowed, cancelled) that are polled in
 * short sleep loops, and many of those loops also end once the player is cancelled. A constructor
 * builds the UI first, and run() must then be started on a separate thread, as main does.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The frame itself listens to its menu items, buttons and window, and its run() drives playback.
 */
public class MViewPlayer extends JFrame implements ActionListener, WindowListener, Runnable {
    private static final long serialVersionUID = 5339553544193745058L;
    Molecule currentMolecule = null;
    /**
     * Graph invariants of currentMolecule, cached per atom count and compared with newGrinv to
     * tell a coordinate update from a change of structure.
     */
    private int[] currentGrinv = null;
    private int[] newGrinv = null;
    /**
     * Molecule that setMolecule has asked to display; setMolecule polls until currentMolecule
     * matches it.
     */
    protected Molecule newMol = null;
    /**
     * Molecule source; the String[] constructor puts a cyclic MoleculeLoader here, and run() takes
     * hasNext and next under its monitor.
     */
    protected Iterator molIterator = null;
    /**
     * Coordinate source for the current structure; when it runs dry, run() reseeds it with a clone
     * of currentMolecule.
     */
    protected StructureStream streamIterator = null;

    MViewPane viewPane;
    protected UserSettings viewPlayerSettings = null;
    private boolean showSettings = false;

    /**
     * Frame counter: raised for a supplied first molecule in buildUI and on each advanceFrame, and
     * shown as the pane's label.
     */
    int moleculeCount = 0;
    protected MolPanel mP = null;

    private boolean cancelled = false;
    /**
     * Grant of a single frame while paused; advanceFrame consumes it.
     */
    private boolean oneStepAllowed = false;
    private boolean pause = false;
    /**
     * One x, y, z row per atom, sized from the atom count at construction and overwritten in place
     * by setCoordinates and updateMoleculeCoordinates.
     */
    double[][] coordinates = null;
    private boolean actionLocked = false;
    /**
     * Set when the next molecule from molIterator should replace the current one instead of only
     * moving its atoms; run() reads it to choose between setMolecule and
     * updateMoleculeCoordinates.
     */
    private boolean waitingForNext = false;
    /**
     * True while setMolecule, or a SetMoleculeThred waiting for a step, owns the display; frames
     * are dropped and run() idles meanwhile.
     */
    private boolean settingMolecule = false;
    /**
     * Raised by run() while it is blocked on pause or on a molecule change, which tells
     * SetMoleculeThred that the worker is idle.
     */
    private boolean stepRequested = false;

    /**
     * Every event passed to actionPerformed is appended here under this vector's monitor.
     */
    protected Vector actionQueue = null;
    /**
     * Time of the last drawn frame in milliseconds, shared by throttleFrame, shouldSkipFrame and
     * waitForNextDelay.
     */
    private long lastFrameTime = 0;
    /**
     * Calls to shouldSkipFrame since the last frame that was drawn.
     */
    private int skippedFrames = 0;
    protected File workingDirectory = null;
    private boolean addFileEnabled = false;

    protected Vector fileNames = new Vector();
    /**
     * Registered sources, parallel to sourceIteratorNames; index 0 holds a null entry named "File"
     * when the player reads from molIterator.
     */
    protected Vector sourceIteratorVector = null;
    protected Vector sourceIteratorNames = null;
    protected MViewPSettings settings = null;

    /**
     * Force field name from the -ff option; "cxn", in any case, selects DREIDING for the molecular
     * dynamics source.
     */
    private static String ffName = null;

    public final double DEFAULT_FPS = 20.0;
    public final int DEFAULT_DUMMYCYCLES = 0;
    public final boolean DEFAULT_AUTOPLAY = false;
    public final double DEFAULT_NEXTDELAY = 1.0;

    /**
     * buildUI replaces these with saved user settings when present.
     */
    private double fps = DEFAULT_FPS;
    private int dummyCycles = DEFAULT_DUMMYCYCLES;
    boolean autoPlay = DEFAULT_AUTOPLAY;
    /**
     * Seconds a new molecule stays on screen in autoplay before the next one is taken.
     */
    private double nextDelay = DEFAULT_NEXTDELAY;
    /**
     * When not null, isCancelled copies this object's state into cancelled.
     */
    private Canceller canceller = null;

    protected String labelString = null;

    /**
     * Shows the first molecule from the iterator and keeps the iterator for run(); an iterator
     * with no elements is rejected with UnsupportedOperationException before any window is built.
     */
    public MViewPlayer(Iterator molIterator) {
        super();
        if (molIterator.hasNext()) {
            this.molIterator = molIterator;
            this.currentMolecule = (Molecule) molIterator.next();
            buildUI();
            coordinates = new double[currentMolecule.getAtomCount()][3];
        } else {
            throw new UnsupportedOperationException("Molecule iterator is empty...");
        }
    }

    /**
     * Loads molecules from the arguments in cyclic mode, enables the Add file menu and, if the
     * first molecule has atoms, registers a molecular dynamics stream that starts from it. An
     * MDException is printed and the player continues with the file source alone.
     */
    public MViewPlayer(String[] args) {
        super();
        MoleculeLoader loader = new MoleculeLoader(this, args);
        loader.setCyclicMode(true);
        this.molIterator = loader;
        if (molIterator.hasNext()) {
            this.currentMolecule = (Molecule) molIterator.next();
            // Must be set before buildUI, which adds the "Add file" item only when this flag is
            // true.
            addFileEnabled = true;
            buildUI();
            coordinates = new double[currentMolecule.getAtomCount()][3];
            if ((currentMolecule != null) && !currentMolecule.isEmpty()) {
                MD md = null;
                MDSettings settings = new MDSettings();
                // ffName is static and set by main before this constructor runs.
                if (ffName != null && ffName.equalsIgnoreCase("cxn")) {
					settings.setForceFieldType(MDSettings.FF_DREIDING);
                }
                try {
                    md = new MD(settings, currentMolecule);
                    md.setUserSettings(settings);
                    this.registerStructureStream(md, "Molecular dynamics");
                } catch (MDException e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new UnsupportedOperationException("Molecule iterator is empty...");
        }
    }

    /**
     * Displays one given molecule with no iterator source.
     */
    public MViewPlayer(Molecule mol) {
        super();
        currentMolecule = mol;
        buildUI();
        // currentMolecule is read back from the pane's first document, so later updates refer to
        // the molecule the pane holds; the buffer size below still comes from the argument's atom
        // count.
        currentMolecule = viewPane.getDocuments()[0].getAllMolecules()[0];
        coordinates = new double[mol.getAtomCount()][3];
    }

    /**
     * Starts with an empty molecule in the pane and registers a molecular dynamics stream built
     * from currentMolecule, which is still null at this point.
     */
    public MViewPlayer() {
        super();
        addFileEnabled = true;
        buildUI();
        try {
            registerStructureStream(new MD(currentMolecule), "Molecular dynamics");
        } catch (MDException mde) {
            mde.printStackTrace();
        }
    }

    /**
     * Registers the given stream and its name. uses the source selection menu on the
     * settings plane. Throws NullPointerEception if source or name is null.
     */
    public void registerStructureStream(StructureStream source, String name) {
        // sourceIteratorVector is created at the end of buildUI, so this works only after the UI
        // is built; the settings window is notified only if run() has already created it.
        if (source != null && name != null) {
            sourceIteratorVector.addElement(source);
            sourceIteratorNames.addElement(name);
            if (settings != null) {
                settings.sourceSelectionChanged();
            }
        } else {
            throw new NullPointerException("Cannot register null structure stream or name.");
        }
    }

    /**
     * Builds the menu and view pane and shows the first molecule. It then loads autoplay, next
     * delay, working directory, frame rate, dummy cycles, settings visibility and window bounds
     * from the pane's user settings, each with a fallback. Order matters: configureViewPane must
     * run before doAction touches the buttons, and viewPlayerSettings must be assigned before
     * setNextDelay, setFps and setDummyCycles, which write through it.
     */
    private void buildUI() {
        this.setTitle("MViewPlayer");
        getContentPane().setLayout(new GridLayout(1, 1));
        viewPane = new MViewPane();
        getContentPane().add(viewPane);

        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);

        JMenuItem m;

        JMenu menu = new JMenu("File");
        menubar.add(menu);
        if (addFileEnabled) {
            menu.add(m = new JMenuItem("Add file"));
            m.setActionCommand("open");
            m.addActionListener(this);
        }

        menu.add(m = new JMenuItem("Exit"));
        m.setActionCommand("exit");
        m.addActionListener(this);

        this.addWindowListener(this);
        configureViewPane();
        // An empty Molecule keeps the pane filled when none was supplied; only a real first
        // molecule counts as frame one.
        if (currentMolecule == null) {
        	viewPane.setM(0, new Molecule[] {new Molecule()});
        } else {
        	this.moleculeCount++;
        	viewPane.setM(0, new Molecule[] {currentMolecule});
        }
        viewPane.setL(0, Integer.toString(this.moleculeCount));
        this.lastFrameTime = System.currentTimeMillis();
        viewPlayerSettings = viewPane.getUserSettings();
        System.err.println("User settings loaded successfully...");
        String tmp = viewPlayerSettings.getProperty("viewPlayerAutoPlay");
        if (tmp != null) {
            setAutoPlay(Boolean.valueOf(tmp).booleanValue());
        } else {
        	setAutoPlay(DEFAULT_AUTOPLAY);
        }
        // The play/pause button's starting state follows the saved autoplay flag.
        if (isAutoPlay())
            doAction("Play");
        else
            doAction("Pause");
        tmp = viewPlayerSettings.getProperty("viewPlayerNextDelay");
        // A stored value that is not a number makes the parse throw NumberFormatException, which
        // aborts construction; the integer settings below behave the same way.
        if (tmp != null)
        	setNextDelay(Double.parseDouble(tmp));
        tmp = viewPlayerSettings.getProperty("viewLoadWorkingDir");
        if (tmp != null)
        	setWorkingDirectory(tmp);
        tmp = viewPlayerSettings.getProperty("viewPlayerFPS");
        if (tmp != null) {
        	setFps(Double.parseDouble(tmp));
        } else {
        	setFps(DEFAULT_FPS);
        }
        tmp = viewPlayerSettings.getProperty("viewPlayerDummyCycles");
        if (tmp != null) {
        	setDummyCycles(Integer.parseInt(tmp));
        } else {
        	setDummyCycles(DEFAULT_DUMMYCYCLES);
        }
        tmp = viewPlayerSettings.getProperty("viewPlayerShowSettings");
        if (tmp != null) {
            setShowSettings(Boolean.valueOf(tmp).booleanValue());
        }
        // Without saved bounds the window is 600 by 600 at the screen origin.
        int windowX = 0;
        int windowY = 0;
        int windowWidth = 600;
        int windowHeight = 600;
        tmp = viewPlayerSettings.getProperty("viewPlayerWindowX");
        if (tmp != null)
            windowX = Integer.parseInt(tmp);
        tmp = viewPlayerSettings.getProperty("viewPlayerWindowY");
        if (tmp != null)
            windowY = Integer.parseInt(tmp);
        tmp = viewPlayerSettings.getProperty("viewPlayerWindowWidth");
        if (tmp != null)
            windowWidth = Integer.parseInt(tmp);
        tmp = viewPlayerSettings.getProperty("viewPlayerWindowHeight");
        if (tmp != null)
            windowHeight = Integer.parseInt(tmp);
        setBounds(windowX, windowY, windowWidth, windowHeight);
        sourceIteratorVector = new Vector();
        sourceIteratorNames = new Vector();
        // Index 0 is reserved for the iterator as a null stream named "File"; windowClosing skips
        // null entries.
        if (molIterator != null) {
            sourceIteratorVector.insertElementAt(null, 0);
            sourceIteratorNames.insertElementAt("File", 0);
        }
    }

    /**
     * Configures the view pane from a property text describing one cell with the molecule and four
     * buttons, whose cell entries list Next, Pause, Step and Settings. Visible buttons 0 to 3 are
     * enabled and report to this frame, as does the MolPanel; doAction clicks button 0 for Next
     * and button 1 for play and pause. actionQueue is created here, so no event may be posted
     * before this runs.
     */
    private void configureViewPane() {
        int fileNumber = 1;
        StringBuffer helpHTMLBuffer = new StringBuffer();
        helpHTMLBuffer.append("#\n" +
                "# MarvinView properties\n" +
                "#\n" +
                "rows=" + fileNumber + "\n" +
                "cols=" + 1 + "\n" +
                "visibleRows=" + 1 + "\n" +
                "rows=" + fileNumber + "\n" +
                "cols=" + 1 + "\n" +
                "layout0=:2:3:M:1:0:1:4:c:b:1:1:B:2:0:1:1:s:h:0:1:B:2:1:1:1:s:h:0:1:B:2:2:1:1:s:h:0:1:B:2:3:1:1:s:h:0:1:L:0:0:1:4:c:n:0:1\n" +
                "param0=:M:600:600:B:14:Next::B:14:PlayPause::B:14:Step::B:14:Settings::L:18b\n" +
                "cell0=||Next|%a|next|Pause|%P|pause|Step|%a|step|Settings|%a|settings\n" +
                "\n");
        helpHTMLBuffer.append("#\n");
        helpHTMLBuffer.append("# MarvinSketch properties also have to be specified here for the sketcher\n");
        helpHTMLBuffer.append("# windows that are launched from the viewer (using Edit/Structure).\n");
        helpHTMLBuffer.append("#\n");
        helpHTMLBuffer.append("extrabonds=arom,wedge\n");
        viewPane.setParams(helpHTMLBuffer.toString());
        mP = viewPane.getMolPanel();
        mP.addActionListener(this);
        mP.setEnabled(true);
        actionQueue = new Vector();
        AbstractButton b;

        b = viewPane.getVisibleButtonB(0);
        b.setEnabled(true);
        b.addActionListener(this);
        b = viewPane.getVisibleButtonB(1);
        b.setEnabled(true);
        b.addActionListener(this);
        b = viewPane.getVisibleButtonB(2);
        b.setEnabled(true);
        b.addActionListener(this);
        b = viewPane.getVisibleButtonB(3);
        b.setEnabled(true);
        b.addActionListener(this);

        viewPane.setBorderWidth(1);
        viewPane.setEditable(0);
        viewPane.setBackground(new Color(0xCCCCCC));
        viewPane.setMolbg(new Color(0xFFFFFF));
    }

    /**
     * Sleeps just long enough that consecutive frames are about 1000/fps milliseconds apart, then
     * stamps lastFrameTime. At 20 fps the delay is 50 ms, so if 30 ms have passed since the last
     * frame it sleeps 20 ms. The division is done in double, so 30 fps gives 33.33, rounded to 33
     * ms.
     */
    void throttleFrame() {
    	long frameDelay = Math.round(1000 / this.fps);
    	long currentTime = System.currentTimeMillis();
    	if((currentTime - this.lastFrameTime) < frameDelay) {
    		try {
				Thread.sleep(this.lastFrameTime + frameDelay - currentTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Holds a newly shown molecule for up to nextDelay seconds from lastFrameTime, polling every
     * millisecond, and ends early once waitingForNext becomes true; the default 1.0 gives at most
     * 1000 ms.
     */
    private void waitForNextDelay() {
        long nextMolecDelay = Math.round(1000*nextDelay);
        while (!isWaitingForNextMolecule()) {
            long currentTime = System.currentTimeMillis();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ((currentTime - this.lastFrameTime) >= nextMolecDelay)
                break;
        }
        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Decides whether the current frame is dropped. While a molecule is being set, every frame is
     * dropped and the counter restarts. Otherwise a frame is drawn once more than dummyCycles
     * calls have been counted or a full frame interval has passed. With dummyCycles 2 at 20 fps,
     * calls one and two are dropped unless 50 ms have elapsed, and the third is drawn; the default
     * 0 draws every frame, and a negative value leaves only the time test.
     */
    private boolean shouldSkipFrame() {
        if (isSettingMolecule()) {
            skippedFrames = 0;
            return true;
        } else {
            skippedFrames++;
            long frameDelay = Math.round(1000 / this.fps);
            if ((dummyCycles >= 0 && skippedFrames > dummyCycles) || (System.currentTimeMillis() - this.lastFrameTime) >= frameDelay) {
            	skippedFrames = 0;
                return false;
            } else {
                return true;
            }
        }
    }

    public MViewPane getViewPane() {
        return this.viewPane;
    }

    /**
     * Runnable that drives a molecule change from its own thread. Given a molecule, it marks the
     * player as waiting and shows the molecule through setMolecule. Without one, when neither
     * autoplay nor another change is active, it holds settingMolecule until run() raises
     * stepRequested, then requests the next molecule and grants one step so a single frame passes.
     * In the remaining case it only raises waitingForNext.
     */
    class SetMoleculeThred implements Runnable {
    	Molecule mol = null;

    	public SetMoleculeThred(Molecule mol) {
    		this.mol = mol;
    	}
    	public SetMoleculeThred() {
    	}

        public void run() {
            // Pausing first makes run() idle between frames, where it raises stepRequested.
            setPause(true);
            if (mol != null) {
                setWaitingForNextMolecule(true);
                // waitingForNext is already true here, so setMolecule's wait for it passes at
                // once.
                setMolecule(mol);
            } else {
                if (!isSettingMolecule() && !isAutoPlay()) {
                    setSettingMolecule(true);
                    while (!isStepRequested()) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    setSettingMolecule(false);
                    setWaitingForNextMolecule(true);
                    setOneStepAllowed(true);
                } else {
                    setWaitingForNextMolecule(true);
                }
            }
        }
    }

    /**
     * Replaces the displayed molecule with m and blocks until the display has switched. It marks
     * settingMolecule, advances a frame, pauses, and waits for waitingForNext or autoplay. It then
     * posts "newMol" with mP as source and polls until currentMolecule equals newMol by
     * MoleculeLoader.sameMolecules. Afterwards it restores play or pause from the autoplay flag
     * and, in autoplay, holds the molecule for nextDelay. A call made during another change
     * throws; cancellation returns early with settingMolecule still set.
     */
    public void setMolecule(Molecule m) {
        System.err.println("Enter setMolecule.");
        if (settingMolecule) {
            throw new UnsupportedOperationException("Unsynchronized calls to setMolecule...");
        } else {
            while (settingMolecule && !isCancelled()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (isCancelled())
                return;
            
            // Set first so that concurrent setCoordinates and updateMoleculeCoordinates calls drop
            // their frames and run() idles during the change.
            setSettingMolecule(true);
            advanceFrame();
            setPause(true);
            doAction("Pause");
            System.err.println("setMolecule wait check.");
            while (!isWaitingForNextMolecule() && !isAutoPlay() && !isCancelled()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (isCancelled())
                return;
            
            // Consumes the request, so run() goes back to coordinate updates after this molecule.
            if (isWaitingForNextMolecule())
                setWaitingForNextMolecule(false);
            System.err.println("setMolecule processing.");
            // newMol must be stored before the event is posted, because the wait below compares
            // against it.
            this.newMol = m;
            ActionEvent action = new ActionEvent(mP, ActionEvent.ACTION_PERFORMED, "newMol");
            actionPerformed(action);
            // Nothing in this method assigns currentMolecule; these loops rely on the posted event
            // being handled on another thread, and neither loop checks cancellation.
            while (currentMolecule == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            synchronized(this.currentMolecule) {
            	while (!MoleculeLoader.sameMolecules(currentMolecule, newMol)) {
            		try {
            			Thread.sleep(5);
            		} catch (InterruptedException e) {
            			e.printStackTrace();
            		}
            	}
            }
            setPause(!isAutoPlay());
            if (isAutoPlay())
                doAction("Play");
            else
                doAction("Pause");
            if (isAutoPlay())
                waitForNextDelay();
            // Cleared last, so run() and shouldSkipFrame resume only after the new molecule is in
            // place and its display time has passed.
            setSettingMolecule(false);
        }
    }

    /**
     * Takes a flat array of x, y, z per atom, blocks while paused, copies the values into
     * coordinates and posts a "redraw" event. It returns without drawing on cancellation, on
     * interruption or when the frame is skipped. The size check uses integer division, so for 3
     * atoms any length from 9 to 11 passes and only the first 9 values are read.
     */
    public void setCoordinates(double coords[]) {
        int i;
        while (isPause()) {
            try {
                if (!isCancelled()) {
                    Thread.sleep(5);
                } else
                    return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
        if (shouldSkipFrame())
            return;

        if (coords.length / 3 != currentMolecule.getAtomCount()) {
            throw new UnsupportedOperationException("Coordinate array mismatch.");
        }

        for (i = 0; i < currentMolecule.getAtomCount(); i++) {
            int co = 3 * i;
            coordinates[i][0] = coords[co];
            coordinates[i][1] = coords[co + 1];
            coordinates[i][2] = coords[co + 2];
        }

        // Advancing before the event consumes a pending single step, so the player pauses again
        // after this frame.
        advanceFrame();
        ActionEvent action = new ActionEvent(mP, ActionEvent.ACTION_PERFORMED, "redraw");
        ActionListener listener = this;
        // Throttling just before posting spaces the redraw events by the frame rate.
        throttleFrame();
        listener.actionPerformed(action);
    }

    /**
     * Shows mol's coordinates if its structure matches the current molecule, and otherwise
     * switches to it through setMolecule. Structure is compared first by atom count and then atom
     * by atom on the graph invariants from getGrinv, and the first mismatch hands over to
     * setMolecule. While paused it waits, returning at once if cancelled or if the next molecule
     * is awaited. Passing currentMolecule itself throws UnsupportedOperationException.
     */
    public void updateMoleculeCoordinates(Molecule mol) {
        if (mol == null) {
            throw new NullPointerException("updateMoleculeCoordinates: mol is null.");
        } else {
            while (isPause()) {
                try {
                    if (!isCancelled() && !isWaitingForNextMolecule()) {
                        Thread.sleep(5);
                    } else
                        return;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        if (currentMolecule == mol) {
            throw new UnsupportedOperationException("MVPlane's molecule is in external use...");
        }
        if (currentMolecule == null || currentMolecule.getAtomCount() != mol.getAtomCount()) {
            setMolecule(mol);
        } else {
            // The current invariants are recomputed only when the cached array's length differs
            // from the atom count; newGrinv is reused across calls and reallocated only when its
            // length no longer fits.
            if (currentGrinv == null || ((currentGrinv.length != currentMolecule.getAtomCount())))
            {
                currentGrinv = new int[currentMolecule.getAtomCount()];
                currentMolecule.getGrinv(currentGrinv);
            }
            if (newGrinv == null || newGrinv.length != currentGrinv.length) {
                newGrinv = new int[currentGrinv.length];
            }
            mol.getGrinv(newGrinv);
            for (int i = 0; i < newGrinv.length; i++) {
                if (currentGrinv[i] != newGrinv[i]) {
                    setMolecule(mol);
                    return;
                }
            }
            // The skip test comes after the structure test, so a changed structure is passed to
            // setMolecule instead of being dropped as a skipped frame.
            if (shouldSkipFrame())
                return;

            MolAtom at;
            for (int i = 0; i < currentMolecule.getAtomCount(); i++) {
                at = mol.getAtom(i);
                coordinates[i][0] = at.getX();
                coordinates[i][1] = at.getY();
                coordinates[i][2] = at.getZ();
            }
            advanceFrame();
            ActionEvent action = new ActionEvent(mP, ActionEvent.ACTION_PERFORMED, "redraw");
            ActionListener listener = this;
            throttleFrame();
            listener.actionPerformed(action);
        }
    }

    /**
     * Counts a frame; if a single step was granted, it pauses again and consumes the grant, so
     * Step lets one frame through before the player stops.
     */
    private void advanceFrame() {
        if (isOneStepAllowed()) {
            setPause(true);
            setOneStepAllowed(false);
        }
        moleculeCount++;
    }

    /**
     * Worker loop. It creates the settings window, shows the frame and starts the action queue
     * thread, then waits until a source exists and no molecule change is in progress. Each pass
     * waits out pause and molecule changes. It then takes the next molecule from molIterator when
     * there is no usable current molecule, no stream, or a change is requested, and afterwards
     * feeds the next stream frame unless a new molecule is awaited. It ends when cancelled, and
     * with no source it returns after the first wait.
     */
    public void run() {
        settings = new MViewPSettings(this);
        setVisible(true);
        requestFocus();
        ActionPerformedQueue purr = new ActionPerformedQueue(this);
        Thread purrer = new Thread(purr);
        purrer.start();
        
        // Tracks the molecule instance held by the pane's first document.
        if (currentMolecule != null)
            currentMolecule = viewPane.getDocuments()[0].getAllMolecules()[0];
        while ((streamIterator == null && molIterator == null && !isCancelled()) || isSettingMolecule()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            	setCancelled(true);
                e.printStackTrace();
            }
        }
        if (molIterator == null && streamIterator == null)
            return;
        while (!isCancelled()) {
            // stepRequested stays raised while idle here, which is what SetMoleculeThred polls
            // for, and is lowered as soon as playback continues.
            while ((isPause() && !isCancelled()) || isSettingMolecule()) {
                setStepRequested(true);
                try {
                	Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            setStepRequested(false);
            if (isCancelled())
                break;
            Molecule newMolecule = null;
            int newMoleculeIndex = 0;
            if (molIterator != null &&
                    (currentMolecule == null ||
                            currentMolecule.isEmpty() ||
                            streamIterator == null ||
                            isSettingMolecule() ||
                            isWaitingForNextMolecule())) {
                boolean hasNextMolecule;
                synchronized (molIterator) {
                    hasNextMolecule = molIterator.hasNext();
                }
                if (hasNextMolecule && !isCancelled()) {
                    newMolecule = null;
                    newMoleculeIndex = 0;
                    boolean wfnm = false;
                    // The waiting flag is sampled together with next under the iterator's monitor,
                    // so the choice below matches the molecule just taken.
                    synchronized (molIterator) {
                        wfnm = isWaitingForNextMolecule();
                        newMolecule = (Molecule) molIterator.next();
                    }
                    // A requested change shows the molecule as a new structure and reseeds the
                    // stream with a clone, then restarts the loop so the stream is not read in
                    // this pass; otherwise the molecule is treated as a coordinate update.
                    if (wfnm) {
                        shouldSkipFrame();
                        setMolecule(newMolecule);
                        if (streamIterator != null) {
                            streamIterator.setMolecule(newMolecule.cloneMolecule());
                        }
                        continue;
                    } else {
                        updateMoleculeCoordinates(newMolecule);
                    }
                } else {
                    // A brief sleep keeps the loop from spinning while the iterator has nothing to
                    // give.
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // An exhausted stream is restarted from a clone of the displayed molecule, so playback
            // continues from the current structure.
            if ((!isWaitingForNextMolecule() && streamIterator != null) &&
                    (currentMolecule != null && !currentMolecule.isEmpty())) {
                if (streamIterator.hasNext()) {
                    updateMoleculeCoordinates(streamIterator.next());
                } else {
                    streamIterator.setMolecule(currentMolecule.cloneMolecule());
                }
            }
        }
    }

    /**
     * Stops the active stream, then shuts the window down as if the user had closed it.
     */
    public void exit() {
    	if (this.streamIterator != null) {
    		streamIterator.exit();
    	}
        windowClosing(null);
    }

    public void windowActivated(WindowEvent arg0) {
    }

    public void windowClosed(WindowEvent arg0) {
    	setCancelled(true);
    }

    /**
     * Cancels first and sleeps 100 ms so threads polling the flag, mostly every 5 to 10 ms, can
     * see it before the pane and settings window are torn down. Every registered stream is then
     * told to exit, skipping null entries such as the "File" placeholder.
     */
    public void windowClosing(WindowEvent arg0) {
    	setCancelled(true);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        viewPane.exit();
        setVisible(false);
        this.getContentPane().removeAll();
        dispose();
        if (settings != null) {
            settings.exit();
            settings = null;
        }
        for (int i = 0; i < sourceIteratorVector.size(); i++) {
            if (sourceIteratorVector.elementAt(i) != null)
                ((StructureStream) sourceIteratorVector.elementAt(i)).exit();
        }
        streamIterator = null;
    }

    public void windowDeactivated(WindowEvent arg0) {
    }

    public void windowDeiconified(WindowEvent arg0) {
    }

    public void windowIconified(WindowEvent arg0) {
    }

    public void windowOpened(WindowEvent arg0) {
    }

    /**
     * Performs a named action, and nothing happens once cancelled. "Pause" and "Play" set the flag
     * and click button 1 only when its label equals the action. "Next" clicks button 0, and any
     * other name is posted to actionQueue as an event with a null source.
     */
    public void doAction(String actionString) {
    	Object source = null;
    	if (isCancelled()) {
    		return;
    	}
        if (actionString.equals("Pause")) {
        	setPause(true);
            AbstractButton b = viewPane.getVisibleButtonB(1);
            if (b.getText().equals(actionString))
                b.doClick();
        } else if (actionString.equals("Play")) {
        	setPause(false);
            AbstractButton b = viewPane.getVisibleButtonB(1);
            if (b.getText().equals(actionString))
                b.doClick();
        } else if (actionString.equals("Next")) {
            AbstractButton b = viewPane.getVisibleButtonB(0);
            b.doClick();
        } else {
            actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, actionString));
        }
    }

    /**
     * Only appends the event under the queue's monitor and does not act on it itself, so callers
     * such as setMolecule must wait for its effect.
     */
    public void actionPerformed(ActionEvent action) {
    	synchronized(actionQueue) {
    		actionQueue.add(action);
    	}
    }

    /**
     * Entry point. It removes an "-ff name" pair from the arguments into ffName, builds the player
     * from the remaining arguments, or with the no-argument constructor when none remain, runs it
     * on a new thread and joins it, so main returns when run() ends. "-ff" must be followed by a
     * value, otherwise argv[i+1] throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String argv[]) {
        MViewPlayer purr = null;
        Vector argVector = new Vector();
        for (int i = 0; i < argv.length; i++)
            argVector.addElement(argv[i]);
        synchronized (argVector) {
            String finalArgs[];
            for (int i = 0; i < argv.length; i++) {
                if (argv[i].equalsIgnoreCase("-ff")) {
                    ffName = argv[i+1];
                    argVector.remove(i);
                    argVector.remove(i);
                }
            }
            finalArgs = new String[argVector.size()];
            if (argVector.size() > 0)
                purr = new MViewPlayer(
                        (String[]) argVector.toArray(finalArgs));
            else
                purr = new MViewPlayer();
        }
        Thread purrer = new Thread(purr);
        purrer.start();

        try {
            purrer.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * When a canceller is attached, its state is copied into cancelled on each query.
     */
    public boolean isCancelled() {
    	if (this.canceller != null) {
    		this.setCancelled(this.canceller.isCancelled());
    	}
        return cancelled;
    }

    /**
     * @param cancelled The cancelled to set.
     */
    protected void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * @return Returns the oneStepAllowed.
     */
    public boolean isOneStepAllowed() {
        return oneStepAllowed;
    }

    /**
     * @param oneStepAllowed The oneStepAllowed to set.
     */
    protected void setOneStepAllowed(boolean oneStepAllowed) {
        this.oneStepAllowed = oneStepAllowed;
        // Granting a step unpauses so one frame can pass; advanceFrame then pauses again.
        if (oneStepAllowed && isPause())
            setPause(false);
    }

    /**
     * @return Returns the pause.
     */
    public boolean isPause() {
        // Cancellation overrides pause, so each wait on isPause ends once the player is cancelled.
        return pause && !isCancelled();
    }

    /**
     * @param pause The pause to set.
     */
    protected void setPause(boolean pause) {
        if (pause == this.pause)
            return;
        else
            this.pause = pause;
    }

    /**
     * @return Returns the actionLocked.
     */
    protected boolean isActionLocked() {
        // As with pause, cancellation releases the lock.
        return actionLocked && !isCancelled();
    }

    /**
     * @param actionLocked The actionLocked to set.
     */
    protected void setActionLocked(boolean actionLocked) {
        this.actionLocked = actionLocked;
    }

    /**
     * @return Returns the waitingForNext.
     */
    public boolean isWaitingForNextMolecule() {
        return this.waitingForNext;
    }

    /**
     * @param waitingForNext The waitingForNext to set.
     */
    protected void setWaitingForNextMolecule(boolean waitingForNext) {
        this.waitingForNext = waitingForNext;
    }

    /**
     * @return Returns the fps.
     */
    public double getFps() {
        return this.fps;
    }

    /**
     * @param fps The fps to set.
     */
    public void setFps(double fps) {
    	this.fps = fps;
        // Saved under viewPlayerFPS, which buildUI reads back; viewPlayerSettings must already be
        // assigned.
        this.viewPlayerSettings.setProperty("viewPlayerFPS", Double.toString(fps));
    }

    /**
     * @return Returns the dummyCycles.
     */
    public int getDummyCycles() {
        return dummyCycles;
    }

    public void setDummyCycles(int dummyCycles) {
        this.dummyCycles = dummyCycles;
        // Saved under viewPlayerDummyCycles and read by shouldSkipFrame on the next frame.
        this.viewPlayerSettings.setProperty("viewPlayerDummyCycles", Integer.toString(dummyCycles));
    }

    /**
     * @return Returns the workingDirectory.
     */
    public String getWorkingDirectory() {
        // Requires a working directory to have been set, from the saved viewLoadWorkingDir
        // property or a setter; otherwise workingDirectory is null.
        return this.workingDirectory.getAbsolutePath();
    }

    /**
     * @param workingDirectory The workingDirectory to set.
     */
    public void setWorkingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        // This variant writes through viewPane.getUserSettings() instead of the cached
        // viewPlayerSettings.
        this.viewPane.getUserSettings().setProperty("viewLoadWorkingDir", workingDirectory.getAbsolutePath());
    }

    public void setWorkingDirectory(String s) {
        this.workingDirectory = new File(s);
        this.viewPlayerSettings.setProperty("viewLoadWorkingDir", s);
    }

    /**
     * @return Returns the autoPlay.
     */
    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * @param autoPlay The autoPlay to set.
     */
    protected void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Saved as viewPlayerAutoPlay, which buildUI reads to start in Play or Pause.
        this.viewPane.getUserSettings().setProperty("viewPlayerAutoPlay", Boolean.toString(autoPlay));
    }

    /**
     * @return Returns the showSettings.
     */
    protected boolean isShowSettings() {
        return showSettings;
    }

    /**
     * @param showSettings The showSettings to set.
     */
    private void setShowSettings(boolean showSettings) {
        this.showSettings = showSettings;
    }

    /**
     * @return Returns the settingMolecule.
     */
    private boolean isSettingMolecule() {
        return settingMolecule;
    }

    /**
     * @param settingMolecule The settingMolecule to set.
     */
    private void setSettingMolecule(boolean settingMolecule) {
        this.settingMolecule = settingMolecule;
    }

    /**
     * @return Returns the stepRequested.
     */
    private boolean isStepRequested() {
        return stepRequested;
    }

    /**
     * @param stepRequested The stepRequested to set.
     */
    private void setStepRequested(boolean stepRequested) {
        this.stepRequested = stepRequested;
    }

    /**
     * @return Returns the nextDelay.
     */
    public double getNextDelay() {
        return nextDelay;
    }

    /**
     * @param nextDelay The nextDelay to set.
     */
    public void setNextDelay(double nextDelay) {
        this.nextDelay = nextDelay;
        // Saved as viewPlayerNextDelay, in seconds.
        this.viewPlayerSettings.setProperty("viewPlayerNextDelay", Double.toString(nextDelay));
    }

    public void setCanceller(Canceller c) {
    	return;
    }

    /**
     * @return the stream iterator
     */
    protected StructureStream getStreamIterator() {
        return this.streamIterator;
    }

    /**
     * @param newIterator the stream iterator to set
     */
    protected void setStreamIterator(StructureStream newIterator) {
        // registerStructureStream does not assign this field; run() reads frames only from the
        // stream set here.
        this.streamIterator = newIterator;
    }

	/**
	 * @return the labelString
	 */
	public String getLabelString() {
		return this.labelString;
	}
	/**
	 * @param labelString the labelString to set
	 */
	public void setLabelString(String labelString) {
		this.labelString = labelString;
	}
}
