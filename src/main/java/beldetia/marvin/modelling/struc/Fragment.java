package beldetia.marvin.modelling.struc;

import beldetia.calculations.clean.Opt3D;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.geom.Equivalences;
import beldetia.marvin.modelling.linalg.FunctionAdapter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

/**
 * A molecule or a part of one, with its stereo requirements, and the force field services of the build:
 * DREIDING energy and optimization of conformers, steric and stereo checks, conformer equivalence.
 * Conformer coordinates are [atom][3] in the atom order of {@link #getFragMol()}.
 */
public class Fragment {

    /** The molecule (the same as getFragMol()). */
    public myMolecule applet;

    private final CleanSettings settings;
    private StereoCriteriaList stereo = new StereoCriteriaList(0);
    private Opt3D.Dreiding energy = null;
    private FunctionAdapter optimizer = null;
    private int[] morganLabels = null;

    /** A fragment of the molecule m: its atoms in the whole molecule are m's parent atoms, if m is a part. */
    public Fragment(myMolecule m, CleanSettings settings) {
        this.applet = m;
        this.settings = settings;
    }

    /** A fragment of the whole molecule m. */
    public Fragment(Molecule m, CleanSettings settings) {
        this(toMyMolecule(m, settings), settings);
    }

    private static myMolecule toMyMolecule(Molecule m, CleanSettings settings) {
        SelectionMolecule sel = new SelectionMolecule();
        m.clonecopy(sel);
        return new myMolecule(sel, CleanArgs.getDebug(), settings);
    }

    public myMolecule getFragMol() {
        return applet;
    }

    /** @return the stereo requirements in the fragment's numbering (empty if none were set) */
    public StereoCriteriaList getStereo() {
        return stereo;
    }

    public void setStereo(StereoCriteriaList stereo) {
        this.stereo = stereo;
    }

    /** @return the fragment's atoms as indices in the whole molecule */
    public int[] getAtomList() {
        int[] p = applet.getParentAtoms();
        return p != null ? p.clone() : U.gen(applet.a);
    }

    public CleanSettings getCleanSettings() {
        return settings;
    }

    public boolean isStereoSpecified() {
        return stereo.getSize() > 0;
    }

    /** @return the DREIDING energy of the coordinates (kcal/mol) */
    public double calcForcefield(double[][] c) {
        if (energy == null) {
            energy = new Opt3D.Dreiding(applet, CleanArgs.getDebug());
        }
        double[][] saved = applet.coord;
        applet.coord = c;
        try {
            return energy.getEnergy(false);
        } finally {
            applet.coord = saved;
        }
    }

    /**
     * Minimizes the DREIDING energy of the coordinates, in place.
     *
     * @param c the coordinates
     * @param gradRmsLimit the optimization stops when the RMS of the gradient (Hartree/&Aring;) is below it
     * @return true if it converged; false if it was cancelled or met invalid values
     */
    public boolean optimizeForcefield(double[][] c, double gradRmsLimit) {
        if (optimizer == null) {
            optimizer = new FunctionAdapter(applet);
        }
        double[][] saved = applet.coord;
        applet.coord = c;
        try {
            optimizer.invalidate();
            optimizer.clearDreidingCorrupted();
            optimizer.setCanceller(settings == null ? null : settings.getCanceller());
            GradientOptimization opt = new GradientOptimization(optimizer);
            opt.setGradientRMSLimit(gradRmsLimit);
            opt.run();
            return opt.isOptimizationConverged();
        } catch (GradientOptimization.GradientOptimizationException e) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Optimization failed: " + e.getMessage());
            }
            return false;
        } finally {
            applet.coord = saved;
        }
    }

    /**
     * Checks the stereo requirements on the coordinates.
     *
     * @param c the coordinates
     * @param strict true: stereocentres must also be clearly three-dimensional
     * @param tol accepted for the callers; the requirements use their own limits
     * @param debug printout, or null
     * @return bit 0 (1): all requirements met; 2: a parity requirement failed; 4: a cis/trans one failed
     */
    public int checkStereo(double[][] c, boolean strict, double tol, debugPrintout debug) {
        int res = 1;
        for (int i = 0; i < stereo.getSize(); i++) {
            StereoCriteriaItem item = stereo.get(i);
            if (!item.check(c, strict, debug)) {
                res = (res & ~1) | (item.isTypeParity() ? 2 : 4);
            }
        }
        return res;
    }

    /** @return the result of checkStereo in words */
    public static String stereoResultsToString(int r) {
        if ((r & 1) != 0) {
            return "stereo OK";
        }
        return "stereo failed:" + ((r & 2) != 0 ? " parity" : "") + ((r & 4) != 0 ? " cis/trans" : "");
    }

    /**
     * Checks the geometry of a conformer.
     *
     * @param c the coordinates
     * @param isOptimized true if c is optimized: its faults then count as hard
     * @param debug printout, or null
     * @return a bit set: 0x20 flawed (invalid numbers or coinciding atoms); bond lengths off by more than a
     *         factor 2: 0x02 if optimized, else 0x01; bond lengths off by more than 10 %: 0x01; non-bonded atoms
     *         closer than sqrt(2) &Aring; (1 &Aring; for two H): 0x08 if optimized, else 0x04; 0x40 a deformed
     *         centre with four neighbours
     */
    public int checkSteric(double[][] c, boolean isOptimized, debugPrintout debug) {
        myMolecule m = applet;
        if (c.length != m.a || !U.isDoubleOK(c)) {
            return 0x20;
        }
        int res = 0;
        for (int i = 1; i < m.a; i++) {
            for (int j = 0; j < i; j++) {
                double d2 = V.vectLenSquare(c[i], c[j]);
                if (d2 < 0.01) {
                    if (debug != null) {
                        debug.println("Atoms " + i + " and " + j + " coincide");
                    }
                    return 0x20;
                }
                if (m.bonds[i][j] < 0 && d2 < (m.anum[i] == 1 && m.anum[j] == 1 ? 1.0 : 2.0)) {
                    res |= isOptimized ? 0x08 : 0x04;
                }
            }
        }
        for (int k = 0; k < m.b; k++) {
            double d = V.vectLen(c[m.bat[0][k]], c[m.bat[1][k]]);
            double ideal = m.blen[k];
            if (d > 2 * ideal || d < 0.5 * ideal) {
                res |= isOptimized ? 0x02 : 0x01;
            } else if (Math.abs(d - ideal) > 0.1 * ideal) {
                res |= 0x01;
            }
        }
        for (int i = 0; i < m.a; i++) {
            int[] nb = m.ctab[i];
            if (nb.length == 4 && V.isSP3Deformed(c[i], c[nb[0]], c[nb[1]], c[nb[2]], c[nb[3]])) {
                res |= 0x40;
            }
        }
        if (debug != null) {
            debug.println("Steric check: " + Integer.toHexString(res));
        }
        return res;
    }

    /**
     * @return true if the two conformers are the same within the RMSD (&Aring;) after superposition; atoms of
     *         one symmetry class (Morgan labels) may stand in for each other, so rotated methyl groups or
     *         flipped phenyl rings do not make conformers different
     */
    public boolean isEquivalent(double[][] c1, double[][] c2, double rmsd) {
        int n = applet.a;
        if (n == 0) {
            return true;
        }
        if (morganLabels == null) {
            morganLabels = Equivalences.getMorganLabels(applet);
        }
        int[] count = new int[n + 2];
        for (int i = 0; i < n; i++) {
            count[morganLabels[i]]++;
        }
        int unique = 0;
        for (int i = 0; i < n; i++) {
            unique += count[morganLabels[i]] == 1 ? 1 : 0;
        }
        boolean all = unique < 3;
        int[][] pairs = new int[2][all ? n : unique];
        for (int i = 0, k = 0; i < n; i++) {
            if (all || count[morganLabels[i]] == 1) {
                pairs[0][k] = i;
                pairs[1][k++] = i;
            }
        }
        double[][] fit = U.clone(c2);
        new JQuatFit(c1).quatfit(fit, pairs);
        double sum = 0;
        for (int i = 0; i < n; i++) {
            double best = V.vectLenSquare(c1[i], fit[i]);
            for (int j = 0; j < n; j++) {
                if (morganLabels[j] == morganLabels[i]) {
                    best = Math.min(best, V.vectLenSquare(c1[i], fit[j]));
                }
            }
            sum += best;
        }
        return Math.sqrt(sum / n) <= rmsd;
    }

    /** Debug view of the fragment. */
    public void placeApplet(String caption) {
        applet.placeApplet(caption);
    }
}
