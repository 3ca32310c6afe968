/*
 * Tests reading and writing molecule formats through MolImporter, MolExporter, toFormat and
 * exportToFormat. The cases are an SD file round trip, molfiles joined back to back, SMILES for
 * plain, aromatic, fused, charged and multi-fragment molecules, Kekulé bonds in SDF output, MRV as
 * well-formed XML, and the refusal of an unknown format. Molecules are built by hand with mol and
 * ring, or parsed from text with readAll; noDate removes the digits after the program name so
 * written text can be compared with the fixture.
 */
package beldetia.formats;

import static org.junit.Assert.*;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;

public class FormatsTest {

    /**
     * Two records written exactly as the exporter writes them, so reading and writing them back
     * gives the same text. The first is 3D, has a comment line, a charge on atom 4 given in both
     * the atom block and an M CHG line, and a two-line property. The second is 2D, with bond
     * stereo field 3 on the double bond, atom map 1 on atom 2 and M ISO on atom 1.
     */
    private static final String SDF = ""
            + "acetate\n"
            + "  Beldetia01012500003D\n"
            + "MD Step 1\n"
            + "  4  3  0  0  0  0            999 V2000\n"
            + "   -1.2000    0.1000    0.3000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.3000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.9000    1.1000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.9000   -1.1000    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  2  3  2  0  0  0  0\n"
            + "  2  4  1  0  0  0  0\n"
            + "M  CHG  1   4  -1\n"
            + "M  END\n"
            + ">  <Energy>\n"
            + "-12.5\n"
            + "\n"
            + ">  <NOTE>\n"
            + "two\n"
            + "lines\n"
            + "\n"
            + "$$$$\n"
            + "chloroethene\n"
            + "  Beldetia01012500002D\n"
            + "\n"
            + "  3  2  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.3300    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  1  0  0\n"
            + "    2.0000    1.1500    0.0000 Cl  0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  2  3  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "M  ISO  1   1  13\n"
            + "M  END\n"
            + ">  <ID>\n"
            + "2\n"
            + "\n"
            + "$$$$\n";

    private static List<Molecule> readAll(String text) throws IOException {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        List<Molecule> mols = new ArrayList<Molecule>();
        // read() returns null after the last record; any parse error goes to the caller.
        for (Molecule m; (m = mi.read()) != null; ) {
            mols.add(m);
        }
        mi.close();
        return mols;
    }

    /** the program line without its date */
    private static String noDate(String s) {
        // The (?m) flag lets ^ match at each line start, so the program line of every record loses
        // its ten digits, not only the first one.
        return s.replaceAll("(?m)^  Beldetia\\d{10}", "  Beldetia");
    }

    private static Molecule mol(int[] atnos, int[][] bonds) {
        Molecule m = new Molecule();
        for (int z : atnos) {
            m.add(new MolAtom(z));
        }
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), b[2]));
        }
        return m;
    }

    private static Molecule ring(int[] atnos, int type) {
        int[][] bonds = new int[atnos.length][];
        for (int i = 0; i < atnos.length; i++) {
            // Bond i joins atom i to atom i + 1, and the last bond closes back to atom 0, all of
            // the given type; the tests pass 4 for aromatic rings.
            bonds[i] = new int[] {i, (i + 1) % atnos.length, type};
        }
        return mol(atnos, bonds);
    }

    @Test
    public void sdfRecordsReadAndWrittenBackUnchanged() throws IOException {
        List<Molecule> mols = readAll(SDF);
        assertEquals(2, mols.size());
        Molecule a = mols.get(0), e = mols.get(1);
        assertEquals(3, a.getDim());
        assertEquals(2, e.getDim());
        assertEquals("MD Step 1", a.getComment());
        assertEquals(-1, a.getAtom(3).getCharge());
        assertEquals(-1.1, a.getAtom(3).getY(), 0);
        assertEquals("two\nlines", a.getProperty("NOTE"));
        assertEquals(17, e.getAtom(2).getAtno());
        // The 1-based atom index in "M  ISO  1   1  13" puts mass 13 on atom 0, and the atom-map
        // column of the second atom line gives atom 1 map 1.
        assertEquals(13, e.getAtom(0).getMassno());
        assertEquals(1, e.getAtom(1).getAtomMap());
        // Stereo field 3 on the double bond is read as both CIS and TRANS flags alongside the bond
        // type 2.
        assertEquals(2 | MolBond.CIS | MolBond.TRANS, e.getBond(0).getFlags());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter me = new MolExporter(out, "sdf");
        for (Molecule m : mols) {
            me.write(m);
        }
        assertEquals(noDate(SDF), noDate(out.toString("UTF-8"))); // written before close: write() flushes
        me.close();
    }

    @Test
    public void molfilesOneAfterAnotherReadWithDimensionFromCoordinates() throws IOException {
        Molecule m = mol(new int[] {7, 1}, new int[][] {{0, 1, 1}});
        m.getAtom(1).setXYZ(0, 0, 1.01);
        m.setDim(0);
        String mol = m.toFormat("mol");
        // The two molfiles are joined without an SDF separator, and the importer must still split
        // them into two records.
        List<Molecule> mols = readAll(mol + mol);
        assertEquals(2, mols.size());
        // no dimension in the program line: taken from the non-zero z
        assertEquals(3, mols.get(1).getDim());
        assertEquals(1, mols.get(1).getBondCount());
    }

    @Test
    public void smilesOfPlainAromaticAndChargedMolecules() {
        Molecule acetate = mol(new int[] {6, 6, 8, 8}, new int[][] {{0, 1, 1}, {1, 2, 2}, {1, 3, 1}});
        acetate.getAtom(3).setCharge(-1);
        assertEquals("CC(=O)[O-]", acetate.toFormat("smiles"));
        assertEquals("c1ccccc1", ring(new int[] {6, 6, 6, 6, 6, 6}, 4).toFormat("smiles"));
        Molecule pyrrole = ring(new int[] {7, 6, 6, 6, 6}, 4);
        // The explicit implicit-hydrogen count on nitrogen is what puts the H into the bracket
        // atom [nH].
        pyrrole.getAtom(0).setImplicitHcount(1);
        assertEquals("[nH]1cccc1", pyrrole.toFormat("smiles"));
        // fused rings: two ring closures end at the same atom
        Molecule naphthalene = ring(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, 4);
        naphthalene.add(new MolBond(naphthalene.getAtom(4), naphthalene.getAtom(9), 4));
        assertEquals("c1cccc2ccccc12", naphthalene.toFormat("smiles"));
        // ring digit 1 used again; "-" for the single bond between aromatic atoms
        Molecule biphenyl = ring(new int[] {6, 6, 6, 6, 6, 6}, 4);
        // fuse adds the second ring as atoms 6 to 11, and the single bond 0-6 joins the two rings.
        biphenyl.fuse(ring(new int[] {6, 6, 6, 6, 6, 6}, 4));
        biphenyl.add(new MolBond(biphenyl.getAtom(0), biphenyl.getAtom(6), 1));
        assertEquals("c1(ccccc1)-c1ccccc1", biphenyl.toFormat("smiles"));
        // No bonds, so three fragments; nitrogen with charge +1 is written with four hydrogens,
        // and mass 37 is written before the Cl symbol.
        Molecule salt = mol(new int[] {7, 11, 17}, new int[0][]);
        salt.getAtom(0).setCharge(1);
        salt.getAtom(1).setCharge(1);
        salt.getAtom(2).setCharge(-1);
        salt.getAtom(2).setMassno(37);
        assertEquals("[NH4+].[Na+].[37Cl-]", salt.toFormat("smiles"));
    }

    @Test
    public void sdfDashAWritesKekuleBonds() throws IOException {
        Molecule pyrrole = ring(new int[] {7, 6, 6, 6, 6}, 4);
        pyrrole.getAtom(0).setImplicitHcount(1);
        Molecule naphthalene = ring(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, 4);
        naphthalene.add(new MolBond(naphthalene.getAtom(4), naphthalene.getAtom(9), 4));
        for (Molecule m : new Molecule[] {pyrrole, naphthalene}) {
            // The molecule is written with the -a option and read back, so the checks see the
            // bonds as stored in the file: no type 4 may remain.
            Molecule k = readAll(m.toFormat("sdf:-a")).get(0);
            for (int i = 0; i < k.getAtomCount(); i++) {
                int doubles = 0;
                for (int j = 0; j < k.getBondCount(); j++) {
                    MolBond b = k.getBond(j);
                    assertNotEquals(4, b.getType());
                    if (b.getType() == 2 && (b.getAtom1() == k.getAtom(i) || b.getAtom2() == k.getAtom(i))) {
                        doubles++;
                    }
                }
                // the NH of pyrrole has no double bond, every carbon exactly one
                assertEquals(k.getAtom(i).getAtno() == 7 ? 0 : 1, doubles);
            }
        }
    }

    @Test
    public void mrvIsOneWellFormedDocumentPerWrite() throws Exception {
        Molecule m = mol(new int[] {6, 8}, new int[][] {{0, 1, 2}});
        m.setProperty("NOTE", "a<b & c");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter me = new MolExporter(out, "mrv");
        me.write(m);
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()));
        // The < and & of the property must come back unchanged after XML parsing, so the writer
        // escapes them.
        assertEquals("a<b & c", d.getElementsByTagName("scalar").item(0).getTextContent());
        assertEquals(2, d.getElementsByTagName("atom").getLength());
        me.write(m);
        // A limit of -1 keeps the trailing empty piece, so pieces minus one counts the closing
        // tags. For example, "a</cml>b</cml>" splits into "a", "b" and "", giving 2: one complete
        // document per write.
        assertEquals(2, out.toString("UTF-8").split("</cml>", -1).length - 1);
    }

    @Test
    public void unknownFormatsAreRefused() throws IOException {
        Molecule m = mol(new int[] {6}, new int[0][]);
        try {
            m.toFormat("xyz");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            m.exportToFormat("xyz");
            fail();
        } catch (MolExportException expected) {
        }
        try {
            // Plain SMILES lines are not accepted by the importer and make it throw
            // MolFormatException.
            readAll("CCO\nc1ccccc1\nCC(=O)O\nCCN\n");
            fail();
        } catch (MolFormatException expected) {
        }
    }
}
