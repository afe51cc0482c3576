package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named properties of a molecule or a document; values are strings or other objects.
 */
public class MPropertyContainer implements Cloneable, java.io.Serializable {
    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public int size() {
        return map.size();
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    /**
     * Gets a property as a string, or null if it is missing or not a string.
     */
    public String getString(String key) {
        Object o = map.get(key);
        return o instanceof String ? (String) o : null;
    }

    /**
     * Sets a property; a null value removes it.
     */
    public void setObject(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * Gets the property keys in insertion order.
     */
    public String[] getKeys() {
        return map.keySet().toArray(new String[map.size()]);
    }

    /**
     * Copies the map; the values are shared.
     */
    @Override
    public Object clone() {
        MPropertyContainer c = new MPropertyContainer();
        c.map = new LinkedHashMap<String, Object>(map);
        return c;
    }
}
