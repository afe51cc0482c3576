package beldetia.marvin.space.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.examples.MSpaceAppletExample;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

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
		for (String p : params)
			map.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		MSpaceApplet applet = new MSpaceApplet();
		applet.setStub(new MSpaceAppletExample.Stub(map, dir.toUri().toURL()));
		applet.init();
		return applet;
	}

	@Test
	void initFillsTheGridFromItsParameters() throws Exception
	{
		// "/ethanol.smi" is no local file: it is found under the code base
		MSpaceApplet applet = start("rowCount=1", "columnCount=3", "molecule=/ethanol.smi",
				"cell0=CCCC", "cell2=C", "menubar=true");
		String scene = applet.getMSpaceEasy().toString();
		assertTrue(scene.contains("Cell 0: C2H6O, 3 atoms\n"), scene);
		assertTrue(scene.contains("Cell 1: C4H10, 4 atoms\n"), scene);
		// cell1 is missing, so cell2 is not read
		assertTrue(scene.contains("Cell 2: empty\n"), scene);
		assertTrue(scene.contains("resetAll"), scene);
		assertEquals(1, applet.molecules.size());
		assertNotNull(applet.getJMenuBar());

		assertNull(start("rowCount=two").getMSpaceEasy());
	}

	@Test
	void scriptMethodsLoadResolvedFilesAndChangeTheScene() throws Exception
	{
		MSpaceApplet applet = start();
		File ethanol = dir.resolve("ethanol.smi").toFile();
		applet.addMolecule(ethanol.toURI().toString());
		applet.addMolecules(ethanol.getPath() + "|ethanol.smi", "|");
		assertEquals(3, applet.molecules.size());
		applet.setMoleculeString("CCCC");
		assertEquals(1, applet.molecules.size());
		assertTrue(applet.getMSpaceEasy().toString().contains("Cell 0: C4H10, 4 atoms\n"));

		Files.writeString(dir.resolve("grid.txt"), "comment\ncomment\n1 0 0 0\n2 1 0 0\n1 0 1 0\n2 0 0 1\n"
				+ "8 8.0 0 0 0\n0.1 0.4 0.6 0.9\n");
		applet.mapPropertyFile("grid.txt", 0.3f, 0.7f, 0.5f);
		applet.readPropertyFile("grid.txt", 0.5f);
		assertNotNull(applet.createSlabComponent("plane", 255, 0, 0));
		assertNull(applet.createSlabComponent((float[]) null));
		String scene = applet.getMSpaceEasy().toString();
		assertTrue(scene.contains("Surface.Resolution = 0.5"), scene);
		assertTrue(scene.contains("Connolly surface of 4 atoms, resolution 0.5, mapped "
				+ dir.toUri().toURL() + "grid.txt [0.3, 0.7]: 2 of 4"), scene);
		assertTrue(scene.contains("Isosurface 0.5 of " + dir.toUri().toURL() + "grid.txt: 2 of 4 grid points inside"), scene);
		assertTrue(scene.contains("plane, 0x0 values, colour 255,0,0"), scene);
		assertTrue(scene.contains("Last error: Error creating slab component"), scene);

		// setPDB replaces the whole scene
		applet.setPDB("HETATM    1  C1  ETH A   1       0.000   0.000   0.000  1.00  0.00           C\n"
				+ "HETATM    2  O1  ETH A   1       1.430   0.000   0.000  1.00  0.00           O\nEND\n");
		scene = applet.getMSpaceEasy().toString();
		assertTrue(scene.contains(", 2 atoms\nComponents:\nProperties:"), scene);
	}

	@Test
	void logParameterIsReplayedInPlaceOfReset() throws Exception
	{
		Files.writeString(dir.resolve("events.log"),
				"setProperty\tSurface.IsoValue\t0.5\naddMoleculeToEmptyCell\tCCO\n");
		MSpaceApplet applet = start("log=events.log");
		SwingUtilities.invokeAndWait(() -> { });
		String scene = applet.getMSpaceEasy().toString();
		assertTrue(scene.contains("Surface.IsoValue = 0.5"), scene);
		assertTrue(scene.contains("Cell 0: C2H6O, 3 atoms\n"), scene);
		assertFalse(scene.contains("resetAll"), scene);
	}

	@Test
	void closingTheWebStartWindowDisposesIt() throws Exception
	{
		MSpaceJWS window = new MSpaceJWS(new String[] {"CCO"});
		window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
		assertFalse(window.isDisplayable());
	}
}
