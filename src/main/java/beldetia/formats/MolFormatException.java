package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when input is not in a molecule file format the importer reads, or a record of it is broken.
 */
public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
