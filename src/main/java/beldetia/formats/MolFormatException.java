package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a structure cannot be read: the format is unknown, or the text
 * does not follow it.
 */
public class MolFormatException extends IOException {
    public MolFormatException(String s) {
        super(s);
    }

    public MolFormatException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public MolFormatException(String s, Throwable cause) {
        super(s, cause);
    }
}
