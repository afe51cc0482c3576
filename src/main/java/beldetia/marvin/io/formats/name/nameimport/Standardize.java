package beldetia.marvin.io.formats.name.nameimport;

/**
 * This utility class currently contains only one method 
 * which can be used as preprocessing in name recognition
 * to support case insensitive operation.
 */
public class Standardize
{
	/**
	 * This method replaces the upper case characters in
	 * the given string by lower case ones, except the 
	 * following characters:
	 * <ul>
	 * <li>
	 * uppercase characters which serve as locants, e.g., 
	 * the "N" of N-methylamine as they are used to 
	 * disambiguate substituence patterns of chemical 
	 * names from other names such as O-ethyl.
	 * </li>
	 * <li>
	 * uppercase characters belong to Roman numerals, which 
	 * are used to express element valency.  
	 * </li>
	 * </ul>
	 * 
	 * E.g.: <tt>N-Methyl-benzeneamine -> N-methyl-benzeneamine</tt><br>
	 *       <tt>(HO)ph-NH2 -> (ho)ph-nh2</tt><br/>
	 *       <tt>Fe(III) -> fe(III)</tt><br/>
	 *       <tt>Mo(V) -> mo(V)</tt>
	 * 
	 * @param text the text to be converted to lower case 
	 * 	except the previously listed characters. 
	 * @return the modified form of the given string, if
	 * 	it does not contain any non-recognisable uppercase
	 * 	character it returns with the given string itself  
	 */
	public static String toLowerCase(String text)
	{
		// The buffer stays null until the first changed character, so input needing no change is
		// returned as the same instance.
		StringBuffer buffer = null;
		int n = text.length();
		
		// cycle through current string, look for upper case characters and check
		// if they are likely to be locants or part of Roman numerals.
		for(int i = 0; i < n; i++)
		{
			char c = text.charAt(i);
			// check if we can safely leave the character unchanged,
			// if yes, we would not make any modification
			// -> put the character into the buffer if we have already
			// started to build the transformed string in a buffer.
			if ( keepCharUnchanged(c, i, n, text) )
			{
				if ( buffer != null )
					buffer.append(c);
			}
			else {
				// must make a lower case of this character
				// initialize the buffer if not yet done so
				if ( buffer == null ) {
					// start to build the transformed string:
					// it consists of the portion preceding the current character
					buffer = new StringBuffer(text.substring(0, i));
				}
				// put the lower case character
				buffer.append(Character.toLowerCase(c));
			}
		}
		return (buffer == null ? text : buffer.toString());
	}

	/**
	 * This method checks if the given character must be replaced
	 * by its lower case form or it can remain in upper case.<br>
	 * The uppercase characters which serve as locants, e.g., 
	 * the "N" of N-methylamine, must not be modified, as they 
	 * are used to disambiguate substitution patterns of chemical 
	 * names from other names such as O-ethyl.<br/>
	 * It also detects if the character is an uppercase Roman numeral, 
	 * which are used to express element valency. 
	 * 
	 * @param c an uppercase character from the input string expected to be 
	 *  turned to lowercase
	 * @param pos the position of the character in the string
	 * @param n the length of the current input string
	 * @param str the current input string
	 * @return true is the given character must not be turned to
	 *   lower case in the input string 
	 */
	static boolean keepCharUnchanged(
			char c, int pos, int n, String str) 
	{
		if ( !Character.isUpperCase(c) )
			return true;			
		// in case of uppercase character occurs - it should be a locant 
		// or Roman numeral
		// check if the uppercase character is isolated by NON-EDGEND characters
		// for example, A[B] -> must be converted
		// but [A]B is OK, which could be a locant
		if ( isLocant(c, pos, n, str) )
			return true;
		if ( isRomanNumeral(c, pos, n, str) )
			return true;
		return false;
	}

	/**
	 * A locant needs a non-letter after it, so an uppercase letter at the end of the string never
	 * counts. In "(HO)", H and O each touch a letter and become "ho".
	 */
	static boolean isLocant(
			char c, int pos, int n, String str) 
	{
		// the given character (c) should be surrounded by non-alpha characters 
		return 
			(pos == 0 || !Character.isLetter(str.charAt(pos-1)) ) && 
			(pos+1 < n && !Character.isLetter(str.charAt(pos+1)) );
	}
	
	/**
	 * Detects if the uppercase character occurs in a Roman numeral.
	 */
	static boolean isRomanNumeral(
			char c, int pos, int n, String str) 
	{
		// Every character between the nearest '(' or space on the left and ')' or space on the
		// right must be I, V or X. "Fe(III)" keeps its III, but the V in "Va" is lowercased.
		if ( !isRomanNumeral(c) )
			return false;
		// check the previous characters first
		int i = pos;
		// The scan also stops at the start of the string, so a numeral at the very beginning can
		// still qualify.
		while ( --i >= 0 ) {
			char ci = str.charAt(i);
			if ( ci == ' ' )
				// stop the search at the beginning of a substance
				break;
			if ( ci == '(' ) {
				// stop if this Roman numeral is isolated: it is the first item in
				// an additive/subtractive name derivative  
				break;
			}
			if (!isRomanNumeral(ci))
				return false;
		}
		// check the next characters
		int j = pos;
		while ( ++j < n ) {
			char cj = str.charAt(j);
			if ( cj == ' ' )
				// stop the search at the end of a substance
				break;
			if ( cj == ')' ) {
				// stop if this Roman numeral is isolated: it is the last item in
				// an additive/subtractive name derivative  
				break;
			}
			if (!isRomanNumeral(cj))
				return false;
		}
		return true;
	}
	
	/**
	 * Checks if the characters I, V and X, as used in 
	 * Roman numerals, are uppercase letters.
	 * @param c the character to check
	 * @return <b>true</b> if the given character is an uppercase
	 * 		Roman numeral denotation.
	 */
	static boolean isRomanNumeral(char c)
	{
		// Only I, V and X count, so a numeral that uses L, C or M is lowercased.
		return ( c == 'I' || c == 'V' || c == 'X' );
	}
	
}
