package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * Creates the record importer of a structure stream.
 */
public class MolLoader {
    private MolLoader() {
    }

    /**
     * @param opts  import options, or null
     * @param debug debug level, not used
     */
    public static MRecordImporter createImporter(MolInputStream in, String opts, int debug)
            throws IOException {
        return new MRecordImporter(in, opts);
    }

    /** @param doc not used */
    public static MRecordImporter createImporter(MolInputStream in, MDocument doc) throws IOException {
        return new MRecordImporter(in, null);
    }
}
