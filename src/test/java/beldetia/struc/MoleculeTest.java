package beldetia.struc;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoleculeTest {

    @Test
    public void cloneKeepsOrderCoordinatesFlagsAndProperties() {
        Molecule m = new Molecule();
        for (int z : new int[] {8, 6, 6}) {
            MolAtom a = new MolAtom(z);
            a.setXYZ(z, 2 * z, 3);
            m.add(a);
        }
        m.add(new MolBond(m.getAtom(2), m.getAtom(1), 2 | MolBond.CIS));
        m.add(new MolBond(m.getAtom(0), m.getAtom(1)));
        m.setDim(3);
        m.setComment("MD Step 1");
        m.setProperty("Energy", "-1.5");

        Molecule c = (Molecule) m.clone();
        assertEquals(3, c.getDim());
        assertEquals("MD Step 1", c.getComment());
        assertEquals("-1.5", c.getPropertyObject("Energy"));
        for (int i = 0; i < 3; i++) {
            assertNotSame(m.getAtom(i), c.getAtom(i));
            assertEquals(m.getAtom(i).getAtno(), c.getAtom(i).getAtno());
            assertEquals(m.getAtom(i).getY(), c.getAtom(i).getY(), 0);
        }
        assertSame(c.getAtom(2), c.getBond(0).getAtom1());
        assertEquals(2 | MolBond.CIS, c.getBond(0).getFlags());
        assertArrayEquals(m.getCtab()[1], c.getCtab()[1]);

        c.setProperty("Energy", null);
        assertNull(c.getProperty("Energy"));
        assertEquals("-1.5", m.getProperty("Energy"));
    }
}
