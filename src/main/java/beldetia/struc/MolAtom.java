package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An atom: atomic number (or special code), coordinates in &Aring; and atom properties. The atom keeps the list of
 * its bonds; a bond is registered in both atoms when it is added to a molecule graph.
 * <p>
 * Atom codes other than elements: 128 atom list, 129 not-list (atoms in {@link #list}), 130 lone pair, 131 any
 * atom ("A"), 132 hetero atom ("Q": not H, not C).
 */
public class MolAtom {
    public static final int LIST = 128, NOTLIST = 129, LP = 130, ANY = 131, HETERO = 132;

    private int atno;
    private double x, y, z;
    private final List<MolBond> bonds = new ArrayList<MolBond>(4);

    int charge;
    int radical;
    /** isotope mass number, 0 = natural abundance */
    int massno;
    /** atom-atom map number, 0 = none */
    int atomMap;
    String aliasstr;
    boolean selected;
    /** stored (0D) parity, as read from a file */
    int parity;
    /** implicit H count set explicitly, -1 = computed from the valence */
    int implicitHOverride = -1;
    /** query properties by name ("H", "X", "R", ...); null if none */
    Map<String, Object> qprops;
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

    /** Sets the display alias; null clears it. */
    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public void setSelected(boolean b) {
        selected = b;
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
        a.aliasstr = aliasstr;
        a.selected = selected;
        a.parity = parity;
        a.implicitHOverride = implicitHOverride;
        a.qprops = qprops == null ? null : new HashMap<String, Object>(qprops);
        a.list = list == null ? null : list.clone();
        return a;
    }
}
