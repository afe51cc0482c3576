package beldetia.marvin.uif.action;

/**
 * A source of objects looked up by their class.
 */
public interface Context {
    /**
     * Returns an object of the given class, or null if this context has none.
     */
    Object lookup(Class objectClass);

    /**
     * Returns every object of the given class; the array's runtime type is that class.
     */
    Object[] lookupAll(Class objectClass);
}
