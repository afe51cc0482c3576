package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** Locants are used to describe the connectivity of the molecule.
 * A locant is held by a LocantList token; it is not a token itself.
 */
public abstract class Locant {
    protected int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /** Reads the locant from its text in the name. */
    protected abstract void stringToLocant(String locantString);

    public void setLocant(String locantString) {
        stringToLocant(locantString);
    }

    /** Parses a plain decimal number such as "5" or "12". */
    protected int stringToInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public String toString() {
        return Integer.toString(value);
    }
}
