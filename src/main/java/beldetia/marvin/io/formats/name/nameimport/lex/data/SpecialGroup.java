/*
 * Holds a ring prefix token whose integer type, parsed by the lexer from the groups dictionary
 * table, tells the parser which ring construction the prefix names.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** The ring prefixes spiro (type 0) and cyclo (type 1).
 */
public class SpecialGroup extends Token {
    public static final int SPIRO = 0;
    public static final int CYCLO = 1;

    private int type;

    public SpecialGroup(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return name;
    }

    public String getTypeInString() {
        // Any type other than SPIRO, not only CYCLO, is reported as "CYCLO".
        return type == SPIRO ? "SPIRO" : "CYCLO";
    }
}
