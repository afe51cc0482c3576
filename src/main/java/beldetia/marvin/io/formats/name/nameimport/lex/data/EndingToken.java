package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** A suffix or ending of a name (ane, ol, yl, oic acid ...); the value tells what it adds.
 */
public class EndingToken extends Token {
    /** the value; getData and getValue read the same field */
    private String data;

    public EndingToken(String name, String value) {
        this.name = name;
        this.data = value;
    }

    public String getValue() {
        return data;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean equalsName(String s) {
        return name.equals(s);
    }
}
