/*
 * Carries state through unmarshalling: the resource bundle, the explicit-attribute flag and a map
 * of named properties. Handlers clone it for nested elements, so each level can change these
 * without affecting its parent.
 */
package beldetia.marvin.uif.builder.handler;

import beldetia.marvin.uif.util.MappedResourceBundle;
import beldetia.marvin.uif.util.PublicCloneable;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class UnmarshallingContext implements PublicCloneable {
    private ResourceBundle bundle;
    private boolean useExplicitAttributes;
    private Map properties;

    public UnmarshallingContext() {
        this(null);
    }

    public UnmarshallingContext(ResourceBundle bundle) {
        // Unlike setBundle, the constructor stores the bundle unwrapped.
        this.bundle = bundle;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;

        // Any bundle that is not already a MappedResourceBundle is wrapped in one.
        if (!(this.bundle instanceof MappedResourceBundle)) {
            this.bundle = new MappedResourceBundle(this.bundle);
        }
    }

    public Object getProperty(String key) {
        // The map is created only on the first put; until then every lookup returns null.
        if (properties == null) {
            return null;
        }

        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        if (properties == null) {
            properties = new HashMap(5);
        }

        properties.put(key, value);
    }

    public boolean getUseExplicitAttributes() {
        return useExplicitAttributes;
    }

    public void setUseExplicitAttributes(boolean explicitAttributes) {
        this.useExplicitAttributes = explicitAttributes;
    }

    public Object clone() {
        UnmarshallingContext ret;

        try {
            ret = (UnmarshallingContext) super.clone();
        } catch (CloneNotSupportedException exc) {
            return null;
        }

        if (properties != null) {
            // The map is copied so puts on the clone do not reach the original. The stored values
            // and the bundle are still shared.
            ret.properties = new HashMap(properties);
        }

        return ret;
    }
}
