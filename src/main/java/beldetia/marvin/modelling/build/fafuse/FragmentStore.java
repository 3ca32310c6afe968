package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;

import java.util.Arrays;

/**
 * The conformers of the fragment built so far by FuseBuilder. Conformer c is the multiDim {@code coords[c]}: its
 * vector i is the position of atom i (atoms not placed yet are zero), its metric that of the space (1,1,1).
 */
public class FragmentStore {

    /** The number of conformers kept at most. */
    public int multi;
    /** Per atom: the number of conformers of its fragment (0: not placed). */
    public int[] confs;
    /** [conformer][atom]: the dimension of the atom's placement (3). */
    public int[][] dims;
    /** Per conformer: the atom positions. */
    public multiDim[] coords;

    /** the command sequence */
    FuseCommandSequence seq;
    /** per atom: the last command that updated its fragment, -1 if not placed */
    int[] fcmd;
    /** per conformer: its DREIDING energy (kcal/mol) */
    private double[] energies;

    /**
     * @param seq the command sequence
     * @param multi the number of conformers kept at most
     */
    public FragmentStore(FuseCommandSequence seq, int multi) {
        this.seq = seq;
        this.multi = Math.max(multi, 1);
        int n = seq.mol.a;
        confs = new int[n];
        fcmd = new int[n];
        Arrays.fill(fcmd, -1);
        dims = new int[this.multi][n];
        coords = new multiDim[this.multi];
        for (int c = 0; c < this.multi; c++) {
            coords[c] = new multiDim(n, 3);
        }
        energies = new double[this.multi];
    }

    /** Sets the metric of conformer conf along axis (the space is shared by the atoms). */
    public void setMetric(int conf, int atom, int axis, double value) {
        coords[conf].putM(axis, value);
    }

    /** Marks the atoms of the fragment finished by command cmd as updated by it. */
    public void updateFcmd(int cmd) {
        int[] atoms = seq.getAtomsForCommand(cmd);
        for (int i = 0; i < atoms.length; i++) {
            fcmd[atoms[i]] = cmd;
        }
    }

    /** @return the number of conformers of the fragment of command cmd */
    public int getConformerCount(int cmd) {
        return confs[seq.OP1_Ref[cmd]];
    }

    /** @return the position of atom in conformer conf */
    public double[] getCoordinate(int conf, int atom) {
        double[] p = new double[3];
        for (int k = 0; k < 3; k++) {
            p[k] = coords[conf].getV(atom, k);
        }
        return p;
    }

    /** @return [conformer][i][3]: the positions of atoms[i] in the conformers of their fragment */
    public double[][][] getCoordinateArray(int[] atoms) {
        int n = atoms.length == 0 ? 0 : confs[atoms[0]];
        double[][][] res = new double[n][atoms.length][];
        for (int c = 0; c < n; c++) {
            for (int i = 0; i < atoms.length; i++) {
                res[c][i] = getCoordinate(c, atoms[i]);
            }
        }
        return res;
    }

    /** @return [conformer][atom][3] for all atoms of the molecule */
    public double[][][] getCoordArray() {
        return getCoordinateArray(U.gen(seq.mol.a));
    }

    /** @return the energies of the conformers of the whole molecule (kcal/mol) */
    public double[] getEnergyArray() {
        int n = seq.mol.a == 0 ? 0 : confs[0];
        double[] e = new double[n];
        System.arraycopy(energies, 0, e, 0, n);
        return e;
    }

    /**
     * Stores conformers of a fragment, replacing the old ones.
     *
     * @param atoms the atoms of the fragment
     * @param c [conformer][i][3]: positions of atoms[i]
     * @param e energies of the conformers
     */
    void store(int[] atoms, double[][][] c, double[] e) {
        if (c.length > multi) {
            multiDim[] nc = new multiDim[c.length];
            int[][] nd = new int[c.length][];
            double[] ne = new double[c.length];
            for (int k = 0; k < c.length; k++) {
                nc[k] = k < multi ? coords[k] : new multiDim(seq.mol.a, 3);
                nd[k] = k < multi ? dims[k] : new int[seq.mol.a];
            }
            coords = nc;
            dims = nd;
            energies = ne;
            multi = c.length;
        }
        for (int k = 0; k < c.length; k++) {
            for (int i = 0; i < atoms.length; i++) {
                coords[k].putV(atoms[i], c[k][i]);
                dims[k][atoms[i]] = 3;
            }
            coords[k].putM(new double[] {1.0, 1.0, 1.0});
            energies[k] = e[k];
        }
        for (int i = 0; i < atoms.length; i++) {
            confs[atoms[i]] = c.length;
        }
    }

    /** Prints the conformer counts and the dimensions of the atoms. */
    public void printOut(debugPrintout debug) {
        if (debug == null) {
            return;
        }
        debug.Tstart();
        debug.Trow();
        debug.TprintBC("Atom");
        debug.TprintBC("Conformers");
        debug.TprintBC("Last command");
        debug.TprintBC("Dims");
        for (int i = 0; i < confs.length; i++) {
            debug.Trow();
            debug.Tprint("" + i);
            debug.Tprint("" + confs[i]);
            debug.Tprint("" + fcmd[i]);
            StringBuilder sb = new StringBuilder();
            for (int c = 0; c < confs[i]; c++) {
                sb.append(dims[c][i]).append(' ');
            }
            debug.Tprint(sb.toString());
        }
        debug.Tstop();
    }

    /** Prints the coordinates of the conformers. */
    public void printInnerCoordinates(debugPrintout debug) {
        if (debug == null) {
            return;
        }
        int n = 0;
        for (int i = 0; i < confs.length; i++) {
            n = Math.max(n, confs[i]);
        }
        for (int c = 0; c < n; c++) {
            debug.println("Conformer " + c + " (E=" + debugPrintout.formatNumber(energies[c]) + ")");
            coords[c].printDebug(debug);
        }
    }

    /**
     * Debug view of the conformers of the fragment of the last command.
     *
     * @param sel selection (U.sel format), or null
     * @param caption caption
     */
    public void writeConformersApplet(String sel, String caption) {
        int last = -1;
        for (int i = 0; i < fcmd.length; i++) {
            last = Math.max(last, fcmd[i]);
        }
        if (last < 0) {
            return;
        }
        int[] atoms = seq.getAtomsForCommand(last);
        double[][][] c = getCoordinateArray(atoms);
        double[][] rows = new double[seq.mol.a][];
        for (int i = 0; i < atoms.length; i++) {
            rows[atoms[i]] = new double[3];
        }
        myMolecule m = new myMolecule(rows, atoms, seq.mol, null);
        String[] sels = null;
        if (sel != null) {
            sels = new String[c.length];
            Arrays.fill(sels, sel);
        }
        m.place3DApplets(caption, c, sels);
    }
}
