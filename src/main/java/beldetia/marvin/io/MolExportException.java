package beldetia.marvin.io;

import java.io.IOException;

/**
 * Exception class for situations where the export of a molecule to a format
 * has failed - whether it is due to an unavoidable problem caused by the
 * file format or the molecule structure or some technical reason. By
 * specifying the exporter the user may decide whether to catch it and inform
 * the user about the problem, or to forward it through.
 *
 * @deprecated
 */
@Deprecated
public class MolExportException extends IOException {
    /**
     * Constructs an <code>MolExportException</code> with the
     * specified detail message.
     *
     * @param s   the detailed message.
     */
    public MolExportException(String s) {
        super(s);
    }
    /**
     * Constructs an <code>MolExportException</code> with the
     * specified detail message and placing the ancestor exception
     * into the exception cause.
     *
     * @param s The detailed message.
     * @param cause The cause of the exception.
     */
    public MolExportException(String s, Throwable cause) {
        // The cause is attached after construction. initCause cannot fail here because super(s)
        // leaves the cause unset.
        super(s);
        initCause(cause);
    }
    /**
     * Constructs an <code>MolExportException</code> with the
     * specified cause.
     *
     * @param cause The cause. (which is saved for later retrieval
     * by the <code>getCause()</code> method).
     */
    public MolExportException(Throwable cause) {
        // The cause must not be null, or getMessage throws NullPointerException. The message is
        // the cause's message, which may itself be null.
        super(cause.getMessage());
        initCause(cause);
    }
}
