/*
 * Collects the locants parsed from name fragments into one list whose format is fixed by the first
 * successful add; every later add must match that format. tryAddLocants classifies a text fragment
 * with getLocantType, which tries the formats in a fixed order so the first matching test wins. It
 * then hands the fragment to a per-format splitter that builds the Locant objects. Simple locants
 * ending in H go into the caller's hydro list instead. tryAddLocant adds ready-made Locant
 * objects, or a whole LocantList, under the same one-format rule. toString rebuilds text with a
 * separator chosen by the stored format.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

public class LocantList extends Token {
    /**
     * NOT_SET marks a list that has accepted nothing yet; the first add that succeeds replaces it
     * with one of the other codes.
     */
    public static final int NOT_SET            = -1;
    public static final int RING_NUMBERING     = 0;
    public static final int BOND_NUMBERING     = 1;
    public static final int SIMPLE_LOCANTS     = 2;
    public static final int COMPLEX_LOCANTS    = 3;
    public static final int ION_NUMBERING      = 4;
    public static final int FUSED_LOCANTS      = 5;
    public static final int ATOM_LOCANT        = 6;

    /** contains Locant objects */
    private ArrayList locantList;
    /** one of the above constants specifying the format of the locant list */
	
    private int type = NOT_SET;

    public LocantList() {
        name = "";
        type = NOT_SET;
        locantList = new ArrayList();
    }

    public boolean hasLocant() {
        return locantList.size() > 0;
    }

    public int getType() {
        return type;
    }

    /**
     * Only the first entry is checked, and a SIMPLE_LOCANTS list can mix SimpleLocant, AzaLocant,
     * StereoNumber and NonStdValenceLocant entries, so later entries may have other classes; an
     * empty list gives null.
     */
    public Class getElementClass() {
        if (size() > 0) {
            return getLocant(0).getClass();
        } else {
            return null;
        }
    }

    /**
     * This returns the field itself, so entries added through it skip the format check in the
     * try-add methods.
     */
    public ArrayList getLocantsList() {
        return locantList;
    }

    public Locant getLocant(int index) {
        // Only an index past the end yields null; a negative index still reaches ArrayList.get,
        // which throws.
        if (locantList.size() > index)
            return (Locant)locantList.get(index);
        return null;
    }

    /** Removes the Locant if the index is in range
     *
     */
    public boolean removeLocant(int index) {
        // The stored type is kept even when this empties the list, so later adds must still match
        // it.
        if (locantList.size() > index) {
            locantList.remove(index);
            return true;
        }
        return false;
    }


    /**
     * Returns false and changes nothing when the fragment fits no format or a different one from
     * the format already fixed; for example, after "1,2" has set SIMPLE_LOCANTS, "2.2" is
     * RING_NUMBERING and is refused. hydroList is written only for simple locants.
     */
    public boolean tryAddLocants(String nameFrag, ArrayList hydroList) {
		
        int newType = getLocantType(nameFrag);
		
        if (newType == NOT_SET)
            return false;
		
        // A NOT_SET list accepts any recognised format; this is where the first fragment fixes it.
        if (type != NOT_SET && newType != type)
            return false;

        type = newType;

        switch (newType) {
        case RING_NUMBERING:
            addRingNumber(nameFrag);
            break;
        case BOND_NUMBERING:
            addBondNumber(nameFrag);
            break;
        case SIMPLE_LOCANTS:
            addSimpleLocant(nameFrag, hydroList);
            break;
        case COMPLEX_LOCANTS:
            addComplexLocant(nameFrag);
            break;
        case ION_NUMBERING:
            addIonNumbers(nameFrag);
            break;
        case FUSED_LOCANTS:
            addFusedLocant(nameFrag);
            break;
        case ATOM_LOCANT:
            addAtomLocant(nameFrag);
            break;
        }
        return true;
    }

    public boolean tryAddLocant(Locant locant) {
        // The type comes from the locant's class; a class the mapping does not know leaves the
        // type NOT_SET, and the add fails.
        int newType = getLocantType(locant);
        if (type == NOT_SET) {
            type = newType;
        }
        if (type == NOT_SET || newType != type)
            return false;
        locantList.add(locant);
        return true;
    }

    /**
     * The other list's entries are added as the same objects, not copies, so both lists then hold
     * them.
     */
    public boolean tryAddLocant(LocantList locant) {
        if (type == NOT_SET)
            type = locant.type;
        if (type != locant.type)
            return false;
        locantList.addAll(locant.locantList);
        return true;
    }

	
    private void addFusedLocant(String nameFrag) {
        FusedLocant la = new FusedLocant(nameFrag);
        locantList.add(la);
    }
	
    private void addIonNumbers(String nameFrag) {
        IonNumber a = new IonNumber(nameFrag);
        locantList.add(a);
    }

    private void addComplexLocant(String nameFrag) {
        // Each colon-separated part becomes one ComplexLocant, so "1,2:3" gives "1,2" and "3".
        String[] split = nameFrag.split(":");
        for(int i = 0; i < split.length; i++) {
            ComplexLocant a = new ComplexLocant(split[i]);
            locantList.add(a);
        }
    }

    /**
     * Turns each "^(" into '#' and the first ')' after it into '%', so superscript brackets
     * survive the bracket split in addSimpleLocant; "2^(3)" becomes "2#3%".
     */
    private static String replaceBracers(String nameFrag) {
        String s = nameFrag.replaceAll("\\^\\(", "#");
        //change the closing bracers which are expressing indicated H to %
        int i;
        int from = 0;
        while ((i = s.indexOf("#", from)) > -1) {
            int j = s.indexOf(")", i);
            if (j < 0)
                break;
            s = s.substring(0,j) + "%" + s.substring(j+1);
            // Searching resumes past the replaced bracket, so each '#' claims a single ')'.
            from = j + 1;
        }
        return s;
    }

    private static String replaceBracersBack(String nameFrag) {
        // This turns every '#' and '%' back into brackets, including any that were in the fragment
        // before replaceBracers ran.
        return nameFrag.replaceAll("#", "^(").replaceAll("%", ")");
    }


    //only the simple locants which don't refer to heteroatoms are put here
    private void addSimpleLocant(String nameFrag, ArrayList hydroList) {
        //this is true if (1,1'-bicyclohexyl...)
        if ((nameFrag.startsWith("(") && nameFrag.endsWith(")"))) {
            // Only one outer pair is removed, so "(1,2)" is split as "1,2".
            nameFrag = nameFrag.substring(1, nameFrag.length() - 1);
        }
        nameFrag = replaceBracers(nameFrag);
        // Splits on commas and both round brackets, a ")," counting as one, so "2,3(4H)" gives
        // "2", "3" and "4H", and "2(1H),3" gives "2", "1H" and "3".
        String[] split = nameFrag.split(",|\\(|\\),?");
        // The tests run in order: an N or n makes an AzaLocant, a final upper-case E, Z, R or S
        // makes a StereoNumber, a '$' makes a NonStdValenceLocant, and a final H or h goes to
        // hydroList. "2,3(4H)" therefore gives SimpleLocant 2, SimpleLocant 3 and a Hydro for
        // "4H".
        for(int i = 0; i < split.length; i++) {
            split[i] = replaceBracersBack(split[i]);
            if (split[i].indexOf("N") > -1 || split[i].indexOf("n") > -1) {
                AzaLocant a = new AzaLocant(split[i]);
                locantList.add(a);
            }
            else if ("EZRS".indexOf(split[i].charAt(split[i].length() - 1)) > -1) {
                StereoNumber s = new StereoNumber(split[i]);
                locantList.add(s);
            }
            else if (split[i].indexOf('$') > -1) {
                NonStdValenceLocant nsv = new NonStdValenceLocant(split[i]);
                locantList.add(nsv);
            }
            else if (split[i].endsWith("H") || split[i].endsWith("h")) {
                hydroList.add(new Hydro(split[i], split[i]));
            }
            else {
                SimpleLocant a = new SimpleLocant(split[i]);
                locantList.add(a);
            }
        }
    }

    private void addBondNumber(String nameFrag) {
        // Each comma-separated piece, such as "1(6)", becomes one BondNumber.
        String [] split = nameFrag.split(",");
        for (int i = 0 ; i < split.length; i++) {
            BondNumber a = new BondNumber(split[i]);
            locantList.add(a);
        }
    }
	
    private void addRingNumber(String nameFrag) {
        // Each dot-separated piece becomes one RingNumber, so "2.2.1" gives three.
        String [] split = nameFrag.split("\\.");
        for (int i = 0 ; i < split.length; i++) {
            RingNumber a = new RingNumber(split[i]);
            locantList.add(a);
        }
    }

    private void addAtomLocant(String nameFrag) {
        locantList.add(new AtomLocant(nameFrag));
    }
	
    /**
     * Order decides overlaps. "1(2)" passes both the bond test and the simple test, but the bond
     * test runs first, so it is BOND_NUMBERING. "2,3(4H)" fails the bond test on 'H' and is
     * SIMPLE_LOCANTS.
     */
    public static int getLocantType(String nameFrag) {
        if (isFusedLocantFormat(nameFrag)) {
            return FUSED_LOCANTS; 
        }
        else if (isRingNumFormat(nameFrag)) {
            return RING_NUMBERING;
        }
        else if (isBondNumberFormat(nameFrag)) {
            return BOND_NUMBERING;
        }
        else if (isSimpleFormat(nameFrag)) {
            return SIMPLE_LOCANTS;
        }
        else if (isComplexFormat(nameFrag)) {
            return COMPLEX_LOCANTS;
        }
        else if (isIonNumberFormat(nameFrag)) {
            return ION_NUMBERING;
        }
        else if (isAtomLocantFormat(nameFrag)) {
            return ATOM_LOCANT;
        }

		
        return NOT_SET;
    }

    /**
     * Some branches compare exact classes and others use instanceof. A NonStdValenceLocant is a
     * SimpleLocant, so it counts as SIMPLE_LOCANTS, while a subclass of RingNumber would match no
     * branch.
     */
    private static int getLocantType(Locant l) {
        if (l.getClass() == FusedLocant.class) {
            return FUSED_LOCANTS;
        }
        else if (l.getClass() == RingNumber.class) {
            return RING_NUMBERING;
        }
        else if (l.getClass() == BondNumber.class) {
            return BOND_NUMBERING;
        }
        else if (l instanceof SimpleLocant ||
                 l instanceof AzaLocant ||
                 l instanceof StereoNumber) {
			
            return SIMPLE_LOCANTS;
        }
        else if (l.getClass() == ComplexLocant.class) {
            return COMPLEX_LOCANTS;
        }
        else if (l.getClass() == IonNumber.class) {
            return ION_NUMBERING;
        }
        else if (l instanceof AtomLocant) {
            return ATOM_LOCANT;
        }

        return NOT_SET;
    }
    private static boolean isFusedLocantFormat(String nameFrag) {
        boolean f = false;
        // Exactly three characters, a lower-case letter in brackets, such as "[b]".
        if ((nameFrag.length() == 3 && nameFrag.startsWith("[") &&
             nameFrag.endsWith("]") && Character.isLowerCase(nameFrag.charAt(1)))) {
            f = true;
        }
        return f;
    }

    private static boolean isRingNumFormat(String nameFrag) {
        // One enclosing bracket pair is removed when Util.findPairOfSeparator reports the last
        // character as the partner of the first.
        if (nameFrag.startsWith("[" ) && Util.findPairOfSeparator(nameFrag, 0) == nameFrag.length() - 1) {
            nameFrag = nameFrag.substring(1, nameFrag.length() - 1);
        }
        if (nameFrag.equals("") || nameFrag.indexOf('.') < 0 || nameFrag.length() < 3)
            return false;
        String allowed = "0123456789.^,()[]{}~";
        boolean open = false;
        // Brackets and '~' toggle the open flag. A comma is allowed only while open, a dot or '^'
        // only while closed, and a closing bracket falls through so the flag must have been open
        // before it. Trace "2.2.1^(2,5)": the dots and '^' come while closed, '(' opens, ',' is
        // inside, ')' closes, so the fragment passes.
        for(int i = 0; i < nameFrag.length(); i++) {
            if (allowed.indexOf(nameFrag.charAt(i)) < 0)
                return false;
            switch(nameFrag.charAt(i)) {
            case '(':
            case '[':
            case '{':
                open = !open;
                //falls through
            case ',':
                if (!open)
                    return false;
                break;
            case ')':
            case ']':
            case '}':
                open = !open;
                //falls through
            case '.':
            case '^':
                if (open)
                    return false;
                break;
            case '~':
                open = !open;
                break;
            }
        }
        return !open;
    }

    private static boolean isSimpleFormat(String nameFrag) {
        String allowed = ",'\"^(){}[]EZRSHN";
        if (nameFrag == null || nameFrag.equals(""))
            return false;
        // Every character must be a digit, a lower-case letter not followed by another one, or one
        // of the allowed characters; otherwise only a "$l^{n}" valence mark or a "-N" is accepted
        // at that point.
        for(int i = 0; i < nameFrag.length(); i++) {
            if (!Character.isDigit(nameFrag.charAt(i)) &&
                (!Character.isLowerCase(nameFrag.charAt(i)) ||
                 i < nameFrag.length() - 1 && Character.isLowerCase(nameFrag.charAt(i + 1))) &&
                allowed.indexOf(nameFrag.charAt(i)) < 0) {
				
                String rest = nameFrag.substring(i);
                if (rest.startsWith("$l") && "{[(".indexOf(rest.charAt(3)) > -1 &&
                    rest.charAt(2) == '^') {
					
                    String number = rest.substring(4);
                    int j;
                    for (j = 0; "}])".indexOf(number.charAt(j)) < 0; j++) {
                        //number should only contain digits
                        if (!Character.isDigit(number.charAt(j))) {
                            return false;
                        }
                    }
                    // This skips "$l^{" and the digits and lands on the closing bracket; the
                    // loop's i++ then moves past it.
                    i += 4 + j;
                }
                else if (nameFrag.charAt(i) == '-' && i < nameFrag.length() - 1 &&
                         nameFrag.charAt(i + 1) == 'N') {
                    //good
                }
                else {
                    return false;
                }
            }
        }

        // One outer pair is removed only when no other '(' follows, so the start check below looks
        // at the first real character.
        if (nameFrag.startsWith("(") && nameFrag.endsWith(")") && !(nameFrag.indexOf("(", 1) > -1)) {
            nameFrag = nameFrag.substring(1, nameFrag.length() - 1);
        }
        // Accepted starts are a digit, "$l" or N; E, Z, R or S are accepted only alone. "1a,2"
        // passes, while "ab" fails earlier on two lower-case letters in a row.
        return (Character.isDigit(nameFrag.charAt(0)) |
                (nameFrag.startsWith("$l") || nameFrag.equals("E") ||
                 nameFrag.equals("Z") || nameFrag.equals("R") || nameFrag.equals("S") || nameFrag.startsWith("N")));

    }

    private static boolean isComplexFormat(String nameFrag) {
        String allowed = ",:'\"";
        if (nameFrag == null || nameFrag.equals(""))
            return false;
        else {
            for(int i = 0; i < nameFrag.length(); i++) {
                if (!Character.isDigit(nameFrag.charAt(i)) &&
                    !Character.isLowerCase(nameFrag.charAt(i)) &&
                    allowed.indexOf(nameFrag.charAt(i)) < 0) {
                    return false;
                }
            }
        }

        // Colons mark this format, for example "1,2:3"; the first character must be a digit.
        return Character.isDigit(nameFrag.charAt(0));
    }

    private static boolean isIonNumberFormat(String nameFrag) {
        //the last character must be + or -
        if (!((nameFrag.endsWith("+") || nameFrag.endsWith("-")) && nameFrag.length() >= 2))
            return false;
        //the other characters must be digit
        for(int i = 0; i < nameFrag.length() - 1; i++) {
            if (!Character.isDigit(nameFrag.charAt(i)))
                return false;
        }
        return true;
    }
	
    private static boolean isBondNumberFormat(String nameFrag) {
        String allowed = ",'\"()";
        if (nameFrag == null || nameFrag.equals(""))
            return false;
        for(int i = 0; i < nameFrag.length(); i++) {
            if (!Character.isDigit(nameFrag.charAt(i)) &&
                !Character.isLowerCase(nameFrag.charAt(i)) &&
                allowed.indexOf(nameFrag.charAt(i)) < 0) {
                return false;
            }
        }

        // A '(' after the first character is required, so "1(6)" matches but "1,6" does not.
        return Character.isDigit(nameFrag.charAt(0)) & nameFrag.indexOf('(') > 0;
    }

    private static boolean isAtomLocantFormat(String nameFrag) {
        // Leading spaces are refused but trailing ones are trimmed. A lone "N" is excluded, and
        // the rest must give a positive value from MolAtom.numOf.
        return (nameFrag.trim().length() > 0 && !nameFrag.startsWith(" ") &&
                !nameFrag.trim().equals("N") && MolAtom.numOf(nameFrag.trim()) > 0);
    }

    public int size() {
        // The constructor always creates the list, so the null branch only guards the field.
        return (locantList == null ? 0 : locantList.size());
    }
	
    public String toString() {
        String s = "";
        // ION_NUMBERING, FUSED_LOCANTS and ATOM_LOCANT fall outside the switch and keep the comma.
        int separator = ',';
        switch (type) {
        case NOT_SET:
            return "";
        case RING_NUMBERING:
            separator = '.';
            break;
        case BOND_NUMBERING:
        case SIMPLE_LOCANTS:
            separator = ',';
            break;
        case COMPLEX_LOCANTS:
            separator = ':';
            break;
        }

        for(int i = 0; i < locantList.size(); i++) {
            if (i > 0)
                s = s + (char)separator;
            s = s + locantList.get(i).toString();
        }
        if (separator == '.') {
            //we surround the entire list with brackets
            //so we can put a locant after this list
            s = "[" + s + "]";
        }
        // A list that starts with a StereoNumber is wrapped in round brackets, so 2R and 3S print
        // as "(2R,3S)".
        if (size() > 0 && getLocant(0) instanceof StereoNumber) {
            s = "(" + s + ")";
        }
        return s;
    }
	
    /**
       returns the source text of this token
    */
    public String getValue() {
        // This is text rebuilt from the stored locants, so it can differ from the input; outer
        // brackets removed by addSimpleLocant do not come back.
        return toString();
    }
	
    public String getTypeInString() {
       switch (type) {
       case NOT_SET : return "NOT_SET";
       case RING_NUMBERING : return "RING_NUMBERING";
       case BOND_NUMBERING : return "BOND_NUMBERING";
       case SIMPLE_LOCANTS : return "SIMPLE_LOCANTS";
       case COMPLEX_LOCANTS : return "COMPLEX_LOCANTS";
       case ION_NUMBERING : return "ION_NUMBERING";
       case FUSED_LOCANTS : return "FUSED_LOCANTS";
       case ATOM_LOCANT : return "ATOM_LOCANT";
       // Any code outside the known constants is shown as "ERROR" followed by its value.
       default : return "ERROR " + type;
       }
   }
	
}
