package beldetia.marvin.util;

/**
 * A loosely coupled call: the receiver interprets the key and the argument, and answers with an
 * object or null.
 */
public interface CallbackIface {
	Object callback(String key, Object arg);
}
