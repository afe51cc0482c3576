package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** A pair of locants joined in one place, such as 1,1' (spiro and multiplied systems).
 */
public class ComplexLocant extends Locant {
    protected SimpleLocant first;
    protected SimpleLocant second;

    protected ComplexLocant() {
    }

    public ComplexLocant(String locantString) {
        stringToLocant(locantString);
    }

    public SimpleLocant getFirstLocant() {
        return first;
    }

    public SimpleLocant getSecondLocant() {
        return second;
    }

    /** "1,1'" gives 1 and 1' (parent 1); a part without a comma gives the same locant twice. */
    protected void stringToLocant(String locantString) {
        int c = locantString.indexOf(',');
        first = new SimpleLocant(c < 0 ? locantString : locantString.substring(0, c));
        second = new SimpleLocant(c < 0 ? locantString : locantString.substring(c + 1));
        value = first.getValue();
    }

    public String toString() {
        return first + "," + second;
    }
}
