package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** A bond given by its two ends, 1(6), or by its first end alone.
 */
public class BondNumber extends Locant {
    private SimpleLocant first;
    /** null when only the first end is written */
    private SimpleLocant second;

    public BondNumber(String locantString) {
        stringToLocant(locantString);
    }

    public SimpleLocant getFirstLocant() {
        return first;
    }

    public SimpleLocant getSecondLocant() {
        return second;
    }

    protected void stringToLocant(String locantString) {
        int p = locantString.indexOf('(');
        first = new SimpleLocant(p < 0 ? locantString : locantString.substring(0, p));
        second = p < 0 ? null : new SimpleLocant(locantString.substring(p + 1, locantString.indexOf(')', p)));
        value = first.getValue();
    }

    public String toString() {
        return second == null ? first.toString() : first + "(" + second + ")";
    }
}
