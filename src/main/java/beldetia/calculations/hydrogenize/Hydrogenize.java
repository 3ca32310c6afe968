package beldetia.calculations.hydrogenize;

import beldetia.marvin.modelling.linalg.V;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.Arrays;

/**
 * Turns implicit hydrogens into explicit H atoms and back.
 * <p>
 * New H atoms go after all existing atoms, each bonded by a single bond to its parent. In 3D they point into the
 * free directions of the parent's geometry (linear, trigonal or tetrahedral by its hybridization, a terminal
 * group staggered against a neighbour of the neighbour); in 2D they split the largest free angle around the parent
 * (the one H of a wedged stereocentre gets the opposite wedge); in 0D they sit on the parent.
 */
public final class Hydrogenize {

    private static final double TETRAHEDRAL = Math.toDegrees(Math.acos(-1.0 / 3));

    /** Adds explicit H atoms for the implicit H of every atom (in index order), after all existing atoms. */
    public static void convertImplicitHToExplicit(MoleculeGraph g) {
        int n = g.getAtomCount();
        int dim = g.getDim();
        for (int i = 0; i < n; i++) {
            MolAtom a = g.getAtom(i);
            int h = a.getImplicitHcount();
            if (h == 0) {
                continue;
            }
            double len = bondLength(a.getAtno());
            double[][] dirs = dim == 2 ? planarDirections(a, h) : null;
            int hWedge = dim == 2 && h == 1 ? oppositeWedge(a) : 0;
            for (int k = 0; k < h; k++) {
                double[] d = dim == 3 ? spatialDirection(a) : dim == 2 ? dirs[k] : new double[3];
                MolAtom hAtom = new MolAtom(1);
                hAtom.setXYZ(a.getX() + len * d[0], a.getY() + len * d[1], a.getZ() + len * d[2]);
                g.add(hAtom);
                g.add(new MolBond(a, hAtom, 1 | hWedge));
            }
            if (a.getImplicitHcount() != 0) {
                a.setImplicitHcount(0); // a frozen count: the H are explicit now
            }
        }
    }

    /**
     * @return for a 2D stereocentre whose wedges (bonds starting at a) all point one way, the other way (the single
     *         implicit H is behind an up wedge), so the new in-plane H keeps the configuration; else 0
     */
    private static int oppositeWedge(MolAtom a) {
        int w = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            int st = b.getAtom1() == a ? b.getFlags() & MolBond.WAVY : 0;
            if (st == MolBond.WAVY || (st != 0 && w != 0 && st != w)) {
                return 0;
            }
            w = st != 0 ? st : w;
        }
        return w == MolBond.UP ? MolBond.DOWN : w == MolBond.DOWN ? MolBond.UP : 0;
    }

    /**
     * Removes explicit H atoms, keeping the order of the other atoms; their parents' implicit H counts rise by the
     * H removed.
     *
     * @param flags which H to remove: {@link MolAtom#ALL_H} removes every H atom
     */
    public static void convertExplicitHToImplicit(MoleculeGraph g, int flags) {
        if ((flags & MolAtom.ALL_H) == 0) {
            return;
        }
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {
            MolAtom h = g.getAtom(i);
            if (h.getAtno() != 1) {
                continue;
            }
            MolAtom[] parents = new MolAtom[h.getBondCount()];
            int[] before = new int[parents.length];
            for (int k = 0; k < parents.length; k++) {
                parents[k] = h.getBond(k).otherAtom(h);
                before[k] = parents[k].getImplicitHcount();
            }
            g.removeAtom(i);
            for (int k = 0; k < parents.length; k++) {
                // a computed count usually follows the bonds by itself; else (a frozen count) it is set
                if (parents[k].getAtno() != 1 && parents[k].getImplicitHcount() != before[k] + 1) {
                    parents[k].setImplicitHcount(before[k] + 1);
                }
            }
        }
    }

    /** @return the X-H bond length: the sum of the covalent radii, 1.0 &Aring; for non-elements */
    private static double bondLength(int atno) {
        double r = PeriodicSystem.getCovalentRadius(atno);
        return r > 0 ? r + PeriodicSystem.getCovalentRadius(1) : 1.0;
    }

    /** @return unit vectors from a to its bonded atoms (coincident ones left out) */
    private static double[][] neighbourDirections(MolAtom a) {
        double[][] u = new double[a.getBondCount()][];
        int m = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolAtom o = a.getBond(k).otherAtom(a);
            double[] d = unit(new double[] {o.getX() - a.getX(), o.getY() - a.getY(), o.getZ() - a.getZ()});
            if (d != null) {
                u[m++] = d;
            }
        }
        return Arrays.copyOf(u, m);
    }

    /** @return the unit direction of the next H of a in 3D, filling the geometry of a's hybridization */
    private static double[] spatialDirection(MolAtom a) {
        double[][] u = neighbourDirections(a);
        int hs = a.getHybridizationState();
        double angle = hs == 3 ? 180 : hs == 4 ? 120 : TETRAHEDRAL;
        if (u.length == 0) {
            return new double[] {1, 0, 0};
        }
        if (u.length == 1) {
            double[] p = staggeredPerpendicular(a, u[0]);
            double c = Math.cos(Math.toRadians(angle)), s = Math.sin(Math.toRadians(angle));
            return unit(V.plus(V.scale(u[0], c), V.scale(p, s)));
        }
        double[] sum = new double[3];
        for (double[] d : u) {
            sum = V.plus(sum, d);
        }
        double[] away = unit(V.scale(sum, -1));
        if (u.length == 2 && angle < 120) {
            // tetrahedral with two free places: out of the plane of the two bonds, on the side of +normal
            double[] normal = unit(V.vectProd(u[0], u[1]));
            if (normal == null) {
                normal = anyPerpendicular(u[0]);
            }
            if (away == null) {
                return normal;
            }
            double half = Math.toRadians(TETRAHEDRAL / 2);
            return unit(V.plus(V.scale(away, Math.cos(half)), V.scale(normal, Math.sin(half))));
        }
        if (away != null) {
            return away;
        }
        // the bonds cancel out (linear or flat): perpendicular to them
        double[] normal = u.length > 2 ? unit(V.vectProd(V.minus(u[1], u[0]), V.minus(u[2], u[0]))) : null;
        return normal != null ? normal : anyPerpendicular(u[0]);
    }

    /**
     * @return a unit vector perpendicular to u (the direction to a's only neighbour), anti to a further neighbour of
     *         that neighbour, so that the new H is staggered (sp3) or in plane (sp2)
     */
    private static double[] staggeredPerpendicular(MolAtom a, double[] u) {
        MolAtom nb = a.getBond(0).otherAtom(a);
        for (int k = 0; k < nb.getBondCount(); k++) {
            MolAtom r = nb.getBond(k).otherAtom(nb);
            if (r == a) {
                continue;
            }
            double[] v = {r.getX() - nb.getX(), r.getY() - nb.getY(), r.getZ() - nb.getZ()};
            double[] perp = unit(V.minus(v, V.scale(u, V.dot(v, u))));
            if (perp != null) {
                return V.scale(perp, -1);
            }
        }
        return anyPerpendicular(u);
    }

    /** @return unit directions for h H atoms in the plane: the largest free angle around a split into h+1 parts */
    private static double[][] planarDirections(MolAtom a, int h) {
        double[][] u = neighbourDirections(a);
        double[] ang = new double[u.length];
        for (int k = 0; k < u.length; k++) {
            ang[k] = Math.atan2(u[k][1], u[k][0]);
        }
        Arrays.sort(ang);
        double start = 0, gap = 2 * Math.PI;
        for (int k = 0; k < ang.length; k++) {
            double next = k + 1 < ang.length ? ang[k + 1] : ang[0] + 2 * Math.PI;
            if (k == 0 || next - ang[k] > gap) {
                start = ang[k];
                gap = next - ang[k];
            }
        }
        double[][] d = new double[h][];
        for (int k = 0; k < h; k++) {
            double t = start + gap * (k + 1) / (h + 1);
            d[k] = new double[] {Math.cos(t), Math.sin(t), 0};
        }
        return d;
    }

    private static double[] anyPerpendicular(double[] u) {
        double[] axis = Math.abs(u[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        return unit(V.vectProd(u, axis));
    }

    private static double[] unit(double[] v) {
        double l = V.vectLen(v);
        return l < 1e-8 ? null : V.scale(v, 1 / l);
    }
}
