package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.SimpleVerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.FragmentConformer;
import beldetia.marvin.modelling.struc.FragmentPool;
import beldetia.marvin.modelling.struc.Multiconformer;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.Vector;

/**
 * Base of the nodes of the build tree (see {@link BuildSequence}). A node produces conformers of its fragment on
 * demand: {@link #build(int, BuildEffort)} asks for n more. The conformers a node's hook registers are candidates;
 * they pass the steric and stereo filters of the fragment (optimized, without duplicates) into the accepted pool,
 * which {@link #getCoordinates()} and {@link #getEnergies()} report, in the atom order of the node's build.
 * <p>
 * The subclasses implement the hooks under several names; each group is one hook: the build hook
 * {@link #invokeBuild} / {@link #invokeBuild2} / {@link #buildConformers}, the build molecule {@link #getMol2} /
 * {@link #getBuildMol} / {@link #getMolecule}, and the failure query {@link #hasDirectFragmentBuildChildFailed} /
 * {@link #hasChildFailed} / {@link #hasDirectChildFailed} / {@link #hasNoCoordinates}. The first name of a group
 * calls the next one by default.
 */
public abstract class BuildCommandBase implements Multiconformer {

    /**
     * How hard a build may try. Only the first two flags are read by the commands: optimization of conformers with
     * soft errors, and rethrowing the exceptions of a fuse (a debugging aid). The other two only widen the effort.
     * {@link #LIGHTEST} and {@link #HEAVYEST} are the two ends of the family of an effort (same canceller).
     */
    public static class BuildEffort implements SimpleCanceller {

        private final boolean allowOptimization;
        private final boolean allowReThrow;
        private final boolean allowRetry;
        private final boolean allowFullSearch;
        private final SimpleCanceller canceller;

        /** The lightest effort of this family: nothing allowed. */
        public BuildEffort LIGHTEST;
        /** The heaviest effort of this family: everything allowed except rethrowing, which is kept. */
        public BuildEffort HEAVYEST;

        public BuildEffort(boolean allowOptimization, boolean allowReThrow, boolean allowRetry,
                boolean allowFullSearch, SimpleCanceller canceller) {
            this(allowOptimization, allowReThrow, allowRetry, allowFullSearch, canceller, true);
        }

        private BuildEffort(boolean allowOptimization, boolean allowReThrow, boolean allowRetry,
                boolean allowFullSearch, SimpleCanceller canceller, boolean makeFamily) {
            this.allowOptimization = allowOptimization;
            this.allowReThrow = allowReThrow;
            this.allowRetry = allowRetry;
            this.allowFullSearch = allowFullSearch;
            this.canceller = canceller;
            if (makeFamily) {
                LIGHTEST = new BuildEffort(false, allowReThrow, false, false, canceller, false);
                HEAVYEST = new BuildEffort(true, allowReThrow, true, true, canceller, false);
                LIGHTEST.LIGHTEST = LIGHTEST;
                LIGHTEST.HEAVYEST = HEAVYEST;
                HEAVYEST.LIGHTEST = LIGHTEST;
                HEAVYEST.HEAVYEST = HEAVYEST;
            }
        }

        public boolean isAllowOptimization() {
            return allowOptimization;
        }

        public boolean isAllowReThrow() {
            return allowReThrow;
        }

        /** @return true if e allows everything this effort allows, and more */
        public boolean isNarrowerThan(BuildEffort e) {
            return (!allowOptimization || e.allowOptimization) && (!allowRetry || e.allowRetry)
                    && (!allowFullSearch || e.allowFullSearch) && !sameFlags(e);
        }

        private boolean sameFlags(BuildEffort e) {
            return allowOptimization == e.allowOptimization && allowRetry == e.allowRetry
                    && allowFullSearch == e.allowFullSearch;
        }

        public boolean isCancelled() {
            return canceller != null && canceller.isCancelled();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BuildEffort && sameFlags((BuildEffort) o)
                    && allowReThrow == ((BuildEffort) o).allowReThrow;
        }

        @Override
        public int hashCode() {
            return (allowOptimization ? 1 : 0) | (allowReThrow ? 2 : 0) | (allowRetry ? 4 : 0)
                    | (allowFullSearch ? 8 : 0);
        }

        @Override
        public String toString() {
            return "BuildEffort[" + (allowOptimization ? "optimize " : "") + (allowReThrow ? "rethrow " : "")
                    + (allowRetry ? "retry " : "") + (allowFullSearch ? "fullsearch" : "") + "]";
        }
    }

    /** The settings of the clean. */
    CleanSettings settings;
    /** Conformer analysis printer, or null. */
    SimpleVerbosePrinter logger = null;

    /** Accepted conformers. */
    FragmentPool filteredPool = null;
    /** Registered conformers not filtered yet. */
    FragmentPool candidatePool = null;
    /** Conformers with stereo errors. */
    FragmentPool rejectedPool = null;
    /** Conformers with soft steric errors: optimization may repair them. */
    FragmentPool softErrorPool = null;
    /** Conformers with hard steric errors. */
    FragmentPool errorPool = null;
    /** Conformers that failed the stereo check after optimization. */
    FragmentPool optimizer = null;

    private final Vector<BuildCommand> subtrees = new Vector<BuildCommand>();
    private Fragment fragment = null;

    private int state = 0;
    private int stateLastInvokeBuild = 0;
    private int registeredCount = 0;
    private int lastRegisteredCount = 0;
    private int reportedCount = 0;
    private boolean skipProxBlenEqCheck = false;
    private double minRMSD;
    private double denergyLimit;
    private double optLimit = CleanSettings.BUILDCOMMAND_DEFAULTOPTLIMITVALUE;

    /** Must not call getBuild(): the fields of the subclass are not set yet. */
    public BuildCommandBase(CleanSettings settings) {
        this.settings = settings;
        this.minRMSD = settings.getFinalRMSDLimit();
        this.denergyLimit = settings.getFinalDEnergy();
    }

    // ---- hooks ----

    /** @return the build (fragment, anchors) of this node */
    abstract BuildSequence.Build getBuild();

    /** Called when a progress monitor is attached to the node (never on the clean path). */
    abstract void initProgressMonitor();

    /** @return the molecule the node's build indices refer to */
    myMolecule getMol2() {
        return getBuildMol();
    }

    myMolecule getBuildMol() {
        return getMolecule();
    }

    myMolecule getMolecule() {
        return getBuild().getMol();
    }

    /**
     * The build hook: registers new candidate conformers.
     *
     * @param needed the number of conformers still needed
     * @return 1 OK (more may follow), 2 failed (nothing more), 3 cancelled
     */
    int invokeBuild(int needed, BuildEffort effort) {
        return invokeBuild2(needed, effort);
    }

    int invokeBuild2(int needed, BuildEffort effort) {
        return buildConformers(needed, effort);
    }

    int buildConformers(int needed, BuildEffort effort) {
        return 2;
    }

    /** @return true if a fragment built directly (atom by atom) under this node failed to give any conformer */
    boolean hasDirectFragmentBuildChildFailed() {
        return hasChildFailed();
    }

    boolean hasChildFailed() {
        return hasDirectChildFailed();
    }

    boolean hasDirectChildFailed() {
        return hasNoCoordinates();
    }

    boolean hasNoCoordinates() {
        return getState() == 2 && getConfCount() == 0;
    }

    /** The entry of the failure query. */
    boolean hasDirectFragmentBuildChildFailed_0() {
        return hasDirectFragmentBuildChildFailed();
    }

    /**
     * Loops until numberOfConformers conformers are accepted or nothing more can be built.
     *
     * @return 1 OK, 2 no conformer at all, 3 cancelled
     */
    protected abstract int fetchCoordinates(int numberOfConformers, boolean baseMoleculeOnly, boolean includeSubOpts,
            boolean skipCache, debugPrintout out, BuildEffort effort);

    // ---- building ----

    /** The same as build(n, false, false, false, effort). */
    public int build(int n, BuildEffort effort) {
        return build(n, false, false, false, effort);
    }

    /**
     * Builds n more accepted conformers.
     *
     * @return 1 OK (at least one new conformer), 2 failed (none new), 3 cancelled
     */
    public int build(int n, boolean baseMoleculeOnly, boolean includeSubOpts, boolean skipCache, BuildEffort effort) {
        ensurePools();
        int before = filteredPool.size();
        int r = fetchCoordinates(before + n, baseMoleculeOnly, includeSubOpts, skipCache, CleanArgs.getDebug(), effort);
        if (r == 1 && filteredPool.size() <= before) {
            r = 2;
        }
        if (r == 2 && (isCancelled() || effort.isCancelled())) {
            r = 3;
        }
        state = r;
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("build(" + n + ") returned " + getStateString(r) + ", " + filteredPool.size()
                    + " conformer(s)");
        }
        return r;
    }

    /**
     * Filters the remaining candidates; if they do not give the needed conformers, calls the build hook and
     * filters what it registered.
     *
     * @return the number of conformers the hook registered
     */
    int callInvokeBuild(int needed, BuildEffort effort, boolean baseMoleculeOnly) {
        ensurePools();
        int got = filterCandidates(needed, effort);
        if (got >= needed) {
            stateLastInvokeBuild = 1;
            return 0;
        }
        lastRegisteredCount = 0;
        int before = registeredCount;
        stateLastInvokeBuild = invokeBuild(needed - got, effort);
        filterCandidates(needed - got, effort);
        return registeredCount - before;
    }

    /** Moves candidates to the accepted pool (or to the error pools) until max are accepted. */
    private int filterCandidates(int max, BuildEffort effort) {
        if (candidatePool.size() == 0) {
            return 0;
        }
        if (skipProxBlenEqCheck) {
            int n = 0;
            while (candidatePool.size() > 0 && n < max) {
                n += filteredPool.addConformer(candidatePool.remove(0));
            }
            return n;
        }
        return candidatePool.filterSteric(filteredPool, softErrorPool, errorPool, rejectedPool, effort, max,
                settings);
    }

    private void ensurePools() {
        if (filteredPool != null) {
            return;
        }
        Fragment f = getFragment();
        if (skipProxBlenEqCheck) {
            filteredPool = new FragmentPool(f);
        } else {
            filteredPool = new FragmentPool(f, true, optLimit, true, denergyLimit, minRMSD, true);
        }
        candidatePool = new FragmentPool(f);
        rejectedPool = new FragmentPool(f);
        softErrorPool = new FragmentPool(f);
        errorPool = new FragmentPool(f);
        optimizer = new FragmentPool(f);
    }

    /** Re-optimizes the accepted conformers with a tight limit and removes the duplicates. */
    void doHyperfine() {
        if (filteredPool == null) {
            return;
        }
        double limit = CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_LASTOPTCA];
        for (int i = 0; i < filteredPool.size(); i++) {
            if (isCancelled()) {
                return;
            }
            filteredPool.get(i).optimize(limit);
        }
        filteredPool.removeDuplicates(null, null, denergyLimit, minRMSD, settings);
        reportedCount = Math.min(reportedCount, filteredPool.size());
    }

    // ---- registering conformers ----

    /** Registers the coordinates (rows in the build's atom order) as candidates. */
    void registerCoordinates(double[][][] coords) {
        ensurePools();
        lastRegisteredCount = 0;
        if (coords == null) {
            return;
        }
        for (int i = 0; i < coords.length; i++) {
            candidatePool.addConformer(new FragmentConformer(getFragment(), coords[i]));
        }
        registeredCount += coords.length;
        lastRegisteredCount = coords.length;
    }

    /** Gives energies (kcal/mol) to the conformers registered last by registerCoordinates. */
    void registerEnergies(double[] energies) {
        int n = Math.min(lastRegisteredCount, energies.length);
        int start = candidatePool.size() - lastRegisteredCount;
        FragmentConformer[] last = new FragmentConformer[lastRegisteredCount];
        for (int i = lastRegisteredCount - 1; i >= 0; i--) {
            last[i] = candidatePool.remove(start + i);
        }
        for (int i = 0; i < last.length; i++) {
            candidatePool.addConformer(i < n ? new FragmentConformer(last[i].fragment, last[i].coordinates,
                    energies[i]) : last[i]);
        }
    }

    void registerConformer(FragmentConformer c) {
        ensurePools();
        candidatePool.addConformer(c);
        registeredCount++;
        lastRegisteredCount = 1;
    }

    // ---- results ----

    /** @return the accepted conformers [conf][atom][3] (never null) */
    public double[][][] getCoordinates() {
        return filteredPool == null ? new double[0][][] : filteredPool.getCoordinates();
    }

    /** @return the energies of the accepted conformers (kcal/mol) */
    public double[] getEnergies() {
        return filteredPool == null ? new double[0] : filteredPool.getEnergies();
    }

    /** @return the conformers accepted since the last call */
    double[][][] getMoreCoordinates() {
        double[][][] all = getCoordinates();
        double[][][] more = new double[Math.max(0, all.length - reportedCount)][][];
        for (int i = 0; i < more.length; i++) {
            more[i] = all[reportedCount + i];
        }
        reportedCount = all.length;
        return more;
    }

    public double[][] getCoordinates(int id) {
        return filteredPool.getCoordinates(id);
    }

    public void setCoordinates(double[][][] coords) {
        filteredPool.setCoordinates(coords);
    }

    public void setEnergies(double[] energies) {
        filteredPool.setEnergies(energies);
    }

    public int getConfCount() {
        return filteredPool == null ? 0 : filteredPool.getConfCount();
    }

    public int getAtomCount() {
        return getBuild().getAtomCount();
    }

    public void removeConformer(int id) {
        filteredPool.removeConformer(id);
    }

    public void applyConfPerm(int[] p) {
        filteredPool.applyConfPerm(p);
    }

    /** @return the node's atoms as indices in the build molecule (the row order of the coordinates) */
    int[] getAtomList() {
        return getBuild().getAtoms();
    }

    /**
     * @return the fragment of the node's build: its atoms in the build's order, with the stereo requirements of the
     *         whole molecule projected onto it (none if the build has empty stereo)
     */
    Fragment getFragment() {
        if (fragment == null) {
            BuildSequence.Build b = getBuild();
            debugPrintout debug = CleanArgs.getDebug();
            Molecule fm = b.getFragMol();
            SelectionMolecule sel = new SelectionMolecule();
            fm.clonecopy(sel);
            myMolecule mm = new myMolecule(sel, debug, settings);
            fragment = new Fragment(mm, settings);
            StereoCriteriaList whole = b.getWholeStereo();
            if (!b.isEmptyStereo() && whole != null) {
                fragment.setStereo(whole.cloneWithProjection(b.getAtomsInv(), b.getAtoms(), mm.ctab, debug));
            }
        }
        return fragment;
    }

    // ---- state ----

    /** @return the state of the last build: 1 OK, 2 failed, 3 cancelled, 0 not built yet */
    int getState() {
        return state;
    }

    int getStateLastInvokeBuild() {
        return stateLastInvokeBuild;
    }

    String getStateString(int s) {
        switch (s) {
            case 1:
                return "OK";
            case 2:
                return "FAILED";
            case 3:
                return "CANCELLED";
            default:
                return "NOT BUILT";
        }
    }

    boolean isCancelled() {
        SimpleCanceller c = settings.getCanceller();
        return c != null && c.isCancelled();
    }

    // ---- settings of the node ----

    /** The commands do not need their parent: nothing is kept. */
    void setParentCommand(BuildCommand parent) {
    }

    void addSubtree(BuildCommand child) {
        subtrees.add(child);
        if (logger != null) {
            child.setVerbosePrinter(logger);
        }
    }

    /** Accepted conformers are taken as they come: no steric filter, no optimization, no duplicate check. */
    void doSkipProxBlenEqCheck() {
        skipProxBlenEqCheck = true;
    }

    /** Nothing to do: the node never falls back to a faster build (BuildCommand.fastFallBack is not supported). */
    void disableFallback() {
    }

    /** Nothing to do: the force field has no separate hydrogen bond term. */
    void setUseHBonds(boolean b) {
    }

    void setMinRMSD(double d) {
        minRMSD = d;
    }

    double getMinRMSD() {
        return minRMSD;
    }

    void setDenergyLimit(double d) {
        denergyLimit = d;
    }

    double getDenergyLimit() {
        return denergyLimit;
    }

    /** Gradient RMS limit of the optimizations of the node's conformers. */
    void setOptLimit(double d) {
        optLimit = d;
    }

    double getOptLimit() {
        return optLimit;
    }

    /** Sets the conformer analysis printer of this node and of its subtrees. */
    void setVerbosePrinter(SimpleVerbosePrinter p) {
        logger = p;
        for (int i = 0; i < subtrees.size(); i++) {
            subtrees.get(i).setVerbosePrinter(p);
        }
    }
}
