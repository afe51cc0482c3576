/*
 * Checks that a CompoundContext, even one nested inside another, answers from its parts in order:
 * lookup returns the first match and lookupAll joins every match into one array.
 */
package beldetia.marvin.uif.action.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.marvin.uif.action.Context;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CompoundContextTest
{
	/**
	 * A Context over fixed objects; lookupAll filters them by class into an array of the requested
	 * class, which is what allows the String[] cast below.
	 */
	private static Context of(Object... objects)
	{
		return new Context() {
			public Object lookup(Class c)
			{
				Object[] all = lookupAll(c);
				return all.length == 0 ? null : all[0];
			}

			public Object[] lookupAll(Class c)
			{
				return Arrays.stream(objects).filter(c::isInstance).toArray(n -> (Object[]) Array.newInstance(c, n));
			}
		};
	}

	@Test
	void earlierContextsWinAndAllMatchesAreJoinedInOrder()
	{
		// The parts are searched in the order 1, then "a" and 2, then "b".
		Context compound = new CompoundContext(of(1), new CompoundContext(of("a", 2), of("b")));
		assertEquals(1, compound.lookup(Integer.class));
		assertEquals("a", compound.lookup(String.class));
		assertNull(compound.lookup(Double.class));

		String[] strings = (String[]) compound.lookupAll(String.class);
		assertArrayEquals(new String[] {"a", "b"}, strings);
		assertArrayEquals(new Object[] {1, 2}, compound.lookupAll(Integer.class));
	}
}
