package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.Encoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File writing shared by the open/save modules: whole or appended text, and replacing a byte
 * range of a file in place.
 */
public abstract class LoadSaveBase {
    protected MolPanel molPanel = null;

    /**
     * Writes the text to the file, or appends it. Returns false after reporting an error.
     */
    public boolean simpleWrite(File f, String s, boolean append) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(f, append);
            os.write(s.getBytes(Encoding.DEFAULT.name()));
            os.close();
            return true;
        }
        catch (IOException ex) {
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException ex2) {
                }
            }
            molPanel.getErrorDisplay().error("Cannot write file " + f.getName(), ex);
            return false;
        }
    }

    /**
     * Like simpleWrite, with every line end of the text ("\r\n", "\n\r", "\r" or "\n") written
     * as eol, the file's own line end.
     */
    public boolean simpleWrite(File f, String s, boolean append, String eol) {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r' || c == '\n') {
                buf.append(eol);
                if (i + 1 < s.length()) {
                    char c2 = s.charAt(i + 1);
                    if ((c2 == '\r' || c2 == '\n') && c2 != c) {
                        i++;
                    }
                }
            }
            else {
                buf.append(c);
            }
        }
        return simpleWrite(f, buf.toString(), append);
    }

    /**
     * Replaces the bytes from the offset from up to (not including) to by the given bytes,
     * moving the rest of the file; the file grows or shrinks by the difference.
     */
    public void replaceFileContents(RandomAccessFile raf, long from, long to, byte[] bytes)
            throws IOException {
        long length = raf.length();
        byte[] tail = new byte[(int) (length - to)];
        raf.seek(to);
        raf.readFully(tail);
        raf.seek(from);
        raf.write(bytes);
        raf.write(tail);
        raf.setLength(from + bytes.length + tail.length);
    }
}
