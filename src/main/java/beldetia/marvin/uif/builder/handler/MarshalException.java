/*
 * Signals a failure while converting between XML and objects. Because it extends ParserException,
 * callers catching that also catch this.
 */
package beldetia.marvin.uif.builder.handler;

import beldetia.marvin.uif.builder.util.ParserException;

public class MarshalException extends ParserException {
    private static final long serialVersionUID = 1L;

    public MarshalException() {
        super();
    }

    public MarshalException(Exception nested) {
        super(nested);
    }

    public MarshalException(String message, Exception nested) {
        super(message, nested);
    }

    public MarshalException(String message) {
        super(message);
    }

}
