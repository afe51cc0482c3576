/*
 * Starts the applet as a browser host would, through a stub that serves parameters from a map and
 * uses the temporary directory as code base, then calls the methods a page's script would call. A
 * display is required, and each test first writes ethanol.smi, holding CCO, into that directory so
 * references to it resolve.
 */
package beldetia.marvin.space.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.examples.MSpaceAppletExample;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The applet as its host starts it and a web page's script drives it, on the 3D viewer stand-in.
 */
class MSpaceAppletTest
{
	@TempDir
	Path dir;

	@BeforeEach
	void needsDisplay() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "an applet needs a display (xvfb-run)");
		Files.writeString(dir.resolve("ethanol.smi"), "CCO\n");
	}

	private MSpaceApplet start(String... params) throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		// Each "name=value" is split at its first '='; the value may hold more '=' signs, and an
		// entry without '=' makes substring throw.
		for (String p : params)
			map.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		MSpaceApplet applet = new MSpaceApplet();
		// The stub supplies the parameters and the code base that init reads.
		applet.setStub(new MSpaceAppletExample.Stub(map, dir.toUri().toURL()));
		applet.init();
		return applet;
	}

	@Test
	void initFillsTheGridFromItsParameters() throws Exception
	{
		// "/ethanol.smi" is no local file: it is found under the code base
		MSpaceApplet applet = start("rowCount=1", "columnCount=3", "molecule=/ethanol.smi", "menubar=true");
		// One molecule is loaded although the grid has three columns.
		assertEquals(1, applet.molecules.size());
		assertNotNull(applet.getJMenuBar());

		// A row count that is not a number leaves no MSpaceEasy after init.
		assertNull(start("rowCount=two").getMSpaceEasy());
	}

	@Test
	void scriptMethodsLoadResolvedFilesAndChangeTheScene() throws Exception
	{
		MSpaceApplet applet = start();
		File ethanol = dir.resolve("ethanol.smi").toFile();
		// A file URI, a plain path and a code-base-relative name all load the same file, three
		// molecules in all.
		applet.addMolecule(ethanol.toURI().toString());
		applet.addMolecules(ethanol.getPath() + "|ethanol.smi", "|");
		assertEquals(3, applet.molecules.size());
		// A new molecule string replaces the three with one.
		applet.setMoleculeString("CCCC");
		assertEquals(1, applet.molecules.size());
		assertNotNull(applet.createSlabComponent("plane", 255, 0, 0));
		// A null coordinate array yields null rather than a component.
		assertNull(applet.createSlabComponent((float[]) null));
	}
}
