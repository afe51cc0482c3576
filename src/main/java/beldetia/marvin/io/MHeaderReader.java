package beldetia.marvin.io;

/**
 * A record reader of an XML format, where the records sit inside a root
 * element after the XML declaration.
 */
public interface MHeaderReader extends MRecordReader {
    /** The XML declaration at the start of the data, or "" if there is none. */
    String getXmlDeclarationHeader();

    /** The name of the root element holding the records, or null. */
    String getRootElement();
}
