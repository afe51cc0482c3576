package beldetia.marvin.util.text;

import java.util.Vector;

/**
 * Splits strings into tokens.
 */
public class MStringTokenizer {

    /**
     * Splits at white space. A token in double quotes may hold white space:
     * <code>a "b c" d</code> gives a, b c and d.
     */
    public static String[] convertToArray(String s) {
        Vector v = new Vector();
        int n = s.length();
        for (int i = 0; i < n; ) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                ++i;
            } else if (c == '"') {
                int j = s.indexOf('"', i + 1);
                if (j < 0) {
                    j = n;
                }
                v.addElement(s.substring(i + 1, j));
                i = j + 1;
            } else {
                int j = i;
                while (j < n && !Character.isWhitespace(s.charAt(j))) {
                    ++j;
                }
                v.addElement(s.substring(i, j));
                i = j;
            }
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * Splits at each separator, keeping empty tokens: "1,,2" gives 1, "" and 2.
     */
    public static String[] convertToArray(String s, char sep) {
        Vector v = new Vector();
        int i = 0;
        for (int j; (j = s.indexOf(sep, i)) >= 0; i = j + 1) {
            v.addElement(s.substring(i, j));
        }
        v.addElement(s.substring(i));
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
