package beldetia.marvin.modelling.build;

import static org.junit.Assert.*;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The build tree: fuse atoms, proxies of equivalent fragments, open atoms and ghost bonds of macrocycles. */
public class BuildSequenceTest {

    /**
     * Builds the tree for the first fragment of m, after hydrogens are added; the cast requires a
     * fuse at the top of the tree.
     */
    static BuildSequence.BuildFuse tree(Molecule m) {
        m.hydrogenize(true);
        SelectionMolecule s = m.findFrags()[0];
        // An empty option table gives the default settings.
        CleanSettings cs = new CleanSettings(new String[0][0]);
        myMolecule mm = new myMolecule(s, null, cs);
        StereoCriteriaList st = new StereoCriteriaList(s, cs, mm.ctab, mm.bat, mm.bonds);
        return (BuildSequence.BuildFuse) new BuildSequence(mm, st, cs, true).getTree();
    }

    @Test
    public void treesOfChainsAndMacrocycles() throws Exception {
        Map<String, Molecule> mols = new HashMap<String, Molecule>();
        // The molecules are keyed by name, and the lookups below need these names in the file.
        MolImporter mi = new MolImporter(getClass().getResourceAsStream(
                "/beldetia/calculations/clean/clean3d-2d.sdf"));
        // read returns null at the end of the file.
        for (Molecule x = mi.read(); x != null; x = mi.read()) {
            mols.put(x.getName(), x);
        }
        mi.close();

        // PhCH2-O-CH2Ph: two benzyl-oxygen fragments fused on the O (atom 1), one built for both
        BuildSequence.BuildFuse f = tree(mols.get("dibenzyl-ether"));
        assertArrayEquals(new int[] {1}, f.getFuseAtoms());
        assertEquals(0, f.getAnchAtoms().length);
        BuildSequence.ProxyBuild p1 = (BuildSequence.ProxyBuild) f.getFrag1();
        BuildSequence.ProxyBuild p2 = (BuildSequence.ProxyBuild) f.getFrag2();
        // A shared base means the benzyl-oxygen fragment is built once and reused by both proxies.
        assertSame(p1.getBase(), p2.getBase());
        // the fuse atom and all its neighbours are in both fragments
        assertArrayEquals(new int[] {0, 1, 2}, U.and(p1.getAtoms(), p2.getAtoms()));
        assertEquals(1, p1.getAnchorBase(2));

        // 18-crown-6: opened on a ring atom and an ether O across the ring, which both halves hold as anchor
        f = tree(mols.get("18-crown-6"));
        assertEquals(1, f.getFuseAtoms().length);
        // Exactly one open atom is resolved, and the next lines require it to be an oxygen (atomic
        // number 8).
        assertEquals(1, f.getResolvedOA().length);
        int oa = f.getResolvedOA()[0];
        assertEquals(8, mols.get("18-crown-6").getAtom(oa).getAtno());
        assertTrue(U.contains(f.getNonAnchAtoms(), oa));
        // With an open atom resolved, the macrocycle needs no ghost bond.
        assertEquals(0, f.getGhostBonds().length);

        // cyclohexadecane has no such atom: one ring bond is left to the fuse (ghost bond)
        f = tree(mols.get("cyclohexadecane"));
        assertEquals(0, f.getResolvedOA().length);
        // Without an open atom, exactly one ring bond is left as a ghost bond.
        assertEquals(1, f.getGhostBonds().length);
    }
}
