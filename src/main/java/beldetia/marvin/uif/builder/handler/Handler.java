/*
 * Contract for turning one XML tag into an object and back, named by that tag.
 */
package beldetia.marvin.uif.builder.handler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface Handler {
    String getTagName();

    Object unmarshal(Element element, UnmarshallingContext ctx)
        throws MarshalException;

    void marshal(Object object, Node node) throws MarshalException;
}
