/*
 * Drives the program through main() with its output captured, and through Sketch instances whose
 * private createImageTempFile and saveBeanState are reached by reflection. The window tests need a
 * display and are skipped when headless. The serialization test saves a window, builds a new one
 * from the file, paints its editor, drags the mouse over it and saves again.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MarvinSketch program: its options, the OLE image output and the saved window state.
 */
class SketchTest {

  /**
   * Swaps System.out and System.err for buffers while main runs and restores them in finally, even
   * if main throws. It returns {stdout, stderr}.
   */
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
    // Warnings go to stderr and the usage text to stdout, so each is checked in its own buffer.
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
      // A freshly set molecule counts as unmodified.
      assertFalse(sketch.sketchPane.isLoadedMolModified());
      assertTrue(sketch.sketchPane.getMol("mrv").contains("<cml"));
      Method m = Sketch.class.getDeclaredMethod("createImageTempFile");
      m.setAccessible(true);
      File f = (File) m.invoke(sketch);
      byte[] emf = Files.readAllBytes(f.toPath());
      f.delete();
      assertTrue(f.getName().endsWith(".emf"));
      // Bytes 40..43 of an EMF header hold the " EMF" signature. They are decoded as ISO-8859-1,
      // so each byte maps to one char.
      assertEquals(" EMF", new String(emf, 40, 4, "ISO-8859-1"));
    } finally {
      sketch.dispose();
    }
  }

  /**
   * A window saved as --serialize does and read back as --deserialize does draws, selects and
   * saves again.
   */
  @Test
  void serializedPaneDrawsSelectsAndSavesAgain(@TempDir File dir) throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    File f = new File(dir, "sketch.ser");
    Sketch sketch = new Sketch(null, new UserSettings(), false);
    sketch.sketchPane.setMol("CCO");
    // the save prompt, as close() finds it: a dialog of the frame, its option pane still in it
    JDialog prompt = new JOptionPane("?").createDialog(sketch, "MarvinSketch");
    // as close() does before saving
    sketch.sketchPane.removeActionListener(sketch);
    sketch.sketchPane.removePropertyChangeListener(sketch);
    Method save = Sketch.class.getDeclaredMethod("saveBeanState", String.class);
    save.setAccessible(true);
    // saveBeanState reports success as true.
    assertTrue((Boolean) save.invoke(sketch, f.getPath()));
    sketch.dispose();
    // A non-null first argument makes the new Sketch restore its state from this file.
    Sketch read = new Sketch(f.getPath(), new UserSettings(), false);
    try {
      // The SketchPanel is the first child of the restored sketchPane.
      SketchPanel panel = (SketchPanel) read.sketchPane.getComponent(0);
      MolEditor editor = panel.getEditor();
      // Paints once into an offscreen 600x400 image, the same area the drag below spans, from
      // (1,1) to (599,399).
      editor.paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).createGraphics(),
          new Dimension(600, 400));
      // a drag over the whole canvas with the rubber tool selects the ethanol
      Component canvas = ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.CENTER);
      // Press, two drags and release with button 1, dispatched directly on the canvas.
      int[][] steps = {{MouseEvent.MOUSE_PRESSED, 1, 1}, {MouseEvent.MOUSE_DRAGGED, 300, 200},
          {MouseEvent.MOUSE_DRAGGED, 599, 399}, {MouseEvent.MOUSE_RELEASED, 599, 399}};
      for (int[] s : steps) {
        canvas.dispatchEvent(new MouseEvent(canvas, s[0], 0, InputEvent.BUTTON1_DOWN_MASK, s[1],
            s[2], 1, false, MouseEvent.BUTTON1));
      }
      // Ethanol's three heavy atoms all end up selected.
      assertEquals(3, editor.getSelectionMolecule().getAtomCount());
      // The listeners are removed again before the second save, as before the first.
      read.sketchPane.removeActionListener(read);
      read.sketchPane.removePropertyChangeListener(read);
      assertTrue((Boolean) save.invoke(read, f.getPath()));
    } finally {
      read.dispose();
      // The prompt made at the start is disposed last, after the restored window.
      prompt.dispose();
    }
  }
}
