package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilTest
{
	/** A two-letter element that is the last atom ends at its lower-case letter. */
	@Test
	void endOfAtom()
	{
		assertEquals(2, Util.endOfAtom("CCl", 2));
	}
}
