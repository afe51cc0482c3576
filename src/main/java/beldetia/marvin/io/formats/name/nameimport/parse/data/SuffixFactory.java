/*
 * Turns an ending token in a lexed name into a Suffix by walking backwards from it through the
 * token list and absorbing the tokens that qualify it. getSuffixType classifies the ending first.
 * The type then picks a branch (salt, acid, ion or peroxol) that may consume extra tokens. After
 * that, a multiplying Number, a separator and a locant list are looked for in that order, and the
 * number of absorbed tokens becomes the suffix's token count.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.IonNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

/**
 * <pre>
 * Creates suffices with their types.
 * </pre>
 */
public class SuffixFactory {

    /**
     * Returns null unless the token at i is an EndingToken, and never reads at or below bottom.
     * For tokens [LocantList, Separator, Number, ending] at 0..3 with bottom -1, the Number sets
     * the multiplicity, then the separator and locants are absorbed, giving a count of 4.
     */
    public static Suffix createSuffix(ArrayList tokens, int i, int bottom) {
        Suffix suffix = null;
        Token token = (Token)tokens.get(i);
        if (token instanceof EndingToken) {
            boolean continuous = false;
            String name = token.getValue();
            String description = token.getName();

            Token previous = (i > 0) ? (Token)tokens.get(i - 1) : null;
            // The third argument counts the tokens strictly between bottom and the ending, so an
            // ending at index 3 with bottom -1 gives 3.
            int type = getSuffixType(token, previous, i - bottom - 1);
            ArrayList<Token> leftOver = new ArrayList();
            // Only the size of this list reaches the Suffix, not the order of its tokens.
            leftOver.add(0, token);
            int multiplicity = 1;
            String structAbbrName = null;
            boolean isIntramolecular = false;
            previous = getNextToken(tokens, --i, bottom);
            // type 3: salt, type 0: acid
            if (previous != null && type == Suffix.SALT) {
                // The structure token's value names the salt's cation. A Hydro token right before
                // it makes the salt intramolecular and is skipped too; these moves shift i but add
                // nothing to leftOver.
                structAbbrName = previous.getValue();
                continuous = true;
                isIntramolecular = (i - 1 > bottom && tokens.get(i - 1) instanceof Hydro);
                i--;
                if (isIntramolecular) {
                    i--;
                }
            } else if (previous != null && type == Suffix.ACID) {
                // AcidGenerator rebuilds the name from the ending's index and fills leftOver. i
                // then moves back by the number of tokens the list gained over the original one,
                // and continuous records whether any were gained.
                int l = leftOver.size();
                leftOver.remove(0);
                if (previous.getValue().equalsIgnoreCase("carbonic acid")) {
                    name = AcidGenerator.createPolyCarbonicAcid(tokens, i + 1, leftOver);
                } else {
                    name = AcidGenerator.createAcid(tokens, i + 1, leftOver);
                }
                i -= leftOver.size() - l;
                continuous = (leftOver.size() - l > 0);
            } else if (name.equalsIgnoreCase("[ION]")) {
                // Matches an open bracket, an ion-numbering locant list, a close bracket and a
                // space before the ending. The first locant's charge sign becomes the name and its
                // value becomes the multiplicity.
                boolean threeAhead = i > 2 && i > bottom;
                Token o1 = threeAhead ? (Token)tokens.get(i - 1) : null;
                Token o2 = threeAhead ? (Token)tokens.get(i - 2) : null;
                Token o3 = threeAhead ? (Token)tokens.get(i - 3) : null;
                if (previous instanceof Separator && previous.getType() == Separator.SPACE && o1 instanceof Separator && o1.getType() == Separator.CLOSE_BRACKET
                        && o2 instanceof LocantList && o2.getType() == LocantList.ION_NUMBERING && o3 instanceof Separator && o3.getType() == Separator.OPEN_BRACKET) {
                    IonNumber num = (IonNumber)((LocantList)o2).getLocant(0);
                    name = (num.getCharge() > 0) ? "+" : "-";
                    multiplicity = num.getValue();
                    leftOver.add(previous);
                    leftOver.add(o1);
                    leftOver.add(o2);
                    leftOver.add(o3);
                    i -= 4;
                } else if (i > bottom) {
                    // Without that pattern, the ending absorbs one preceding token and keeps an
                    // empty name.
                    name = "";
                    leftOver.add(previous);
                    i--;
                }
            } else if (description.equalsIgnoreCase("peroxol")) {
                Token o1 = i > 0 ? (Token)tokens.get(i) : null;
                // A thio, seleno or telluro token is absorbed. If a separator and two Atom tokens
                // precede it, the two atom values joined form the name and all three tokens are
                // absorbed.
                if (i > -1 && o1 != null && (o1.getName().equals("thio") || o1.getName().equals("seleno")
                                             || o1.getName().equals("telluro"))) {
                    leftOver.add(0, o1);
                    i--;
                    boolean threeAhead = i > 2 && i > bottom;
                    o1 = threeAhead ? (Token)tokens.get(i) : null;
                    Token o2 = threeAhead ? (Token)tokens.get(i - 1) : null;
                    Token o3 = threeAhead ? (Token)tokens.get(i - 2) : null;
                    if (i > 1 && o1 instanceof Separator && o2 instanceof Atom && o3 instanceof Atom) {
                        name = o3.getValue() + o2.getValue();
                        leftOver.add(0, o1);
                        leftOver.add(0, o2);
                        leftOver.add(0, o3);
                        i -= 3;
                    }
                }
            }

            if (continuous) {
                // The salt and acid branches moved i, so the multiplier check needs the token now
                // at i.
                previous = getNextToken(tokens, i, bottom);
                continuous = false;
            }

            if (previous != null && previous instanceof Number
                    && previous.getType() != Number.CARBONCHAIN) {
                multiplicity = ((Number)previous).getData();
                leftOver.add(0, previous);
                i--;
                continuous = true;
            }

            boolean hasSeparator = false;
            boolean spaced = false;
            previous = getNextToken(tokens, i, bottom);
            if (previous != null && previous instanceof Separator) {
                leftOver.add(0, previous);
                i--;
                hasSeparator = true;
                spaced = (previous.getType() == Separator.CLOSE_BRACKET);
            }

            LocantList locants = null;
            previous = getNextToken(tokens, i, bottom);
            if (previous != null && hasSeparator && previous instanceof LocantList) {
                locants = (LocantList)previous;
                leftOver.add(0, previous);
                i--;

                // A close bracket means the locants were bracketed, so the matching open bracket
                // is counted without moving i.
                Token sep = getNextToken(tokens, i, bottom);
                if (spaced && sep instanceof Separator && sep.getType() == Separator.OPEN_BRACKET) {
                    leftOver.add(0, sep);
                }
            } else if (hasSeparator) {
                // A separator with no locant list before it is taken back out of the count.
                leftOver.remove(0);
            }

            // A salt whose whole token list has only two tokens falls back to a plain Suffix.
            if (structAbbrName != null && tokens.size() != 2) {
                suffix = new SaltEnding(name, multiplicity, structAbbrName, leftOver.size(), isIntramolecular);
            } else {
                suffix = new Suffix(name, locants, multiplicity, type, leftOver.size());
            }
        }

        return suffix;
    }

    private static Token getNextToken(ArrayList tokens, int i, int bottom) {
        return (i > -1 && i > bottom) ? (Token)tokens.get(i) : null;
    }

    /**
     * Name tests run first and the first match wins: radical, acetate (except "olate"), amide,
     * amine or polycane. A [SALT] ending with tokens before it and a StructureToken right before
     * it then becomes SALT, and any name ending in "acid" becomes ACID, overriding the first
     * stage.
     */
    private static int getSuffixType(Token t, Token previous, int distFilledEl) {
        int type = Suffix.NOT_SET;
        if (t.getValue().startsWith("|")) {
            type = Suffix.RADICAL;
        } else if (t.getName().endsWith("ate") && !t.getName().equals("olate")) {
            type = Suffix.ACETATE;
        } else if (t.getName().indexOf("amid") > -1 || t.getName().indexOf("hydrazide") > -1) {
            type = Suffix.AMIDE;
        } else if (t.getName().indexOf("imin") > -1) {
            type = Suffix.AMINE;
        } else if (isPolyCane(t.getName())) {
            type = Suffix.POLYCANE;
        }

        if (distFilledEl > 0 && previous != null && t.getValue().equalsIgnoreCase("[SALT]") && previous != null && previous instanceof StructureToken) {
            type = Suffix.SALT;
        } else if (t.getName().endsWith("acid")) {
            type = Suffix.ACID;
        }

        return type;
    }

    public static Suffix createSuffix(String value, LocantList locants, int multiplicity, int type) {
        // Counts as a single consumed token.
        return new Suffix(value, locants, multiplicity, type, 1);
    }

    public static boolean isPolyCane(String t) {
        // Only exact matches of these four spellings count.
        return t.equals("can") || t.equals("cane") || t.equals("cen") || t.equals("cene");
    }

}
