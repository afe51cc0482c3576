package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** Numbers are used to specify length of atom chains,rings,chains,branches
  */
public class Number extends Token {
    /** these numbers may define chain or multiplier */
    public static final int BOTH = 0;
    /** used only to specify the number of operations */
    public static final int MULTIPLIER = 1;
    /** used to specify length of an atomchain */
    public static final int CARBONCHAIN = 2;

    private static final int MAXTYPE = 2;
    
    /** value */
    private int value;
    /** BOTH, MULTIPLIER or CARBONCHAIN */
    private int type;
    
    /**
     * A trailing '*' is dropped, so "12*" gives 12. Any other non-decimal text makes
     * Integer.parseInt throw NumberFormatException. Only a type above MAXTYPE is reset to BOTH
     * here.
     */
    public Number(String name, String nameFrag, int type) {
        this.name = name;
        if (type > MAXTYPE) {
            type = BOTH;
        }
        this.type = type;
        if (nameFrag.endsWith("*")) {
            nameFrag = nameFrag.substring(0, nameFrag.length() - 1);
        }
        value = Integer.parseInt(nameFrag);
    }

    public Integer getData() {
        return new Integer(value);
    }

    public void setData(int value) {
        this.value = value;
    }

    public void setType(int type) {
        // Any type outside BOTH to MAXTYPE is stored as BOTH.
        if (type < BOTH || type > MAXTYPE) {
            type = BOTH;
        }
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return Integer.toString(value);
    }

    public String getTypeInString() {
       switch (type) {
       case BOTH : return "BOTH";
       case MULTIPLIER : return "MULTIPLIER";
       case CARBONCHAIN : return "CARBONCHAIN";
       default : return "ERROR " + type;
       }
   }
}
