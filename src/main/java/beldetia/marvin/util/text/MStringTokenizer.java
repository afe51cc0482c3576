package beldetia.marvin.util.text;

import java.util.Vector;

/**
 * Splits a string into tokens at white space. A token in double quotes may hold white space;
 * the quotes are not part of it.
 */
public class MStringTokenizer {
    private final String str;
    private int pos = 0;

    public MStringTokenizer(String s) {
        str = s;
    }

    /**
     * Gives the next token, or null when there is none left.
     */
    public String nextToken() {
        int n = str.length();
        while (pos < n && Character.isWhitespace(str.charAt(pos))) {
            pos++;
        }
        if (pos == n) {
            return null;
        }
        int start = pos;
        if (str.charAt(pos) == '"') {
            int end = str.indexOf('"', pos + 1);
            pos = end < 0 ? n : end + 1;
            return str.substring(start + 1, end < 0 ? n : end);
        }
        while (pos < n && !Character.isWhitespace(str.charAt(pos))) {
            pos++;
        }
        return str.substring(start, pos);
    }

    /**
     * All the tokens: <code>a "b c" d</code> gives a, b c and d.
     */
    public static String[] convertToArray(String s) {
        Vector v = new Vector();
        MStringTokenizer t = new MStringTokenizer(s);
        for (String tok; (tok = t.nextToken()) != null; ) {
            v.addElement(tok);
        }
        return toArray(v);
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
        return toArray(v);
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
