package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An atom: atomic number (or special code), coordinates in &Aring; and atom properties. The atom keeps the list of
 * its bonds; a bond is registered in both atoms when it is added to a molecule graph.
 * <p>
 * Atom codes other than elements: 128 atom list, 129 not-list (atoms in {@link #list}), 130 lone pair, 131 any
 * atom ("A"), 132 hetero atom ("Q": not H, not C).
 */
public class MolAtom {
    public static final int LIST = 128, NOTLIST = 129, LP = 130, ANY = 131, HETERO = 132;

    /** Option of {@code Hydrogenize.convertExplicitHToImplicit}: remove every explicit H atom. */
    public static final int ALL_H = 1;

    /** hybridization states (in the order of myMoleculeConstants.A_HS_*): s, sp, sp2, sp3 */
    private static final int HS_S = 2, HS_SP = 3, HS_SP2 = 4, HS_SP3 = 5;

    private int atno;
    private double x, y, z;
    private final List<MolBond> bonds = new ArrayList<MolBond>(4);

    int charge;
    int radical;
    /** isotope mass number, 0 = natural abundance */
    int massno;
    /** atom-atom map number, 0 = none */
    int atomMap;
    boolean selected;
    /** stored (0D) parity, as read from a file */
    int parity;
    /** implicit H count set explicitly, -1 = computed from the valence */
    int implicitHOverride = -1;
    /** atomic numbers of a list or not-list atom */
    int[] list;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Copies the coordinates of p (p is not kept). */
    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    /** @return the isotope mass number if set, else the standard atomic weight; 0 for non-elements */
    public double getMass() {
        return massno != 0 ? massno : PeriodicSystem.getMass(atno);
    }

    public int getCharge() {
        return charge;
    }

    public int getRadical() {
        return radical;
    }

    public int getMassno() {
        return massno;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /** Sets the radical code (as in the molfile: 1 singlet, 2 doublet, 3 triplet; 0 none). */
    public void setRadical(int radical) {
        this.radical = radical;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    public void setAtomMap(int atomMap) {
        this.atomMap = atomMap;
    }

    /** @return the stored (0D) parity, as read from a file: 0 none, 1 odd, 2 even, 3 either */
    public int getStoredParity() {
        return parity;
    }

    public void setStoredParity(int parity) {
        this.parity = parity;
    }

    /** Sets the atomic numbers of a list or not-list atom. */
    public void setList(int[] list) {
        this.list = list;
    }

    /** Sets the display alias. Aliases are not modelled (nothing shows or writes them), so it is not kept. */
    public void setAliasstr(String s) {
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** @return the bond between this atom and other, or null */
    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            if (b.otherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    /**
     * @return the number of implicit H atoms: the override if one is set, else from the valence. The valence is that of
     *         the isoelectronic element (atno - charge: N+ as C, O- as F): the smallest allowed valence not below the
     *         bond order sum plus the radical electrons (radical codes as in the molfile: 2 doublet = 1 electron,
     *         1 singlet and 3 triplet = 2). Aromatic bonds count 1.5 (the sum rounded down), query bond types 1.
     *         0 for non-elements.
     */
    public int getImplicitHcount() {
        if (implicitHOverride >= 0) {
            return implicitHOverride;
        }
        if (PeriodicSystem.getSymbol(atno) == null) {
            return 0;
        }
        int sum = 0, arom = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == 4) {
                arom++;
            } else {
                sum += t >= 1 && t <= 3 ? t : 1;
            }
        }
        int need = sum + 3 * arom / 2 + (radical == 2 ? 1 : radical == 1 || radical == 3 ? 2 : 0);
        for (int v : PeriodicSystem.getValences(atno - charge)) {
            if (v >= need) {
                return v - need;
            }
        }
        return 0;
    }

    /** Sets the implicit H count; -1 computes it from the valence again. */
    public void setImplicitHcount(int n) {
        implicitHOverride = n;
    }

    /** @return the number of bonded H atoms */
    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) {
            if (b.otherAtom(this).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * @return the hybridization state from the bonds: 3 sp (a triple bond or two double bonds), 4 sp2 (a double or
     *         aromatic bond), 2 s (H, or an atom without bonds and implicit H), else 5 sp3
     */
    public int getHybridizationState() {
        int doubles = 0;
        boolean arom = false;
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == 3) {
                return HS_SP;
            } else if (t == 2) {
                doubles++;
            } else if (t == 4) {
                arom = true;
            }
        }
        if (doubles >= 2) {
            return HS_SP;
        }
        if (doubles == 1 || arom) {
            return HS_SP2;
        }
        if (atno == 1 || bonds.isEmpty() && getImplicitHcount() == 0) {
            return HS_S;
        }
        return HS_SP3;
    }

    /**
     * @return the integer query property ("X" connection count, "H" total H count, "R" ring count): -1, not set.
     *         No importer reads query properties, so none is ever set.
     */
    public int getQPropAsInt(String name) {
        return -1;
    }

    /** @return the atomic numbers of a list or not-list atom, else null */
    public int[] getList() {
        return list;
    }

    /** Registers b in the bond list unless it is there already. */
    void addBond(MolBond b) {
        if (!bonds.contains(b)) {
            bonds.add(b);
        }
    }

    void removeBond(MolBond b) {
        bonds.remove(b);
    }

    /** A copy of this atom without bonds. */
    MolAtom copyAtom() {
        MolAtom a = new MolAtom(atno);
        a.x = x;
        a.y = y;
        a.z = z;
        a.charge = charge;
        a.radical = radical;
        a.massno = massno;
        a.atomMap = atomMap;
        a.selected = selected;
        a.parity = parity;
        a.implicitHOverride = implicitHOverride;
        a.list = list == null ? null : list.clone();
        return a;
    }
}
