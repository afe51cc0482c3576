/*
 * Drives a real sketcher window through its Swing components to check palettes, dialogs and menu
 * actions end to end. Before each test a frame is built on the event thread with the pane's menu
 * bar and a five-atom chain. Components are then found by walking the container tree with find and
 * by matching a button's text or tooltip. Dialogs opened from the test thread are found by polling
 * for a showing dialog with the expected title, and every interaction with them is pushed back
 * onto the event thread through onEdt. After each test every window is disposed, so the next
 * test's title lookups see only its own dialogs.
 */
package beldetia.marvin.sketch.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.atom.label.alternate.map.IndexLabelProvider;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The periodic table, the Create Group dialog, the image export options and the View, Structure
 * and Help actions of a sketcher window.
 */
class PalettesAndDialogsTest {
  /**
   * Set afresh before every test by open; panel and editor are then looked up from the pane's
   * component tree.
   */
  private JFrame frame;
  private MSketchPane pane;
  private SketchPanel panel;
  private MolEditor editor;

  @BeforeEach
  void open() throws Exception {
    // Skips rather than fails each test when there is no display, since a JFrame cannot be shown
    // headless.
    assumeFalse(GraphicsEnvironment.isHeadless());
    // invokeAndWait blocks until the frame is shown and setMol has run, so the test thread sees
    // the molecule.
    SwingUtilities.invokeAndWait(() -> {
      pane = new MSketchPane(new UserSettings());
      frame = new JFrame();
      frame.setJMenuBar(pane.getJMenuBar());
      frame.add(pane);
      frame.pack();
      frame.setVisible(true);
      // Five heavy atoms with indices 0 to 4, the O at index 4; the tests select atoms by these
      // indices.
      pane.setMol("CCCCO");
    });
    // Takes the first SketchPanel in depth-first order, which assumes the pane holds at least one.
    panel = find(pane, SketchPanel.class).get(0);
    editor = panel.getEditor();
  }

  @AfterEach
  void close() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // Disposes every window of the JVM, including dialogs left open by a failed test, so
      // waitForWindow in the next test cannot return a stale one.
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  private static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /**
   * Depth-first walk that adds a matching child before descending into it, so a parent comes
   * before its descendants; found is the accumulator and is also returned.
   */
  private static <T extends Component> List<T> find(Container c, Class<T> cls, List<T> found) {
    for (Component child : c.getComponents()) {
      if (cls.isInstance(child)) {
        found.add(cls.cast(child));
      }
      // Every Swing component is a Container, so the walk also reaches the children of buttons and
      // nested panels.
      if (child instanceof Container) {
        find((Container) child, cls, found);
      }
    }
    return found;
  }

  private static <T extends Component> List<T> find(Container c, Class<T> cls) {
    return find(c, cls, new ArrayList<T>());
  }

  /**
   * Polls up to 200 times at 50 ms, about ten seconds, for a showing dialog with exactly this
   * title.
   */
  private static Window waitForWindow(String title) throws Exception {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        // Only java.awt.Dialog titles are compared; for a frame t stays null, title.equals(null)
        // is false, and frames are never matched.
        String t = w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
        if (w.isShowing() && title.equals(t)) {
          return w;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no window " + title);
  }

  /**
   * Returns the first button in find's order whose text or tooltip equals the string, so buttons
   * that show only an icon are found by their tooltip.
   */
  private static AbstractButton button(Container c, String text) {
    for (AbstractButton b : find(c, AbstractButton.class)) {
      if (text.equals(b.getText()) || text.equals(b.getToolTipText())) {
        return b;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /** A mouse click on a palette button: it toggles, then its listeners hear the release. */
  private static void click(AbstractButton b) throws Exception {
    onEdt(() -> {
      // Toggles before dispatching because a bare release event does not change the selection;
      // listeners that read isSelected then see the new state.
      b.setSelected(!b.isSelected());
      // Only MOUSE_RELEASED is sent, with button 1 and a click count of 1; no press precedes it.
      b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    });
  }

  /**
   * Adds each atom index to the editor's selection on the event thread; any earlier selection is
   * not cleared here.
   */
  private void select(int... atoms) throws Exception {
    onEdt(() -> {
      for (int i : atoms) {
        editor.selectAtom(editor.getMol().getAtom(i));
      }
    });
  }

  /**
   * Opens Create Group, chooses the type (its index in the list), the text and the repeat
   * pattern, and presses OK if it is enabled, else Cancel.
   * @return whether OK was enabled
   */
  private boolean createGroup(int type, String text, int pattern) throws Exception {
    // Queued with invokeLater so this thread goes on at once and polls for the dialog by its
    // title.
    SwingUtilities.invokeLater(panel::showGroupCreationDialog);
    Window d = waitForWindow("Create Group");
    // In the dialog's component order, the first combo box is the group type and the second the
    // repeat pattern.
    List<JComboBox> combos = find(d, JComboBox.class);
    JTextField field = find(d, JTextField.class).get(0);
    // A one-element array lets the lambda that runs on the event thread hand the OK state back to
    // this thread.
    boolean[] ok = new boolean[1];
    onEdt(() -> {
      combos.get(0).setSelectedIndex(type);
      if (text != null) {
        field.setText(text);
        // setText fires no key events, so keyReleased is called on each listener to make the
        // dialog re-check the text as if a key had been typed.
        for (KeyListener l : field.getKeyListeners()) {
          l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
        }
      }
      combos.get(1).setSelectedIndex(pattern);
      // OK is read only after the type, text and pattern are set; a disabled OK leads to Cancel,
      // so the dialog closes either way.
      ok[0] = button(d, "OK").isEnabled();
      ((JButton) button(d, ok[0] ? "OK" : "Cancel")).doClick();
    });
    return ok[0];
  }

  @Test
  void createGroupMakesSgroupsOfTheSelection() throws Exception {
    // The molecule as it is before the R-group step; after that step the editor's molecule is
    // fetched again as an RgMolecule.
    Molecule mol = editor.getMol();
    select(3, 4);
    // Type index 17 with text CH2OH groups atoms 3 and 4, the last C and the O; the group ends up
    // contracted and the selection empty.
    assertTrue(createGroup(17, "CH2OH", 0));
    Sgroup sup = mol.getSgroup(0);
    assertEquals("CH2OH", sup.getSubscript());
    assertFalse(sup.isExpanded());
    assertEquals(0, editor.getSelectionMolecule().getAtomCount());

    select(1, 2);
    // With the text 2n OK stays disabled, Cancel is pressed and the Sgroup count stays at 1.
    assertFalse(createGroup(16, "2n", 0));
    assertEquals(1, mol.getSgroupCount());
    // Selected again before the next try; pattern index 2 yields the connectivity hhn checked
    // below.
    select(1, 2);
    assertTrue(createGroup(16, "n", 2));
    RepeatingUnitSgroup sru = (RepeatingUnitSgroup) mol.getSgroup(1);
    assertEquals("n", sru.getSubscript());
    assertEquals("hhn", sru.getConnectivity());
    assertEquals(2, sru.getAtomArray().length);

    // a copolymer takes no text: the label is its kind, not the SRU's "n" left in the field
    select(1, 2);
    // A null text skips setText and the key events, so the field keeps whatever was typed last.
    assertTrue(createGroup(2, null, 0));
    assertEquals("co", mol.getSgroup(2).getSubscript());
    assertEquals("COP", mol.getSgroup(2).getType());
    // Pattern index 0 gives htn, where index 2 gave hhn above.
    assertEquals("htn", ((RepeatingUnitSgroup) mol.getSgroup(2)).getConnectivity());

    // the first atom becomes a member of R-group 2, attached where its bond was cut
    MolAtom a0 = mol.getAtom(0);
    select(0);
    assertTrue(createGroup(15, "R2", 0));
    // The editor's molecule becomes an RgMolecule, so it is read again rather than through mol.
    RgMolecule rg = (RgMolecule) editor.getMol();
    assertEquals(2, rg.getRgroupId(0));
    assertEquals(a0, rg.getRgroupMembers(0)[0].getAtom(0));
    assertEquals(1, a0.getAttach());
    // The root keeps 4 of the 5 atoms, since atom 0 moved into the member.
    assertEquals(4, rg.getAtomCount());
  }

  @Test
  void periodicTableBuildsAtomListsAndQueries() throws Exception {
    // Showing the extra palette opens the Periodic System window, which the test finds by its
    // title.
    onEdt(() -> panel.setMoreVisible(true));
    Window w = waitForWindow("Periodic System");
    // the hourglass shown while the palette's module loaded is gone
    assertEquals(Cursor.getDefaultCursor(), panel.getCursor());
    // In atom list mode each element clicked is added; the list holds atomic numbers in ascending
    // order, [6, 7], although N was clicked first.
    click(button(w, "Atom list"));
    click(button(w, "N"));
    click(button(w, "C"));
    // Read from the sketch mode's molecule, the structure about to be placed, not from the
    // editor's document.
    MolAtom a = editor.getSketchMode().getMol().getAtom(0);
    assertEquals(MolAtom.LIST, a.getAtno());
    assertEquals("[6, 7]", Arrays.toString(a.getList()));
    // a list of one element places that element
    click(button(w, "N"));
    assertEquals(6, editor.getSketchMode().getMol().getAtom(0).getAtno());

    // Found by its tooltip; it switches the value field to SMARTS input.
    click(button(w, "Converts the Value to SMARTS query"));
    JTextField value = find(w, JTextField.class).get(0);
    onEdt(() -> {
      // postActionEvent fires the field's action listeners as Enter would; [#7;H2] gives atomic
      // number 7 and a query string that keeps H2.
      value.setText("[#7;H2]");
      value.postActionEvent();
    });
    a = editor.getSketchMode().getMol().getAtom(0);
    assertEquals(7, a.getAtno());
    assertTrue(a.getQuerystr().contains("H2"));

    // choosing a drawing tool releases the palette; Esc hides it
    onEdt(() -> panel.getToolActions()[0].actionPerformed(new ActionEvent(this, 0, "")));
    assertFalse(button(w, "Converts the Value to SMARTS query").isSelected());
    onEdt(() -> {
      // Escape is handed straight to the field's key listeners as a released key.
      KeyEvent esc = new KeyEvent(value, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
      for (KeyListener l : value.getKeyListeners()) {
        l.keyReleased(esc);
      }
    });
    // An empty task queued behind any work the Escape handler posted with invokeLater, so the
    // checks below see its effect.
    onEdt(() -> { });
    assertFalse(panel.isMoreVisible());
    // The palette action's toggle state follows the hidden window.
    assertFalse(((ToggleButtonAction) panel.getPaletteActions()[0]).isSelected());
  }

  @Test
  void imageExportOptionsScaleTheImage(@TempDir Path dir) throws Exception {
    // The file lies under JUnit's temporary directory, which is removed after the test.
    File f = dir.resolve("m.png").toFile();
    // save runs on another thread so this one can find and fill in the options dialog while save
    // is in progress; checked exceptions are rethrown unchecked so the future completes
    // exceptionally.
    CompletableFuture<Boolean> saved = CompletableFuture.supplyAsync(() -> {
      try {
        return new SaveImageTool(panel).save(editor.getMol(), editor.getPainter(), f, "png");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    Window d = waitForWindow("Image Export Options");
    // By component order: 0 is the relative scale, 1 the value read as abs0, 2 the width and 3 the
    // height.
    List<JTextField> t = find(d, JTextField.class);
    int w0 = Integer.parseInt(t.get(2).getText());
    int h0 = Integer.parseInt(t.get(3).getText());
    double abs0 = Double.parseDouble(t.get(1).getText());
    onEdt(() -> {
      // setText does not trigger focusLost, so it is fired by hand; the dialog then recomputes the
      // others, e.g. 300 x 200 becomes 600 x 400 at scale 2.0.
      t.get(2).setText(String.valueOf(2 * w0));
      for (FocusListener l : t.get(2).getFocusListeners()) {
        l.focusLost(new FocusEvent(t.get(2), FocusEvent.FOCUS_LOST));
      }
    });
    assertEquals("2.0", t.get(0).getText());
    assertEquals(2 * abs0, Double.parseDouble(t.get(1).getText()), 1e-9);
    assertEquals(String.valueOf(2 * h0), t.get(3).getText());
    onEdt(() -> ((JButton) button(d, "OK")).doClick());
    // get blocks until save returns; the PNG it wrote must have the doubled size.
    assertTrue(saved.get());
    BufferedImage img = ImageIO.read(f);
    assertEquals(2 * w0, img.getWidth());
    assertEquals(2 * h0, img.getHeight());
  }

  /**
   * Searches only the direct items of each top-level menu by action command, skipping the null
   * entries JMenu.getItem returns for separators.
   */
  private JMenuItem menuItem(String cmd) {
    for (int i = 0; i < pane.getJMenuBar().getMenuCount(); i++) {
      JMenu m = pane.getJMenuBar().getMenu(i);
      for (int j = 0; j < m.getItemCount(); j++) {
        if (m.getItem(j) != null && cmd.equals(m.getItem(j).getActionCommand())) {
          return m.getItem(j);
        }
      }
    }
    throw new AssertionError("no menu item " + cmd);
  }

  /** The help pages load in the background. */
  private static void waitForPage(JEditorPane p, String page) throws Exception {
    // Polls up to 100 times at 50 ms, about five seconds; String.valueOf turns a null page into
    // "null", so the loop keeps waiting instead of throwing.
    for (int i = 0; i < 100 && !String.valueOf(p.getPage()).endsWith(page); i++) {
      Thread.sleep(50);
    }
    assertTrue(String.valueOf(p.getPage()).endsWith(page));
  }

  @Test
  void viewStructureAndHelpActions() throws Exception {
    // The shared painter settings that the menu actions change, read straight from the panel's
    // field.
    MolPainterCommon common = panel.painterCommon;
    Molecule mol = editor.getMol();
    // The first toggle gives numbering type 1, where atom index 1 is labelled "2", one more than
    // its index.
    onEdt(() -> menuItem("atomNumbersVisible").doClick());
    assertEquals(1, common.getAtomNumberingType());
    assertEquals("2", new IndexLabelProvider(mol, mol.getAtom(1), common).getLabel());
    // After grinv the same toggle gives numbering type 2.
    onEdt(() -> menuItem("grinv").doClick());
    onEdt(() -> menuItem("atomNumbersVisible").doClick());
    assertEquals(2, common.getAtomNumberingType());
    // graph invariants: the atoms of C-C(C)-C that are alike get the same number
    Molecule iso = beldetia.formats.MolImporter.importMol("CC(C)C");
    // Cleared so the labels for iso are computed afresh rather than reused from earlier calls.
    IndexLabelProvider.clearCache();
    // Atoms 0 and 3 are end carbons and must share a label, while atom 1 is the centre and must
    // get another.
    assertEquals(new IndexLabelProvider(iso, iso.getAtom(0), common).getLabel(),
        new IndexLabelProvider(iso, iso.getAtom(3), common).getLabel());
    assertFalse(new IndexLabelProvider(iso, iso.getAtom(0), common).getLabel().equals(
        new IndexLabelProvider(iso, iso.getAtom(1), common).getLabel()));

    onEdt(() -> menuItem("explicitH").doClick());
    assertTrue(common.isExplicitH());

    // clean3dSelConf makes the molecule 3D as an undoable step, so undo brings the dimension back
    // to 2.
    onEdt(() -> menuItem("clean3dSelConf").doClick());
    assertEquals(3, editor.getMol().getDim());
    assertTrue(editor.canUndo());
    onEdt(() -> menuItem("undo").doClick());
    assertEquals(2, editor.getMol().getDim());

    onEdt(() -> menuItem("help").doClick());
    // The page loads in the background; licenses then loads into the same pane.
    Window help = waitForWindow("Help");
    JEditorPane page = find(help, JEditorPane.class).get(0);
    waitForPage(page, "help/index.html");
    onEdt(() -> menuItem("licenses").doClick());
    waitForPage(page, "help/licenses.html");
    onEdt(() -> menuItem("aboutJVM").doClick());
    Window jvm = waitForWindow("About JVM");
    // The text area lists properties as lines such as java.version = followed by its value.
    assertTrue(find(jvm, javax.swing.JTextArea.class).get(0).getText().contains("java.version = "));
  }
}
