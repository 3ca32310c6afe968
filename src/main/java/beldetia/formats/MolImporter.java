package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Reads molecules from MDL molfiles (V2000) and SD files, one record per {@link #read()}. Several molfiles written
 * one after the other (without "$$$$") are read as well. SDF data items become string properties.
 * <p>
 * Molfile fields read: name, dimension ("2D"/"3D" in the program line, else 3 if any z is non-zero, 2 if any x or y
 * is, else 0), comment; atoms with coordinates, symbol (elements, L, A, Q, R#, LP, D, T), mass difference, charge
 * code, stereo parity (stored as the atom's 0D parity) and atom-atom map; bonds with type 1-8 and stereo (1 up,
 * 6 down, 4 either; 3 on a double bond: cis/trans either); "M  CHG", "M  RAD", "M  ISO", "M  ALS", "M  END".
 * Other property lines and S-group lines are skipped.
 * <p>
 * The format is checked when the importer is made: input that is not a V2000 molfile or SDF gives a
 * {@link MolFormatException}.
 */
public class MolImporter implements Closeable {
    private final BufferedReader in;
    /** lines read ahead, to be read again */
    private final Deque<String> pending = new ArrayDeque<String>();
    private int record;

    public MolImporter(String path) throws IOException {
        this(new FileInputStream(path), true);
    }

    public MolImporter(InputStream is) throws IOException {
        this(is, false);
    }

    private MolImporter(InputStream is, boolean own) throws IOException {
        in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        try {
            checkFormat();
        } catch (IOException e) {
            if (own) {
                in.close();
            }
            throw e;
        }
    }

    /** Reads the first four lines ahead: they must be a molfile header and counts line, or blank (no records). */
    private void checkFormat() throws IOException {
        boolean blank = true;
        for (int i = 0; i < 4; i++) {
            String l = in.readLine();
            if (l == null) {
                if (blank) {
                    return;
                }
                throw new MolFormatException("not a molfile or SDF: input ends within the header");
            }
            pending.addLast(l);
            blank &= l.trim().isEmpty();
        }
        try {
            checkCounts(pending.getLast());
        } catch (MolFormatException e) {
            throw new MolFormatException("not a molfile or SDF: " + e.getMessage(), e);
        }
    }

    /** Checks that the line is a V2000 counts line (atom and bond counts). */
    private static void checkCounts(String counts) throws MolFormatException {
        if (counts.contains("V3000")) {
            throw new MolFormatException("V3000 molfiles are not supported");
        }
        if (field(counts, 0, 3).isEmpty()) {
            throw new MolFormatException("no counts line: " + counts);
        }
        num(counts, 0, 3);
        num(counts, 3, 6);
    }

    private String nextLine() throws IOException {
        return pending.isEmpty() ? in.readLine() : pending.removeFirst();
    }

    /** @return the next molecule, or null at the end of the input */
    public Molecule read() throws IOException {
        String[] header = new String[4];
        boolean blank = true;
        for (int i = 0; i < 4; i++) {
            header[i] = nextLine();
            if (header[i] == null) {
                if (blank) {
                    return null;
                }
                throw new MolFormatException("record " + (record + 1) + ": input ends within the header");
            }
            blank &= header[i].trim().isEmpty();
        }
        record++;
        try {
            return readRecord(header);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new MolFormatException("record " + record + ": broken property line: " + e.getMessage(), e);
        }
    }

    private Molecule readRecord(String[] header) throws IOException {
        Molecule m = new Molecule();
        m.setName(header[0]);
        m.setComment(header[2]);
        String counts = header[3];
        try {
            checkCounts(counts);
        } catch (MolFormatException e) {
            throw new MolFormatException("record " + record + ": " + e.getMessage(), e);
        }
        int na = num(counts, 0, 3);
        int nb = num(counts, 3, 6);
        for (int i = 0; i < na; i++) {
            m.add(readAtom(line()));
        }
        for (int i = 0; i < nb; i++) {
            String l = line();
            int a1 = num(l, 0, 3);
            int a2 = num(l, 3, 6);
            if (a1 < 1 || a1 > na || a2 < 1 || a2 > na) {
                throw new MolFormatException("record " + record + ": bad atom number in bond line: " + l);
            }
            int type = num(l, 6, 9);
            int stereo = num(l, 9, 12);
            int flags = type;
            if (type == 2 && stereo == 3) {
                flags |= MolBond.CIS | MolBond.TRANS;
            } else if (stereo == 1) {
                flags |= MolBond.UP;
            } else if (stereo == 6) {
                flags |= MolBond.DOWN;
            } else if (stereo == 4) {
                flags |= MolBond.WAVY;
            }
            m.add(new MolBond(m.getAtom(a1 - 1), m.getAtom(a2 - 1), flags));
        }
        readProperties(m);
        m.setDim(dimension(header[1], m));
        readData(m);
        return m;
    }

    private MolAtom readAtom(String l) throws MolFormatException {
        String sym = field(l, 31, 34);
        int atno = Symbols.atno(sym);
        if (atno < 0) {
            throw new MolFormatException("record " + record + ": unknown atom symbol \"" + sym + "\"");
        }
        MolAtom a = new MolAtom(atno);
        a.setXYZ(dbl(l, 0, 10), dbl(l, 10, 20), dbl(l, 20, 30));
        if (sym.equals("D") || sym.equals("T")) {
            a.setMassno(sym.equals("D") ? 2 : 3);
        }
        int dd = num(l, 34, 36);
        if (dd != 0) {
            a.setMassno((int) Math.round(PeriodicSystem.getMass(atno)) + dd);
        }
        int ccc = num(l, 36, 39);
        if (ccc == 4) {
            a.setRadical(2);
        } else if (ccc >= 1 && ccc <= 7) {
            a.setCharge(4 - ccc);
        }
        a.setStoredParity(num(l, 39, 42));
        a.setAtomMap(num(l, 60, 63));
        return a;
    }

    /** Reads the property block up to "M  END" (or to the data items, if "M  END" is missing). */
    private void readProperties(Molecule m) throws IOException {
        boolean chgOrRad = false, iso = false;
        String l;
        while ((l = nextLine()) != null) {
            if (l.startsWith("M  END")) {
                return;
            }
            if (l.startsWith(">") || l.startsWith("$$$$")) {
                pending.addFirst(l);
                return;
            }
            if (l.startsWith("M  CHG") || l.startsWith("M  RAD")) {
                if (!chgOrRad) {
                    // these lines supersede the charges and radicals of the atom block
                    chgOrRad = true;
                    for (int i = 0; i < m.getAtomCount(); i++) {
                        m.getAtom(i).setCharge(0);
                        m.getAtom(i).setRadical(0);
                    }
                }
                boolean chg = l.startsWith("M  CHG");
                String[] t = l.trim().split("\\s+");
                int k = Integer.parseInt(t[2]);
                for (int i = 0; i < k; i++) {
                    MolAtom a = atom(m, t[3 + 2 * i]);
                    int v = Integer.parseInt(t[4 + 2 * i]);
                    if (chg) {
                        a.setCharge(v);
                    } else {
                        a.setRadical(v);
                    }
                }
            } else if (l.startsWith("M  ISO")) {
                if (!iso) {
                    iso = true;
                    for (int i = 0; i < m.getAtomCount(); i++) {
                        m.getAtom(i).setMassno(0);
                    }
                }
                String[] t = l.trim().split("\\s+");
                int k = Integer.parseInt(t[2]);
                for (int i = 0; i < k; i++) {
                    atom(m, t[3 + 2 * i]).setMassno(Integer.parseInt(t[4 + 2 * i]));
                }
            } else if (l.startsWith("M  ALS")) {
                MolAtom a = atom(m, field(l, 7, 10));
                int k = num(l, 10, 13);
                int[] list = new int[k];
                for (int i = 0; i < k; i++) {
                    String s = field(l, 16 + 4 * i, 20 + 4 * i);
                    list[i] = PeriodicSystem.findAtomicNumber(s);
                    if (list[i] < 0) {
                        throw new MolFormatException("record " + record + ": unknown element in atom list: " + s);
                    }
                }
                a.setAtno(field(l, 14, 15).equals("T") ? MolAtom.NOTLIST : MolAtom.LIST);
                a.setList(list);
            }
        }
    }

    /**
     * Reads the SDF data items up to "$$$$". If the molfile is not followed (after blank lines) by a data item or
     * "$$$$", the lines belong to the next record (molfiles one after the other).
     */
    private void readData(Molecule m) throws IOException {
        List<String> blanks = new ArrayList<String>();
        String l;
        while ((l = nextLine()) != null && l.trim().isEmpty()) {
            blanks.add(l);
        }
        if (l == null || l.startsWith("$$$$")) {
            return;
        }
        if (!l.startsWith(">")) {
            pending.addFirst(l);
            for (int i = blanks.size() - 1; i >= 0; i--) {
                pending.addFirst(blanks.get(i));
            }
            return;
        }
        while (l != null && !l.startsWith("$$$$")) {
            if (!l.startsWith(">")) {
                l = nextLine();
                continue;
            }
            int s = l.indexOf('<');
            int e = s < 0 ? -1 : l.indexOf('>', s + 1);
            String key = e > s ? l.substring(s + 1, e) : null;
            StringBuilder v = new StringBuilder();
            while ((l = nextLine()) != null && !l.isEmpty() && !l.startsWith("$$$$")) {
                if (v.length() > 0) {
                    v.append('\n');
                }
                v.append(l);
            }
            if (key != null) {
                m.setProperty(key, v.toString());
            }
        }
    }

    private String line() throws IOException {
        String l = nextLine();
        if (l == null) {
            throw new MolFormatException("record " + record + ": input ends within the connection table");
        }
        return l;
    }

    private MolAtom atom(Molecule m, String number) throws MolFormatException {
        int i = Integer.parseInt(number.trim());
        if (i < 1 || i > m.getAtomCount()) {
            throw new MolFormatException("record " + record + ": bad atom number " + i);
        }
        return m.getAtom(i - 1);
    }

    /** @return the dimension from the program line ("2D"/"3D" at columns 21-22), else inferred from the coordinates */
    private static int dimension(String programLine, Molecule m) {
        String d = programLine.length() >= 22 ? programLine.substring(20, 22) : "";
        if (d.equals("2D")) {
            return 2;
        }
        if (d.equals("3D")) {
            return 3;
        }
        int dim = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getZ() != 0) {
                return 3;
            }
            if (a.getX() != 0 || a.getY() != 0) {
                dim = 2;
            }
        }
        return dim;
    }

    /** @return the trimmed text of columns [s, e) of the line, "" where the line is shorter */
    private static String field(String l, int s, int e) {
        return s >= l.length() ? "" : l.substring(s, Math.min(e, l.length())).trim();
    }

    private static int num(String l, int s, int e) throws MolFormatException {
        String f = field(l, s, e);
        try {
            return f.isEmpty() ? 0 : Integer.parseInt(f);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("bad number \"" + f + "\" in line: " + l, ex);
        }
    }

    private static double dbl(String l, int s, int e) throws MolFormatException {
        String f = field(l, s, e);
        try {
            return f.isEmpty() ? 0 : Double.parseDouble(f);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("bad number \"" + f + "\" in line: " + l, ex);
        }
    }

    public void close() throws IOException {
        in.close();
    }
}
