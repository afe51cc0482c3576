package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** A name stem that stands for a structure; the value is in the dictionary format.
 */
public class StructureToken extends Token {
    private String value;

    public StructureToken(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
