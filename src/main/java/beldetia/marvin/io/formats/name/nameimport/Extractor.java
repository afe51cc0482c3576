/*
 * Scans text word by word and reports each chemical name it can turn into a structure. For each
 * word, extract calls importName, which trims punctuation and enclosing brackets or quotes and
 * tries to import the word. On success, importName extends the match leftwards over up to ten
 * preceding words, held most recent first in previousWords, for as long as the longer phrase still
 * imports. Each import attempt runs under a five-second limit, and hits are printed and collected
 * in order.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameexport.TimeLimitedTask;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Extracts chemical names from text.
 */
public class Extractor {

    /**
     * When set, a word that fails to import is retried without a trailing 's'.
     */
    boolean acceptPlurals = true;
    
    private String filename;
    private BufferedReader in;
    int lineNumber = 0;
    private ArrayList hits = new ArrayList();

    //--------------------------------------------------------------------------------
    
    public static void main(String[] args) {
        try {
            new Extractor(args[0]).extract();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    //--------------------------------------------------------------------------------

    static String extractOneAsSmiles(String s) {
        Extractor extractor = new Extractor(new StringReader(s));
        try {
            extractor.extract();
        } catch (IOException e) {
            throw new Error(e);
        }
        // Only the first hit of the text is converted; null means nothing in the text imported.
        if (extractor.hits.size() == 0)
            return null;
        else
            return ((Hit) extractor.hits.get(0)).molecule.toFormat(
                    "cxsmiles:u");
    }
    
    Extractor(Reader r) {
        in = new BufferedReader(r);
    }
    
    Extractor(String filename) throws FileNotFoundException {
        this(new FileReader(filename));
        this.filename = filename;
    }
    
    void extract() throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            ++lineNumber;
            // A progress line goes to standard error every 100 lines.
            if (lineNumber % 100 == 0)
                System.err.println(lineNumber + " lines processed");
            StringTokenizer st = new StringTokenizer(line);
            while (st.hasMoreElements()) {
                String word = st.nextToken();
                Hit hit = importName(word);
                if (hit != null) {
                    this.hits.add(hit);
                    System.out.println(hit);
                }
                // The raw word, before trimming, is remembered after the lookup, so the current
                // word never sees itself as a preceding word.
                previousWords.addFirst(word);
                if (previousWords.size() > 10)
                    previousWords.removeLast();
            }
        }
    }
    
    /**
     * Holds at most ten words, with the most recent first; it is not cleared at line ends, so a
     * match can span lines.
     */
    private LinkedList previousWords = new LinkedList();
    
    Hit importName(String word) {
        String name = trimWord(word);
        if (name.length() == 0)
            return null;
        Molecule m = importSimpleName(name);
        if (m != null) {
            // extend the name with preceding words as long as it still imports
            int i;
            // When processing c in "a b c", "b c" is tried first and then "a b c", and the loop
            // stops at the first phrase that fails to import.
            for (i = 0; i < previousWords.size(); ++i) {
		String longerName = previousWords.get(i) + " " + name;
		Molecule longerMol = importSimpleName(longerName);
	        if (longerMol == null)
	            break;
		name = longerName;
		m = longerMol;
            }
            return new Hit(name, m);
        }
        // Reached only when the whole word failed, so the plural retry never extends over
        // preceding words. For "benzenes" the name "benzene" is imported, but the hit keeps the
        // original word.
        if (acceptPlurals && name.charAt(name.length()-1) == 's') {
            m = importSimpleName(name.substring(0, name.length()-1));
        }
        if (m != null)
            return new Hit(name, m);
        return null;
    }
    
    Molecule importSimpleName(final String name) {
        try {
            Molecule m = (Molecule) (
                    new TimeLimitedTask(5000, new TimeLimitedTask.Function() {
                        public Object run() {
                            try {
                                return IUPACNameReader.importName(name);
                            } catch (Exception e) {
                                return null;
                            }
                        }
                    })).getResult();
            // A result with no atoms counts as a failed import.
            if (m == null || m.getAtomCount() <= 0)
                return null;
            return m;
        } catch (InterruptedException e) {
            System.err.println("Timeout on: " + name);
            return null;
        }
    }

    static class Hit {
        String name;
        Molecule molecule;
        
        Hit(String name, Molecule molecule) {
            this.name = name;
            this.molecule = molecule;
        }
        
        public String toString() {
            return name + ": " + molecule.toFormat("cxsmiles:u");
        }
    }
    
    //--------------------------------------------------------------------------------

    static String trimWord(String name) {
        // Trailing ',', '.', '?', '!' and ':' are removed repeatedly, so "ethanol.," becomes
        // "ethanol".
        for (; name.length() > 0; name = name.substring(0, name.length() - 1)) {
            char lastChar = name.charAt(name.length()-1);
            if ( !(lastChar == ',' || lastChar == '.'
                    || lastChar == '?' || lastChar == '!'
                            || lastChar == ':'))
                break;
        }
        // One enclosing pair is removed after the punctuation, so "(x.)" becomes "x." and "(x),"
        // becomes "x"; words of two characters or fewer keep their brackets.
        if (name.length() > 2) {
            char firstChar = name.charAt(0);
            char lastChar = name.charAt(name.length()-1);
            if (pair(firstChar, lastChar))
                name = name.substring(1, name.length() - 1);
        }
        return name;
    }

    static boolean pair(char open, char close) {
        if (open == '(' && close == ')')
            return true;
        // Quotes must be the same character on both ends, while brackets must be '(' and ')'.
        if (open == close && (open == '\'' || open == '"'))
            return true;
        return false;
    }
}
