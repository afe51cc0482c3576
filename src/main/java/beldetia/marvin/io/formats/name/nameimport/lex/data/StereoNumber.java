package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.parse.StereoCalculator;

/** Locants are used to describe the connectivity of the molecule.
 */
public class StereoNumber extends Locant {
    public static final int STEREO_NOT_SET = -1;
    public static final int STEREO_R = StereoCalculator.STEREO_R;
    public static final int STEREO_S = StereoCalculator.STEREO_S;
    public static final int STEREO_E = StereoCalculator.STEREO_E;
    public static final int STEREO_Z = StereoCalculator.STEREO_Z;
    
    /**
     * value holds the stereo code, and the position lives in this wrapped locant.
     */
    private SimpleLocant locant;
    private boolean bondstereo = false;
    /** true when the text gave the descriptor letter alone */
    private boolean bare = false;
   
    public StereoNumber(SimpleLocant locant, int stereo) {
        this.locant = locant;
        // Codes other than R, S, E and Z are stored as -1.
        if (stereo != STEREO_R && stereo != STEREO_S && stereo != STEREO_E && stereo != STEREO_Z) {
            stereo = STEREO_NOT_SET;
        }
        value = stereo;
    }
    
    public StereoNumber(String nameFrag) {
        stringToLocant(nameFrag);
    }
    
    public SimpleLocant getLocant() {
        return locant;
    }

    public void setLocant(SimpleLocant locant) {
        this.locant = locant;
    }

    public int getStereoData() {
        return value;
    }

    public void setStereoData(int stereo) {
        if (stereo != STEREO_R && stereo != STEREO_S && stereo != STEREO_E && stereo != STEREO_Z) {
            stereo = STEREO_NOT_SET;
        }
        value = stereo;
    }

    /**
     * Returns the position from the wrapped locant, or -1 when there is none. The stereo code
     * comes from getStereoData.
     */
    public int getValue() {
        if (locant == null)
            return -1;
        else 
            return locant.getValue();
    }
    
    public void setValue(int number) {
        if (locant == null) {
            locant = new SimpleLocant(number, 0);
        }
        else {
            locant.setValue(number);
        }
    }

    public String toString() {
        String stereo = "";
        switch(value) {
        case 64 : stereo = "E"; break;
        case 128 : 
            if (bondstereo) {
                stereo = "Z";
            }
            else {
                stereo = "R";
            }
            break;            
        case 256 : stereo = "S"; break;
        }
        String s = locant == null ? "0" : locant.toString();
        // A missing locant, a bare letter or a locant printing as "0" means no position was
        // given, so only the descriptor letter is printed.
        if (bare || s.equals("0")) {
            //no locant given
            s = stereo;
        }
        else {
            s = s + stereo;
        }
        return s;
    }    
        
    protected void stringToLocant(String locantString) {
        // The last letter, in either case, picks the descriptor, and E or Z also marks bond
        // stereo. With no known letter the locant is set to null.
        if (locantString.endsWith("r") || locantString.endsWith("R")) {
            value = STEREO_R;            
        }
        else if (locantString.endsWith("s") || locantString.endsWith("S")) {
            value = STEREO_S;            
        }
        else if (locantString.endsWith("e") || locantString.endsWith("E")) {
            value = STEREO_E;
            bondstereo = true;            
        }
        else if (locantString.endsWith("z") || locantString.endsWith("Z")) {
            value = STEREO_Z;
            bondstereo = true;            
        }
        else {
            value = STEREO_NOT_SET;
        }
        if (value < 0) {
            locant = null;            
        }
        else {
            // The rest of the text is the position, so "2R" gives position 2. An empty rest is
            // parsed as "0", which SimpleLocant raises to the position 1 the structure builder
            // uses; bare keeps that position out of toString.
            String subst = locantString.substring(0, locantString.length() - 1);
            bare = subst.length() == 0;
            if (subst.length() == 0)
                subst = "0";
            if (locant == null) {
                locant = new SimpleLocant(subst);
            }
            else {
                locant.setLocant(subst);
            }
        }
    }
    
    public int getStereoType() {
        // 1 for E or Z parsed from text, -1 when no stereo is set, otherwise 0. bondstereo is only
        // set while parsing, so codes set through setStereoData give 0 or -1.
        if (bondstereo)
            return 1;
        else if (value == STEREO_NOT_SET)
            return -1;
        else
            return 0;
    }
}
