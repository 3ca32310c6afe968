/*
 * Computes the MMFF94 energy and gradient of a molecule from its atom coordinates. init() converts
 * the molecule to a CDK container in the same atom and bond order, takes MMFF94 atom types and
 * partial charges from CDK, and fills this class's own lists of stretch, bend, out-of-plane and
 * torsion terms plus parallel arrays of non-bonded pairs. calcTerms() then reads the inherited
 * flat coordinate array crd, adds each term's energy to totalEnergy and, when wishDerivates is
 * set, adds its gradient to gradient. init() must run before calcTerms(), since the term lists and
 * pair arrays are only filled there. The superclass factory methods return null or a plain FFAtom,
 * because the terms are held here instead.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.forcefield.mmff.Mmff;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The MMFF94 force field (Halgren, J. Comput. Chem. 17, 490-641, 1996) on all atoms of a molecule: bond stretch,
 * angle bend, stretch-bend, out-of-plane bend, torsion, buffered 14-7 van der Waals and buffered electrostatics
 * (dielectric constant 1, 1-4 pairs scaled by 0.75, no cutoff); energy in kcal/mol, gradient in kcal/mol/Å.
 * The atom types and partial charges come from CDK's {@link Mmff}, the parameters from {@link MMFF94Params}.
 * Implicit hydrogens of the molecule are made explicit (in place) by init.
 */
public class MMFF94 extends ForceField {

    private static final double BOND = 143.9325 / 2;
    /**
     * Cubic stretch coefficient; the quartic coefficient is 7/12·CS², applied in stretch().
     */
    private static final double CS = -2.0;
    private static final double ANGLE = 0.043844 / 2;
    private static final double CB = -0.006981;
    private static final double LINEAR = 143.9325;
    private static final double STRBND = 2.51210;
    /**
     * Angle deviations are used in degrees, so the gradients multiply by DEG once more by the
     * chain rule.
     */
    private static final double DEG = 180 / Math.PI;
    private static final double ELECTRIC = 332.0716;
    /**
     * Added to r in the electrostatic denominator, so a pair at r = 0 still gives a finite
     * qq/0.05.
     */
    private static final double BUFFER = 0.05;

    private MMFF94Params params;
    /**
     * MMFF94 numeric type per atom index, mapped from CDK's type name; a negative value makes
     * init() throw.
     */
    private int[] type;
    /**
     * CDK partial charges, after the aromatic/non-aromatic bond increment correction in init().
     */
    private double[] charge;
    private final List<Stretch> stretches = new ArrayList<Stretch>();
    private final List<Bend> bends = new ArrayList<Bend>();
    private final List<Oop> oops = new ArrayList<Oop>();
    private final List<Torsion> torsions = new ArrayList<Torsion>();
    // non-bonded pairs (more than two bonds apart): atoms, R*, epsilon, 332.0716 qi qj (x 0.75 for 1-4)
    private int[] pairI, pairJ;
    /**
     * Parallel arrays indexed by pair number p, filled by setUpPairs().
     */
    private double[] pairR, pairEps, pairQQ;

    /** Bond i-j. */
    private static final class Stretch {
        final int i, j;
        /**
         * r0 is the reference length and kb the force constant, both from params.bond().
         */
        final double r0, kb;

        Stretch(int i, int j, double r0, double kb) {
            this.i = i;
            this.j = j;
            this.r0 = r0;
            this.kb = kb;
        }
    }

    /** Angle i-j-k with its stretch-bend (kbaIJK along i-j, kbaKJI along k-j). */
    private static final class Bend {
        final int i, j, k;
        final boolean linear;
        /**
         * theta0 is in radians; ka is the only constant used when linear is set, and both
         * stretch-bend constants stay 0 then.
         */
        final double theta0, ka, kbaIJK, kbaKJI, r0ij, r0kj;

        Bend(int i, int j, int k, boolean linear, double theta0, double ka, double kbaIJK, double kbaKJI,
             double r0ij, double r0kj) {
            this.i = i;
            this.j = j;
            this.k = k;
            this.linear = linear;
            this.theta0 = theta0;
            this.ka = ka;
            this.kbaIJK = kbaIJK;
            this.kbaKJI = kbaKJI;
            this.r0ij = r0ij;
            this.r0kj = r0kj;
        }
    }

    /** Out-of-plane bend of the bond j-l from the plane i-j-k. */
    private static final class Oop {
        final int i, j, k, l;
        final double koop;

        Oop(int i, int j, int k, int l, double koop) {
            this.i = i;
            this.j = j;
            this.k = k;
            this.l = l;
            this.koop = koop;
        }
    }

    /** Torsion i-j-k-l. */
    private static final class Torsion {
        final int i, j, k, l;
        /**
         * Three coefficients, for the 1+cos φ, 1−cos 2φ and 1+cos 3φ terms in torsion().
         */
        final double[] v;

        Torsion(int i, int j, int k, int l, double[] v) {
            this.i = i;
            this.j = j;
            this.k = k;
            this.l = l;
            this.v = v;
        }
    }

    public MMFF94() {
        // The inherited aromatize flag is cleared; aromatic bonds (type 4) are instead kekulized
        // for CDK in toCdk().
        aromatize = false;
    }

    /** Makes the hydrogens of m explicit, then builds the force field on it (only the movable atoms move). */
    public void init(Molecule m, int[] movable) {
        // Hydrogens are added before the superclass builds anything, so that they count among the
        // atoms that get types, charges and terms.
        m.hydrogenize(true);
        super.init(m, movable);
    }

    /**
     * Scans the stretch list, so the cost grows with the bond count. For atoms that share no bond,
     * it falls back to a type-0, order-1 bond between their types, which needs the types set by
     * init().
     */
    public double getEqulibriumBondLength(int a1, int a2) {
        for (Stretch s : stretches) {
            if ((s.i == a1 && s.j == a2) || (s.i == a2 && s.j == a1)) {
                return s.r0;
            }
        }
        return params.bond(0, type[a1], type[a2], 1)[0];
    }

    /** Types the atoms and builds the MMFF94 terms. */
    protected void init() {
        calcAtoms();
        params = MMFF94Params.get();
        int n = mol.getAtomCount();
        stretches.clear();
        bends.clear();
        oops.clear();
        torsions.clear();

        // c has the same atom and bond order as mol, so atom and bond indices carry over between
        // the two without mapping.
        IAtomContainer c = toCdk(mol);
        Mmff mmff = new Mmff();
        // If typing fails, the loop below throws on the first atom; the message numbers atoms from
        // 1.
        boolean typed = mmff.assignAtomTypes(c);
        type = new int[n];
        for (int i = 0; i < n; i++) {
            type[i] = params.type(c.getAtom(i).getAtomTypeName());
            if (!typed || type[i] < 0) {
                throw new IllegalArgumentException("no MMFF94 atom type for atom " + (i + 1) + " ("
                    + c.getAtom(i).getSymbol() + ")");
            }
        }
        if (!mmff.partialCharges(c)) {
            throw new IllegalArgumentException("no MMFF94 partial charges for the molecule");
        }
        charge = new double[n];
        for (int i = 0; i < n; i++) {
            charge[i] = c.getAtom(i).getCharge();
        }
        int[] order = new int[mol.getBondCount()];
        int[] bt = new int[mol.getBondCount()];
        boolean[] aromatic = new boolean[mol.getBondCount()];
        for (int b = 0; b < order.length; b++) {
            IBond bond = c.getBond(b);
            aromatic[b] = bond.getProperty("mmff.arom") != null;
            order[b] = bond.getOrder().numeric();
            int ti = type[c.indexOf(bond.getBegin())], tj = type[c.indexOf(bond.getEnd())];
            // Bond type 1 means a single, non-aromatic bond between two atoms that both pass sbmb
            // or both pass arom. For example, the single bond joining the two rings of biphenyl
            // links two aromatic carbons and gets type 1.
            bt[b] = order[b] == 1 && !aromatic[b]
                && ((params.sbmb(ti) && params.sbmb(tj)) || (params.arom(ti) && params.arom(tj))) ? 1 : 0;
            if (bt[b] == 1 && params.arom(ti) != params.arom(tj)) {
                // Mmff gives a bond between an aromatic and a non-aromatic atom (e.g. aryl-C=O) the charge
                // increment of bond type 0; MMFF94's is that of type 1 (MMFFCHG.PAR has 1 3 37, not 0 3 37)
                double d = params.bci(1, ti, tj) - params.bci(0, ti, tj);
                // The increment difference moves from begin to end atom, so the total charge is
                // unchanged.
                charge[c.indexOf(bond.getEnd())] += d;
                charge[c.indexOf(bond.getBegin())] -= d;
            }
        }

        double[] r0 = new double[order.length];
        for (int b = 0; b < order.length; b++) {
            int i = mol.indexOf(mol.getBond(b).getAtom1()), j = mol.indexOf(mol.getBond(b).getAtom2());
            // Aromatic bonds are looked up with order 4; r0 keeps each bond's reference length for
            // the stretch-bend terms in addBend().
            double[] p = params.bond(bt[b], type[i], type[j], aromatic[b] ? 4 : order[b]);
            r0[b] = p[0];
            stretches.add(new Stretch(i, j, p[0], p[1]));
        }

        // Each unordered pair of neighbours of j gives one angle, so an atom with four neighbours
        // gives six bends.
        for (int j = 0; j < n; j++) {
            int[] nb = ctab[j];
            for (int x = 0; x < nb.length; x++) {
                for (int y = x + 1; y < nb.length; y++) {
                    addBend(nb[x], j, nb[y], bt, r0);
                }
            }
            // Only three-coordinate centres get out-of-plane terms: one term per neighbour taken
            // as the out-of-plane atom, all with the same koop.
            if (nb.length == 3) {
                double koop = params.oop(type[nb[0]], type[j], type[nb[1]], type[nb[2]]);
                if (koop != 0) {
                    oops.add(new Oop(nb[0], j, nb[1], nb[2], koop));
                    oops.add(new Oop(nb[1], j, nb[2], nb[0], koop));
                    oops.add(new Oop(nb[2], j, nb[0], nb[1], koop));
                }
            }
        }

        for (int b = 0; b < order.length; b++) {
            int j = mol.indexOf(mol.getBond(b).getAtom1()), k = mol.indexOf(mol.getBond(b).getAtom2());
            // No torsion is built around a bond whose central atom passes lin.
            if (params.lin(type[j]) || params.lin(type[k])) {
                continue;
            }
            for (int i : ctab[j]) {
                for (int l : ctab[k]) {
                    // These tests exclude walking back onto the central bond and, through i != l,
                    // three-membered rings. Each bond is visited once, so each torsion is added
                    // once.
                    if (i != k && l != j && i != l) {
                        addTorsion(i, j, k, l, b, bt, aromatic[b], order[b]);
                    }
                }
            }
        }
        // Runs last, because the pair parameters need both the types and the corrected charges.
        setUpPairs(n);
    }

    private boolean bonded(int a, int b) {
        // Any btab entry above -1 counts as a bond; addBend() also uses that entry as the bond
        // index.
        return btab[a][b] > -1;
    }

    /** @return an atom other than the excluded ones bonded to both a and b, or -1 */
    private int commonNeighbour(int a, int b, int ex1, int ex2) {
        for (int m : ctab[a]) {
            if (m != ex1 && m != ex2 && bonded(m, b)) {
                return m;
            }
        }
        return -1;
    }

    /**
     * The angle type starts as the sum of the two bond types (0 to 2). If i and k are bonded
     * (three-membered ring), it becomes 3, 5 or 6. If they share a neighbour other than j
     * (four-membered ring), it becomes 4, 7 or 8. For example, sum 1 in a three-membered ring
     * gives 5.
     */
    private void addBend(int i, int j, int k, int[] bt, double[] r0) {
        int bij = btab[i][j], bjk = btab[j][k];
        int sum = bt[bij] + bt[bjk];
        int at = sum;
        if (bonded(i, k)) {
            at = sum == 0 ? 3 : sum == 1 ? 5 : 6;
        } else if (commonNeighbour(i, k, j, j) >= 0) {
            at = sum == 0 ? 4 : sum == 1 ? 7 : 8;
        }
        double[] a = params.angle(at, type[i], type[j], type[k], r0[bij], r0[bjk]);
        boolean linear = params.lin(type[j]);
        double kbaIJK = 0, kbaKJI = 0;
        if (!linear) {
            // the stretch-bend tables have type i <= type k (and the bond of type 1 first for equal types)
            boolean swap = type[i] > type[k] || (type[i] == type[k] && bt[bij] < bt[bjk]);
            // first is the type of the bond listed first in the table's order; the switch uses it
            // to split angle types 1, 5 and 7. For example, angle type 1 with first = 1 gives
            // stretch-bend type 1, otherwise 2.
            int first = swap ? bt[bjk] : bt[bij];
            int sbt;
            switch (at) {
                case 1: sbt = first == 1 ? 1 : 2; break;
                case 2: sbt = 3; break;
                case 3: sbt = 5; break;
                case 4: sbt = 4; break;
                case 5: sbt = first == 1 ? 6 : 7; break;
                case 6: sbt = 8; break;
                case 7: sbt = first == 1 ? 9 : 10; break;
                case 8: sbt = 11; break;
                default: sbt = 0;
            }
            double[] s = swap ? params.strbnd(sbt, type[k], type[j], type[i])
                : params.strbnd(sbt, type[i], type[j], type[k]);
            // When the query was made with i and k swapped, the two returned constants are swapped
            // back, so kbaIJK always applies to the i-j bond.
            kbaIJK = swap ? s[1] : s[0];
            kbaKJI = swap ? s[0] : s[1];
        }
        bends.add(new Bend(i, j, k, linear, Math.toRadians(a[0]), a[1], kbaIJK, kbaKJI, r0[bij], r0[bjk]));
    }

    private void addTorsion(int i, int j, int k, int l, int b, int[] bt, boolean aromatic, int order) {
        // MMFFTOR.PAR has type 2 rows only for non-aromatic j-k bonds (mmff94.prm adds four for Car-Car)
        int tt = bt[b] == 1 ? 1 : !aromatic && (bt[btab[i][j]] == 1 || bt[btab[k][l]] == 1) ? 2 : 0;
        // tt0 keeps the type before the ring cases below and is passed to params.torsion() along
        // with it.
        int tt0 = tt;
        // i bonded to l marks a four-membered ring. A common neighbour of i and l other than j and
        // k marks a five-membered ring, which only becomes type 5 when one of the four atoms has
        // type 1.
        if (bonded(i, l)) {
            tt = 4;
        } else if (commonNeighbour(i, l, j, k) >= 0
            && (type[i] == 1 || type[j] == 1 || type[k] == 1 || type[l] == 1)) {
            tt = 5;
        }
        double[] v = params.torsion(tt, tt0, type[i], type[j], type[k], type[l], aromatic, order);
        // A term with all three coefficients zero would add no energy, so it is not stored.
        if (v[0] != 0 || v[1] != 0 || v[2] != 0) {
            torsions.add(new Torsion(i, j, k, l, v));
        }
    }

    /** Lists the atom pairs more than two bonds apart with their van der Waals and charge parameters. */
    private void setUpPairs(int n) {
        // For each atom i, a breadth-first search limited to three bonds fills dist: -1 for i
        // itself, 1 to 3 for bond distance, 0 for farther or unreachable. Levels run in ascending
        // order and only 0 entries are overwritten, so each atom keeps its shortest distance. Only
        // j > i is kept, so each pair appears once; 1-2 and 1-3 pairs are excluded.
        List<int[]> pairs = new ArrayList<int[]>();
        int[] dist = new int[n];
        for (int i = 0; i < n; i++) {
            // bond distances from i up to 3 (0: farther)
            Arrays.fill(dist, 0);
            dist[i] = -1;
            for (int a : ctab[i]) {
                dist[a] = 1;
            }
            for (int d = 2; d <= 3; d++) {
                for (int a = 0; a < n; a++) {
                    if (dist[a] == d - 1) {
                        for (int m : ctab[a]) {
                            if (dist[m] == 0) {
                                dist[m] = d;
                            }
                        }
                    }
                }
            }
            for (int j = i + 1; j < n; j++) {
                if (dist[j] == 0 || dist[j] == 3) {
                    pairs.add(new int[] {i, j, dist[j]});
                }
            }
        }
        int np = pairs.size();
        pairI = new int[np];
        pairJ = new int[np];
        pairR = new double[np];
        pairEps = new double[np];
        pairQQ = new double[np];
        for (int p = 0; p < np; p++) {
            int i = pairs.get(p)[0], j = pairs.get(p)[1];
            pairI[p] = i;
            pairJ[p] = j;
            double[] vi = params.vdw(type[i]), vj = params.vdw(type[j]);
            double ri = vi[2] * Math.pow(vi[0], 0.25), rj = vj[2] * Math.pow(vj[0], 0.25);
            // rij starts as the mean of the two radii. If neither atom's entry 4 is 1, it grows by
            // up to 20% with the size difference g; equal radii give g = 0 and no growth.
            double rij = (ri + rj) / 2;
            if (vi[4] != 1 && vj[4] != 1) {
                double g = (ri - rj) / (ri + rj);
                rij *= 1 + 0.2 * (1 - Math.exp(-12 * g * g));
            }
            double eps = 181.16 * vi[3] * vj[3] * vi[0] * vj[0]
                / (Math.sqrt(vi[0] / vi[1]) + Math.sqrt(vj[0] / vj[1])) / Math.pow(rij, 6);
            if (vi[4] + vj[4] == 3) {
                // donor - acceptor
                rij *= 0.8;
                eps *= 0.5;
            }
            pairR[p] = rij;
            pairEps[p] = eps;
            // 1-4 pairs (dist 3) have their Coulomb product scaled by 0.75; farther pairs keep it
            // whole.
            pairQQ[p] = ELECTRIC * charge[i] * charge[j] * (pairs.get(p)[2] == 3 ? 0.75 : 1);
        }
    }

    /** @return the CDK molecule of m (explicit hydrogens, Kekulé bonds) in the same atom and bond order */
    private static IAtomContainer toCdk(Molecule m) {
        IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();
        IAtomContainer c = builder.newAtomContainer();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            String symbol = PeriodicSystem.getSymbol(a.getAtno());
            if (symbol == null) {
                throw new IllegalArgumentException("no MMFF94 atom type for atom " + (i + 1));
            }
            IAtom atom = builder.newInstance(IAtom.class, symbol);
            atom.setFormalCharge(a.getCharge());
            // Hydrogens are already explicit in m, so every CDK atom is given zero implicit
            // hydrogens.
            atom.setImplicitHydrogenCount(0);
            c.addAtom(atom);
        }
        boolean aromatic = false;
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int t = bond.getType();
            int i = m.indexOf(bond.getAtom1()), j = m.indexOf(bond.getAtom2());
            // Bond type 2 maps to double, 3 to triple, 4 to aromatic with an unset order, and
            // every other type to single. Since bonds are added in order, c.getBond(b) is the bond
            // just added.
            c.addBond(i, j, t == 2 ? IBond.Order.DOUBLE : t == 3 ? IBond.Order.TRIPLE
                : t == 4 ? IBond.Order.UNSET : IBond.Order.SINGLE);
            if (t == 4) {
                IBond cb = c.getBond(b);
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
                aromatic = true;
            }
        }
        if (aromatic) {
            try {
                // Assigns single and double orders to the unset aromatic bonds; if no assignment
                // exists, an IllegalArgumentException is thrown.
                Kekulization.kekulize(c);
            } catch (CDKException e) {
                throw new IllegalArgumentException("aromatic bonds without a Kekulé structure", e);
            }
        }
        return c;
    }

    /** Adds the energy of all terms to totalEnergy and, if wished, their gradient to gradient. */
    protected void calcTerms() {
        for (Stretch s : stretches) {
            stretch(s);
        }
        for (Bend b : bends) {
            bend(b);
        }
        for (Oop o : oops) {
            oop(o);
        }
        for (Torsion t : torsions) {
            torsion(t);
        }
        for (int p = 0; p < pairI.length; p++) {
            pair(p);
        }
    }

    /** @return the vector from atom a to atom b */
    private double[] vec(int a, int b) {
        // Coordinates are stored as x, y, z per atom at offset 3·a in crd.
        return new double[] {crd[3 * b] - crd[3 * a], crd[3 * b + 1] - crd[3 * a + 1], crd[3 * b + 2] - crd[3 * a + 2]};
    }

    /** Adds f times the vector v to the gradient of atom a. */
    private void addGrad(int a, double f, double[] v) {
        gradient[3 * a] += f * v[0];
        gradient[3 * a + 1] += f * v[1];
        gradient[3 * a + 2] += f * v[2];
    }

    private void stretch(Stretch s) {
        double[] d = vec(s.i, s.j);
        double r = Math.sqrt(V.dot(d, d));
        double dr = r - s.r0;
        // E = BOND·kb·dr²·(1 + CS·dr + 7/12·CS²·dr²). For dr = 0.1 Å, the bracket is 1 − 0.2 +
        // 0.0233 = 0.8233.
        totalEnergy += BOND * s.kb * dr * dr * (1 + CS * dr + 7.0 / 12 * CS * CS * dr * dr);
        if (wishDerivates) {
            // de is dE/dr; the gradient points along d/r on j and opposite on i.
            double de = BOND * s.kb * (2 * dr + 3 * CS * dr * dr + 7.0 / 3 * CS * CS * dr * dr * dr);
            addGrad(s.j, de / r, d);
            addGrad(s.i, -de / r, d);
        }
    }

    private void bend(Bend b) {
        double[] u = vec(b.j, b.i), v = vec(b.j, b.k);
        double ru = Math.sqrt(V.dot(u, u)), rv = Math.sqrt(V.dot(v, v));
        // The cosine is clamped so that acos never gets a value outside [-1, 1] from rounding.
        double cos = Math.max(-1, Math.min(1, V.dot(u, v) / (ru * rv)));
        double dEdCos;
        if (b.linear) {
            totalEnergy += LINEAR * b.ka * (1 + cos);
            dEdCos = LINEAR * b.ka;
        } else {
            double theta = Math.acos(cos);
            double dt = (theta - b.theta0) * DEG;
            double sb = STRBND * (b.kbaIJK * (ru - b.r0ij) + b.kbaKJI * (rv - b.r0kj));
            totalEnergy += ANGLE * b.ka * dt * dt * (1 + CB * dt) + sb * dt;
            if (!wishDerivates) {
                return;
            }
            // The stretch-bend's radial gradient is added before the sin check below, so it is
            // kept even at a straight angle.
            addGrad(b.i, STRBND * b.kbaIJK * dt / ru, u);
            addGrad(b.j, -STRBND * b.kbaIJK * dt / ru, u);
            addGrad(b.k, STRBND * b.kbaKJI * dt / rv, v);
            addGrad(b.j, -STRBND * b.kbaKJI * dt / rv, v);
            double sin = Math.sqrt(1 - cos * cos);
            // Near 0° or 180°, dθ/dcos = −1/sin is undefined, so only the angular gradient is
            // dropped; the energy has already been added.
            if (sin < 1e-8) {
                return;
            }
            // dEdCos = dE/dθ · dθ/dcos, where dE/dθ includes the stretch-bend energy sb, and DEG
            // converts the degree-based derivative to radians.
            dEdCos = -(ANGLE * b.ka * (2 * dt + 3 * CB * dt * dt) + sb) * DEG / sin;
        }
        if (wishDerivates) {
            // d cos / d ri and d cos / d rk
            double[] gi = new double[3], gk = new double[3];
            for (int x = 0; x < 3; x++) {
                gi[x] = v[x] / (ru * rv) - cos * u[x] / (ru * ru);
                gk[x] = u[x] / (ru * rv) - cos * v[x] / (rv * rv);
            }
            addGrad(b.i, dEdCos, gi);
            addGrad(b.k, dEdCos, gk);
            // Atom j gets minus the sum of the i and k gradients, because the cosine does not
            // change when all three atoms move together.
            addGrad(b.j, -dEdCos, gi);
            addGrad(b.j, -dEdCos, gk);
        }
    }

    private void oop(Oop o) {
        double[] a = vec(o.j, o.i), b = vec(o.j, o.k), c = vec(o.j, o.l);
        double ra = Math.sqrt(V.dot(a, a)), rb = Math.sqrt(V.dot(b, b)), rc = Math.sqrt(V.dot(c, c));
        for (int x = 0; x < 3; x++) {
            a[x] /= ra;
            b[x] /= rb;
            c[x] /= rc;
        }
        double cosT = V.dot(a, b);
        // i, j and k nearly collinear leave the plane undefined, so the whole term, energy
        // included, is skipped.
        double sinT = Math.sqrt(Math.max(0, 1 - cosT * cosT));
        if (sinT < 1e-8) {
            return;
        }
        double[] axb = V.vectProd(a, b);
        // sinχ = (a×b)·c / sinθ, with a, b and c unit vectors along j-i, j-k and j-l; the clamp
        // keeps asin defined.
        double sinChi = Math.max(-1, Math.min(1, V.dot(axb, c) / sinT));
        double chi = Math.asin(sinChi);
        totalEnergy += ANGLE * o.koop * chi * chi * DEG * DEG;
        if (!wishDerivates) {
            return;
        }
        double cosChi = Math.cos(chi);
        // Near χ = ±90° the gradient would divide by cosχ, so only the gradient is skipped.
        if (cosChi < 1e-8) {
            return;
        }
        double de = 2 * ANGLE * o.koop * chi * DEG * DEG;
        double tanChi = sinChi / cosChi;
        double f = 1 / (cosChi * sinT);
        double[] bxc = V.vectProd(b, c), cxa = V.vectProd(c, a);
        double[] gl = new double[3], gi = new double[3], gk = new double[3];
        for (int x = 0; x < 3; x++) {
            gl[x] = (f * axb[x] - tanChi * c[x]) / rc;
            gi[x] = (f * bxc[x] - tanChi / (sinT * sinT) * (a[x] - cosT * b[x])) / ra;
            gk[x] = (f * cxa[x] - tanChi / (sinT * sinT) * (b[x] - cosT * a[x])) / rb;
        }
        addGrad(o.l, de, gl);
        addGrad(o.i, de, gi);
        addGrad(o.k, de, gk);
        addGrad(o.j, -de, gl);
        addGrad(o.j, -de, gi);
        addGrad(o.j, -de, gk);
    }

    private void torsion(Torsion t) {
        double[] f = vec(t.j, t.i), g = vec(t.k, t.j), h = vec(t.k, t.l);
        double[] a = V.vectProd(f, g), b = V.vectProd(h, g);
        // If either triple i-j-k or j-k-l is nearly collinear, the dihedral is undefined and the
        // whole term is skipped.
        double aa = V.dot(a, a), bb = V.dot(b, b), rg = Math.sqrt(V.dot(g, g));
        if (aa < 1e-12 || bb < 1e-12) {
            return;
        }
        // atan2 gives a signed φ in (−π, π]. At φ = 180° every coefficient's term is zero; at φ =
        // 0 the energy is v[0] + v[2].
        double phi = Math.atan2(V.dot(V.vectProd(b, a), g) / rg, V.dot(a, b));
        double[] v = t.v;
        totalEnergy += 0.5 * (v[0] * (1 + Math.cos(phi)) + v[1] * (1 - Math.cos(2 * phi))
            + v[2] * (1 + Math.cos(3 * phi)));
        if (!wishDerivates) {
            return;
        }
        // de is dE/dφ; the six addGrad calls distribute it over the four atoms through the two
        // cross products a and b.
        double de = 0.5 * (-v[0] * Math.sin(phi) + 2 * v[1] * Math.sin(2 * phi) - 3 * v[2] * Math.sin(3 * phi));
        double fg = V.dot(f, g) / (aa * rg), hg = V.dot(h, g) / (bb * rg);
        addGrad(t.i, -de * rg / aa, a);
        addGrad(t.l, de * rg / bb, b);
        addGrad(t.j, de * (rg / aa + fg), a);
        addGrad(t.j, -de * hg, b);
        addGrad(t.k, -de * (rg / bb - hg), b);
        addGrad(t.k, -de * fg, a);
    }

    private void pair(int p) {
        int i = pairI[p], j = pairJ[p];
        double[] d = vec(i, j);
        double r = Math.sqrt(V.dot(d, d));
        double rs = pairR[p];
        double rs7 = Math.pow(rs, 7), r7 = Math.pow(r, 7);
        // For the buffered 14-7 form at r = R*, rep = 1 and att = 1.12/1.12 − 2 = −1, giving the
        // well depth −ε.
        double rep = Math.pow(1.07 * rs / (r + 0.07 * rs), 7);
        double att = 1.12 * rs7 / (r7 + 0.12 * rs7) - 2;
        double ele = pairQQ[p] / (r + BUFFER);
        totalEnergy += pairEps[p] * rep * att + ele;
        if (wishDerivates) {
            double dRep = -7 * rep / (r + 0.07 * rs);
            double dAtt = -1.12 * rs7 * 7 * r7 / r / ((r7 + 0.12 * rs7) * (r7 + 0.12 * rs7));
            // de is dE/dr of the van der Waals and electrostatic parts; it is applied along d/r to
            // j and opposite to i.
            double de = pairEps[p] * (dRep * att + rep * dAtt) - ele / (r + BUFFER);
            addGrad(j, de / r, d);
            addGrad(i, -de / r, d);
        }
    }

    protected boolean acceptVDWBetween(int i, int j) {
        // Returns false for every pair; this class's non-bonded terms come from the pair arrays
        // built in setUpPairs().
        return false;
    }

    protected FFAtom createFFAtom(int atomIndex) {
        return new FFAtom(atomIndex);
    }

    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
        // Returns null, as do the other factory methods below; the terms this class evaluates are
        // built by init() in its own lists.
        return null;
    }

    protected FFLongRange createFFLongRange() {
        return null;
    }

    protected FFAngle createFFAngle(FFBond b1, FFBond b2) {
        return null;
    }

    protected FFDihedral createFFDihedral(FFAngle a1, FFAngle a2) {
        return null;
    }

    protected void calcFactorForDihedral(FFDihedral a) {
    }

    protected FFInversion createFFInversion(FFAngle a1, FFAngle a2, FFAngle a3) {
        return null;
    }
}
