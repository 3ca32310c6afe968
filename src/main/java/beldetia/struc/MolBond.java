package beldetia.struc;

import beldetia.marvin.modelling.linalg.V;

/**
 * A bond between two atoms.
 * <p>
 * Flags: bits 0-3 are the bond type ({@code flags & 15}: 1 single, 2 double, 3 triple, 4 aromatic, 5-8 molfile
 * query types); bits 4-7 are stereo: wedge 16 up, 32 down, 48 either; 64 trans, 128 cis
 * (mask {@code 0xc0}). Other bits are kept as they are.
 */
public class MolBond {
    public static final int TYPE_MASK = 15;
    public static final int UP = 16, DOWN = 32, WAVY = 48;
    public static final int TRANS = 64, CIS = 128;

    private final MolAtom atom1, atom2;
    private int flags;
    /** the graph this bond was first added to: its invariant classes tell equivalent ligands */
    MoleculeGraph graph;

    /** A single bond. */
    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, 1);
    }

    /** A bond with the given flags (the type in the low 4 bits). */
    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        this.atom1 = a1;
        this.atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int type) {
        setFlags(type, TYPE_MASK);
    }

    public int getFlags() {
        return flags;
    }

    /** Sets the bits of mask to those of value. */
    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    /** @return the distance between the two atoms in &Aring; */
    public double getLength() {
        double dx = atom2.getX() - atom1.getX(), dy = atom2.getY() - atom1.getY(), dz = atom2.getZ() - atom1.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** @return the cis/trans reference ligand of atom1: its first neighbour other than atom2, or null */
    public MolAtom getCTAtom1() {
        return ligand(atom1, atom2);
    }

    /** @return the cis/trans reference ligand of atom2: its first neighbour other than atom1, or null */
    public MolAtom getCTAtom4() {
        return ligand(atom2, atom1);
    }

    private static MolAtom ligand(MolAtom a, MolAtom partner) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom o = a.getBond(i).otherAtom(a);
            if (o != partner) {
                return o;
            }
        }
        return null;
    }

    /**
     * @return the cis/trans arrangement of the reference ligands ({@link #getCTAtom1()}, {@link #getCTAtom4()}) from
     *         the coordinates (2D or 3D): {@link #CIS} if the torsion is below 90&deg;, {@link #TRANS} if above, 0 if
     *         a ligand is missing or lies on the bond axis, or an end's two ligands are equivalent
     */
    public int calcStereo2() {
        MolAtom l1 = getCTAtom1(), l4 = getCTAtom4();
        if (l1 == null || l4 == null || graph != null && !graph.isCisTransBond(this)) {
            return 0;
        }
        double[] axis = diff(atom2, atom1);
        double[] p1 = perpendicular(diff(l1, atom1), axis);
        double[] p4 = perpendicular(diff(l4, atom2), axis);
        double n = Math.sqrt(V.dot(p1) * V.dot(p4));
        if (n < 1e-12) {
            return 0;
        }
        double cos = V.dot(p1, p4) / n;
        return cos > 1e-6 ? CIS : cos < -1e-6 ? TRANS : 0;
    }

    private static double[] diff(MolAtom a, MolAtom b) {
        return new double[] {a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ()};
    }

    /** @return the part of v perpendicular to axis */
    private static double[] perpendicular(double[] v, double[] axis) {
        double aa = V.dot(axis);
        return V.minus(v, V.scale(axis, aa == 0 ? 0 : V.dot(v, axis) / aa));
    }

    /** @return the atom at the other end, or null if a is not an end of this bond */
    public MolAtom otherAtom(MolAtom a) {
        return a == atom1 ? atom2 : a == atom2 ? atom1 : null;
    }

    /** A copy of this bond (same flags) between the given atoms. */
    MolBond copyBond(MolAtom a1, MolAtom a2) {
        return new MolBond(a1, a2, flags);
    }
}
