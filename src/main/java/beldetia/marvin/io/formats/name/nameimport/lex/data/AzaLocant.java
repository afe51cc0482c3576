package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** A nitrogen locant: N, N', N'', N1 or N^(1).
 * It is no SimpleLocant, so the parser can tell the two apart.
 */
public class AzaLocant extends Locant {
    /** the number written after the N, 0 if none */
    private int parent;

    public AzaLocant(String locantString) {
        stringToLocant(locantString);
    }

    /** the number written after the N (N^(2) gives 2), 0 if none */
    public int getParent() {
        return parent;
    }

    /** The value counts the primes (N gives 0, N' gives 1): it picks the nitrogen. */
    protected void stringToLocant(String locantString) {
        value = 0;
        parent = 0;
        for (int i = 0; i < locantString.length(); i++) {
            char c = locantString.charAt(i);
            if (Character.isDigit(c)) {
                parent = parent * 10 + Character.getNumericValue(c);
            } else if (c == '\'') {
                value++;
            } else if (c == '"') {
                value += 2;
            }
        }
    }

    public String toString() {
        StringBuffer s = new StringBuffer("N");
        if (parent > 0) {
            s.append("^(").append(parent).append(")");
        }
        for (int i = 0; i < value; i++) {
            s.append("'");
        }
        return s.toString();
    }
}
