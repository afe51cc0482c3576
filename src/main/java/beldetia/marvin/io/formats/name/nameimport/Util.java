package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This static utility class provides various operations used within the IUPAC
 * name recognition plugin.
 */
public class Util
{
	/**
	 * This tests if the given index in the specified string points to
	 * a bracket or parenthesis, and if so, returns the index of the
	 * matching pair bracket or parenthesis.
	 * @param str The string where the bracket is located
	 * @param pos Position of the bracket to find the other bracket by
	 * @return The position of the other bracket, or -1 if the given position
	 *  was not pointing to a bracket or parenthesis or the string does 
	 *  not contain any bracket pairs in the expected way. 
	 */
	public static int findPairOfSeparator(String str, int pos) {
		// Only brackets of the same kind are counted; other kinds are ignored. For example, in
		// "a(b(c))" position 1 pairs with 6.
		String openBr = "([{";
		String closeBr = ")]}";
		char c = str.charAt(pos);
		int counter = 1;
		
		if (closeBr.indexOf(c) > -1) {
			char openingBracket = openBr.charAt(closeBr.indexOf(c)); 

			while (counter > 0 && pos > 0) {
					--pos;
					if (str.charAt(pos) == openingBracket) {
						--counter;
					} else if (str.charAt(pos) == c) {
						++counter;
					}
			}

			// -1 means the start of the string was reached with the bracket still unmatched.
			return counter > 0 ? -1 : pos;
		}
		
		else if (openBr.indexOf(c) > -1) {
			char closingBracket = closeBr.charAt(openBr.indexOf(c));

			while (counter > 0 && pos < str.length() - 1) {
				++pos;
				if (str.charAt(pos) == closingBracket) {
					--counter;
				} else if (str.charAt(pos) == c) {
					++counter;
				}
			}
			return counter > 0 ? -1 : pos;			
		}

		else return -1;
	}
	
	/**
	 * Gets an atom's symbol from substituents.
	 * @param str substituent
	 * @param nbr locant
	 * @return element symbol with its locant number.
	 */
	public static String getAtom(String str, int nbr) {
		// Both ends are inclusive. getAtom("CCl", 1) is "C" and getAtom("CCl", 2) is "Cl".
		return str.substring(getFirstIndexOfElement(str, nbr), getLastIndexOfElement(str, nbr) + 1);
	}
	
	public static int getLastIndexOfElement(String substituent, int nbr) {
		// A mapped atom "[...:n]" is located by its map number before any counting.
		int mapIdx = substituent.indexOf(":" + Integer.toString(nbr) + "]");
		int bracketCounter = 0;

		if (mapIdx > -1) {
			String rest = substituent.substring(mapIdx + Integer.toString(nbr).length() + 2);
			int i = 0;
			for (; i < rest.length() && (bracketCounter != 0 ||
					(rest.charAt(i) != '[' && rest.charAt(i) != ')')); ++i) {
				
				if (rest.charAt(i) == '(') {
					++bracketCounter;
				}
				if (rest.charAt(i) == ')') {
					--bracketCounter;
				}
			}
			
			return mapIdx + substituent.substring(mapIdx).indexOf(']') + i;
		}
				
		char[] ch = substituent.toCharArray();

		// nbr below 1 is treated as 1. A value beyond the string length returns the length.
		if (nbr <= 0) {
			nbr = 1;
		}

		if (nbr > ch.length) {
			return ch.length;
		}

		int i = -1, sum = 0;

		// Counts atom starts: an uppercase letter, 'c', or a letter not after an uppercase one,
		// plus each top-level bracket. Scanning stops once the count passes nbr.
		while (sum <= nbr && i < ch.length - 1) {
			++i;
			
			if (bracketCounter == 0) {
				if (Character.isLetter(ch[i]) && (Character.isUpperCase(ch[i]) || ch[i] == 'c' || i > 0 &&
						!Character.isUpperCase(ch[i - 1]) || i == 0)) {
					
					++sum;
				} else if (sum == nbr && ch[i] == '[') {
					break;
				}
			}

			if (ch[i] == '[')
			{
				if (bracketCounter == 0)
					++sum;
				++bracketCounter;
			}
			if (ch[i] == ']')
				--bracketCounter;
		}
		
		// A '#' or '=' bond sign just before the stop belongs to the next atom, not this one.
		if (i > 0 && (ch[i - 1] == '#' || ch[i - 1] == '=')) {
			--i;
		}
		
		return i == 0 || (i == ch.length - 1 && sum <= nbr) ? i : i - 1;
	}
	
	public static int getFirstIndexOfElement(String substituent, int nbr) {
		String bracks = "()";
		int mapIdx = substituent.indexOf(":" + Integer.toString(nbr) + "]");
		
		if (mapIdx > -1) {
			return substituent.substring(0, mapIdx).lastIndexOf("[");
		}
		
		if (nbr <= 1) {
			return 0;
		}
		
		int idx = getLastIndexOfElement(substituent, nbr - 1) + 1;
		
		// Skips parentheses between the previous atom and this one.
		while (bracks.indexOf(substituent.charAt(idx)) > -1) {
			++ idx;						//looping for first character which is not a parenthesis
										//in the interval to the next locant.
		}
		
		return idx;
	}
	
	/**
	 * A bracket atom ends at ']'. An uppercase symbol extends over following lowercase letters or
	 * 'c'. A lone lowercase letter ends where it starts.
	 */
	public static int endOfAtom(String substituent, int nbr) {
		int idx = getFirstIndexOfElement(substituent, nbr);
		char chr = substituent.charAt(idx);
		
		if (chr == '[') {
			return idx + substituent.substring(idx).indexOf(']');
		}
		if (Character.isUpperCase(chr)) {
			while (idx < substituent.length() - 1 &&
					(Character.isLowerCase(substituent.charAt(idx + 1)) ||
					substituent.charAt(idx + 1) == 'c')) {
				++idx;
			}
			return idx;
		}
		if (Character.isLowerCase(chr)) {
			return idx;
		}
		return -1;
	}	

	/**
	 * Counts the atoms of the given segement of the molecule.
	 * @param str a segment to be calculated.
	 * @return number of atoms in the string 
	 */
	public static int atomCount(String str) {
		// Text from the first '{' on is ignored, but only when '{' is not the first character.
		if (str.indexOf("{") > 0)
			str = str.substring(0, str.indexOf("{"));
		
		int count = 0;
		char[] ch = str.toCharArray();

		for (int i = 0; i < ch.length; ++i) {
			// An 'H' not followed by a lowercase letter, and every 'h', is taken as hydrogen and
			// not counted. "CH3" gives 1 and "Hg" gives 1.
			if (Character.isLetter(ch[i]) && (ch[i] != 'H' || i < ch.length - 1 &&
					Character.isLowerCase(ch[i + 1])) && ch[i] != 'h' &&
					(Character.isUpperCase(ch[i]) || ch[i] == 'c' || i > 0 &&
					!Character.isUpperCase(ch[i - 1]) || i == 0)) {
				
				++count;
			}
		}		
		
		return count;
	}
	
	/**
	 * Checks if the string is an atom.
	 * @param atom an atom symbol.
	 * @return true, if the string is an atom.
	 */
	public static boolean heteroAtom(String atom) {
		// True for a single non-carbon atom with no charge sign, leading bond sign or trailing
		// '.'. For example, "OH" is true because its H is not counted.
		return !atom.equals("C") && atomCount(atom) == 1 && !atom.endsWith(".") && 
			!atom.startsWith("=") && !atom.startsWith("#") &&
			atom.indexOf("+") < 0 && atom.indexOf("-") < 0;
	}
	
	public static String unMap(String str) {
		// The string must contain a space; only the part before the first space is returned.
		return str.substring(0, str.indexOf(" "));
	}
	
	/**
	 * Bool that indicates that the chain is a C chain or not.
	 * @return Bool.
	 */
	public static boolean isCarbonChain(String str) {
		// The regex alone would accept the empty string.
		if (str.equals("")) {
			return false;
		}
		
		return str.matches("^C*$");
	}
	
	/**
	 * Reads the given smiles string into the given {@link beldetia.struc.Molecule}.
	 * @param smi The string of the molecule.
	 * @param mol The molecule to read into.
	 * @throws IOException 
	 */
	public static void readMol(String smi, Molecule mol) throws IOException
	{
		InputStream is = new ByteArrayInputStream(smi.getBytes());
		MolInputStream mis = new MolInputStream(is, "smiles");
		MolImportModule mim = MFileFormat.CXSMILES.createImportModule();		
		mim.initMolImport(mis);
		mim.readMol(mol);
	}
	
	public static void addSuffix(Structure struc, String suffix, String ending, int nbr) {
		ArrayList suffixList = new ArrayList();
		LocantList locants = new LocantList();
		
		locants.tryAddLocant(new SimpleLocant(nbr, 0));
		EndingToken stem = new EndingToken(suffix, ending);
		
		suffixList.add(locants);
		suffixList.add(new Separator("-"));
		suffixList.add(stem);
		struc.addSuffix(SuffixFactory.createSuffix(suffixList, 2, -1));
	}
	
	public static int matchCount(String substituent, String token) {
		int count = 0;
		int idx = -1;
		
		// Each search starts one past the last match, the first at index 0. "a-b-c" with "-" gives 2.
		while((idx = substituent.indexOf(token, idx + 1)) > -1) {
			++count;
		}
		
		return count;
		
	}

	public static void addBond(Molecule molecule, MolAtom atom1,
			MolAtom atom2, int order) throws MolNameFormatException {
		// Self-bonds and repeated bonds abort the build.
		if (atom1.equals(atom2) || atom1.isBoundTo(atom2)) {
			throw new MolNameFormatException("Error during building the molecule.");
		}
		molecule.add(new MolBond(atom1, atom2, order));
	}
	
	/**
	 * Plain integers are parsed directly. Otherwise each digit shifts the value by 10 and each
	 * lowercase letter by 100 with a=1, so "4a" gives 401. Other characters are ignored, and the
	 * result is at least 1.
	 */
	public static int stringToLocant(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			int result = 0;
			char[] chrs = str.toCharArray();
			for (int i = 0; i < chrs.length; ++i) {
				if (Character.isDigit(chrs[i])) {				
					result = result * 10 + Character.getNumericValue(chrs[i]);
				} 
				else if (Character.isLowerCase(chrs[i])) {
					result = result * 100 + (chrs[i] - 96);
				}
			}
			return Math.max(result, 1);
		}
	}
}
