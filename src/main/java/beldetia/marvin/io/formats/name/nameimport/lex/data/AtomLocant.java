package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** An element symbol used as a locant, as the O of O-ethyl.
 */
public class AtomLocant extends Locant {
    private String symbol;

    public AtomLocant(String symbol) {
        stringToLocant(symbol);
    }

    protected void stringToLocant(String locantString) {
        symbol = locantString.trim();
    }

    /** the element symbol */
    public String toString() {
        return symbol;
    }
}
