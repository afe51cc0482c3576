package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** One lexical unit of a chemical name, as the lexer hands it to the parser.
 */
public abstract class Token implements Cloneable {
    /** the (lower case) text of the token */
    protected String name;

    public String getName() {
        return name;
    }

    public abstract String getValue();

    /** Token kinds without a type answer -1, which no parser test (0..3) matches. */
    public int getType() {
        return -1;
    }

    public String getTypeInString() {
        return Integer.toString(getType());
    }

    /** Shallow copy: a new token object with the same fields. */
    public Token cloneToken() {
        try {
            return (Token)clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return name;
    }
}
