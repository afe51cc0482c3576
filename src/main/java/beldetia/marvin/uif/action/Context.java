package beldetia.marvin.uif.action;

/**
 * A source of objects, looked up by their class.
 */
public interface Context {
	/**
	 * Returns an object of the given class, or null if there is none.
	 */
	Object lookup(Class objectClass);

	/**
	 * Returns all objects of the given class, as an array of that class; empty if there are none.
	 */
	Object[] lookupAll(Class objectClass);
}
