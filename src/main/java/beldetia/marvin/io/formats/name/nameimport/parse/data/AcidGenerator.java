package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds acid structure strings by reading tokens backwards from an index.
 */
public class AcidGenerator {

    /**
     * It returns the structure of a simple acid.
     *
     * @param list
     * @param index
     * @param consumed
     * @return String structure of the acid.
     */
    public static String createAcid(ArrayList list, int index, ArrayList consumed) {
        // "NN" and "OO" count as replacing atoms in addition to single-atom structures.
        Set replaceAtoms = new HashSet();
        replaceAtoms.add("NN");
        replaceAtoms.add("OO");
        Token token = index > -1 ? ((Token) list.get(index)) : null;
        String inSuffVal = token.getValue();
        consumed.add(0, token);
        index--;
        String replacingAtom1 = null;
        String replacingAtom2 = null;
        String bridgeAtom = null;
        token = index > -1 ? ((Token) list.get(index)) : null;
        // separator type 2 followed by an atom
        if (token != null && token instanceof Separator && token.getType() == Separator.DASH) {
            if (index > 0 && canBeAtom((Token) list.get(index - 1))) {
                consumed.add(0, token);
                token = --index > -1 ? ((Token) list.get(index)) : null;
                bridgeAtom = getAtomValue(token);
                consumed.add(0, token);
                token = --index > -1 ? ((Token) list.get(index)) : null;
                if (token instanceof Atom) {
                    getAtomValue(token);
                    consumed.add(0, token);
                    index--;
                }
                token = index > -1 ? ((Token) list.get(index)) : null;
                if (token != null) {
                    inSuffVal = token.getValue();
                    consumed.add(0, token);
                    index--;
                }
            }
        }
        token = index > -1 ? ((Token) list.get(index)) : null;
        // Up to two replacing atoms are taken, the nearest one into replacingAtom1.
        if (isAtomToReplace(token, replaceAtoms)) {
            replacingAtom1 = token.getValue();
            consumed.add(0, token);
            index--;
        }
        token = index > -1 ? ((Token) list.get(index)) : null;
        if (isAtomToReplace(token, replaceAtoms)) {
            replacingAtom2 = token.getValue();
            consumed.add(0, token);
            index--;
        }
        token = index > -1 ? ((Token) list.get(index)) : null;
        // number token of type other than 2 (interval)
        if (replacingAtom2 == null && replacingAtom1 != null && token instanceof Number && token.getType() != Number.CARBONCHAIN) {
            replacingAtom2 = replacingAtom1;
            consumed.add(0, token);
            index--;

        }
        token = index > -1 ? ((Token) list.get(index)) : null;
        if (token != null) {
            int sulfAcidType = getSulfAcidType(token.getName());
            if (sulfAcidType > -1) {
                inSuffVal = token.getValue();
                consumed.add(0, token);
                index--;
            }
        }
        token = index > -1 ? ((Token) list.get(index)) : null;

        if (replacingAtom2 != null) {
            // With two replacements, the first takes "=O" only if the suffix has more than one
            // "=O", otherwise a single-bonded O. The second always takes "=O".
            inSuffVal = replaceAtom(replaceAtom(inSuffVal, replacingAtom1, Util.matchCount(inSuffVal, "=O") > 1), replacingAtom2, true);
        } else {
            if (replacingAtom1 != null) {
                // Without a bridging atom, or with an O one, the double-bonded oxygen is replaced.
                if (bridgeAtom == null) {
                    bridgeAtom = "O";
                }
                inSuffVal = replaceAtom(inSuffVal, replacingAtom1, bridgeAtom.equals("O"));
            }
        }
        Token carbox = index > -1 ? ((Token) list.get(index)) : null;
        if (carbox != null && (carbox.getName().equalsIgnoreCase("carbox") || carbox.getName().equalsIgnoreCase(
                "carbo"))) {
            // A leading "&" is stripped when a carbox or carbo token precedes.
            if (inSuffVal.startsWith("&"))
                inSuffVal = inSuffVal.substring(1, inSuffVal.length());
            consumed.add(0, carbox);
            index--;
        }
        return inSuffVal;
    }

    /**
     * Returns the structure of carbonic acid, or of a polycarbonic acid if the
     * acid token is preceded by a multiplier number.
     *
     * @param list
     * @param index
     * @param consumed
     * @return the structure string.
     */
    public static String createPolyCarbonicAcid(ArrayList list, int index, ArrayList consumed) {
        Token end = index > -1 ? ((Token) list.get(index)) : null;
        String  mMolVal = end.getValue();
        consumed.add(0, end);
        end = --index > -1 ? ((Token) list.get(index)) : null;
        if (end != null && end instanceof Number && end.getType() != Number.CARBONCHAIN) {
            mMolVal = (createPolyCarbonicAcid(((Number) end).getData().intValue()));
            consumed.add(0, end);
        }
        return mMolVal;
    }

    /**
     * Token count of the acid ending at index: 1 or 2 for carbonic acid, a dry run of createAcid
     * for other acids, 0 otherwise.
     */
    public static int structureLength(ArrayList list, int index) {
        Token token = (Token) list.get(index);
        int len = 0;
        if (token.getName().equalsIgnoreCase("carbonic acid")) {
            len = len + 1;
            if (index > 0) {
                if (list.get(index - 1) instanceof Number && ((Token) list.get(index - 1)).getType() != Number.CARBONCHAIN) {
                    len = len + 1;
                }
            }
        } else {
            if (token.getName().endsWith("acid")) {
                len = len + 1;
                ArrayList consumed = new ArrayList();
                createAcid(list, index, consumed);
                len = consumed.size();
            }
        }
        return len;
    }

    /**
     * Checks whether an atom or structure can replace the oxygen
     *
     * @param token The token to be checked
     * @param set   Set of special atoms, which can replace the Oxygen. (set of value strings).
     * @return true if the token can replace the Oxigen
     */
    private static boolean isAtomToReplace(Token token, Set set) {
        if (token == null)
            return false;

        // Side effect: an "imid" token has its data set to "N".
        if (token.getName().equals("imid")) {
            ((EndingToken) token).setData("N");
            return true;
        }

        // Set membership also applies only to StructureTokens.
        return (token != null && token instanceof StructureToken && (Util.atomCount(token.getValue()) == 1 && (!token.getValue().equals("C")) && (!token.getName().equals(
                "oxy")) && (!token.getName().equals("hydroxy")) && (!token.getName().endsWith("ane")) || set.contains(
                token.getValue())));
    }

    /**
     * Replaces an oxygen of the inVal string with oVal. If another is true, the first "=O"
     * is replaced with "=" + oVal, otherwise the first oxygen that is not double bonded.
     *
     * @param inVal   String to be processed.
     * @param oVal    The new oxigen atom to replace with.
     * @param another Determines whether we have to replace the double bonded or the single bonded oxygen.
     * @return String processed string.
     */
    private static String replaceAtom(String inVal, String oVal, boolean another) {

        String result = null;
        // "OO" always replaces a single-bonded oxygen.
        if (oVal.equals("OO"))
            another = false;
        // Anything from a "{" onward is dropped unless the "{" is at position 0.
        if (oVal.indexOf("{") > 0)
            oVal = oVal.substring(0, oVal.indexOf("{"));
        if (!another) {
            
            int atomInd1 = inVal.indexOf("=O");
            int atomInd2 = inVal.indexOf("O");
            if (atomInd1 == atomInd2-1)
                atomInd2 = inVal.indexOf('O', atomInd1+2);
            
            // Exactly one character is replaced by oVal.
            result = inVal.substring(0, atomInd2) + oVal + inVal.substring(atomInd2+1);
        } else {
            // "=" + oVal is a regex replacement string, so a '$' or '\' in oVal would be
            // interpreted.
            result = inVal.replaceFirst("=O", "=" + oVal);

        }

        return result;
    }

    private static boolean canBeAtom(Token token) {
        if (token instanceof Atom) {
            return true;
        }
        // A locant list starting with "S" is read as sulfur; getAtomValue returns "S" for any
        // locant list.
        if (token instanceof LocantList && ((LocantList) token).getLocant(0).toString().equals("S")) {
            return true;
        }
        return false;
    }

    private static String getAtomValue(Token token) {
        if (token instanceof Atom) {
            return ((Atom) token).getValue();
        }
        if (token instanceof LocantList) {
            return "S";
        }
        return null;
    }

    /**
     * Returns 1 for on/ono endings, 0 for ino and -1 otherwise. Only the test against -1 is used
     * here.
     */
    private static int getSulfAcidType(String name) {
        if (name.startsWith("sulf") || name.startsWith("tellur") || name.startsWith("selen") || name.startsWith("phosph")) {
            if (name.endsWith("on") || name.endsWith("ono")) {
                return 1;
            } else if (name.endsWith("ino")) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Creates the structure string of a polycarbonic acid with the given number of carbonyl units.
     * @param number
     * @return
     */
    private static String createPolyCarbonicAcid(int number) {

        // For number 2, the body is "[O:1][C:2](=[O:])[O:3][C:4](=[O:])[O:5]" and i becomes 6. The
        // loop then numbers the bare double-bonded oxygens 6 and 7, giving "{NoAttach: 6 7}".
        String result = "[O:1][C:2](=[O:])[O:3]";
        String noAttachFlag = "{NoAttach:";
        int i = 4;
        for (int k = 0; k < number - 1; k++) {
            result += "[C:" + (i++) + "](=[O:])" + "[O:" + (i++) + "]";
        }
        boolean bUntil = true;
        // Runs at least once, and the base unit always supplies one unnumbered oxygen.
        for (; bUntil;) {
            result = result.replaceFirst("=\\[O:\\]", "=\\[O:" + i + "\\]");
            noAttachFlag += " " + (i++);
            if (result.indexOf("=[O:]") < 0)
                bUntil = false;
        }
        noAttachFlag += "}";
        return result + noAttachFlag;

    }


}
