/*
 * A ring-size number with an optional superscript of one or two locants, read from and printed as
 * "n", "n^(x)" or "n^(x,y)". -1 marks a missing superscript part.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

public class RingNumber extends Locant {
    private int first = -1;
    private int second = -1;
    
    public RingNumber(int value, int first) {
        this.value = value;
        this.first = first;
        second = -1;
    }

    public RingNumber(int value, int first, int second) {
        this.value = value;
        this.first = first;
        this.second = second;
    }

    public RingNumber(String locantString) {
        stringToLocant(locantString);
    }

    public int getFirst() {
        // A missing part (-1) is reported as 0; use hasFirst to tell whether it was given.
        return Math.max(first, 0);
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public boolean hasFirst() {
        // A superscript of 0 counts as missing here, yet toString still prints it because it
        // checks for greater than -1; so "5^(0)" prints back as "5^(0)" while hasFirst is false.
        return first > 0;
    }
    
    public int getSecond() {
        return Math.max(second, 0);
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public boolean hasSecond() {
        return second > 0;
    }

    public String toString() {
        String s = Integer.toString(value);
        if (first > -1) {
            s = s + "^(" + first;
            if (second > -1) {
                s = s + "," + second;
            }
            s = s + ")";
        }
        return s;
    }

    protected void stringToLocant(String locantString) {
        int pl = locantString.indexOf('^');
        int c = locantString.indexOf(',');
        //after the number locantString can contain
        //1. nothing
        //2. ^(x)
        //3. ^(x,y)
        if (pl < 0) {
            value = stringToInt(locantString);
            first = -1;
            second = -1;
        }
        else if (pl > -1 && c < 0) {
            value = stringToInt(locantString.substring(0, pl));
            // pl + 2 skips "^(" and the last character is dropped as the closing bracket, so
            // "6^(3)" gives value 6 and first 3.
            first = stringToInt(locantString.substring(pl + 2,locantString.length()-1));
            second = -1;
        }
        else {
            value = stringToInt(locantString.substring(0, pl));
            first = stringToInt(locantString.substring(pl + 2, c));
            // "2^(3,5)" gives value 2, first 3 and second 5. A comma with no '^' is handled by the
            // first branch, so this branch always has both.
            second = stringToInt(locantString.substring(c + 1, locantString.length() - 1));
        }
    }
}
