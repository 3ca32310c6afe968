package beldetia.struc;

/**
 * A bond between two atoms.
 * <p>
 * Flags: bits 0-3 are the bond type ({@code flags & 15}: 1 single, 2 double, 3 triple, 4 aromatic, 5-8 molfile
 * query types); bits 4-9 ({@code 1008}) are stereo: wedge 16 up, 32 down, 48 either; 64 trans, 128 cis
 * (mask {@code 0xc0}). Other bits are kept as they are.
 */
public class MolBond {
    public static final int TYPE_MASK = 15;
    public static final int STEREO_MASK = 1008;
    public static final int UP = 16, DOWN = 32, WAVY = 48;
    public static final int TRANS = 64, CIS = 128;

    private final MolAtom atom1, atom2;
    private int flags;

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

    /** @return the atom at the other end, or null if a is not an end of this bond */
    MolAtom otherAtom(MolAtom a) {
        return a == atom1 ? atom2 : a == atom2 ? atom1 : null;
    }

    /** A copy of this bond (same flags) between the given atoms. */
    MolBond copyBond(MolAtom a1, MolAtom a2) {
        return new MolBond(a1, a2, flags);
    }
}
