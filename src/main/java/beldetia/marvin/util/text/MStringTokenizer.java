package beldetia.marvin.util.text;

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
}
