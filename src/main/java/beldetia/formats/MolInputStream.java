package beldetia.formats;

import beldetia.marvin.io.Encoding;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * A structure input stream that knows its format: the given one, or the one
 * recognized from the first bytes. Gzip compressed input is uncompressed on
 * the fly, and the format of its content is recognized.
 */
public class MolInputStream extends FilterInputStream {
    /** Bytes looked at to recognize the format. */
    private static final int HEAD = 1 << 16;
    private static final Pattern SMILES = Pattern.compile(
        "(?:[BCNOPSFI*]|Cl|Br|[bcnops]|[0-9()=#$:/\\\\.%+\\-@>~]|\\[[^\\]]*\\])+");
    private static final Pattern PDB = Pattern.compile(
        "(?s)(HEADER|COMPND|TITLE |REMARK|CRYST1|MODEL |ATOM  |HETATM).*");

    private String format;

    public MolInputStream(InputStream in, String fmt) throws IOException {
        this(in, fmt, null, null);
    }

    /**
     * @param fmt  the format ("format" or "format:options"), or null to
     *             recognize it from the content
     * @param opts not used
     * @param path the file name, not used
     * @throws MolFormatException if the format is unknown or not recognized
     */
    public MolInputStream(InputStream in, String fmt, String opts, String path) throws IOException {
        super(new BufferedInputStream(in, HEAD));
        if (fmt != null && MFileFormatUtil.getFormat(fmt) == null) {
            throw new MolFormatException("Unknown format: " + fmt);
        }
        byte[] head = peek();
        if (head.length > 1 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
            this.in = new BufferedInputStream(new GZIPInputStream(this.in), HEAD);
            head = peek();
            if (MFileFormatUtil.isSubFormatOf(fmt, "gzip")) {
                fmt = null;
            }
        }
        format = fmt != null ? fmt : recognize(new String(head, Encoding.DEFAULT));
        if (format == null) {
            throw new MolFormatException("Unrecognized structure format");
        }
    }

    private byte[] peek() throws IOException {
        in.mark(HEAD);
        byte[] b = new byte[HEAD];
        int n = 0;
        for (int r; n < HEAD && (r = in.read(b, n, HEAD - n)) > 0; n += r) {
        }
        in.reset();
        byte[] head = new byte[n];
        System.arraycopy(b, 0, head, 0, n);
        return head;
    }

    /** The format recognized from the beginning of the data, or null. */
    static String recognize(String head) {
        String text = head.trim();
        if (head.indexOf('\0') >= 0) {
            return null;
        }
        if (text.length() == 0) {
            return "smiles"; // no record at all
        }
        if (text.startsWith("<")) {
            return (text.indexOf("<MDocument") >= 0 || text.indexOf("<cml") >= 0) ? "mrv" : null;
        }
        if (text.startsWith("$RXN")) {
            return "rxn";
        }
        String[] lines = head.split("\r?\n", 6);
        if (head.indexOf("M  END") >= 0
            || (lines.length > 3 && (lines[3].indexOf("V2000") >= 0 || lines[3].indexOf("V3000") >= 0))) {
            return (head.indexOf("$$$$") >= 0 || head.indexOf("\n> ") >= 0) ? "sdf" : "mol";
        }
        if (PDB.matcher(text).matches()) {
            return "pdb";
        }
        String line = text.split("\r?\n", 2)[0].trim();
        String word = line.split("\\s", 2)[0];
        if (SMILES.matcher(word).matches()) {
            return line.matches(".*\\s\\|.*\\|") ? "cxsmiles" : "smiles";
        }
        return Character.isLetter(line.charAt(0)) ? "name" : null;
    }

    /** The format given or recognized, may be "format:options". */
    public String getFormat() {
        return format;
    }

    /** Reads a line without its line end; null at the end of the data. */
    public String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = read()) >= 0 && c != '\n') {
            b.write(c);
        }
        if (c < 0 && b.size() == 0) {
            return null;
        }
        String s = b.toString(Encoding.DEFAULT.name());
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
