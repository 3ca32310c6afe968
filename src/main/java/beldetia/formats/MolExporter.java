package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes molecules to a stream in a format given by a string "name" or "name:options":
 * <ul>
 * <li>"mol": MDL molfile V2000, ending at "M  END";</li>
 * <li>"sdf": the molfile followed by a data item for each property and "$$$$"; option "-a" writes Kekul&eacute;
 *     bonds in place of aromatic ones (also for "mol");</li>
 * <li>"smiles": one SMILES per line;</li>
 * <li>"mrv": one complete MRV (XML) document per molecule;</li>
 * <li>"jpeg": an image of the x/y projection; options "w&lt;width&gt;,h&lt;height&gt;" in pixels.</li>
 * </ul>
 * Each {@link #write} emits the whole record and flushes the stream.
 */
public class MolExporter implements Closeable {
    private final OutputStream os;
    private final String name;
    private final String options;

    /** @throws IllegalArgumentException for an unknown format */
    public MolExporter(OutputStream os, String fmt) throws IOException {
        this.name = formatName(fmt);
        this.options = formatOptions(fmt);
        this.os = os;
    }

    /** Writes to the file (created or truncated). @throws IllegalArgumentException for an unknown format */
    public MolExporter(String file, String fmt) throws IOException {
        this.name = formatName(fmt);
        this.options = formatOptions(fmt);
        this.os = new FileOutputStream(file);
    }

    /** Writes the molecule as one complete record and flushes. @return true */
    public boolean write(Molecule m) throws IOException {
        os.write(export(m, name, options));
        if (name.equals("smiles")) {
            os.write('\n');
        }
        os.flush();
        return true;
    }

    public void close() throws IOException {
        os.close();
    }

    /**
     * @return the molecule in the format (a SMILES without line end), as {@link Molecule#toFormat} and
     *         {@link Molecule#toBinFormat} give it
     * @throws IllegalArgumentException for an unknown format
     * @throws MolExportException if the molecule cannot be written
     */
    public static byte[] export(Molecule m, String fmt) throws MolExportException {
        return export(m, formatName(fmt), formatOptions(fmt));
    }

    private static byte[] export(Molecule m, String name, String options) throws MolExportException {
        if (name.equals("jpeg")) {
            return JpegWriter.write(m, options);
        }
        String s;
        if (name.equals("smiles")) {
            s = SmilesWriter.write(m);
        } else if (name.equals("mrv")) {
            s = MrvWriter.write(m);
        } else {
            s = MolfileWriter.write(m, name.equals("sdf"), options.contains("-a"));
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String formatName(String fmt) {
        int c = fmt.indexOf(':');
        String n = (c < 0 ? fmt : fmt.substring(0, c)).trim().toLowerCase();
        if (n.equals("mol") || n.equals("sdf") || n.equals("smiles") || n.equals("mrv") || n.equals("jpeg")) {
            return n;
        }
        throw new IllegalArgumentException("unknown format: " + fmt);
    }

    private static String formatOptions(String fmt) {
        int c = fmt.indexOf(':');
        return c < 0 ? "" : fmt.substring(c + 1);
    }
}
