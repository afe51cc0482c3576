/*
 * Runs the name-import command-line programs in the test JVM and checks what they print.
 * @BeforeEach swaps System.out and System.err for byte buffers and @AfterEach puts the saved
 * streams back, so the order of the two matters. Input files are made in a JUnit temporary folder.
 */
package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line programs of the name import, run on input made here. */
class NameCommandsTest
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private PrintStream stdout, stderr;

	@TempDir
	File dir;

	@BeforeEach
	void capture()
	{
		stdout = System.out;
		stderr = System.err;
		// Autoflush is on so that everything printed reaches the buffers before they are read.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@AfterEach
	void restore()
	{
		System.setOut(stdout);
		System.setErr(stderr);
	}

	@Test
	void debuggerPrintsTokensTreeAndStructure()
	{
		// With no arguments the debugger works on a name of its own, which contains an isochromen
		// ring and 1H indicated hydrogen.
		NameImportDebugger.main(new String[0]);
		String s = out.toString();
		assertTrue(s.contains("isochromen\tStructureToken"), s);
		assertTrue(s.contains("Hydrogens:  1H"), s);
		assertTrue(s.contains("Cl"), s);
	}

	@Test
	void traditionalDictionaryPrintsHitsOnly()
	{
		// Of the two names only acetone is in the dictionary, so it is the only line printed.
		TraditionalDictionary.main(new String[] {"acetone", "ethane"});
		assertEquals("acetone: CC(C)=O", out.toString().trim());
	}

	@Test
	void converterKeepsNamesThatDoNotImportSystematically() throws Exception
	{
		// The SDF dictionary is read from the test resources next to this class.
		File sdf = new File(getClass().getResource("dict.sdf").toURI());
		File smi = new File(dir, "out.smi");
		DictionaryConverter.main(new String[] {sdf.getPath(), smi.getPath()});
		List lines = Files.readAllLines(smi.toPath());
		// Two names stay in the output file; propan-2-one is reported on stdout instead, as it
		// imports systematically.
		assertEquals(2, lines.size());
		assertTrue(((String) lines.get(0)).endsWith("\tacetone"), lines.toString());
		assertTrue(((String) lines.get(1)).endsWith("\tbenzol"), lines.toString());
		assertTrue(out.toString().contains("Can import systematically: propan-2-one"));
	}

	@Test
	void extractorReportsTheLicenceRefusalForEachCandidate() throws Exception
	{
		File text = new File(dir, "text.txt");
		Files.write(text.toPath(), "Dissolve acetone.".getBytes());
		// The extractor prints nothing to stdout and writes the licence refusal to stderr.
		Extractor.main(new String[] {text.getPath()});
		assertEquals("", out.toString());
		assertTrue(err.toString().contains("No licence key given for IUPAC Naming Plugin"), err.toString());
	}
}
