package beldetia.marvin.modelling.mm.mmff94;

import org.openscience.cdk.forcefield.mmff.Mmff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MMFF94 parameters by numeric MMFF atom type (Halgren, J. Comput. Chem. 17, 490-641, 1996): the tables that CDK's
 * cdk-forcefield carries as resources, MMFF's step-down search through the equivalence levels of MMFFDEF, and the
 * empirical rules for parameters missing from the tables. Units are MMFF's: r0 Å, kb md/Å, theta0 degrees,
 * ka md·Å/rad², kba md/rad, koop md·Å/rad², V kcal/mol.
 */
final class MMFF94Params {

    private static final String MMFF_DIR = "/org/openscience/cdk/forcefield/mmff/";
    private static final String DATA_DIR = "/org/openscience/cdk/modeling/forcefield/data/";

    // factors by which mmff94.prm multiplied the MMFF force constants
    private static final double PRM_BOND = 143.9325 / 2;
    private static final double PRM_ANGLE = 0.043844 / 2 * (180 / Math.PI) * (180 / Math.PI);
    private static final double PRM_LINEAR = 143.9325;
    private static final double PRM_STRBND = 2.51210 * 180 / Math.PI / 2;

    /** MMFFDEF: the equivalence levels 1-5 of each type (level 1 is the type, 0 is the wild card). */
    private static final String DEF = "1 1 1 1 0;2 2 2 1 0;3 3 3 1 0;4 4 4 1 0;5 5 5 5 0;6 6 6 6 0;7 7 7 6 0;"
        + "8 8 8 8 0;9 9 9 8 0;10 10 10 8 0;11 11 11 11 0;12 12 12 12 0;13 13 13 13 0;14 14 14 14 0;15 15 15 15 0;"
        + "16 16 16 15 0;17 17 17 15 0;18 18 18 15 0;19 19 19 19 0;20 20 1 1 0;21 21 21 5 0;22 22 22 1 0;"
        + "23 23 23 5 0;24 24 24 5 0;25 25 25 25 0;26 26 26 25 0;27 27 28 5 0;28 28 28 5 0;29 29 29 5 0;"
        + "30 30 2 1 0;31 31 31 31 0;32 32 7 6 0;33 33 21 5 0;34 34 8 8 0;35 35 6 6 0;36 36 36 5 0;37 37 2 1 0;"
        + "38 38 9 8 0;39 39 10 8 0;40 40 10 8 0;41 41 3 1 0;42 42 42 8 0;43 43 10 8 0;44 44 16 15 0;"
        + "45 45 10 8 0;46 46 9 8 0;47 47 42 8 0;48 48 9 8 0;49 49 6 6 0;50 50 21 5 0;51 51 7 6 0;52 52 21 5 0;"
        + "53 53 42 8 0;54 54 9 8 0;55 55 10 8 0;56 56 10 8 0;57 57 2 1 0;58 58 10 8 0;59 59 6 6 0;60 60 4 1 0;"
        + "61 61 42 8 0;62 62 10 8 0;63 63 2 1 0;64 64 2 1 0;65 65 9 8 0;66 66 9 8 0;67 67 9 8 0;68 68 8 8 0;"
        + "69 69 9 8 0;70 70 70 70 70;71 71 5 5 0;72 72 16 15 0;73 73 18 15 0;74 74 17 15 0;75 75 26 25 0;"
        + "76 76 9 8 0;77 77 12 12 0;78 78 2 1 0;79 79 9 8 0;80 80 2 1 0;81 81 10 8 0;82 82 9 8 0;"
        + "87 87 87 87 87;88 88 88 88 88;89 89 89 89 89;90 90 90 90 90;91 91 91 91 91;92 92 92 92 92;"
        + "93 93 93 93 93;94 94 94 94 94;95 95 95 95 95;96 96 96 96 96;97 97 97 97 97;98 98 98 98 98;99 99 99 99 99";

    /** MMFFBNDK: reference r0 and kb of element pairs for Badger's rule. */
    private static final String BNDK = "1 6 1.084 5.15;1 7 1.001 7.35;1 8 0.947 9.10;1 9 0.92 10.6;1 14 1.48 2.3;"
        + "1 15 1.415 2.95;1 16 1.326 4.30;1 17 1.28 4.3;1 35 1.41 4.2;1 53 1.60 2.7;6 6 1.512 3.80;6 7 1.439 4.55;"
        + "6 8 1.393 5.40;6 9 1.353 6.20;6 14 1.86 2.6;6 15 1.84 2.7;6 16 1.812 2.85;6 17 1.781 2.75;6 35 1.94 2.6;"
        + "6 53 2.16 1.4;7 7 1.283 6.00;7 8 1.333 5.90;7 9 1.36 5.9;7 14 1.74 3.7;7 15 1.65 4.8;7 16 1.674 3.75;"
        + "7 17 1.75 3.5;7 35 1.90 2.9;7 53 2.10 1.6;8 8 1.48 3.6;8 9 1.42 4.6;8 14 1.63 5.2;8 15 1.66 4.7;"
        + "8 16 1.470 9.90;8 17 1.70 4.1;8 35 1.85 3.4;8 53 2.05 1.6;9 14 1.57 6.4;9 15 1.54 7.1;9 16 1.55 6.9;"
        + "14 14 2.32 1.3;14 15 2.25 1.5;14 16 2.15 2.0;14 17 2.02 3.1;14 35 2.19 2.1;14 53 2.44 1.5;"
        + "15 15 2.21 1.7;15 16 2.10 2.4;15 17 2.03 3.0;15 35 2.21 2.0;15 53 2.47 1.4;16 16 2.052 2.50;"
        + "16 17 2.04 2.9;16 35 2.24 1.9;16 53 2.40 1.7;17 17 1.99 3.5;35 35 2.28 2.4;53 53 2.67 1.6";

    // empirical rule constants by atomic number: covalent radius and Pauling electronegativity (bond length),
    // Z and C (angle force constant), U and V (torsion)
    private static final int[] ELEMENTS = {1, 6, 7, 8, 9, 14, 15, 16, 17, 35, 53};
    private static final double[] RADIUS = {0.33, 0.77, 0.73, 0.72, 0.74, 1.15, 1.09, 1.03, 1.01, 1.15, 1.33};
    private static final double[] CHI = {2.20, 2.50, 3.07, 3.50, 4.12, 1.74, 2.06, 2.44, 2.83, 2.74, 2.21};
    private static final double[] Z = {1.395, 2.494, 2.711, 3.045, 2.847, 2.350, 2.350, 2.980, 2.909, 3.017, 3.086};
    private static final double[] C = {0, 1.016, 1.113, 1.337, 0, 0.811, 1.068, 1.249, 1.078, 0, 0};
    private static final double[] U = {0, 2.0, 2.0, 2.0, 0, 1.25, 1.25, 1.25, 0, 0, 0};
    private static final double[] V = {0, 2.12, 1.5, 0.2, 0, 1.22, 2.4, 0.48, 0, 0, 0};

    private static MMFF94Params instance;

    /** symbolic MMFF type (as Mmff assigns) and CDK's symbolic name (as in mmff94.prm) to numeric type */
    private final Map<String, Integer> symbolic = new HashMap<String, Integer>();
    private final Map<String, Integer> prmName = new HashMap<String, Integer>();
    /** MMFFPROP by type: atomic number, crd, val, pilp, mltb, arom, lin, sbmb */
    private final int[][] prop = new int[100][];
    private final int[][] def = new int[100][];
    /** by type: alpha, N, A, G, donor (1) / acceptor (2) / neither (0) */
    private final double[][] vdw = new double[100][];
    private final Map<Long, double[]> bonds = new HashMap<Long, double[]>();
    private final Map<Long, double[]> angles = new HashMap<Long, double[]>();
    private final Map<Long, double[]> strbnds = new HashMap<Long, double[]>();
    private final Map<Long, double[]> torsions = new HashMap<Long, double[]>();
    private final Map<Long, Double> oops = new HashMap<Long, Double>();
    private final Map<Long, double[]> dfsb = new HashMap<Long, double[]>();
    private final Map<Long, double[]> bndk = new HashMap<Long, double[]>();
    /** bond charge increments (MMFFCHG) by bond type index and types, partial bond charge increments (MMFFPBCI) */
    private final Map<Long, Double> bcis = new HashMap<Long, Double>();
    private final double[] pbci = new double[100];

    static synchronized MMFF94Params get() {
        if (instance == null) {
            try {
                instance = new MMFF94Params();
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the MMFF94 tables of cdk-forcefield", e);
            }
        }
        return instance;
    }

    private MMFF94Params() throws IOException {
        for (String[] f : read(MMFF_DIR + "mmff-symb-mapping.tsv")) {
            if (f.length > 2 && f[1].matches("\\d+")) {
                symbolic.put(f[0], Integer.valueOf(f[1]));
                prmName.put(f[2], Integer.valueOf(f[1]));
            }
        }
        prmName.put("*", 0);
        for (String[] f : read(MMFF_DIR + "MMFFPROP.PAR")) {
            if (f.length > 8 && f[0].matches("\\d+")) {
                int[] p = new int[8];
                for (int i = 0; i < 8; i++) {
                    p[i] = Integer.parseInt(f[i + 1]);
                }
                prop[p(f[0])] = p;
            }
        }
        for (String[] f : read(MMFF_DIR + "MMFFCHG.PAR")) {
            if (f.length > 3) {
                bcis.put(key(p(f[0]), p(f[1]), p(f[2])), d(f[3]));
            }
        }
        for (String[] f : read(MMFF_DIR + "MMFFPBCI.PAR")) {
            if (f.length > 2) {
                pbci[p(f[1])] = d(f[2]);
            }
        }
        for (String row : DEF.split(";")) {
            String[] f = row.split(" ");
            def[p(f[0])] = new int[] {p(f[0]), p(f[1]), p(f[2]), p(f[3]), p(f[4])};
        }
        for (String row : BNDK.split(";")) {
            String[] f = row.split(" ");
            bndk.put(key(p(f[0]), p(f[1])), new double[] {d(f[2]), d(f[3])});
        }
        for (String[] f : read(DATA_DIR + "mmffvdw.prm")) {
            if (f.length > 6 && f[0].equals("vdw")) {
                vdw[t(f[1])] = new double[] {d(f[2]), d(f[3]), d(f[4]), d(f[5]),
                    f[6].equals("D") ? 1 : f[6].equals("A") ? 2 : 0};
            }
        }
        for (String[] f : read(DATA_DIR + "mmffdfsb.par")) {
            if (f.length > 5 && f[0].equals("DFSB")) {
                dfsb.put(key(p(f[1]), p(f[2]), p(f[3])), new double[] {d(f[4]), d(f[5])});
            }
        }
        for (String[] f : read(DATA_DIR + "mmff94.prm")) {
            if (f[0].equals("bond")) {
                // the k2 column lost the leading digit of values above 1000; k3 = -2 k2 keeps it
                double k2 = Math.max(d(f[5]), Math.abs(d(f[6])) / 2);
                bonds.put(key(i(f[1]), t(f[2]), t(f[3])), new double[] {d(f[4]), k2 / PRM_BOND});
            } else if (f[0].equals("angle")) {
                int j = t(f[3]);
                double factor = prop[j] != null && prop[j][6] == 1 ? PRM_LINEAR : PRM_ANGLE;
                angles.put(key(i(f[1]), t(f[2]), j, t(f[4])), new double[] {d(f[5]), d(f[6]) / factor});
            } else if (f[0].equals("strbnd")) {
                strbnds.put(key(i(f[1]), t(f[2]), t(f[3]), t(f[4])),
                    new double[] {d(f[5]) / PRM_STRBND, d(f[6]) / PRM_STRBND});
            } else if (f[0].equals("torsion")) {
                // the table holds V1/2, -V2/2, V3/2
                torsions.put(key(i(f[1]), t(f[2]), t(f[3]), t(f[4]), t(f[5])),
                    new double[] {2 * d(f[6]), -2 * d(f[7]), 2 * d(f[8])});
            } else if (f[0].equals("opbend")) {
                oops.put(key(t(f[1]), t(f[2]), t(f[3]), t(f[4])), d(f[5]) / PRM_ANGLE);
            }
        }
        // mmff94.prm repeats the C-N values (types 1-8) for C-O (types 1-6); MMFFBOND.PAR of MMFF94 has these
        bonds.put(key(0, 1, 6), new double[] {1.418, 5.047});
    }

    private static List<String[]> read(String resource) throws IOException {
        InputStream in = Mmff.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("resource " + resource + " not found");
        }
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String l = r.readLine(); l != null; l = r.readLine()) {
                String[] f = l.trim().split("\\s+");
                if (f[0].length() > 0 && !f[0].startsWith("*")) {
                    rows.add(f);
                }
            }
        } finally {
            r.close();
        }
        return rows;
    }

    private static int p(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    /** @return a type index column of mmff94.prm ('*' = 0) */
    private static int i(String s) {
        return s.equals("*") ? 0 : p(s);
    }

    /** @return the numeric type of a name of mmff94.prm */
    private int t(String name) {
        Integer t = prmName.get(name);
        if (t == null) {
            throw new IllegalStateException("unknown MMFF type name in the tables: " + name);
        }
        return t;
    }

    private static long key(int... v) {
        long k = 0;
        for (int x : v) {
            k = k * 100 + x;
        }
        return k;
    }

    private static int element(int atno) {
        for (int i = 0; i < ELEMENTS.length; i++) {
            if (ELEMENTS[i] == atno) {
                return i;
            }
        }
        throw new IllegalArgumentException("no MMFF94 empirical rule parameters for element " + atno);
    }

    /** @return the row of the periodic table (0 for H and He) */
    private static int row(int atno) {
        return atno <= 2 ? 0 : atno <= 10 ? 1 : atno <= 18 ? 2 : atno <= 36 ? 3 : 4;
    }

    /** @return the numeric type of a symbolic MMFF type, or -1 */
    int type(String symbolicType) {
        Integer t = symbolic.get(symbolicType);
        return t == null ? -1 : t;
    }

    int atno(int type) {
        return prop[type][0];
    }

    int crd(int type) {
        return prop[type][1];
    }

    int val(int type) {
        return prop[type][2];
    }

    boolean pilp(int type) {
        return prop[type][3] != 0;
    }

    int mltb(int type) {
        return prop[type][4];
    }

    boolean arom(int type) {
        return prop[type][5] != 0;
    }

    boolean lin(int type) {
        return prop[type][6] != 0;
    }

    boolean sbmb(int type) {
        return prop[type][7] != 0;
    }

    /**
     * @param bt bond type index of the bond i-j
     * @return the charge the bond i-j moves to the atom of type j: the table's, else pbci(j) - pbci(i)
     */
    double bci(int bt, int i, int j) {
        Double b = bcis.get(key(bt, Math.min(i, j), Math.max(i, j)));
        if (b == null) {
            return pbci[j] - pbci[i];
        }
        return i <= j ? b : -b;
    }

    /** @return alpha, N, A, G, donor (1) / acceptor (2) / neither (0) of the type */
    double[] vdw(int type) {
        return vdw[type];
    }

    /**
     * @param bt bond type index (1: single bond between sp2/aromatic atoms)
     * @param order the bond order (4: aromatic)
     * @return r0, kb of the bond i-j: the table's, else the empirical rule's (r0 after Schomaker-Stevenson with
     *         Blom-Haaland's c and n, multiple bonds shortened after Pauling; kb after Badger's rule)
     */
    double[] bond(int bt, int i, int j, int order) {
        double[] b = bonds.get(key(bt, Math.min(i, j), Math.max(i, j)));
        if (b != null) {
            return b;
        }
        int ai = atno(i), aj = atno(j);
        int ei = element(ai), ej = element(aj);
        double c = ai == 1 || aj == 1 ? 0.050 : 0.085;
        double n = order == 4 ? 1.5 : order;
        double r0 = RADIUS[ei] + RADIUS[ej] - c * Math.pow(Math.abs(CHI[ei] - CHI[ej]), 1.4)
            - 0.71 * Math.log10(n);
        double[] ref = bndk.get(key(Math.min(ai, aj), Math.max(ai, aj)));
        if (ref == null) {
            throw new IllegalArgumentException("no MMFF94 bond stretch parameters for elements " + ai + "-" + aj);
        }
        return new double[] {r0, ref[1] * Math.pow(ref[0] / r0, 6)};
    }

    /**
     * @param at angle type index (1, 2: one or two bonds of type 1; 3: in a 3-ring, 4: in a 4-ring, 5-8 both)
     * @param r0ij r0 of the bond i-j
     * @param r0jk r0 of the bond j-k
     * @return theta0 (degrees), ka of the angle i-j-k: the table's after the step-down i-j-k at levels 1, 3, 4, 5 of
     *         i and k; the force constant, and theta0 missing from the table, from the empirical rule
     */
    double[] angle(int at, int i, int j, int k, double r0ij, double r0jk) {
        double[] a = null;
        for (int level = 1; level < 5 && a == null; level++) {
            int li = def[i][level], lk = def[k][level];
            a = angles.get(key(at, Math.min(li, lk), j, Math.max(li, lk)));
        }
        if (a != null && a[1] != 0) {
            return a;
        }
        boolean ring3 = at == 3 || at == 5 || at == 6, ring4 = at == 4 || at == 7 || at == 8;
        double theta0;
        if (a != null) {
            theta0 = a[0];
        } else if (ring3) {
            theta0 = 60;
        } else if (ring4) {
            theta0 = 90;
        } else {
            theta0 = 120;
            int aj = atno(j);
            if (crd(j) == 4) {
                theta0 = 109.45;
            } else if (crd(j) == 3 && val(j) == 3 && mltb(j) == 0) {
                theta0 = aj == 7 ? 107 : 92;
            } else if (crd(j) == 2) {
                theta0 = aj == 8 ? 105 : aj > 10 ? 95 : lin(j) ? 180 : 120;
            }
        }
        double d = (r0ij - r0jk) * (r0ij - r0jk) / ((r0ij + r0jk) * (r0ij + r0jk));
        double t = Math.toRadians(theta0);
        double ka = 1.75 * Z[element(atno(i))] * C[element(atno(j))] * Z[element(atno(k))]
            / ((r0ij + r0jk) * t * t * Math.exp(2 * d));
        if (ring3) {
            ka *= 0.05;
        } else if (ring4) {
            ka *= 0.85;
        }
        return new double[] {theta0, ka};
    }

    /**
     * @param sbt stretch-bend type index for the order i-j-k (the table's order: type i <= type k)
     * @return kbaIJK, kbaKJI: the table's, else the defaults of MMFFDFSB by periodic table rows
     */
    double[] strbnd(int sbt, int i, int j, int k) {
        double[] s = strbnds.get(key(sbt, i, j, k));
        if (s != null) {
            return s;
        }
        int ri = row(atno(i)), rj = row(atno(j)), rk = row(atno(k));
        s = dfsb.get(key(Math.min(ri, rk), rj, Math.max(ri, rk)));
        if (s == null) {
            return new double[] {0, 0};
        }
        return ri <= rk ? s : new double[] {s[1], s[0]};
    }

    /** @return koop of the out-of-plane bend at j with the neighbours i, k, l after the step-down, or 0 */
    double oop(int i, int j, int k, int l) {
        for (int level = 0; level < 5; level++) {
            int[] o = {def[i][level], def[k][level], def[l][level]};
            Arrays.sort(o);
            Double koop = oops.get(key(o[0], j, o[1], o[2]));
            if (koop != null) {
                return koop;
            }
        }
        return 0;
    }

    /**
     * @param tt torsion type index (1: j-k of bond type 1, 2: i-j or k-l of bond type 1, 4: in a 4-ring, 5: in a
     *           5-ring with an sp3 carbon)
     * @param tt0 the type index without the ring rule
     * @param aromatic j-k is an aromatic bond
     * @param order the bond order of j-k
     * @return V1, V2, V3 of the torsion i-j-k-l: the table's after the step-down i-j-k-l at levels 1-1, 3-5, 5-3,
     *         5-5 of i and l, for the type index tt, then tt0, then 0 if tt0 is 2; else the empirical rule's
     */
    double[] torsion(int tt, int tt0, int i, int j, int k, int l, boolean aromatic, int order) {
        int[][] levels = {{0, 0}, {2, 4}, {4, 2}, {4, 4}};
        // a ring type index falls back to the one without the ring rule, type index 2 to 0
        int[] types = {tt, tt0, tt0 == 2 ? 0 : tt0};
        for (int pass = 0; pass < types.length; pass++) {
            int type = types[pass];
            if (pass > 0 && (type == types[pass - 1] || type == tt)) {
                continue;
            }
            for (int[] lv : levels) {
                int a = def[i][lv[0]], b = j, c = k, d = def[l][lv[1]];
                if (b > c || (b == c && a > d)) {
                    int x = a;
                    a = d;
                    d = x;
                    x = b;
                    b = c;
                    c = x;
                }
                double[] v = torsions.get(key(type, a, b, c, d));
                if (v != null) {
                    return v;
                }
            }
        }
        return empiricalTorsion(j, k, aromatic, order);
    }

    /** @return V1, V2, V3 of a torsion about j-k after MMFF's empirical rule */
    private double[] empiricalTorsion(int j, int k, boolean aromatic, int order) {
        int aj = atno(j), ak = atno(k);
        int ej = element(aj), ek = element(ak);
        double uu = Math.sqrt(U[ej] * U[ek]);
        double vv = Math.sqrt(V[ej] * V[ek]);
        if (lin(j) || lin(k)) {
            return new double[] {0, 0, 0};
        }
        if (aromatic) {
            return new double[] {0, 6 * (pilp(j) || pilp(k) ? 0.3 : 0.5) * uu, 0};
        }
        if (order == 2) {
            return new double[] {0, 6 * (mltb(j) == 2 && mltb(k) == 2 ? 1.0 : 0.4) * uu, 0};
        }
        if (crd(j) == 4 && crd(k) == 4) {
            return new double[] {0, 0, vv / 9};
        }
        if ((crd(j) == 4 && unsaturated(k)) || (crd(k) == 4 && unsaturated(j))) {
            return new double[] {0, 0, 0};
        }
        if (crd(j) != 4 && crd(k) != 4) {
            if (mltb(j) != 0 && mltb(k) != 0 && !pilp(j) && !pilp(k)) {
                boolean low = (mltb(j) == 2 && mltb(k) == 2) || (aj == 6 && ak == 6);
                return new double[] {0, 6 * (low ? 0.15 : 0.4) * uu, 0};
            }
            if ((pilp(j) && mltb(k) != 0) || (pilp(k) && mltb(j) != 0)) {
                if (pilp(j) && pilp(k)) {
                    return new double[] {0, 0, 0};
                }
                int lp = pilp(j) ? j : k;
                double pi = mltb(lp) == 1 ? (val(lp) == 3 ? 0.5 : 0.3) : aj <= 10 && ak <= 10 ? 0.3 : 0.15;
                return new double[] {0, 6 * pi * uu, 0};
            }
            if ((aj == 8 || aj == 16) && (ak == 8 || ak == 16)) {
                return new double[] {0, -Math.sqrt((aj == 8 ? 2.0 : 8.0) * (ak == 8 ? 2.0 : 8.0)), 0};
            }
        }
        return new double[] {0, 0, vv / ((crd(j) - 1) * (crd(k) - 1))};
    }

    /** @return the type is trigonal with a multiple bond or digonal (no V3 barrier to an sp3 neighbour) */
    private boolean unsaturated(int t) {
        return (crd(t) == 3 && (val(t) == 4 || val(t) == 34 || mltb(t) != 0))
            || (crd(t) == 2 && (val(t) == 3 || mltb(t) != 0));
    }
}
