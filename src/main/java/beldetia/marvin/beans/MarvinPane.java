package beldetia.marvin.beans;

import java.util.ResourceBundle;

/**
 * Common services of the Marvin beans.
 */
public class MarvinPane {
	/**
	 * Returns the resource bundle of a class: <code>a.b.C</code> reads
	 * <code>a/b/C.properties</code>.
	 *
	 * @throws java.util.MissingResourceException if there is no such bundle
	 */
	public static ResourceBundle getResourceBundle(String className) {
		return ResourceBundle.getBundle(className);
	}
}
