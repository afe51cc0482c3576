/*
 * Classifies one separator fragment by its text as a space, a dash, a closing bracket or an
 * opening bracket; anything else stays NOT_SET.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** One of the characters ([{)]}- or a space.
 * Used to separate lexical tokens
 */
public class Separator extends Token {
    public static final int NOT_SET         = -1;
    public static final int OPEN_BRACKET    = 0;
    public static final int CLOSE_BRACKET   = 1;
    public static final int DASH            = 2;
    public static final int SPACE           = 3;

    /** one of the above constants */
    private int type = NOT_SET;
    
    public Separator(String frag) {
        name = frag;
        if (frag.equals(" ")) {
            type = SPACE;
        }
        else if (frag.equals("-")) {
            type = DASH;
        }
        else if (")]}".indexOf(frag) > -1) {
            type = CLOSE_BRACKET;
        }
        else if ("([{".indexOf(frag) > -1) {
            type = OPEN_BRACKET;
        }
        else {
            type = NOT_SET;
        }
    }
    

    public String getData() {
        return name;
    }

    public void setData(String frag) {
        // Only the text changes; the type set by the constructor stays, so getType can disagree
        // with toString afterwards.
        name = frag;
    }

    public String toString() {
        return name;
    }
    
    public String getValue() {
        return toString();
    }
    
    public int getType() {
        return type;
    }    
}
