package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.MultipleConformersResultImpl;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Conformers stored with a molecule and read back. */
public class ConformersDescriptorTest {

    @Test
    public void storesAndReturnsConformers() {
        Molecule m = new Molecule();
        for (int i = 0; i < 3; i++) {
            m.add(new MolAtom(i == 2 ? 8 : 6));
        }
        m.add(new MolBond(m.getAtom(0), m.getAtom(1)));
        m.add(new MolBond(m.getAtom(1), m.getAtom(2)));
        double[][][] confs = {{{0, 0, 0}, {1.53, 0, 0}, {2.0, 1.35, 0}}, {{0, 0, 0}, {1.53, 0, 0}, {2.0, -0.7, 1.2}}};
        CxnMoleculeInput in = new CxnMoleculeInput(m);
        in.storeConformer(new MultipleConformersResultImpl(in, confs, new double[] {-3.5, -2.25}), true);

        Molecule[] back = ConformersDescriptor.getConformers(m, false);
        assertEquals(2, back.length);
        assertEquals(3, m.getDim());
        assertEquals(-0.7, back[1].getAtom(2).getY(), 1e-9);
        assertEquals(1.2, back[1].getAtom(2).getZ(), 1e-9);
        assertEquals(-2.25, Double.parseDouble(back[1].getProperty("ENERGY")), 1e-9);
    }
}
