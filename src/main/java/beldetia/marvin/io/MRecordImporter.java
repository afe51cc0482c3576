package beldetia.marvin.io;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.cml.MrvImport;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;

/**
 * Reads the records of a {@link MolInputStream} with the import module of
 * its format.
 */
public class MRecordImporter {
    private final MolImportModule module;

    /**
     * @param opts import options, or null
     * @throws MolFormatException if the format cannot be read
     */
    public MRecordImporter(MolInputStream in, String opts) throws IOException {
        module = MFileFormatUtil.getFormat(in.getFormat()).createImportModule();
        if (opts != null) {
            module.setOptions(opts);
        }
        module.initMolImport(in);
    }

    /** Sets the import options, e.g. "licenseEnvironment=..." for names. */
    public void setOptions(String opts) {
        module.setOptions(opts);
    }

    public MRecordReader getRecordReader() {
        return module.getRecordReader();
    }

    /**
     * Reads the next record into a new R-group molecule (the editor's kind);
     * returns its document, or null at the end.
     */
    public MDocument readDoc() throws IOException {
        Molecule mol = readMol(new RgMolecule());
        return mol == null ? null : mol.getDocument();
    }

    /**
     * Reads the next record.
     * @param fmt not used
     * @return the molecule, or null at the end
     */
    public Molecule readMol(String fmt) throws IOException {
        return readMol(new Molecule());
    }

    /**
     * Reads the next record into the given molecule.
     * @return the molecule read: <code>mol</code>, or a new one if it cannot
     *         hold the record (a reaction); null at the end
     */
    public Molecule readMol(Molecule mol) throws IOException {
        return module.next(mol);
    }

    /** The GUI settings stored in an MRV file's header, or null. */
    public MPropertyContainer getGlobalProperties() throws IOException {
        RecordReader r = module.getRecordReader();
        return r instanceof XmlRecordReader
            ? MrvImport.readGlobalProperties(((XmlRecordReader) r).getHeader()) : null;
    }
}
