/*
 * Runs the version entry point with standard output captured, and checks each single-fact option
 * against the others and against the full report.
 */
package beldetia.marvin.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionInfoTest
{
	private static String run(String... args)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			VersionInfo.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString().trim();
	}

	@Test
	void eachOptionPrintsItsFactOtherwiseTheFullReport()
	{
		assertEquals("5.1.0", run("-version"));
		String id = run("-id");
		assertTrue(id.matches("5\\.1\\.0\\.\\d{14}"), id);
		// The regex splits the id's 14 trailing digits into year, month, day, hour, minute and
		// second, so -datetime must print the id's timestamp in that layout.
		assertEquals(id.replaceAll(".*(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)", "$1-$2-$3 $4:$5:$6"), run("-datetime"));
		assertEquals(run("-datetime").substring(0, 10), run("-date"));
		assertEquals(id, run("-rev"));

		// An unknown first option yields the full report, the same as no option, so the -version
		// after it is ignored.
		String report = run("-unknown", "-version");
		assertEquals(report, run());
		assertTrue(report.startsWith("Marvin version:     5.1.0\nInternal version:   " + id + "\n"), report);
		assertTrue(report.contains("Java version:       " + System.getProperty("java.version")), report);
	}
}
