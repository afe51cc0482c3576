/*
 * Reads fixed-position ASCII fields from a raw byte record; readMolID takes the 12 bytes at offset
 * 10 through readString, which checks bounds before decoding.
 */
package beldetia.marvin.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Utility class for VMN importing.
 */
public class VMNReader {

    /**
     * A CharsetDecoder is not thread-safe, so each reader instance should serve one thread at a
     * time.
     */
    private final CharsetDecoder asciiDecoder =
            Charset.forName("US-ASCII").newDecoder();


    public String readMolID(byte[] data) throws IOException {
        return readString(data, 10, 12);
    }


    public String readString(byte[] data, int start, int len) throws IOException {
        // A 20-byte array fails here for readMolID, since 10 + 12 = 22, and gives an IOException
        // rather than an IndexOutOfBoundsException from wrap.
        if (data.length < start + len) {
            throw new IOException("Data is too short (length=" + data.length + "): cannot read " + len +
                    " bytes starting from " + start);
        }
        return asciiDecoder.decode(ByteBuffer.wrap(data, start, len)).toString();
    }



}
