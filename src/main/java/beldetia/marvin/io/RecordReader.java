package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads the records of a text format: one per line (SMILES, SMARTS, names),
 * one per "$$$$"-terminated block (SDF), or the whole data as one record.
 * Tracks the byte offsets of the records.
 */
class RecordReader implements MRecordReader {
    private static final int LINE = 0, SDF = 1, WHOLE = 2;

    protected final MolInputStream in;
    protected final String format;
    private final int kind;
    /** Bytes read so far. */
    protected long pos;
    /** Index of the next record. */
    protected int recordIndex;
    /** Byte offsets of the last record read. */
    protected long start, end;

    RecordReader(MolInputStream in, String format) {
        this.in = in;
        this.format = format;
        kind = format.equals("sdf") ? SDF
            : (format.equals("smiles") || format.equals("cxsmiles") || format.equals("smarts")
               || format.equals("name")) ? LINE : WHOLE;
    }

    /** Creates the reader for the stream's format. */
    static RecordReader create(MolInputStream in) {
        String fmt = in.getFormat();
        int colon = fmt.indexOf(':');
        fmt = colon < 0 ? fmt : fmt.substring(0, colon);
        return fmt.equals("mrv") ? new XmlRecordReader(in, fmt) : new RecordReader(in, fmt);
    }

    /** The text of the next record, or null at the end. */
    String nextRecord() throws IOException {
        StringBuilder rec = new StringBuilder();
        start = pos;
        for (String line; (line = line()) != null;) {
            if (kind == LINE && line.trim().length() == 0) {
                start = pos;
                continue;
            }
            rec.append(line);
            if (kind == LINE || (kind == SDF && line.startsWith("$$$$"))) {
                break;
            }
        }
        end = pos;
        if (rec.toString().trim().length() == 0) {
            return null;
        }
        ++recordIndex;
        return kind == LINE ? rec.toString().trim() : rec.toString();
    }

    /** Reads a line with its line end, or null at the end of the data. */
    private String line() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c = 0;
        while (c != '\n' && (c = in.read()) >= 0) {
            b.write(c);
        }
        pos += b.size();
        return b.size() == 0 ? null : b.toString(Encoding.DEFAULT.name());
    }

    public LongVector detectRecordPositions(LongVector positions, IntVector docIndices) throws IOException {
        while (nextRecord() != null) {
            positions.add(start);
            positions.add(end);
            if (docIndices != null) {
                docIndices.add(recordIndex - 1);
            }
        }
        return positions;
    }

    public String getRecognizedFormat() {
        return format;
    }

    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    public void seek(long p, int docIndex, int recordIndex) throws IOException {
        if (p < pos) {
            throw new IOException("Cannot seek backwards to " + p);
        }
        for (long n; pos < p && (n = in.skip(p - pos)) > 0; pos += n) {
        }
        this.recordIndex = recordIndex;
    }
}
