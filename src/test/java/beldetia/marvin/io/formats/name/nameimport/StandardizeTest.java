/*
 * Checks that name standardizing lowercases names but keeps upper-case letters used as locants
 * (N-, O-) and Roman numerals in brackets, and returns the same String object when nothing
 * changes.
 */
package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class StandardizeTest
{
	@Test
	void keepsLocantsAndRomanNumeralsLowercasesTheRest()
	{
		assertEquals("N-methyl-benzeneamine", Standardize.toLowerCase("N-Methyl-Benzeneamine"));
		assertEquals("O-ethyl", Standardize.toLowerCase("O-Ethyl"));
		// Letters inside brackets are lowercased when they are not a numeral, and NH2 at the end
		// is no locant.
		assertEquals("(ho)ph-nh2", Standardize.toLowerCase("(HO)ph-NH2"));
		assertEquals("fe(III) chloride", Standardize.toLowerCase("Fe(III) Chloride"));
		assertEquals("mo(V)", Standardize.toLowerCase("Mo(V)"));
		// a V touching other letters is not a numeral
		assertEquals("vanadium", Standardize.toLowerCase("Vanadium"));
		// an upper-case letter at the end is no locant
		assertEquals("ethyl-n", Standardize.toLowerCase("ethyl-N"));
	}

	@Test
	void unchangedTextIsReturnedAsIs()
	{
		String s = "N,N-dimethylethanamine";
		// assertSame checks identity: a name already in standard form gives back the same
		// instance, not a copy.
		assertSame(s, Standardize.toLowerCase(s));
	}
}
