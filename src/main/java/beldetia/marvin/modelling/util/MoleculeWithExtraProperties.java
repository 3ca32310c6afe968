package beldetia.marvin.modelling.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A Molecule that serialises itself with its properties as text for StringConversionUtility: an SD file whose
 * lines each start with {@link #LINE_PREFIX}, so that the text has no empty lines and no lone braces (the
 * utility drops the first and counts the second as nesting).
 */
public class MoleculeWithExtraProperties extends Molecule {

    /** Starts every line of the serialised form. */
    static final String LINE_PREFIX = "|";

    /** A copy of m: atoms, bonds, coordinates, name, comment and properties. */
    public MoleculeWithExtraProperties(Molecule m) {
        m.clonecopy(this);
    }

    /**
     * @param s the text made by {@link #toString()}
     * @throws IllegalArgumentException if it cannot be read
     */
    public MoleculeWithExtraProperties(String s) {
        StringBuilder sdf = new StringBuilder(s.length());
        for (String line : s.split("\n", -1)) {
            sdf.append(line.startsWith(LINE_PREFIX) ? line.substring(LINE_PREFIX.length()) : line).append('\n');
        }
        try {
            MolImporter mi = new MolImporter(new ByteArrayInputStream(sdf.toString().getBytes(StandardCharsets.UTF_8)));
            Molecule m = mi.read();
            mi.close();
            m.clonecopy(this);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** @return the molecule as an SD file record, each line prefixed */
    @Override
    public String toString() {
        String sdf = toFormat("sdf");
        StringBuilder sb = new StringBuilder(sdf.length() + 100);
        String[] lines = sdf.split("\n", -1);
        int n = lines.length;
        if (n > 0 && lines[n - 1].isEmpty()) {
            n--; // the text ends with a newline
        }
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(LINE_PREFIX).append(lines[i]);
        }
        return sb.toString();
    }
}
