package beldetia.marvin.modelling.alignment;

import beldetia.marvin.alignment.Quaternion;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/** The carbon skeleton of hexane (all-anti, slightly out of plane) and a rigid move for the alignment tests. */
final class TestMolecules {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestMolecules() {
    }

    static Molecule hexane() {
        Molecule m = new Molecule();
        for (int i = 0; i < 6; i++) {
            MolAtom a = new MolAtom(6);
            // x steps 1.258 and y alternates between 0 and 0.889, a zigzag with bonds of about
            // sqrt(1.258^2 + 0.889^2) = 1.54 A and 1-3 distances of about 2.52 A; z leaves the
            // plane slightly.
            a.setXYZ(1.258 * i, 0.889 * (i % 2), 0.05 * Math.sin(i));
            m.add(a);
            if (i > 0) {
                // Each atom is bonded to the one before it, giving the chain 0-1-2-3-4-5.
                m.add(new MolBond(m.getAtom(i - 1), a, 1));
            }
        }
        m.setDim(3);
        return m;
    }

    /** @return p rotated about (1, -2, 0.5) by 2 rad and moved by (3, -1, 0.5); p is not changed */
    static double[] moved(double[] p) {
        Quaternion q = new Quaternion();
        q.setAxisAndAngle(1, -2, 0.5, 2.0);
        // rotate gets a copy, so p is unchanged whatever rotate does to its argument.
        double[] r = q.rotate(p.clone());
        r[0] += 3;
        r[1] -= 1;
        r[2] += 0.5;
        return r;
    }
}
