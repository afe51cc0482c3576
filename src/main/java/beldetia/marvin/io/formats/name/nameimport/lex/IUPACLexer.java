package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.DictionaryTable;
import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Standardize;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a chemical name into the tokens the parser reads: separators, locant lists, hydro
 * tokens and the words of the vocabulary (dictionary tables in the lex resource folder).
 * Words are matched longest first; a split that leaves text unread is undone and the next
 * shorter word tried.
 */
public class IUPACLexer {
    /** resource roots, relative to the DictionaryTable package */
    private static final String NAMES = "lex/names";
    private static final String[] TABLES = {"numbers", "stems", "rings", "endings", "groups"};
    /** written in the tables for an empty value */
    private static final String EMPTY = "\"\"";
    /**
     * One or two element symbols before -acid (thioic O-acid, with the space before them) or
     * before a chalcogen peroxol (SO-thioperoxol); the name is lower cased except for a lone
     * letter.
     */
    private static final Pattern ATOMS = Pattern.compile(
        "(?i) ?((?:se|te|o|s){1,2})(?=-(?:acid|thioperoxol|selenoperoxol|telluroperoxol))");
    private static final Pattern SYMBOL = Pattern.compile("(?i)se|te|o|s");

    /** word -> ArrayList of Token prototypes */
    private static Hashtable words;
    private static int longestWord;

    /** the farthest position a failed split reached, for the error message */
    private int farthest;

    public IUPACLexer() {
        loadVocabulary();
    }

    /**
     * Returns the tokens of the name from left to right, in a list the parser may change.
     * @throws MolNameFormatException.LexerException if a part of the name cannot be read
     */
    public ArrayList parseName(String name) {
        String s = normalize(Standardize.toLowerCase(name.trim()));
        ArrayList tokens = new ArrayList();
        farthest = 0;
        if (!lex(s, 0, tokens, new HashSet())) {
            throw new MolNameFormatException.LexerException(
                "Unknown name part: \"" + s.substring(farthest) + "\"");
        }
        return tokens;
    }

    /**
     * Reads s from pos onwards into tokens; false (with tokens as they were) if no split reads
     * all of it. failed holds the positions known to give no split.
     */
    private boolean lex(String s, int pos, ArrayList tokens, HashSet failed) {
        if (pos == s.length()) {
            return true;
        }
        Integer key = Integer.valueOf(pos);
        if (failed.contains(key)) {
            return false;
        }
        farthest = Math.max(farthest, pos);
        ArrayList saved = new ArrayList(tokens);
        Matcher atoms = ATOMS.matcher(s).region(pos, s.length());
        if (atoms.lookingAt()) {
            // the Atom tokens the acid and peroxol suffixes read, not locants
            Matcher symbol = SYMBOL.matcher(atoms.group(1));
            while (symbol.find()) {
                String e = symbol.group();
                tokens.add(new Atom(e.substring(0, 1).toUpperCase() + e.substring(1).toLowerCase()));
            }
            if (lex(s, atoms.end(), tokens, failed)) {
                return true;
            }
            restore(tokens, saved);
        }
        char c = s.charAt(pos);
        if ("([{".indexOf(c) > -1) {
            // a bracketed locant such as (E), (2R,3S) or [2.2.1] stays one token
            int close = Util.findPairOfSeparator(s, pos);
            if (close > 0 && addLocants(s.substring(pos, close + 1), tokens) && lex(s, close + 1, tokens, failed)) {
                return true;
            }
            restore(tokens, saved);
        }
        if ("([{)]}- ".indexOf(c) > -1) {
            tokens.add(new Separator(String.valueOf(c)));
            if (lex(s, pos + 1, tokens, failed)) {
                return true;
            }
        } else if (Character.isDigit(c) || Character.isUpperCase(c) || c == '$') {
            int end = locantEnd(s, pos);
            if (addLocants(s.substring(pos, end), tokens) && lex(s, end, tokens, failed)) {
                return true;
            }
        } else {
            for (int end = Math.min(s.length(), pos + longestWord); end > pos; end--) {
                ArrayList candidates = (ArrayList)words.get(s.substring(pos, end));
                for (int i = 0; candidates != null && i < candidates.size(); i++) {
                    // a word that is both a stem and an ending ("amine") is the parent after a
                    // substituent prefix ("triethylamine") and the ending elsewhere ("ethanamine")
                    if (candidates.size() > 1 && (candidates.get(i) instanceof StructureToken) != afterPrefix(tokens)) {
                        continue;
                    }
                    Token token = ((Token)candidates.get(i)).cloneToken();
                    tokens.add(token);
                    if (lex(s, end, tokens, failed) && fusesHeteroRing(tokens, tokens.indexOf(token))) {
                        return true;
                    }
                    restore(tokens, saved);
                }
            }
        }
        restore(tokens, saved);
        failed.add(key);
        return false;
    }

    /** True if the last token is a substituent prefix: a name ending in "yl" (ethyl, benzyl). */
    private static boolean afterPrefix(ArrayList tokens) {
        return !tokens.isEmpty() && ((Token)tokens.get(tokens.size() - 1)).getName().endsWith("yl");
    }

    /**
     * False for a benzo prefix that is not followed by a multiplier or hetero stem of its fused
     * ring (1,3-benzodioxole), the only place the parser reads it; true for any other token.
     */
    private static boolean fusesHeteroRing(ArrayList tokens, int at) {
        String name = ((Token)tokens.get(at)).getName();
        if (!name.equals("benzo") && !name.equals("benz")) {
            return true;
        }
        Token next = at + 1 < tokens.size() ? (Token)tokens.get(at + 1) : null;
        return next instanceof Number && next.getType() != Number.CARBONCHAIN
            || next instanceof StructureToken && Util.heteroAtom(next.getValue());
    }

    private static void restore(ArrayList tokens, ArrayList saved) {
        tokens.clear();
        tokens.addAll(saved);
    }

    /**
     * A locant runs up to a dash or space outside brackets, or up to an unmatched closing
     * bracket. A dash just before a closing bracket or the end is a charge sign ("2-").
     */
    private static int locantEnd(String s, int pos) {
        int depth = 0;
        int i = pos;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if ("([{".indexOf(c) > -1) {
                depth++;
            } else if (")]}".indexOf(c) > -1 && --depth < 0) {
                break;
            } else if (depth == 0 && c == ' ') {
                break;
            } else if (depth == 0 && c == '-' && i + 1 < s.length() && ")]}".indexOf(s.charAt(i + 1)) < 0) {
                break;
            }
        }
        return i;
    }

    /**
     * Adds the tokens of a locant fragment: a LocantList, and a Hydro for each indicated
     * hydrogen. Hydrogen written with other locants ("2(1H)", added hydrogen) goes in front of
     * the last structure token, as "1H-" would. Returns false if frag is no locant.
     */
    private static boolean addLocants(String frag, ArrayList tokens) {
        // 4aH is lower cased to 4ah; the hydrogen letter is restored
        frag = frag.replaceAll("(?<=[0-9a-z'])h(?=[,)]|$)", "H");
        LocantList list = new LocantList();
        ArrayList hydros = new ArrayList();
        try {
            int type = LocantList.getLocantType(frag);
            if (type == LocantList.RING_NUMBERING && frag.startsWith("[")) {
                frag = frag.substring(1, frag.length() - 1);
            }
            if (type == LocantList.NOT_SET || !list.tryAddLocants(frag, hydros)) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        int at = tokens.size() - 1;
        while (at > -1 && !(tokens.get(at) instanceof StructureToken)) {
            at--;
        }
        if (list.size() > 0 && !hydros.isEmpty() && at > -1) {
            hydros.add(new Separator("-"));
        } else {
            at = tokens.size();
        }
        tokens.addAll(at, hydros);
        if (list.size() > 0) {
            tokens.add(list);
        }
        return true;
    }

    /**
     * Writes lambda as $l^{n} and superscripts as ^(n): "1λ5" gives "1$l^{5}", "4⁸" and
     * "4^{8}" give "4^(8)".
     */
    static String normalize(String s) {
        String sup = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            int d = sup.indexOf(s.charAt(i));
            if (d < 0) {
                b.append(s.charAt(i));
                continue;
            }
            b.append("^(");
            for (; i < s.length() && (d = sup.indexOf(s.charAt(i))) > -1; i++) {
                b.append(d);
            }
            b.append(')');
            i--;
        }
        return b.toString().replaceAll("\u03bb\\^?[({]?(\\d+)[)}]?", "\\$l^{$1}")
            .replaceAll("(?<!\\$l)\\^\\{([0-9,]+)\\}", "^($1)")
            .replaceAll("\\^(\\d+)", "^($1)");
    }

    /** Reads the dictionary tables once; the table a word comes from decides its token class. */
    private static synchronized void loadVocabulary() {
        if (words != null) {
            return;
        }
        Hashtable w = new Hashtable();
        for (int t = 0; t < TABLES.length; t++) {
            DictionaryTable table = new DictionaryTable(new String[] {NAMES}, new String[] {"lex/" + TABLES[t]});
            Iterator it = table.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                String word = (String)e.getKey();
                String value = (String)e.getValue();
                value = value.equals(EMPTY) ? "" : value;
                Token token;
                if (t == 0) {
                    // "digits type", e.g. "2 1" for di
                    String[] f = value.split(" ");
                    token = new Number(word, f[0], Integer.parseInt(f[1]));
                } else if (t < 3) {
                    token = new StructureToken(word, value);
                } else if (t == 3) {
                    token = new EndingToken(word, value);
                } else if (value.equals("H")) {
                    token = new Hydro(word, word);
                } else {
                    token = new SpecialGroup(word, Integer.parseInt(value));
                }
                if (!w.containsKey(word)) {
                    w.put(word, new ArrayList());
                }
                ((ArrayList)w.get(word)).add(token);
                longestWord = Math.max(longestWord, word.length());
            }
        }
        words = w;
    }
}
