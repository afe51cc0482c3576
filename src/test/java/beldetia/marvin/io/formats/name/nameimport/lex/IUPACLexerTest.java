/*
 * Checks the lexer that splits a name into tokens. lex runs parseName and writes each token as
 * class:name=value/type, so one string shows the whole token sequence; token picks one token for
 * checks on its locant objects. Further tests cover locant lists, stereo numbers, the normalizing
 * of superscripts and lambda, and the exception for an unreadable name.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class IUPACLexerTest
{
	/** Class:name=value/type of each token, space separated. */
	private static String lex(String name)
	{
		StringBuffer b = new StringBuffer();
		ArrayList tokens = new IUPACLexer().parseName(name);
		for (int i = 0; i < tokens.size(); ++i) {
			Token t = (Token) tokens.get(i);
			// A space goes before every token but the first.
			b.append(i > 0 ? " " : "").append(t.getClass().getSimpleName()).append(':')
				.append(t.getName()).append('=').append(t.getValue()).append('/').append(t.getType());
		}
		return b.toString();
	}

	private static Token token(String name, int i)
	{
		return (Token) new IUPACLexer().parseName(name).get(i);
	}

	@Test
	void chainsAndSuffixes()
	{
		// The name is lowercased before lexing, so "Propan" gives the stem prop; the ending ol
		// carries O. as its value.
		assertEquals("StructureToken:prop=CCC/-1 EndingToken:an=/-1 Separator:-=-/2 LocantList:=2/2 "
			+ "Separator:-=-/2 EndingToken:ol=O./-1", lex("Propan-2-ol"));
		// hex is a Number token with value 6 rather than a stem with a structure.
		assertEquals("Number:hex=6/2 Separator:-=-/2 LocantList:=1/2 Separator:-=-/2 EndingToken:yne=#/-1",
			lex("hex-1-yne"));
		// a multi-word ending, and the longest word is not always the one taken (buta+noic fails)
		assertEquals("StructureToken:but=CCCC/-1 EndingToken:an=/-1 EndingToken:oic acid=&C(=O)O/-1",
			lex("butanoic acid"));
		// The locants come first, then di as Number 2, then the prefix meth with its yl ending,
		// then the parent.
		assertEquals("LocantList:=N,N/2 Separator:-=-/2 Number:di=2/1 StructureToken:meth=C/-1 EndingToken:yl=|/-1 "
			+ "StructureToken:eth=CC/-1 EndingToken:an=/-1 EndingToken:amine=N/-1", lex("N,N-dimethylethanamine"));
		// The second N of the list is an AzaLocant, not a numbered one.
		assertTrue(((LocantList) token("N,N-dimethylethanamine", 0)).getLocant(1) instanceof AzaLocant);
		// tert is a StructureToken whose value is the marker [TERT], not atoms.
		assertEquals("StructureToken:tert=[TERT]/-1 Separator:-=-/2 StructureToken:but=CCCC/-1 EndingToken:yl=|/-1 "
			+ "StructureToken:benzene=c1ccccc1/-1", lex("tert-butylbenzene"));
	}

	@Test
	void ringsAndBracketedNumbering()
	{
		// bi is Number 2, cyclo a SpecialGroup, and the bracket numbering becomes one LocantList.
		assertEquals("Number:bi=2/1 SpecialGroup:cyclo=cyclo/1 LocantList:=[2.2.1]/0 Number:hept=7/2 EndingToken:ane=/-1",
			lex("bicyclo[2.2.1]heptane"));
		// Index 2 of the list, the 1 of [2.2.1], is a RingNumber.
		assertTrue(((LocantList) token("bicyclo[2.2.1]heptane", 2)).getLocant(2) instanceof RingNumber);
		assertEquals("SpecialGroup:spiro=spiro/0 LocantList:=[4.5]/0 Number:dec=10/2 EndingToken:ane=/-1",
			lex("spiro[4.5]decane"));
		// Hantzsch-Widman: hetero stems before the ring ending, the longer oxa/oxo do not fit
		assertEquals("LocantList:=1,3/2 Separator:-=-/2 StructureToken:ox=O/-1 StructureToken:az=N/-1 EndingToken:ole=/-1",
			lex("1,3-oxazole"));
		// olane is taken as a single ending after the stem ox.
		assertEquals("StructureToken:ox=O/-1 EndingToken:olane=/-1", lex("oxolane"));
		// a bracket that holds no ring numbering stays a separator
		assertEquals("Separator:[=[/0 LocantList:=18/2 Separator:]=]/1 StructureToken:annulene=[ANNULENE]/-1",
			lex("[18]annulene"));
	}

	@Test
	void stereoHydrogenAndSalts()
	{
		// a bare descriptor prints without a position
		assertEquals("LocantList:=(E)/2 Separator:-=-/2 StructureToken:but=CCCC/-1 Separator:-=-/2 LocantList:=2/2 "
			+ "Separator:-=-/2 EndingToken:ene==/-1", lex("(E)-but-2-ene"));
		// The first locant of (E) is a StereoNumber holding STEREO_E.
		assertEquals(StereoNumber.STEREO_E, ((StereoNumber) ((LocantList) token("(E)-but-2-ene", 0)).getLocant(0)).getStereoData());
		// The isochromen value carries a label list with 401 and 801 beside the plain numbers, the
		// same form the 4aH test reads back as 401, and the indicated hydrogen count.
		assertEquals("LocantList:=3,4/2 Separator:-=-/2 Number:di=2/1 StructureToken:chloro=Cl/-1 Separator:-=-/2 "
			+ "Hydro:1H=1H/0 Separator:-=-/2 StructureToken:isochromen=c1occc2ccccc12 |$1;2;3;4;401;5;6;7;8;801$|{Hydrogens: 1}/-1 "
			+ "Separator:-=-/2 LocantList:=1/2 Separator:-=-/2 EndingToken:one==O/-1", lex("3,4-dichloro-1H-isochromen-1-one"));
		// 4aH is lower cased by the name standardizer; its locant is 4a
		assertEquals(401, ((Hydro) token("4aH-quinoline", 0)).getLocant().getValue());
		// added hydrogen goes in front of its parent, as indicated hydrogen would
		assertEquals("Hydro:1H=1H/0 Separator:-=-/2 StructureToken:pyridin=n1ccccc1/-1 Separator:-=-/2 LocantList:=2/2 "
			+ "Separator:-=-/2 EndingToken:one==O/-1", lex("pyridin-2(1H)-one"));
		// and so does hydrogen in the middle of a locant list
		assertEquals("Hydro:1H=1H/0 Separator:-=-/2 StructureToken:quinoline=n1cccc2ccccc12 |$1;2;3;4;401;5;6;7;8;801$|/-1 "
			+ "Separator:-=-/2 LocantList:=2,4/2 Separator:-=-/2 Number:di=2/1 EndingToken:one==O/-1",
			lex("quinoline-2(1H),4-dione"));
		// The space between the words is a Separator of type 3, and acetate carries a SpaceAttach
		// of 4.
		assertEquals("StructureToken:sodium=[Na+]/-1 Separator: = /3 StructureToken:acetate=CC(=O)[O-]{SpaceAttach: 4}/-1",
			lex("sodium acetate"));
	}

	@Test
	void locantListsAndStereoNumbers()
	{
		// Adding a locant to an empty list succeeds.
		assertTrue(new LocantList().tryAddLocant(new SimpleLocant(2, 0)));
		// a lambda written with round brackets keeps them in its part
		LocantList list = new LocantList();
		assertTrue(list.tryAddLocants("1$l^(5)", new ArrayList()));
		// The round brackets of the lambda part come out as braces in toString.
		assertEquals("1$l^{5}", list.toString());
		// A StereoNumber prints its locant then its descriptor.
		assertEquals("2S", new StereoNumber(new SimpleLocant(2, 0), StereoNumber.STEREO_S).toString());
		StereoNumber stereo = new StereoNumber("2S");
		// setStereoData changes the descriptor and keeps the locant 2.
		stereo.setStereoData(StereoNumber.STEREO_R);
		assertEquals("2R", stereo.toString());
		// A null locant prints only the descriptor.
		assertEquals("R", new StereoNumber(null, StereoNumber.STEREO_R).toString());
	}

	@Test
	void superscriptsAndLambdaAreNormalised()
	{
		// The Greek lambda and a superscript five outside ring brackets become $l^{5}.
		assertEquals("1$l^{5}-phosphinine", IUPACLexer.normalize("1\u03bb\u2075-phosphinine"));
		// Inside the ring brackets both the superscript eight and ^{5} become the round-bracket
		// form ^(8) and ^(5).
		assertEquals("[4.2.4^(8).2^(5)]", IUPACLexer.normalize("[4.2.4\u2078.2^{5}]"));
	}

	@Test
	void unreadableNameIsALexerError()
	{
		// The error is the LexerException subclass, and its message names the part that could not
		// be read.
		MolNameFormatException e = assertThrows(MolNameFormatException.LexerException.class,
			() -> new IUPACLexer().parseName("2-methylfrobnicane"));
		assertTrue(e.getMessage().contains("frobnicane"), e.getMessage());
	}
}
