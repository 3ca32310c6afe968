/*
 * Runs a molecular-dynamics simulation on one molecule and exposes it as a StructureStream, where
 * each next() advances a MolecularDynamics engine by one step and returns the resulting structure.
 * The engine is built lazily in initDynamics, only once a non-empty molecule is present, either
 * from a constructor or from a later setMolecule or setDebugLevel call. It uses whatever
 * MDSettings object is held at that moment, then shows an optional settings panel and waits for it
 * to close. hasNext() ends the stream on cancellation, when the step count passes maxStep, or
 * after remove() clears the molecule. main wires this up as a command-line tool that reads a
 * structure file, applies options, can give two fragments opposing start velocities, and writes
 * every step to an SDF trajectory.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.CancellerImpl;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MD implements StructureStream {

    private Molecule molecule = null;
    private MolecularDynamics dynamics = null;
    private MDSettings settings = null;
    private UserSettings userSettings = null;
    private MDSettingsPanel settingsPanel = null;
    /**
     * Number of steps completed by next(); hasNext compares it against maxStep.
     */
    private long count = 0;
    /**
     * Inclusive step limit: hasNext stays true while count <= maxStep, so maxStep = 2 yields three
     * steps (counts 0, 1, 2); the default leaves the run unbounded.
     */
    private long maxStep = Long.MAX_VALUE;
    /**
     * Shared stop flag; when setup fails and none was supplied, one is created and set so hasNext
     * reports false.
     */
    private Canceller canceller = null;
    /**
     * Passed to the engine both when it is created and on each setVerbose, so it may be set before
     * or after initialization.
     */
    private int verbose = 0;
    private final MolExporter exporter = null;

    /**
     * A null or empty molecule leaves the engine unbuilt and settings null; setMolecule builds
     * them later.
     */
    public MD(Molecule m) throws MDException {
        if (m != null && !m.isEmpty()) {
            this.molecule = m;
            initDynamics();
        }
    }

    /**
     * The given settings are only stored when the molecule is usable; otherwise defaults are
     * created on a later initDynamics.
     */
    public MD(MDSettings settings, Molecule m) throws MDException {
        if (m != null && !m.isEmpty()) {
            this.molecule = m;
            this.settings = settings;
            initDynamics();
        }
    }

    /**
     * With no molecule, initDynamics only fills in default settings; the engine waits for
     * setMolecule.
     */
    public MD() throws MDException {
        initDynamics();
    }

    public MD(MDSettings settings) throws MDException {
        this.settings = settings;
        initDynamics();
    }

    /**
     * Builds the engine once: while the engine exists or the molecule is null or empty, it only
     * defaults the settings. If the first build fails it clears coolInternals in the shared
     * settings and retries. If the retry throws MDException, the canceller is set and the
     * exception rethrown, so both the caller and hasNext see the failure.
     */
    private void initDynamics() throws MDException {
        if (settings == null) {
            settings = new MDSettings();
        }
        if (dynamics == null && molecule != null && !molecule.isEmpty()) {

            // at first a MolecularDynamics object is created
            if (molecule != null) {
                try {
                    dynamics = new MolecularDynamics(settings, molecule);
                } catch (Exception e) {
                    System.err.println("Exception cought in init.");
                    e.printStackTrace();
                    // The change stays in settings, so the retry and all later use of this
                    // settings object run without internal cooling.
                    settings.setCoolInternals(false);
                    try {
                        System.err.println("MD init failed, restart MD.");
                        dynamics = new MolecularDynamics(settings, molecule);
                    } catch (MDException e2) {
                        System.err.println("Exception cought in init and assumption about degrees of freedom may failed.");
                        e2.printStackTrace();

                        System.err.println("Exception cought in init and assumption about degrees of freedom may failed.");

                        if (canceller == null) {
                            canceller = new CancellerImpl(true);
                        }
                        canceller.set();
                        throw e2;
                    }
                }
            } else {
                dynamics = new MolecularDynamics(settings);
            }


            // After that a settings panel is created
            // for this MD object if none exists yet,
            // and it is run if it is visible:
            if (settingsPanel == null) {
                // The panel is made once per MD object and edits the same settings instance the
                // engine was given; user settings are forwarded only if it starts visible.
                settingsPanel = new MDSettingsPanel(settings);

                if (settingsPanel.isVisible()) {
                    if (userSettings != null) {
                        settingsPanel.setUserSettings(userSettings);
                    }
                    settingsPanel.run();
                }
            }
            // Blocks the calling thread, polling every 10 ms, so initialization returns only after
            // the panel has been hidden.
            while (settingsPanel.isVisible()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // after the settings panel has gone
            // settings will be arranged for internal use.
            settings.setResistance(false);
            
            // Resistance has just been forced off whatever the panel held; the verbosity chosen
            // before initialization reaches the engine here.
            dynamics.setVerbose(this.getVerbose());
        }
    }

    ///////////////////////////////////////////////////////
    //       Stucture Stream implementation
    ///////////////////////////////////////////////////////
    @Override
    public void exit() {
        if (settingsPanel != null) {
            settingsPanel.exit();
        }
    }

    @Override
    public boolean isVisible() {
        // Reports false until a panel exists, which happens only once the engine is built.
        if (settingsPanel != null) {
            return settingsPanel.isVisible();
        }
        return false;
    }

    public long getMaxStep() {
        return maxStep;
    }

    public void setMaxStep(long max) {
        maxStep = max;
    }

    @Override
    public void setCanceller(Canceller c) {
        this.canceller = c;
    }

    @Override
    public void setMolecule(Molecule m) {
        // Stored first so hasNext reflects the new molecule even if building the engine fails.
        this.molecule = m;

        try {
            // The first usable molecule builds the engine; later ones are handed to the existing
            // engine instead of rebuilding it.
            if (dynamics == null) {
                initDynamics();
            } else {
                dynamics.setInputMolecule(m);
            }
        } catch (MDException e) {
            System.err.println(e.getMessage());
            // Failure cancels the stream instead of propagating, because this StructureStream
            // method cannot throw MDException.
            if (canceller == null) {
                canceller = new CancellerImpl(true);
            }
            canceller.set();
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (settingsPanel != null) {
            settingsPanel.setVisible(b);
        }
    }

    @Override
    public boolean hasNext() {
        if (canceller != null) {
            if (canceller.isCancelled()) {
                return false;
            }
        }
        if (count > maxStep) {
            return false;
        }
        // A null molecule, including after remove(), ends the stream.
        return (molecule != null && !molecule.isEmpty());
    }

    @Override
    public Molecule next() {
        try {
            // Precondition: the engine must already exist, meaning a usable molecule was supplied
            // through a constructor or setMolecule.
            Molecule structure = dynamics.NextStep();
            // Counted only after a successful step; on MDException null is returned and the count
            // is unchanged.
            count++;
            return structure;
        } catch (MDException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void remove() {
        // Ends the stream through hasNext; the engine itself is kept.
        molecule = null;
    }

    @Override
    public void run() {
    }

    /**
     * Command-line entry: the first argument is the input structure file, followed by the options
     * -count n, -T kelvin, -o file, -nc, -ff name and -ss atom1 atom2 energy. It exits with status
     * 1 on missing or unreadable input, 6 if the output file cannot be opened, and 0 after the
     * run.
     */
    public static void main(String[] args) throws MDException {
        if (args.length == 0) {
            System.err.println("No input file given.");
            System.exit(1);
        }
        MD md = null;
        MDSettings settings = new MDSettings();

        Molecule m = null;
        try {
            MolImporter mi = new MolImporter(args[0]);
            // Built with no molecule, so only default settings exist; they are replaced by the
            // parsed settings before setMolecule builds the engine.
            md = new MD((Molecule) null);
            m = mi.read();
        } catch (IOException ex) {
            Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(1);
        } catch (MDException ex) {
            ex.printStackTrace();
            return;
        }

        FileOutputStream out = null;

        // Set before parsing so that -nc can still turn internal cooling off.
        settings.setThermostat(MDSettings.THERMOSTAT_NOSE_HOOVER);
        settings.setCoolInternals(true);

        int atom1 = -1, atom2 = -1;
        double energy = Double.NaN;

        // Options are matched case-insensitively, and each one that takes a value advances i past
        // it. The -ss values are not skipped, but as plain numbers they match no option and the
        // loop passes over them.
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-count")) {
                md.setMaxStep(Integer.parseInt(args[i + 1]));
                i++;
            }
            if (arg.equalsIgnoreCase("-T")) {
                double Temp = Double.parseDouble(args[i + 1]);
                i++;
                settings.setTemperature(Temp);
            }
            if (arg.equalsIgnoreCase("-o")) {
                try {
                    out = new FileOutputStream(args[i + 1]);
                    i++;
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    System.exit(6);
                }
            }
            if (arg.equalsIgnoreCase("-nc")) {
                settings.setCoolInternals(false);
            }
            if (arg.equalsIgnoreCase("-ff")) {
                MDSettings.ForceFieldType ff = MDSettings.ForceFieldType.getFromString(args[i + 1]);
                settings.setForceFieldType(ff);
                i++;
            }
            // A missing or malformed value is reported, and values parsed before the failing one
            // are kept.
            if (arg.equalsIgnoreCase("-ss")) {
                try {
                    atom1 = Integer.parseInt(args[i + 1]);
                    atom2 = Integer.parseInt(args[i + 2]);
                    energy = Double.parseDouble(args[i + 3]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.err.println("Must declare two integers and a double after -ss option:\n-ss firstAtomIndex secondAtomIndex kineticEnegry");
                } catch (NumberFormatException e) {
                    System.err.println("Must declare two integers and a double after -ss option:\n-ss firstAtomIndex secondAtomIndex kineticEnegry");
                }

            }
        }

        // Returns null unless -ss gave a first atom index, in which case the run starts from these
        // velocities.
        double[] velocities = calculateInitialVelocities(m, atom1, atom2, energy);

        // Must come before setMolecule, which builds the engine from md.settings.
        md.settings = settings;

        MolExporter exporter = null;
        Molecule model = null;

        try {
            if (out == null) {
                // Default output when -o was not given.
                out = new FileOutputStream("trajectory.sdf");
            }
            exporter = new MolExporter(out, "sdf");
            md.setMolecule(m);
            if (velocities != null) {
                // Velocities can only be applied after setMolecule, since that is where the engine
                // is created.
                md.dynamics.setVelocities(velocities);
            }
            while (md.hasNext()) {
                model = md.next();
                // A failed step ends the loop early, and the exporter is still closed on this
                // path.
                if (model == null) {
                    break;
                }
                exporter.write(model);
                System.err.print(".");
            }
            exporter.close();

        } catch (MolExportException ex) {
            Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
        }

        System.err.println("Simulation completed.");
        System.exit(0);

    }

    /**
     * Gives two separate fragments opposite velocities along the line joining atom1 and atom2, so
     * that their total kinetic energy equals the requested energy and their momenta cancel. Every
     * atom of a fragment gets the same vector, and all other atoms get zero. The energy is scaled
     * by the same factor getKineticEnergy divides by, so that method recovers the input energy
     * from the result.
     */
    private static double[] calculateInitialVelocities(Molecule m, int atom1, int atom2, double energy) {
        double[] velocities;
        velocities = null;
        double unit = 4.1868e-4;
        energy *= unit;
        // Without -ss, atom1 stays -1 and no velocities are produced.
        if (atom1 > -1) {
            //The first atom and its fragment
            SelectionMolecule[] frags = m.findFrags();
            int[] fragIndex1 = null;
            int[] fragIndex2 = null;
            double peduct1Mass = 0;
            double peduct2Mass = 0;
            MolAtom a1 = m.getAtom(atom1);
            MolAtom a2 = m.getAtom(atom2);
            // Each fragment's atoms are listed by molecule index and their masses summed; one
            // fragment can match both atoms.
            for (int i = 0; i < frags.length; i++) {
                if (frags[i].contains(a1)) {
                    fragIndex1 = new int[frags[i].getAtomCount()];
                    for (int j = 0; j < fragIndex1.length; j++) {
                        MolAtom ia1 = frags[i].getAtom(j);
                        fragIndex1[j] = m.indexOf(ia1);
                        peduct1Mass += ia1.getMass();
                    }
                }
                if (frags[i].contains(a2)) {
                    fragIndex2 = new int[frags[i].getAtomCount()];
                    for (int j = 0; j < fragIndex2.length; j++) {
                        MolAtom ia2 = frags[i].getAtom(j);
                        fragIndex2[j] = m.indexOf(ia2);
                        peduct2Mass += ia2.getMass();
                    }
                }
            }
            // Also true when neither atom was found in any fragment, since both arrays then stay
            // null.
            if (Arrays.equals(fragIndex1, fragIndex2)) {
                throw new IllegalArgumentException("The atoms " + atom1 + " and " + atom2 + " are in the same fragment." + " Initial velocities inside one fragment is not supported yet.");
            } else {
                // With m1 and m2 the fragment masses this is m1 + m1^2/m2, so the kinetic energy
                // 1/2 m1 u1^2 + 1/2 m2 u2^2, with u2 = u1 m1/m2, equals 1/2 reducedMass u1^2.
                double reducedMass = (peduct1Mass + peduct1Mass * peduct1Mass / peduct2Mass);
                // u1 = sqrt(8*reducedMass*energy)/(2*reducedMass)
                double u1 = Math.sqrt(8 * energy * reducedMass) / (2 * reducedMass);
                // u1 reduces to sqrt(2E/reducedMass), and m2 u2 = m1 u1 makes the momenta cancel.
                // Example: m1 = m2 = 10 and scaled E = 10 give reducedMass 20, u1 = u2 = 1, and
                // kinetic energy 5 + 5 = 10.
                double u2 = u1 * peduct1Mass / peduct2Mass;
                double[] distanceVector = new double[3];
                distanceVector[0] = a1.getX() - a2.getX();
                distanceVector[1] = a1.getY() - a2.getY();
                distanceVector[2] = a1.getZ() - a2.getZ();
                //distance between a1 and a2:
                double r = JLinAlg.VLength(distanceVector);
                // distanceVector points from a2 to a1, so the negative scale moves fragment 1
                // toward atom2 and the positive one moves fragment 2 toward atom1: the fragments
                // approach each other.
                double[] u1Vector = JLinAlg.VectScale(distanceVector, -u1 / r);
                double[] u2Vector = JLinAlg.VectScale(distanceVector, +u2 / r);

                // Flat x, y, z layout per atom at index 3*i, the same layout getKineticEnergy
                // reads.
                velocities = new double[m.getAtomCount() * 3];
                for (int index : fragIndex1) {
                    velocities[3 * index] = u1Vector[0];
                    velocities[3 * index + 1] = u1Vector[1];
                    velocities[3 * index + 2] = u1Vector[2];
                }
                for (int index : fragIndex2) {
                    velocities[3 * index] = u2Vector[0];
                    velocities[3 * index + 1] = u2Vector[1];
                    velocities[3 * index + 2] = u2Vector[2];
                }
            }

        }
        return velocities;
    }

    @Override
    public void setUserSettings(UserSettings settings) {
        // Kept so that a panel created later in initDynamics receives it; an existing panel gets
        // it at once.
        userSettings = settings;
        if (settingsPanel != null) {
            settingsPanel.setUserSettings(settings);
        }
    }

    @Override
    public String getLabel() {
        // Empty until the engine exists; otherwise fixed-width time, temperature and energy fields
        // are built with nDigit.
        String label = "";
        if (dynamics != null) {
            label += "t (fs): ";
            label += nDigit(dynamics.getElapsedTime(), 8, 1);
            label += " T: ";
            label += nDigit(dynamics.getLastTemperature(), 5, 0);
            label += " Ek: ";
            label += nDigit(dynamics.getLastKineticEnergy(), 5, 0);
            label += " Ep: ";
            label += nDigit(dynamics.getLastPotentialEnergy(), 5, 0);
            label += " E: ";
            label += nDigit(dynamics.getLastTotalEnergy(), 5, 0);
        }
        return label;
    }

    /**
     * Rounds D to nComma decimals, or to an integer when nComma is 0 or less, then left-pads with
     * spaces to at least nDigit characters; longer results are not cut. Example: D = 3.14159,
     * nDigit = 8, nComma = 1 gives round(31.4159)/10 = 3.1, padded with five spaces before "3.1".
     */
    public String nDigit(double D, int nDigit, int nComma) {
        // 10^nComma, or 0 when no decimals are requested
        int decNum = nComma > 0 ? 1 : 0;
        for (int i = 0; i < nComma; i++) {
            decNum *= 10;
        }
        String str = "";
        if (decNum > 0) {
            str = Double.toString(Math.round(D * decNum) / (double) decNum);
        } else {
            str = Integer.toString((int) Math.round(D));
        }
        while (str.length() < nDigit) {
            str = " " + str;
        }
        return str;
    }

    @Override
    public void setDebugLevel(int level, String extra) {
        // Builds the engine on demand; if building throws and leaves it null, the call returns
        // without applying the level.
        if (dynamics == null) {
            try {
                initDynamics();
            } catch (MDException ex) {
                ex.printStackTrace();
                if (dynamics == null) {
                    return;
                }
            }
        }
        dynamics.setDebugLevel(level, extra);
    }

    public Canceller getCanceller() {
        return canceller;
    }

    public long getCount() {
        return count;
    }

    public int getVerbose() {
        return verbose;
    }

    public void setVerbose(int verbose) {
        this.verbose = verbose;
        if (dynamics != null) {
            dynamics.setVerbose(this.getVerbose());
        }
    }
    // v is nx3 vector of velocities in internal units
    public static double getKineticEnergy(Molecule m, double v[]) {
        // Sums 1/2 m v^2 over the first getAtomCount() atoms, reading three entries per atom, then
        // divides by the factor that calculateInitialVelocities multiplies by, so the two convert
        // in opposite directions.
        double ekin = 0;

        int n = m.getAtomCount();
        for (int i = 0; i < n; i++) {
            double v2 = 0;
            for (int j = 0; j < 3; j++) {
                v2 += v[i * 3 + j] * v[i * 3 + j];
            }

            ekin += m.getAtom(i).getMass() * v2 / 2;
        }
        return ekin / 4.1868e-4;
    }
}
