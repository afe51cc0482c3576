package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * A single hetero atom that replaces a skeleton atom of its parent ("2-oxa", the atoms of a
 * benzo-fused or pheno-ine system). Its molecule is the atom alone; its name is the element
 * symbol.
 */
public class HeteroAtom extends SimpleStructure {

    /**
     * @param value the atom as written in the dictionary, e.g. "O", "N", "[AsH3]", "[SiH4]"
     */
    public HeteroAtom(String value) {
        super(value, null);
        name = symbol(getValue());
    }

    public Structure cloneStructure() {
        HeteroAtom clone = new HeteroAtom(value);
        cloneProperties(clone);
        return clone;
    }

    /**
     * The element symbol of an atom written as in the dictionary: the first capital letter and
     * the small letter after it, if any. "[SiH4]" gives "Si", "N|" gives "N".
     */
    static String symbol(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isUpperCase(value.charAt(i))) {
                int end = i + 1;
                if (end < value.length() && Character.isLowerCase(value.charAt(end))) {
                    end++;
                }
                return value.substring(i, end);
            }
        }
        return value;
    }
}
