package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction: the graph holds the atoms and bonds of all components; each component is a {@link Molecule} sharing
 * its atoms and bonds with the reaction.
 */
public class RxnMolecule extends RgMolecule {
    public static final int REACTANTS = 0, PRODUCTS = 1, AGENTS = 2;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private final List<Molecule>[] components = new List[] {
        new ArrayList<Molecule>(), new ArrayList<Molecule>(), new ArrayList<Molecule>()};
    private DPoint3[] reactionArrow;

    /** Adds m as a component of the given type; its atoms and bonds are appended to the reaction (shared). */
    public void addComponent(Molecule m, int type) {
        components[type].add(m);
        for (int i = 0; i < m.getAtomCount(); i++) {
            add(m.getAtom(i));
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            add(m.getBond(i));
        }
    }

    /** @return the number of components of the type (0 reactants, 1 products, 2 agents) */
    public int getComponentCount(int type) {
        return components[type].size();
    }

    public Molecule getComponent(int type, int i) {
        return components[type].get(i);
    }

    /** Sets the two end points of the reaction arrow. */
    public void setReactionArrow(DPoint3[] p) {
        reactionArrow = p;
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    /** @return a deep copy with components of the same types sharing the copied atoms and bonds */
    @Override
    public Molecule cloneMolecule() {
        RxnMolecule r = new RxnMolecule();
        clonecopy(r);
        for (int t = 0; t < components.length; t++) {
            for (Molecule c : components[t]) {
                Molecule rc = new Molecule();
                rc.setDim(c.getDim());
                for (int i = 0; i < c.getAtomCount(); i++) {
                    rc.add(r.getAtom(indexOf(c.getAtom(i))));
                }
                for (int i = 0; i < c.getBondCount(); i++) {
                    MolBond b = c.getBond(i);
                    rc.add(r.getAtom(indexOf(b.getAtom1())).getBondTo(r.getAtom(indexOf(b.getAtom2()))));
                }
                r.components[t].add(rc);
            }
        }
        if (reactionArrow != null) {
            r.reactionArrow = new DPoint3[reactionArrow.length];
            for (int i = 0; i < reactionArrow.length; i++) {
                DPoint3 p = reactionArrow[i];
                r.reactionArrow[i] = new DPoint3(p.x, p.y, p.z);
            }
        }
        return r;
    }
}
