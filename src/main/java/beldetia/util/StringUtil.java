package beldetia.util;

import java.util.ArrayList;

/**
 * String utilities.
 */
public class StringUtil {
    /**
     * Splits a string on a literal separator (not a regular expression). Empty pieces are kept.
     */
    public static String[] split(String s, String separator) {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0;
        int i;
        while (separator.length() > 0 && (i = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, i));
            start = i + separator.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }
}
