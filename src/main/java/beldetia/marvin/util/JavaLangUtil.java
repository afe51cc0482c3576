package beldetia.marvin.util;

/**
 * Helpers for java.lang types.
 */
public class JavaLangUtil {
	/**
	 * Wraps a throwable in an unchecked exception for the caller to throw. A RuntimeException is
	 * returned as it is.
	 */
	public static RuntimeException newRuntimeException(Throwable t) {
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
	}
}
