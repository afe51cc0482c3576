package beldetia.marvin.io;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;

/**
 * Reads molecules of one format from a {@link MolInputStream}, record by
 * record.
 */
public abstract class MolImportModule {
    /** The format of the input, without options. */
    protected String format;
    /** Options from "format:options" or {@link #setOptions}, or null. */
    protected String options;
    private RecordReader reader;

    public void initMolImport(MolInputStream in) throws IOException {
        reader = RecordReader.create(in);
        format = reader.getRecognizedFormat();
        if (options == null) {
            options = MFileFormatUtil.splitFormatAndOptions(in.getFormat())[1];
        }
    }

    public void setOptions(String opts) {
        options = opts;
    }

    /**
     * Reads the next record into the molecule.
     * @return false at the end of the input
     */
    public boolean readMol(Molecule mol) throws IOException {
        return next(mol) != null;
    }

    RecordReader getRecordReader() {
        return reader;
    }

    /**
     * Reads the next record; returns the molecule that holds it, in a
     * document, or null at the end. An R-group molecule takes a reaction
     * read as its root.
     */
    Molecule next(Molecule mol) throws IOException {
        String rec = reader.nextRecord();
        if (rec == null) {
            return null;
        }
        Molecule m = read(rec, mol);
        if (m != mol && mol instanceof RgMolecule) {
            ((RgMolecule) mol).setRoot(m);
            mol.setDim(m.getDim());
            mol.setInputFormat(m.getInputFormat());
            if (m.getDocument() != null) {
                // the graphic objects read with the reaction stay with it
                m.getDocument().setMainMoleculeGraph(mol);
            }
            m = mol;
        }
        if (m.getDocument() == null) {
            new MDocument(m);
        }
        return m;
    }

    /**
     * Reads one record.
     * @param mol the molecule to fill
     * @return the molecule read: <code>mol</code>, or a new molecule of
     *         another kind (a reaction) if <code>mol</code> cannot hold it
     * @throws beldetia.formats.MolFormatException if the record is broken
     */
    protected abstract Molecule read(String record, Molecule mol) throws IOException;
}
