package beldetia.marvin.io;

import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.IOException;

/**
 * Splits a structure stream into records and tells where each record lies,
 * so that a file can be read from, or patched at, a given record.
 */
public interface MRecordReader {
    /**
     * Reads the rest of the stream and adds the start and end byte offsets
     * of each record (two entries per record) to <code>positions</code>,
     * which keeps the records found before a read error; returns it.
     * @param docIndices if not null, gets the document index of each record
     */
    LongVector detectRecordPositions(LongVector positions, IntVector docIndices) throws IOException;

    /** The format of the records. */
    String getRecognizedFormat();

    /** The reader of the data inside this one's container, or null. */
    MRecordReader getEncapsulatedReader();

    /**
     * Moves forward to the record starting at the given byte offset, as
     * returned by {@link #detectRecordPositions} for a fresh stream.
     */
    void seek(long pos, int docIndex, int recordIndex) throws IOException;
}
