package beldetia.marvin.modelling.qm;

import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.newmd.Constants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * A force field whose energy and gradient come from the external Gaussian quantum-chemistry program.
 * <p>
 * For each new geometry it writes a Gaussian input (route <code># HF/3-21G Force NoSymm</code>, total charge = sum of
 * the formal charges, multiplicity from the radicals, Cartesian coordinates in &Aring;), runs the program with the
 * input on its standard input and the log on its standard output (as <code>g16 &lt; job.com &gt; job.log</code>), and
 * reads the last <code>SCF Done</code> energy and the last <code>Forces (Hartrees/Bohr)</code> table of the log.
 * Energy in kcal/mol, gradient in kcal/mol/&Aring;, atoms in the molecule's order.
 * <p>
 * The program is the command (split at white space) in the system property <code>gaussian.command</code>, else
 * <code>g16</code>. A program that cannot be run, fails or writes no energy or forces is an
 * {@link IllegalStateException}.
 */
public class GaussianForceField extends ForceField {

    static final String COMMAND_PROPERTY = "gaussian.command";
    /** method and basis of the route line */
    static final String METHOD = "HF/3-21G";

    /** the folder of the input and the log, made at the first run */
    private File workDir = null;

    public GaussianForceField() {
        super();
        aromatize = false;
    }

    /** No terms: the energy and the gradient come from Gaussian. */
    @Override
    protected void init() {
    }

    @Override
    protected void calcTerms() {
        String log = run(getInput(mol, crd));
        totalEnergy = readLog(log, gradient);
    }

    /**
     * @param m the molecule (elements, charges and radicals)
     * @param crd the coordinates (&Aring;), x, y, z of each atom in the molecule's order
     * @return the Gaussian input for energy and forces at these coordinates
     */
    static String getInput(Molecule m, double[] crd) {
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(METHOD).append(" Force NoSymm\n\n");
        sb.append("Energy and forces\n\n");
        int charge = 0;
        int unpaired = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            charge += a.getCharge();
            // radical codes as in the molfile: 2 doublet, 3 triplet (1 singlet has no unpaired electron)
            unpaired += a.getRadical() == 2 ? 1 : a.getRadical() == 3 ? 2 : 0;
        }
        sb.append(charge).append(' ').append(unpaired + 1).append('\n');
        for (int i = 0; i < m.getAtomCount(); i++) {
            sb.append(String.format(Locale.ROOT, "%-2s %15.8f %15.8f %15.8f\n",
                PeriodicSystem.getSymbol(m.getAtom(i).getAtno()), crd[3 * i], crd[3 * i + 1], crd[3 * i + 2]));
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Reads the last SCF energy and the last force table of a Gaussian log.
     *
     * @param log the text of the log
     * @param gradient receives dE/dx (kcal/mol/&Aring;) of each atom in input order; its length is 3 * atoms
     * @return the energy (kcal/mol)
     */
    static double readLog(String log, double[] gradient) {
        double energy = Double.NaN;
        boolean forces = false;
        String[] lines = log.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains("SCF Done:")) {
                // " SCF Done:  E(RHF) =  -154.089197917     A.U. after   11 cycles"
                String value = lines[i].substring(lines[i].indexOf('=') + 1).trim().split("\\s+")[0];
                energy = Double.parseDouble(value);
            } else if (lines[i].contains("Forces (Hartrees/Bohr)")) {
                // a header line and a line of dashes, then "center atomic-number Fx Fy Fz" up to a line of dashes
                while (++i < lines.length && !lines[i].trim().startsWith("---")) {
                }
                while (++i < lines.length && !lines[i].trim().startsWith("---")) {
                    String[] f = lines[i].trim().split("\\s+");
                    int atom = Integer.parseInt(f[0]) - 1;
                    for (int k = 0; k < 3; k++) {
                        gradient[3 * atom + k] = -Double.parseDouble(f[2 + k])
                            * Constants.hartree2kcal / Constants.bohr2angstrom;
                    }
                }
                forces = true;
            }
        }
        if (Double.isNaN(energy)) {
            throw new IllegalStateException("The Gaussian log has no \"SCF Done\" energy.");
        }
        if (!forces) {
            throw new IllegalStateException("The Gaussian log has no \"Forces (Hartrees/Bohr)\" table.");
        }
        return energy * Constants.hartree2kcal;
    }

    /** Runs Gaussian on the input and returns its log. */
    private String run(String input) {
        String command = System.getProperty(COMMAND_PROPERTY, "g16");
        try {
            if (workDir == null) {
                workDir = Files.createTempDirectory("gaussian").toFile();
                workDir.deleteOnExit();
                new File(workDir, "job.com").deleteOnExit();
                new File(workDir, "job.log").deleteOnExit();
            }
            File in = new File(workDir, "job.com");
            File log = new File(workDir, "job.log");
            Files.write(in.toPath(), input.getBytes(StandardCharsets.UTF_8));
            Process p;
            try {
                p = new ProcessBuilder(command.split("\\s+")).redirectInput(in).redirectOutput(log)
                    .redirectError(Redirect.INHERIT).start();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot run the Gaussian program \"" + command + "\" (" + e.getMessage()
                    + "). Name it with -D" + COMMAND_PROPERTY + "=...", e);
            }
            int rc = p.waitFor();
            if (rc != 0) {
                throw new IllegalStateException("The Gaussian program \"" + command + "\" ended with exit code " + rc
                    + "; see its log " + log + " (input " + in + ").");
            }
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Gaussian input or log: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for Gaussian.", e);
        }
    }

    /** @return the sum of the covalent radii (&Aring;) */
    @Override
    public double getEqulibriumBondLength(int a1, int a2) {
        return PeriodicSystem.getCovalentRadius(mol.getAtom(a1).getAtno())
            + PeriodicSystem.getCovalentRadius(mol.getAtom(a2).getAtno());
    }

    // no components: the builders of the framework are never called

    @Override
    protected boolean acceptVDWBetween(int i, int j) {
        return false;
    }

    @Override
    protected FFAtom createFFAtom(int atomIndex) {
        return null;
    }

    @Override
    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
        return null;
    }

    @Override
    protected FFLongRange createFFLongRange() {
        return null;
    }

    @Override
    protected FFAngle createFFAngle(FFBond b1, FFBond b2) {
        return null;
    }

    @Override
    protected FFDihedral createFFDihedral(FFAngle a1, FFAngle a2) {
        return null;
    }

    @Override
    protected void calcFactorForDihedral(FFDihedral a) {
    }

    @Override
    protected FFInversion createFFInversion(FFAngle a1, FFAngle a2, FFAngle a3) {
        return null;
    }
}
