/*
 * Splits MRV data into records by scanning raw bytes for the opening and closing MDocument tags,
 * not line by line as the parent class does. On the first call to nextRecord or getHeader, load
 * reads the rest of the stream into memory and keeps the text before the first opening tag as the
 * header. After that, pos, start and end stay absolute byte offsets, found by adding base to an
 * index into the buffer.
 */
package beldetia.marvin.io;

import beldetia.formats.MolInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads the &lt;MDocument&gt; records of an MRV file. The text before the first
 * record is the header: the XML declaration and the root element.
 */
class XmlRecordReader extends RecordReader implements MHeaderReader {
    private static final byte[] OPEN = "<MDocument".getBytes(), CLOSE = "</MDocument>".getBytes();

    /** The data from the reading position on; offset 0 is byte {@link #base}. */
    private byte[] data;
    private long base;
    private String header = "";

    XmlRecordReader(MolInputStream in, String format) {
        super(in, format);
    }

    private void load() throws IOException {
        // Loading runs once; later calls return at once, so the buffer, base and header stay
        // fixed.
        if (data != null) {
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        data = b.toByteArray();
        // Buffer indices are relative to where the stream stood when loading began: if an earlier
        // seek had skipped 100 bytes, data[0] is byte 100.
        base = pos;
        int first = indexOf(OPEN, 0);
        // With no opening tag at all, the whole buffer counts as header.
        header = text(0, first < 0 ? data.length : first);
    }

    String nextRecord() throws IOException {
        load();
        int s = indexOf(OPEN, (int) (pos - base));
        int e = s < 0 ? -1 : indexOf(CLOSE, s);
        // A missing opening or closing tag ends the reading, and pos moves to the end of the data
        // so later calls also return null.
        if (e < 0) {
            pos = base + data.length;
            return null;
        }
        // Makes e exclusive and past the closing tag: an opening tag at 40 and a closing tag at
        // 200 give e = 212, and the next search starts there.
        e += CLOSE.length;
        start = base + s;
        end = base + e;
        pos = end;
        ++recordIndex;
        return text(s, e);
    }

    private String text(int from, int to) {
        return new String(data, from, to - from, Encoding.DEFAULT);
    }

    private int indexOf(byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; ++i) {
            for (int j = 0; j < pattern.length; ++j) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The text before the first record. */
    String getHeader() throws IOException {
        load();
        return header;
    }

    public String getXmlDeclarationHeader() {
        int e = header.indexOf("?>");
        // The header is "" until load has run, so this returns "" before any record is read.
        return (header.startsWith("<?xml") && e > 0) ? header.substring(0, e + 2) : "";
    }

    public String getRootElement() {
        return header.indexOf("<cml") >= 0 ? "cml" : null;
    }

    public void seek(long p, int docIndex, int recordIndex) throws IOException {
        if (data == null) {
            super.seek(p, docIndex, recordIndex);
        } else {
            // The buffer holds everything from base on, so setting the absolute offset is enough
            // and no bytes are skipped.
            pos = p;
            this.recordIndex = recordIndex;
        }
    }
}
