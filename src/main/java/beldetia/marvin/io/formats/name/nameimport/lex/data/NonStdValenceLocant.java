/*
 * A SimpleLocant that also carries a valence, read from and printed as a position followed by
 * "$l^{valence}", for example "2$l^{4}".
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** Locants are used to describe the connectivity of the molecule.
 */
public class NonStdValenceLocant extends SimpleLocant {
    /**
     * This field has no initializer, so the value set by stringToLocant while the superclass
     * constructor runs is not reset afterwards.
     */
    private int valence;
    
    public NonStdValenceLocant(int value, int parent, int valence) {
        super(value, parent);
        this.valence = valence;
    }
    
    public NonStdValenceLocant(String locantString) {
        super(locantString);
    }

    public int getValence() {
        return valence;
    }

    public void setValence(int valence) {
        this.valence = valence;
    }

    public String toString() {
        String s = Integer.toString(value);
        for(int i = 0; i < parent; i++) {
            s = s + "'";
        }
        // Position 0 without primes is left out, so it prints as "$l^{3}".
        if (s.equals("0")) {
            s = "";
        }

        return s + "$l^{" + valence + "}";
    }
    
    protected void stringToLocant(String locantString) {
        int i = locantString.indexOf("$");
        SimpleLocant subloc = new SimpleLocant(locantString.substring(0, i));
        value = subloc.getValue();
        parent = subloc.getParent();
        // The text before '$' is parsed as a SimpleLocant, so an empty position becomes 1. The
        // valence is read from after "$l^{" up to the last character; "2$l^{4}" gives value 2 and
        // valence 4.
        valence = stringToInt(locantString.substring(i + 4, locantString.length() - 1));
    }
}
