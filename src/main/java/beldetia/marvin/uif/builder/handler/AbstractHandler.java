/*
 * Base for XML handlers, each bound to one tag name. It keeps two lazily created registries of
 * child handlers. Unmarshalling picks a child handler by the element's tag string, and marshalling
 * picks one by the value's class. Text properties come from an element attribute or a resource
 * bundle, and cloneContext derives the context passed down to nested elements.
 */
package beldetia.marvin.uif.builder.handler;

import beldetia.marvin.uif.builder.impl.action.BundleInfo;
import beldetia.marvin.uif.builder.util.DOMUtils;
import beldetia.marvin.uif.builder.util.ParserException;
import beldetia.marvin.uif.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractHandler implements Handler {
    private String tagName;
    private Map handlers;
    private Map classHandlers;

    public AbstractHandler(String tagName) {
        this.tagName = tagName;
    }

    private Map getHandlers() {
        if (handlers == null) {
            // Maps are created on first use, so handlers without children never allocate them.
            handlers = new HashMap(3);
        }

        return handlers;
    }

    private Map getClassHandlers() {
        if (classHandlers == null) {
            classHandlers = new HashMap(3);
        }

        return classHandlers;
    }

    /**
     * Subclasses may override this; a null prefix makes getProperty use the bare key.
     */
    protected String getResourcePrefix() {
        return getTagName();
    }

    public String getTagName() {
        return tagName;
    }

    protected void registerHandler(Class clazz, String attrValue, Handler handler) {
        // The same handler goes into both maps so it serves both marshalling and unmarshalling.
        registerHandler(clazz, handler);
        registerHandler(attrValue, handler);
    }

    protected void registerHandler(String attrValue, Handler handler) {
        getHandlers().put(attrValue, handler);
    }

    protected void registerHandler(Class clazz, Handler handler) {
        getClassHandlers().put(clazz, handler);
    }

    protected Handler getHandler(String attrValue) {
        return (Handler) getHandlers().get(attrValue);
    }

    protected Handler getHandler(Class clazz) {
        // Lookup uses the exact class; a handler registered for a superclass or interface is not
        // found.
        return (Handler) getClassHandlers().get(clazz);
    }

    protected Object unmarshalChild(Element child, UnmarshallingContext ctx)
        throws MarshalException {

        Handler handler = getHandler(child.getTagName());

        if (handler == null) {
            throw new MarshalException("Unknown tag " + child.getTagName() + ".");
        }

        return handler.unmarshal(child, ctx);
    }

    protected Object[] unmarshalChilds(Element parent, String tagName,
        UnmarshallingContext ctx) throws MarshalException {
        // The handler is looked up before the children are read, so an unknown tag throws even
        // when the parent has no such children.
        Handler handler = getHandler(tagName);

        if (handler == null) {
            throw new MarshalException("Unknown tag " + tagName + ".");
        }

        List childs = new ArrayList();
        List children = (List) DOMUtils.getElements(parent, tagName);

        for (int i = 0; i < children.size(); i++) {
            // Results are kept in the order getElements returns the children.
            Object value = handler.unmarshal((Element) children.get(i), ctx);

            childs.add(value);
        }

        return childs.toArray(new Object[childs.size()]);
    }

    protected void marshalChild(Object value, Node parent)
        throws MarshalException {
        // Dispatches on the runtime class, so a null value throws NullPointerException here.
        marshalChild(value.getClass(), value, parent);
    }

    protected void marshalChild(Class clazz, Object value, Node parent)
        throws MarshalException {
        Handler handler = getHandler(clazz);

        if (handler == null) {
            throw new MarshalException("Missing handler for class " +
                clazz.getName() + ".");
        }

        handler.marshal(value, parent);
    }

    protected void marshalChild(String tagName, Object value, Node parent)
        throws MarshalException {
        Handler handler = getHandler(tagName);

        if (handler == null) {
            throw new MarshalException("Unknown tag " + tagName + ".");
        }

        handler.marshal(value, parent);
    }

    protected Element createInstance(Node parent) {
        Element instance = null;

        // A Document has no owner document, so that case is handled by asking the parent itself to
        // create the element.
        if (parent.getOwnerDocument() != null) {
            instance = parent.getOwnerDocument().createElement(tagName);
        } else if (parent instanceof Document) {
            instance = ((Document) parent).createElement(tagName);
        } else {
            throw new IllegalArgumentException("Cannot create child for node " +
                parent.getLocalName() + ".");
        }

        // The new element is appended to the parent before it is returned, so callers only fill in
        // its attributes and children.
        parent.appendChild(instance);

        return instance;
    }

    public String getMandatoryAttribute(Element element, String attrName)
        throws MarshalException {
        try {
            return DOMUtils.getMandatoryAttribute(element, attrName);
        } catch (ParserException pe) {
            throw new MarshalException("Required attribute is missing: " +
                attrName + " of " + element.getTagName());
        }
    }

    protected String getProperty(Element element, ResourceBundle bundle,
        String key, String attrName, String defaultValue, boolean explicit) {
        String value = null;

        if (element != null) {
            value = DOMUtils.getAttribute(element, attrName);
        }

        // In explicit mode only the attribute counts. A value starting with '%' names a bundle
        // key, so "%file.open" looks up "file.open". The bundle is never consulted when the
        // attribute is missing, and the result is then null.
        if (explicit) {
            if (value != null && bundle != null && value.length() > 0 &&
                    (value.charAt(0) == '%')) {
                value = Utils.getString(bundle, value.substring(1), value);
            }
        } else if (value == null && bundle != null && key != null) {
            value = Utils.getString(bundle,
                    (getResourcePrefix() != null)
                    ? (getResourcePrefix() + "." + key) : key, attrName,
                    defaultValue, null);
        }

        return value;
    }

    protected String getProperty(Element element, ResourceBundle bundle,
        String key, String attrName, boolean explicit) {
        return getProperty(element, bundle, key, attrName, null, explicit);
    }

    protected static UnmarshallingContext cloneContext(
        UnmarshallingContext ctx, BundleInfo realm) {
        // Working on a copy keeps the nested element's bundle and explicit flag from leaking back
        // into the parent context.
        UnmarshallingContext subCtx = (UnmarshallingContext) ctx.clone();

        subCtx.setBundle(realm.bundle);
        subCtx.setUseExplicitAttributes(realm.explicitProperties);

        return subCtx;
    }
}
