package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** An element symbol that is not a locant, such as the S and O before -thioperoxol.
 */
public class Atom extends Token {

    public Atom(String symbol) {
        name = symbol;
    }

    /** the element symbol */
    public String getValue() {
        return name;
    }
}
