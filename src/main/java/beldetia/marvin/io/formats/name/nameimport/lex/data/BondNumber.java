package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** A bond given by its two ends, 1(6), or by its first end alone (second locant null).
 */
public class BondNumber extends ComplexLocant {

    public BondNumber(String locantString) {
        stringToLocant(locantString);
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
