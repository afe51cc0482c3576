package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** Indicated or added hydrogen ("1H", "4aH"), or the prefixes hydro and dehydro.
 */
public class Hydro extends Token {
    /** null for a bare hydro or dehydro */
    private SimpleLocant locant;

    /**
     * The locant is the fragment without its final H, so "4aH" gives 401. A name starting with
     * "de" removes hydrogen (type 1), any other adds it (type 0).
     */
    public Hydro(String name, String frag) {
        this.name = name;
        if (frag.length() > 1 && (frag.endsWith("H") || frag.endsWith("h"))) {
            locant = new SimpleLocant(frag.substring(0, frag.length() - 1));
        }
    }

    public SimpleLocant getLocant() {
        return locant;
    }

    public void setLocant(SimpleLocant locant) {
        this.locant = locant;
    }

    public int getType() {
        return name.startsWith("de") ? 1 : 0;
    }

    public String getValue() {
        return name;
    }
}
