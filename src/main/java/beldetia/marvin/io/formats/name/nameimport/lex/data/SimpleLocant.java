/*
 * A position number with a count of primes. A lower-case letter is folded into the number in base
 * 100, so "4a" is stored as 401, and toString unfolds it.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** Locants are used to describe the connectivity of the molecule.
 */
public class SimpleLocant extends Locant {
    /**
     * The count of primes; a '"' counts as two.
     */
    protected int parent;
    
    public SimpleLocant(int value, int parent) {
        this.value = value;
        this.parent = parent;
    }

    public SimpleLocant(String locantString) {
        stringToLocant(locantString);
    }

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public String toString() {
        int i = value;
        char letter = '.';
        // Only values above 100 are unfolded, so 401 prints as "4a" while 100 prints as "100".
        if (i > 100) {
            letter = (char)((i % 100) + 'a' - 1);
            i = i / 100;
        }
        String s = Integer.toString(i);
        if (letter != '.') {
            s = s + letter;
        }
        for(int j = 0; j < parent; j++) {
            s = s + "'";
        }
        return s;
    }
    
    protected void stringToLocant(String locantString) {
        value = 0;
        parent = 0;
        // Trace "4a'": 4, then 4 * 100 + 1 = 401, and the prime makes parent 1, which prints back
        // as "4a'". Other characters are ignored, so "(3)" gives 3.
        char[] chars = locantString.toCharArray();
        for(int i=0; i<chars.length; i++) {
            if (Character.isDigit(chars[i])) {
                value = value * 10;
                value += Character.getNumericValue(chars[i]);
            }
            else if (Character.isLowerCase(chars[i])) {
                value = value * 100;
                value += chars[i] - 'a' + 1;
            }
            else if (chars[i] == '"') {
                parent+=2;
            }
            else if (chars[i] == '\'') {
                parent++;
            }
        }
        // Text with no digits or letters gives 0, which is raised to 1 here.
        value = Math.max(value, 1);
    }
}
