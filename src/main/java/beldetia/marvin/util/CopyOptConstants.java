package beldetia.marvin.util;

/**
 * Marks the classes that take part in copying structures to the clipboard. The copy options are
 * given as words in a string (text, bitmap, emf, ole), so no constant is needed here.
 */
public interface CopyOptConstants {
}
