package beldetia.formats;

import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MRecordImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads molecules from a stream, a file or a string, in a given format or in
 * the one recognized from the content.
 */
public class MolImporter {
    private final InputStream in;
    private final MRecordImporter importer;

    /**
     * @param fmt "format" or "format:options", or null to recognize it
     * @throws MolFormatException if the format is unknown or not recognized
     */
    public MolImporter(InputStream is, String fmt) throws IOException {
        in = is;
        importer = new MRecordImporter(new MolInputStream(is, fmt), null);
    }

    /** Reads a file; its format is recognized from the content, or from the name where only that can tell. */
    public MolImporter(String filename) throws IOException {
        this(new FileInputStream(filename), MFileFormatUtil.getUnguessableFormat(filename));
    }

    /**
     * Reads the next record.
     * @param doc not used
     * @param mol the molecule to fill
     * @return the document of the molecule read, or null at the end
     */
    public MDocument readDoc(MDocument doc, Molecule mol) throws IOException {
        Molecule m = importer.readMol(mol);
        return m == null ? null : m.getDocument();
    }

    /** Reads the next molecule; null at the end. */
    public Molecule read() throws IOException {
        return importer.readMol((String) null);
    }

    public void close() throws IOException {
        in.close();
    }

    /** Reads a molecule from a string, recognizing its format. */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, null);
    }

    /**
     * Reads a molecule from a string.
     * @param fmt "format" or "format:options", or null to recognize it
     * @throws MolFormatException if the string holds no molecule of the format
     */
    public static Molecule importMol(String s, String fmt) throws MolFormatException {
        try {
            Molecule m = new MolImporter(new ByteArrayInputStream(s.getBytes(Encoding.DEFAULT)), fmt).read();
            if (m == null) {
                throw new MolFormatException("No molecule in the input");
            }
            return m;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e);
        }
    }
}
