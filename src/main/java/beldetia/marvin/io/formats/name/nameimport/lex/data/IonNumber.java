package beldetia.marvin.io.formats.name.nameimport.lex.data;

/** A charge written as a locant, such as the 2+ of iron(2+).
 */
public class IonNumber extends Locant {
    private int charge;

    public IonNumber(String locantString) {
        stringToLocant(locantString);
    }

    /** the signed charge */
    public int getCharge() {
        return charge;
    }

    /** The value is the size of the charge; "+" alone counts as 1. */
    protected void stringToLocant(String locantString) {
        String digits = locantString.substring(0, locantString.length() - 1);
        value = digits.length() == 0 ? 1 : stringToInt(digits);
        charge = locantString.endsWith("-") ? -value : value;
    }

    public String toString() {
        return value + (charge < 0 ? "-" : "+");
    }
}
