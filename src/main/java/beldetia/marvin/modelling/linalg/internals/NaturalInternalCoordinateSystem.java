package beldetia.marvin.modelling.linalg.internals;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.Molecule;

import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Natural internal coordinates (Fogarasi, Zhou, Taylor, Pulay, J. Am. Chem. Soc. 114 (1992) 8191):
 * a non-redundant set built from the topology, mostly as normalized linear combinations
 * ({@link Internals.GeneralCombinedInternal}) of primitive angles and dihedrals:
 * <ul>
 * <li>every bond length;</li>
 * <li>at a chain atom with 2 neighbours the bond angle (two linear bends if it is linear); with 3
 * neighbours two in-plane deformations and the out-of-plane wag if it is planar, else the
 * symmetric and two asymmetric deformations; with 4 neighbours the symmetric deformation, two
 * asymmetric deformations and two rocks (CH3 type);</li>
 * <li>for each ring of n atoms the n-3 Fourier deformations of its angles and the n-3 of its
 * torsions; at a ring atom the rock and wag of one, or the scissor, rock, wag and twist of two
 * exocyclic neighbours;</li>
 * <li>one torsion per non-ring bond (through linear chains), the normalized sum of its dihedrals.</li>
 * </ul>
 * Fused or bridged ring systems and atoms with more than 4 neighbours are not handled.
 */
public class NaturalInternalCoordinateSystem {

    /** Sum of the three angles (radians) above which a 3-connected centre is planar. */
    private static final double PLANAR_SUM = Math.toRadians(345.0);

    private static final double S2 = Math.sqrt(2.0);
    private static final double S3 = Math.sqrt(3.0);
    private static final double S6 = Math.sqrt(6.0);

    /**
     * @return a coordinate system holding the natural internal coordinates of the molecule
     * @throws InvalidAlgorithmParameterException for fused or bridged rings, atoms with more than
     *         4 neighbours, or a linear arrangement without an atom off the line
     */
    public static InternalCoordinateSystem generate(Molecule molecule) throws InvalidAlgorithmParameterException {
        InternalCoordinateSystem ics = new InternalCoordinateSystem(molecule);
        double[] x = InternalCoordinateSystem.cartesiansOf(molecule);
        int[][] ctab = molecule.getCtab();
        double limit = ics.getLinearBondAngleLimit();
        List<InternalCoordinate> list = new ArrayList<InternalCoordinate>();

        int[][] rings = orderedRings(molecule.getSSSR(), ctab);
        int[] ringOf = new int[ctab.length];
        Arrays.fill(ringOf, -1);
        for (int r = 0; r < rings.length; r++) {
            for (int a : rings[r]) {
                if (ringOf[a] >= 0) {
                    throw new InvalidAlgorithmParameterException("Fused or bridged rings at atom " + a);
                }
                ringOf[a] = r;
            }
        }

        int[][] bonds = InternalCoordinateSystem.bondsOf(ctab);
        for (int[] b : bonds) {
            list.add(new Internals.InternalBondLength(x, new int[] { b[0], b[1] }));
        }
        for (int[] ring : rings) {
            addRing(list, x, ring);
        }
        for (int c = 0; c < ctab.length; c++) {
            if (ctab[c].length > 4) {
                throw new InvalidAlgorithmParameterException("More than 4 neighbours at atom " + c);
            }
            if (ringOf[c] >= 0) {
                addExocyclic(list, x, ctab, c, ringOf);
            } else {
                addCentre(list, x, ctab, c, limit);
            }
        }
        for (int[] b : bonds) {
            if (ringOf[b[0]] >= 0 && ringOf[b[0]] == ringOf[b[1]]) {
                continue; // ring bond: ring torsions
            }
            if (!isLinearCentre(x, ctab, b[0], limit) && !isLinearCentre(x, ctab, b[1], limit)) {
                addTorsion(list, x, ctab, b[0], b[1], b[1], b[0], limit);
                continue;
            }
            // part of a linear chain s - t - ... - e: one torsion about it, taken from its lower end
            for (int k = 0; k < 2; k++) {
                int s = b[k];
                int t = b[1 - k];
                if (isLinearCentre(x, ctab, s, limit) || !isLinearCentre(x, ctab, t, limit)) {
                    continue;
                }
                int prev = s;
                int e = t;
                while (isLinearCentre(x, ctab, e, limit)) {
                    int next = (ctab[e][0] == prev) ? ctab[e][1] : ctab[e][0];
                    prev = e;
                    e = next;
                    if (e == s) {
                        throw new InvalidAlgorithmParameterException("Linear ring at atom " + s);
                    }
                }
                if (s < e) {
                    addTorsion(list, x, ctab, s, t, e, prev, limit);
                }
            }
        }
        ics.setInternalCoordinates(list.toArray(new InternalCoordinate[list.size()]));
        return ics;
    }

    /** Chain atom with 2 or 3 neighbours (by the number of neighbours). */
    private static void addCentre(List<InternalCoordinate> list, double[] x, int[][] ctab, int c, double limit)
            throws InvalidAlgorithmParameterException {
        int[] l = ligands(ctab, c);
        if (l.length == 2) {
            if (InternalCoordinateSystem.angle(x, l[0], c, l[1]) > limit) {
                InternalCoordinate[] bends = InternalCoordinateSystem.linearBends(x, ctab, l[0], c, l[1]);
                if (bends == null) {
                    throw new InvalidAlgorithmParameterException("No atom off the line at linear atom " + c);
                }
                InternalCoordinateSystem.addAll(list, bends);
            } else {
                list.add(new Internals.InternalBondAngle(x, new int[] { l[0], c, l[1] }));
            }
        } else if (l.length == 3) {
            if (InternalCoordinateSystem.angle(x, l[1], c, l[2]) > limit) {
                int t = l[0];
                l[0] = l[1];
                l[1] = t;
            }
            InternalCoordinate a1 = angle(x, l[1], c, l[2]);
            InternalCoordinate a2 = angle(x, l[0], c, l[2]);
            InternalCoordinate a3 = angle(x, l[0], c, l[1]);
            if (a1.getValue() + a2.getValue() + a3.getValue() > PLANAR_SUM) {
                list.add(combination(x, new InternalCoordinate[] { a1, a2, a3 }, new double[] { 2 / S6, -1 / S6, -1 / S6 }));
                list.add(combination(x, new InternalCoordinate[] { a2, a3 }, new double[] { 1 / S2, -1 / S2 }));
                list.add(new Internals.InternalOutOfPlaneAngle(x, new int[] { l[1], c, l[2], l[0] }));
            } else {
                list.add(combination(x, new InternalCoordinate[] { a1, a2, a3 }, new double[] { 1 / S3, 1 / S3, 1 / S3 }));
                list.add(combination(x, new InternalCoordinate[] { a1, a2, a3 }, new double[] { 2 / S6, -1 / S6, -1 / S6 }));
                list.add(combination(x, new InternalCoordinate[] { a2, a3 }, new double[] { 1 / S2, -1 / S2 }));
            }
        } else if (l.length == 4) {
            InternalCoordinate a12 = angle(x, l[0], c, l[1]);
            InternalCoordinate a13 = angle(x, l[0], c, l[2]);
            InternalCoordinate a14 = angle(x, l[0], c, l[3]);
            InternalCoordinate a23 = angle(x, l[1], c, l[2]);
            InternalCoordinate a24 = angle(x, l[1], c, l[3]);
            InternalCoordinate a34 = angle(x, l[2], c, l[3]);
            list.add(combination(x, new InternalCoordinate[] { a23, a24, a34, a12, a13, a14 },
                    new double[] { 1 / S6, 1 / S6, 1 / S6, -1 / S6, -1 / S6, -1 / S6 }));
            list.add(combination(x, new InternalCoordinate[] { a34, a23, a24 }, new double[] { 2 / S6, -1 / S6, -1 / S6 }));
            list.add(combination(x, new InternalCoordinate[] { a23, a24 }, new double[] { 1 / S2, -1 / S2 }));
            list.add(combination(x, new InternalCoordinate[] { a12, a13, a14 }, new double[] { 2 / S6, -1 / S6, -1 / S6 }));
            list.add(combination(x, new InternalCoordinate[] { a13, a14 }, new double[] { 1 / S2, -1 / S2 }));
        }
    }

    /** Ring atom: bends of its exocyclic neighbours against the two ring neighbours. */
    private static void addExocyclic(List<InternalCoordinate> list, double[] x, int[][] ctab, int c, int[] ringOf)
            throws InvalidAlgorithmParameterException {
        int[] r = new int[2];
        int[] e = new int[2];
        int nr = 0;
        int ne = 0;
        for (int n : ctab[c]) {
            if (ringOf[n] == ringOf[c]) {
                if (nr == 2) {
                    throw new InvalidAlgorithmParameterException("Bridged ring at atom " + c);
                }
                r[nr++] = n;
            } else {
                e[ne++] = n;
            }
        }
        if (ne == 1) {
            list.add(combination(x, new InternalCoordinate[] { angle(x, e[0], c, r[0]), angle(x, e[0], c, r[1]) },
                    new double[] { 1 / S2, -1 / S2 }));
            list.add(new Internals.InternalOutOfPlaneAngle(x, new int[] { r[0], c, r[1], e[0] }));
        } else if (ne == 2) {
            InternalCoordinate xy = angle(x, e[0], c, e[1]);
            InternalCoordinate x1 = angle(x, e[0], c, r[0]);
            InternalCoordinate x2 = angle(x, e[0], c, r[1]);
            InternalCoordinate y1 = angle(x, e[1], c, r[0]);
            InternalCoordinate y2 = angle(x, e[1], c, r[1]);
            InternalCoordinate[] four = { x1, x2, y1, y2 };
            double s20 = Math.sqrt(20.0);
            list.add(combination(x, new InternalCoordinate[] { xy, x1, x2, y1, y2 },
                    new double[] { 4 / s20, -1 / s20, -1 / s20, -1 / s20, -1 / s20 }));
            list.add(combination(x, four, new double[] { 0.5, -0.5, 0.5, -0.5 }));
            list.add(combination(x, four, new double[] { 0.5, 0.5, -0.5, -0.5 }));
            list.add(combination(x, four, new double[] { 0.5, -0.5, -0.5, 0.5 }));
        }
    }

    /** The n-3 Fourier deformations of the ring angles and the n-3 of the ring torsions. */
    private static void addRing(List<InternalCoordinate> list, double[] x, int[] ring) {
        int n = ring.length;
        InternalCoordinate[] angles = new InternalCoordinate[n];
        InternalCoordinate[] torsions = new InternalCoordinate[n];
        for (int i = 0; i < n; i++) {
            int a = ring[(i + n - 1) % n];
            int b = ring[i];
            int c = ring[(i + 1) % n];
            int d = ring[(i + 2) % n];
            angles[i] = angle(x, a, b, c);
            torsions[i] = new Internals.InternalDihedralAngle(x, new int[] { a, b, c, d });
        }
        for (int k = 2; 2 * k <= n; k++) {
            double[] cs = new double[n];
            double[] sn = new double[n];
            for (int i = 0; i < n; i++) {
                cs[i] = Math.cos(2 * Math.PI * k * i / n);
                sn[i] = Math.sin(2 * Math.PI * k * i / n);
            }
            JLinAlg.VectNormalize(n, cs, 0, cs, 0);
            list.add(combination(x, angles, cs));
            list.add(combination(x, torsions, cs));
            if (2 * k != n) {
                JLinAlg.VectNormalize(n, sn, 0, sn, 0);
                list.add(combination(x, angles, sn));
                list.add(combination(x, torsions, sn));
            }
        }
    }

    /**
     * Torsion about the axis b-e (b-c the first bond of it, p-e the last): the normalized sum of the
     * dihedrals a-b-e-d over the other neighbours a of b and d of e.
     */
    private static void addTorsion(List<InternalCoordinate> list, double[] x, int[][] ctab,
                                   int b, int c, int e, int p, double limit) {
        List<InternalCoordinate> dihedrals = new ArrayList<InternalCoordinate>();
        for (int a : ctab[b]) {
            if (a == c || InternalCoordinateSystem.angle(x, a, b, e) > limit) {
                continue;
            }
            for (int d : ctab[e]) {
                if (d == p || d == a || InternalCoordinateSystem.angle(x, b, e, d) > limit) {
                    continue;
                }
                dihedrals.add(new Internals.InternalDihedralAngle(x, new int[] { a, b, e, d }));
            }
        }
        if (dihedrals.isEmpty()) {
            return;
        }
        double[] coef = new double[dihedrals.size()];
        Arrays.fill(coef, 1.0 / Math.sqrt(coef.length));
        list.add(combination(x, dihedrals.toArray(new InternalCoordinate[coef.length]), coef));
    }

    private static boolean isLinearCentre(double[] x, int[][] ctab, int c, double limit) {
        return ctab[c].length == 2 && InternalCoordinateSystem.angle(x, ctab[c][0], c, ctab[c][1]) > limit;
    }

    /** Neighbours of c, the one with most neighbours first (the "unique" ligand of the formulas). */
    private static int[] ligands(int[][] ctab, int c) {
        int[] l = ctab[c].clone();
        int best = 0;
        for (int i = 1; i < l.length; i++) {
            if (ctab[l[i]].length > ctab[l[best]].length) {
                best = i;
            }
        }
        int t = l[0];
        l[0] = l[best];
        l[best] = t;
        return l;
    }

    /** The SSSR rings with their atoms put in ring (bond) order. */
    private static int[][] orderedRings(int[][] sssr, int[][] ctab) {
        int[][] rings = new int[sssr == null ? 0 : sssr.length][];
        for (int r = 0; r < rings.length; r++) {
            int[] ring = sssr[r];
            int[] ordered = new int[ring.length];
            boolean[] used = new boolean[ring.length];
            ordered[0] = ring[0];
            used[0] = true;
            for (int i = 1; i < ring.length; i++) {
                ordered[i] = -1;
                for (int j = 0; j < ring.length && ordered[i] < 0; j++) {
                    if (!used[j] && bonded(ctab, ordered[i - 1], ring[j])) {
                        ordered[i] = ring[j];
                        used[j] = true;
                    }
                }
                if (ordered[i] < 0) {
                    ordered = ring.clone(); // not a simple cycle in the table: keep the given order
                    break;
                }
            }
            rings[r] = ordered;
        }
        return rings;
    }

    private static boolean bonded(int[][] ctab, int a, int b) {
        for (int n : ctab[a]) {
            if (n == b) {
                return true;
            }
        }
        return false;
    }

    private static InternalCoordinate angle(double[] x, int a, int c, int b) {
        return new Internals.InternalBondAngle(x, new int[] { a, c, b });
    }

    private static InternalCoordinate combination(double[] x, InternalCoordinate[] components, double[] coefficients) {
        return new Internals.GeneralCombinedInternal(x, components, coefficients);
    }
}
