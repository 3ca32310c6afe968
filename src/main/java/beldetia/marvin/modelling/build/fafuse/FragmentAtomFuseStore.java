package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.geom.Equivalences;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * The candidates of one atom-to-fragment fuse step: one FragmentAtomFuseItem per source conformer of the
 * fragment, and the FragmentAtomFinalItems (finals) the items produce, each with one or more selections.
 * <p>
 * A candidate is a final and a selection. Its coordinates are the rows of the fused fragment: the atoms of the
 * fragment and the new atom, in ascending atom order ({@link #fused}); the same order as the Fragment of
 * {@link #getFragment}. At the end of the step the chosen candidates become the conformers of the fragment store.
 */
public class FragmentAtomFuseStore {

    /** Per atom of the molecule: its row in the candidate coordinates if it is placed, else -1 (also the new atom). */
    public int[] atomToFragmentA;
    /** The number of source conformers. */
    public int conformers;
    /** The final items (FragmentAtomFinalItem). */
    public Vector finals = new Vector();

    /** the fragment store */
    FragmentStore fragStore;
    /** the command sequence */
    FuseCommandSequence seq;
    /** the atoms of the fragment, and of the fragment with the new atom, ascending */
    int[] base, fused;
    /** the row of the new atom */
    int newIdx;
    /** equivalent hydrogen hacks of the step (see initStore) */
    boolean hin2 = false, hin3 = false;

    private final int maxItems;
    private Vector items = new Vector();
    private Fragment fragment = null;

    /**
     * @param fragStore the fragment store
     * @param seq the command sequence
     * @param wishlist the wishes of the step (not kept: the item calls get them)
     * @param fuseNo the atom being placed
     * @param fragNo the fragment (command) it is placed onto
     * @param maxItems the largest number of items
     */
    public FragmentAtomFuseStore(FragmentStore fragStore, FuseCommandSequence seq, WishList wishlist, int fuseNo,
                                 int fragNo, int maxItems) {
        this.fragStore = fragStore;
        this.seq = seq;
        this.maxItems = maxItems;
        base = seq.getAtomsForCommand(fragNo);
        fused = new int[base.length + 1];
        int k = 0;
        newIdx = -1;
        for (int i = 0; i < base.length; i++) {
            if (newIdx < 0 && fuseNo < base[i]) {
                newIdx = k;
                fused[k++] = fuseNo;
            }
            fused[k++] = base[i];
        }
        if (newIdx < 0) {
            newIdx = k;
            fused[k] = fuseNo;
        }
        atomToFragmentA = U.genInverse(fused, seq.mol.a);
        atomToFragmentA[fuseNo] = -1;
        conformers = base.length == 0 ? 0 : fragStore.confs[base[0]];
    }

    /**
     * @return the fragment with the new atom (rows as the candidates), with the stereo requirements that can be
     *         checked on it
     */
    public Fragment getFragment(StereoCriteriaList stereo, CleanSettings settings) {
        if (fragment == null) {
            myMolecule m = new myMolecule(getFinalCoordArrayAtoms(), fused, seq.mol, null);
            fragment = new Fragment(m, settings);
            if (stereo != null) {
                fragment.setStereo(stereo.cloneWithProjection(U.genInverse(fused, seq.mol.a), fused, m.ctab, null));
            }
        }
        return fragment;
    }

    /**
     * Creates one item per source conformer.
     *
     * @param hin2 the new atom is a hydrogen whose neighbour bears two terminal hydrogens
     * @param hin3 ... three, on a neighbour of four bonds
     *            <p>
     *            The positions such hydrogens take among themselves are equivalent, so the first of them needs
     *            one orientation only, and of a mirror pair one side. Not so if a stereo requirement of the
     *            fragment names the new atom (cis/trans on a =CH2 drawn in 2D): the hydrogens then differ.
     */
    public void initStore(boolean hin2, boolean hin3) {
        boolean distinct = fragment != null && fragment.getStereo().isInvolved(newIdx);
        this.hin2 = hin2 && !distinct;
        this.hin3 = hin3 && !distinct;
        items.clear();
        int n = Math.min(conformers, maxItems);
        for (int c = 0; c < n; c++) {
            items.add(new FragmentAtomFuseItem(c, c));
        }
    }

    public int getSize() {
        return items.size();
    }

    public FragmentAtomFuseItem get(int i) {
        return (FragmentAtomFuseItem) items.get(i);
    }

    public int getFinalSize() {
        return finals.size();
    }

    public FragmentAtomFinalItem getFinal(int i) {
        return (FragmentAtomFinalItem) finals.get(i);
    }

    public FragmentAtomFinalItem getLastFinal() {
        return (FragmentAtomFinalItem) finals.lastElement();
    }

    /** @return the position of a placed atom in a source conformer */
    double[] getBaseCoordinate(int conf, int atom) {
        return fragStore.getCoordinate(conf, atom);
    }

    /** @return the centre of the fragment in a source conformer */
    double[] getBaseCentroid(int conf) {
        double[][] c = new double[base.length][];
        for (int i = 0; i < base.length; i++) {
            c[i] = getBaseCoordinate(conf, base[i]);
        }
        return V.avg(c);
    }

    /** @return the candidate rows of a source conformer, the new atom at the origin */
    double[][] getBaseArray(int conf) {
        double[][] c = new double[fused.length][];
        for (int i = 0; i < fused.length; i++) {
            c[i] = i == newIdx ? new double[3] : getBaseCoordinate(conf, fused[i]);
        }
        return c;
    }

    /**
     * @return one row per atom of the molecule: the fused fragment's atoms have their place in source conformer
     *         0 (the new atom the origin), the others null (the form myMolecule takes a part in)
     */
    public double[][] getFinalCoordArrayAtoms() {
        double[][] rows = new double[seq.mol.a][];
        double[][] c = getBaseArray(0);
        for (int i = 0; i < fused.length; i++) {
            rows[fused[i]] = c[i];
        }
        return rows;
    }

    /** Writes the coordinates of a candidate into m (a molecule of the fused fragment's atoms). */
    public void fillMoleculeFragmentCoordinates(FragmentAtomFinalItem fi, int sel, myMolecule m) {
        U.copyTo(getFinalCoordArray(fi, sel), m.coord);
    }

    /** @return the coordinates of a candidate [row][3] */
    public double[][] getFinalCoordArray(FragmentAtomFinalItem fi, int sel) {
        if (fi.state == FragmentAtomFinalItem.P_OPTIMIZED) {
            return U.clone(fi.optimizedC);
        }
        double[][] c = getBaseArray(getTargetConfNo(fi));
        c[newIdx] = getFinalAtomCoord(fi, sel);
        return c;
    }

    /** @return the dimension of the space of a candidate (3) */
    public int getFinalAtomDim(FragmentAtomFinalItem fi) {
        return 3;
    }

    /** @return the position of the new atom in a candidate */
    public double[] getFinalAtomCoord(FragmentAtomFinalItem fi, int sel) {
        switch (fi.state) {
            case FragmentAtomFinalItem.P_OPTIMIZED:
                return fi.optimizedC[newIdx].clone();
            case FragmentAtomFinalItem.P_INSP: {
                double[] p = fi.orthoBase.getV(0);
                double[] c = fi.orthoC.getV(sel);
                for (int k = 0; k < c.length; k++) {
                    p = V.plus(p, V.dot(c[k], fi.orthoBase.getV(k + 1)));
                }
                return p;
            }
            case FragmentAtomFinalItem.P_NEWD_PLUS:
                return V.plus(fi.extraAtomC, fi.extrac.getV(0));
            case FragmentAtomFinalItem.P_NEWD_PLUSMINUS:
                return sel == 0 ? V.plus(fi.extraAtomC, fi.extrac.getV(0))
                        : V.minus(fi.extraAtomC, fi.extrac.getV(0));
            default:
                return get(fi.no).getPosition().clone();
        }
    }

    /** @return the position of row idx in a candidate */
    public double[] getFinalFragmentCoord(FragmentAtomFinalItem fi, int sel, int idx) {
        if (idx == newIdx) {
            return getFinalAtomCoord(fi, sel);
        }
        if (fi.state == FragmentAtomFinalItem.P_OPTIMIZED) {
            return fi.optimizedC[idx].clone();
        }
        return getBaseCoordinate(getTargetConfNo(fi), fused[idx]);
    }

    /** @return the metric of the space of a candidate */
    public double[] getFinalMetric(FragmentAtomFinalItem fi) {
        if (fi.state == FragmentAtomFinalItem.P_OPTIMIZED && fi.optimizedM != null) {
            return fi.optimizedM;
        }
        return new double[] {1.0, 1.0, 1.0};
    }

    /** @return the source conformer of a final */
    public int getTargetConfNo(FragmentAtomFinalItem fi) {
        return get(fi.no).confNo;
    }

    /**
     * Makes the chosen candidates the conformers of the fused fragment in the fragment store.
     *
     * @param n the number of candidates
     * @param selA their finals
     * @param selC their selections
     * @param E their energies
     * @param debug printout, or null
     */
    public void mergeFinalAtoms(int n, int[] selA, int[] selC, double[] E, debugPrintout debug) {
        double[][][] c = new double[n][][];
        double[] e = new double[n];
        for (int k = 0; k < n; k++) {
            c[k] = getFinalCoordArray(getFinal(selA[k]), selC[k]);
            e[k] = E[k];
        }
        fragStore.store(fused, c, e);
        if (debug != null && debug.getWillPrint()) {
            debug.println("Merged " + n + " conformers of atoms " + U.sel(fused));
        }
    }

    /** Debug view of all candidates. */
    public void writeFinalConformersApplet(debugPrintout debug, String sel, String caption) {
        if (fragment == null) {
            return;
        }
        Vector cs = new Vector();
        for (int i = 0; i < getFinalSize(); i++) {
            for (int s = 0; s < getFinal(i).getSelections(); s++) {
                cs.add(getFinalCoordArray(getFinal(i), s));
            }
        }
        String[] sels = new String[cs.size()];
        Arrays.fill(sels, "" + newIdx);
        fragment.getFragMol().place3DApplets(caption, (double[][][]) cs.toArray(new double[0][][]), sels);
    }

    // ------------------------------------------------------------------ descriptors

    /** One candidate with the results of its checks. */
    public static class FinalDescriptor implements Serializable {
        private static final long serialVersionUID = 1L;

        /** The final and the selection. */
        public int selA, selC;
        /** Optimization steps taken (-1: none). */
        public int optStep = -1;
        /** Position in the list it was made for. */
        public int listpos;
        /** DREIDING energy (kcal/mol), and its difference to the lowest of the list. */
        public double energy = Double.NaN, denergy = 0.0;
        /** The stereo requirements are met; no atoms clash. */
        public boolean stereoOK = true, proxOK = true;

        FinalDescriptor(int selA, int selC, int listpos) {
            this.selA = selA;
            this.selC = selC;
            this.listpos = listpos;
        }

        public static void printoutHeaderRow(debugPrintout debug) {
            debug.Trow();
            debug.TprintBC("#");
            debug.TprintBC("Final");
            debug.TprintBC("Sel");
            debug.TprintBC("List pos");
            debug.TprintBC("Opt steps");
            debug.TprintBC("E");
            debug.TprintBC("dE");
            debug.TprintBC("Stereo OK");
            debug.TprintBC("Prox OK");
        }

        public void printoutRow(int i, debugPrintout debug) {
            debug.Trow();
            debug.Tprint("" + i);
            debug.Tprint("" + selA);
            debug.Tprint("" + selC);
            debug.Tprint("" + listpos);
            debug.Tprint("" + optStep);
            debug.Tprint(debugPrintout.formatNumber(energy));
            debug.Tprint(debugPrintout.formatNumber(denergy));
            debug.Tprint("" + stereoOK);
            debug.Tprint("" + proxOK);
        }
    }

    /** A list of candidates that is checked, sorted and clipped. */
    public static class FinalDescriptorArray {

        /** The number of candidates in the list. */
        public int valids;
        private FinalDescriptor[] d;

        /** All candidates of the store: each final with each of its selections. */
        public FinalDescriptorArray(FragmentAtomFuseStore store) {
            int n = 0;
            for (int i = 0; i < store.getFinalSize(); i++) {
                n += store.getFinal(i).getSelections();
            }
            d = new FinalDescriptor[n];
            n = 0;
            for (int i = 0; i < store.getFinalSize(); i++) {
                for (int s = 0; s < store.getFinal(i).getSelections(); s++) {
                    d[n] = new FinalDescriptor(i, s, n);
                    n++;
                }
            }
            valids = n;
        }

        /**
         * The first n of the given candidates.
         *
         * @param optSteps optimization steps of each, or null
         */
        public FinalDescriptorArray(int n, int[] selA, int[] selC, int[] optSteps) {
            d = new FinalDescriptor[n];
            for (int i = 0; i < n; i++) {
                d[i] = new FinalDescriptor(selA[i], selC[i], i);
                if (optSteps != null) {
                    d[i].optStep = optSteps[i];
                }
            }
            valids = n;
        }

        public int getn() {
            return valids;
        }

        public int[] getSelA() {
            int[] r = new int[valids];
            for (int i = 0; i < valids; i++) {
                r[i] = d[i].selA;
            }
            return r;
        }

        public int[] getSelC() {
            int[] r = new int[valids];
            for (int i = 0; i < valids; i++) {
                r[i] = d[i].selC;
            }
            return r;
        }

        /** @return the energies filled in by fillStereoOk */
        public double[] getDreidingE() {
            double[] r = new double[valids];
            for (int i = 0; i < valids; i++) {
                r[i] = d[i].energy;
            }
            return r;
        }

        /** Fills in the energy and the stereo check of each candidate, and the energy differences. */
        public void fillStereoOk(FragmentAtomFuseStore store, myMolecule m, Fragment fragment, debugPrintout debug,
                                 CleanSettings settings) {
            double min = Double.POSITIVE_INFINITY;
            for (int i = 0; i < valids; i++) {
                double[][] c = store.getFinalCoordArray(store.getFinal(d[i].selA), d[i].selC);
                d[i].energy = fragment.calcForcefield(c);
                d[i].stereoOK = fragment.checkStereo(c, false, 0.1, debug) == 1;
                if (d[i].energy < min) {
                    min = d[i].energy;
                }
            }
            for (int i = 0; i < valids; i++) {
                d[i].denergy = d[i].energy - min;
            }
        }

        /**
         * Fills in the proximity check: atoms not bonded must be at least sqrt(2) &Aring; apart (1 &Aring; for two
         * hydrogens).
         */
        public void fillProxOK(FragmentAtomFuseStore store, myMolecule m, debugPrintout debug) {
            for (int i = 0; i < valids; i++) {
                double[][] c = store.getFinalCoordArray(store.getFinal(d[i].selA), d[i].selC);
                boolean ok = true;
                for (int a0 = 0; a0 < m.a && ok; a0++) {
                    for (int a1 = a0 + 1; a1 < m.a && ok; a1++) {
                        if (m.bonds[a0][a1] == -1) {
                            double min2 = m.anum[a0] == 1 && m.anum[a1] == 1 ? 1.0 : 2.0;
                            ok = V.vectLenSquare(c[a0], c[a1]) >= min2;
                        }
                    }
                }
                d[i].proxOK = ok;
                if (!ok && debug != null && debug.getWillPrint()) {
                    debug.println("Candidate " + i + ": atoms too close");
                }
            }
        }

        /** Sorts the candidates meeting the stereo requirements first, each group by energy (stable). */
        public void SortByStereoOK() {
            for (int i = 1; i < valids; i++) {
                FinalDescriptor x = d[i];
                int j = i - 1;
                while (j >= 0 && before(x, d[j])) {
                    d[j + 1] = d[j];
                    j--;
                }
                d[j + 1] = x;
            }
        }

        private static boolean before(FinalDescriptor a, FinalDescriptor b) {
            if (a.stereoOK != b.stereoOK) {
                return a.stereoOK;
            }
            double ea = U.isDoubleOK(a.energy) ? a.energy : Double.MAX_VALUE;
            double eb = U.isDoubleOK(b.energy) ? b.energy : Double.MAX_VALUE;
            return ea < eb;
        }

        /** Drops the candidates failing the stereo requirements, unless they are accepted. */
        public void ClipStereoNOK(boolean accept) {
            if (!accept) {
                keep(0);
            }
        }

        /** Drops the candidates with clashing atoms. */
        public void ClipProxNOK() {
            keep(1);
        }

        /** Drops the candidates with invalid coordinates or energy. */
        public void removeNANs(FragmentAtomFuseStore store, myMolecule m, debugPrintout debug) {
            int k = 0;
            for (int i = 0; i < valids; i++) {
                double[][] c = store.getFinalCoordArray(store.getFinal(d[i].selA), d[i].selC);
                if (U.isDoubleOK(c) && U.isDoubleOK(d[i].energy)) {
                    d[k++] = d[i];
                } else if (debug != null && debug.getWillPrint()) {
                    debug.println("Candidate " + i + " dropped: invalid values");
                }
            }
            valids = k;
        }

        private void keep(int check) {
            int k = 0;
            for (int i = 0; i < valids; i++) {
                if (check == 0 ? d[i].stereoOK : d[i].proxOK) {
                    d[k++] = d[i];
                }
            }
            valids = k;
        }

        /**
         * Drops the candidates that are the same as an earlier one, or as one of extra (Equivalences).
         *
         * @param extra conformers [row][3] already kept, or null
         * @param energyBlind true: the geometry decides alone (unoptimized candidates); false: a candidate the
         *            same in geometry as kept ones but differing in energy by more than settings.getFinalDEnergy()
         *            from every kept one stays (not when extra is given: their energies are unknown)
         */
        public void removeDuplicates(FragmentAtomFuseStore store, myMolecule m, debugPrintout debug, Vector extra,
                                     boolean energyBlind, CleanSettings settings) {
            if (valids == 0) {
                return;
            }
            double[][][] c = new double[valids][][];
            for (int i = 0; i < valids; i++) {
                c[i] = store.getFinalCoordArray(store.getFinal(d[i].selA), d[i].selC);
            }
            int[] keep = Equivalences.findDuplicates(null, extra, c, settings);
            boolean[] kept = new boolean[valids];
            if (keep != null) {
                for (int i = 0; i < keep.length; i++) {
                    kept[keep[i]] = true;
                }
            }
            if (!energyBlind) {
                for (int i = 0; i < valids; i++) {
                    if (kept[i]) {
                        continue;
                    }
                    boolean differs = true;
                    for (int j = 0; j < valids && differs; j++) {
                        differs = !kept[j] || Math.abs(d[i].energy - d[j].energy) > settings.getFinalDEnergy();
                    }
                    kept[i] = differs && extra == null;
                }
            }
            int k = 0;
            for (int i = 0; i < valids; i++) {
                if (kept[i]) {
                    d[k++] = d[i];
                } else if (debug != null && debug.getWillPrint()) {
                    debug.println("Candidate " + i + " dropped: duplicate");
                }
            }
            valids = k;
        }

        public void printout(debugPrintout debug) {
            debug.Tstart();
            FinalDescriptor.printoutHeaderRow(debug);
            for (int i = 0; i < valids; i++) {
                d[i].printoutRow(i, debug);
            }
            debug.Tstop();
        }
    }
}
