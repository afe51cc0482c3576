package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.common.UserSettings;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The MarvinSketch program: its options and the OLE image output.
 */
class SketchTest {

  private static String[] run(String... args) {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
    System.setOut(new PrintStream(o, true));
    System.setErr(new PrintStream(e, true));
    try {
      Sketch.main(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return new String[] {o.toString(), e.toString()};
  }

  @Test
  void helpAndUnknownOptions() {
    String[] r = run("--help");
    assertTrue(r[0].startsWith("MarvinSketch 5.1.0"));
    assertTrue(r[0].contains("--deserialize"));

    // bundled short options: other letters warn, h prints the help and stops
    r = run("--bogus", "-qh", "ignored.mol");
    assertTrue(r[1].contains("WARNING: Unknown option --bogus"));
    assertTrue(r[1].contains("WARNING: Unknown option -q"));
    assertTrue(r[0].contains("Usage: msketch"));
  }

  @Test
  void oleImageAndData() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    Sketch sketch = new Sketch(null, new UserSettings(), false);
    try {
      sketch.sketchPane.setMol("CCO");
      assertFalse(sketch.sketchPane.isLoadedMolModified());
      assertTrue(sketch.sketchPane.getMol("mrv").contains("<cml"));
      Method m = Sketch.class.getDeclaredMethod("createImageTempFile");
      m.setAccessible(true);
      File f = (File) m.invoke(sketch);
      byte[] emf = Files.readAllBytes(f.toPath());
      f.delete();
      assertTrue(f.getName().endsWith(".emf"));
      assertEquals(" EMF", new String(emf, 40, 4, "ISO-8859-1"));
    } finally {
      sketch.dispose();
    }
  }
}
