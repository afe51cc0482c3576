package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Writes molecules in one format. {@link #open} gives the text that starts a
 * file and reads the options of "format:options"; {@link #convert} gives one
 * record; {@link #close} gives the text that ends the file.
 */
public abstract class MolExportModule {
    /** The format name opened, without options. */
    protected String format;

    /**
     * Starts the export in "format" or "format:options".
     * @return the header text, or null if the format has none
     * @throws MolExportException if an option is not known
     */
    public Object open(String fmt) throws MolExportException {
        int colon = fmt.indexOf(':');
        format = colon < 0 ? fmt : fmt.substring(0, colon);
        String opts = colon < 0 ? "" : fmt.substring(colon + 1);
        for (int pos = 0; pos < opts.length();) {
            int next = parseOption(opts, pos);
            if (next == pos) {
                throw new MolExportException("Unknown " + format + " option: " + opts.substring(pos));
            }
            pos = next;
        }
        return null;
    }

    /** Returns one record: a String, or a byte array for a binary format. */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Ends the export.
     * @return the footer text, or null for a plain text format whose records
     *         can be appended to a file one after the other
     */
    public Object close() throws MolExportException {
        return null;
    }

    /**
     * Reads the option at <code>pos</code>.
     * @return the position after it, or <code>pos</code> if it is not known;
     *         this class reads the ',' separator
     */
    protected int parseOption(String opts, int pos) {
        return opts.charAt(pos) == ',' ? pos + 1 : pos;
    }
}
