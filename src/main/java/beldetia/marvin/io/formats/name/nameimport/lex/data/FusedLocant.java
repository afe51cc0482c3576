package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** A fusion letter such as the [b] of benzo[b]thiophene.
 */
public class FusedLocant extends Locant {
    private String text;

    public FusedLocant(String locantString) {
        stringToLocant(locantString);
    }

    protected void stringToLocant(String locantString) {
        text = locantString;
    }

    public String toString() {
        return text;
    }
}
