package beldetia.formats;

import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes molecules to a stream in a format: the header before the first
 * molecule, then one record per molecule, the footer on {@link #close}.
 */
public class MolExporter {
    private final OutputStream out;
    private final String format;
    private final MolExportModule module;
    private boolean opened;

    /**
     * @param fmt "format" or "format:options"
     * @throws MolExportException if the format cannot be written
     */
    public MolExporter(OutputStream os, String fmt) throws MolExportException {
        out = os;
        format = fmt;
        module = MFileFormatUtil.createExportModule(fmt);
        if (module == null) {
            throw new MolExportException("Cannot export in " + fmt + " format");
        }
    }

    /** Writes a molecule; returns true. */
    public boolean write(Molecule mol) throws IOException {
        if (!opened) {
            opened = true;
            put(module.open(format));
        }
        put(module.convert(mol));
        return true;
    }

    /** Writes the footer and closes the stream. */
    public void close() throws IOException {
        if (opened) {
            put(module.close());
        }
        out.close();
    }

    private void put(Object o) throws IOException {
        if (o instanceof byte[]) {
            out.write((byte[]) o);
        } else if (o != null) {
            out.write(o.toString().getBytes(Encoding.DEFAULT));
        }
    }
}
