package beldetia.marvin.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character encodings of structure files.
 */
public class Encoding {
    /** The encoding of the text formats, also named in the MRV XML declaration. */
    public static final Charset DEFAULT = StandardCharsets.UTF_8;

    private Encoding() {
    }
}
