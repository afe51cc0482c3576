/*
 * Drives a MolEditor with synthetic mouse events to check its sketch tools: rectangle, fragment
 * and lasso selection, moving with undo, reaction arrows and their types, atom mapping by
 * dragging, graphic arrows and brackets, template fusion and atom replacement. open() must run
 * first: it sets the document and paints once into a 600 by 400 offscreen image, after which
 * mouse() turns model coordinates into pixels with the painter's transformations. drag() and
 * click() replay the move, press, drag and release order that a real pointer produces.
 */
package beldetia.marvin.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.sketch.modules.BracketSM;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MPolyline;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * The drawing tools driven through the editor by synthetic pointer events.
 */
class MolEditorTest {
  /**
   * Sent with every press, drag and release of drag() and click(), so the left button counts as
   * held.
   */
  private static final int B1 = InputEvent.BUTTON1_MASK;
  private final JPanel source = new JPanel();
  private MolEditor editor;

  private void open(Molecule m) {
    editor = new MolEditor(null, new MolPainter(new MolPainterCommon()));
    editor.setDocument(new MDocument(m));
    // Painting once gives the painter a 600 by 400 screen before mouse() reads its
    // transformations.
    editor.paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).createGraphics(),
        new Dimension(600, 400));
  }

  /** Adds a chain of n carbons from (x, y) to the right. */
  private static MolAtom[] chain(Molecule m, double x, double y, int n) {
    MolAtom[] atoms = new MolAtom[n];
    for (int i = 0; i < n; i++) {
      m.add(atoms[i] = new MolAtom(6));
      // Atoms are 1.5 apart along x; bond i joins atoms i−1 and i.
      atoms[i].setLocation(new DPoint3(x + 1.5 * i, y, 0));
      if (i > 0) {
        m.add(new MolBond(atoms[i - 1], atoms[i]));
      }
    }
    m.setDim(2);
    return atoms;
  }

  private static Molecule ring(double cx, double cy) {
    Molecule m = new Molecule();
    MolAtom[] a = new MolAtom[6];
    for (int i = 0; i < 6; i++) {
      // The vertices are at 30, 90, …, 330 degrees on a radius of 1.54; bond orders alternate 1, 2
      // through i % 2 + 1.
      double t = Math.PI / 6 + i * Math.PI / 3;
      m.add(a[i] = new MolAtom(6));
      a[i].setLocation(new DPoint3(cx + 1.54 * Math.cos(t), cy + 1.54 * Math.sin(t), 0));
    }
    for (int i = 0; i < 6; i++) {
      m.add(new MolBond(a[i], a[(i + 1) % 6], i % 2 + 1));
    }
    m.setDim(2);
    return m;
  }

  private void mouse(int id, double x, double y, int mods, int clicks) {
    // The model point is converted to pixels with the current transform and rounded, since
    // MouseEvent takes integer coordinates.
    Point2D p = editor.getPainter().getTransformations().transform(new DPoint3(x, y, 0));
    MouseEvent e = new MouseEvent(source, id, 0, mods, (int) Math.round(p.getX()),
        (int) Math.round(p.getY()), clicks, false, MouseEvent.BUTTON1);
    // Any id other than moved, pressed or dragged is delivered as a release.
    if (id == MouseEvent.MOUSE_MOVED) {
      editor.mouseMoved(e);
    } else if (id == MouseEvent.MOUSE_PRESSED) {
      editor.mousePressed(e);
    } else if (id == MouseEvent.MOUSE_DRAGGED) {
      editor.mouseDragged(e);
    } else {
      editor.mouseReleased(e);
    }
  }

  private void drag(double x1, double y1, double x2, double y2) {
    // A move to the start comes before the press, followed by one drag event at the midpoint and
    // one at the end.
    mouse(MouseEvent.MOUSE_MOVED, x1, y1, 0, 0);
    mouse(MouseEvent.MOUSE_PRESSED, x1, y1, B1, 1);
    mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, B1, 1);
    mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, B1, 1);
    mouse(MouseEvent.MOUSE_RELEASED, x2, y2, B1, 1);
  }

  private void click(double x, double y, int mods) {
    mouse(MouseEvent.MOUSE_MOVED, x, y, 0, 0);
    // mods is ORed into the button mask, so callers can add modifier keys.
    mouse(MouseEvent.MOUSE_PRESSED, x, y, B1 | mods, 1);
    mouse(MouseEvent.MOUSE_RELEASED, x, y, B1 | mods, 1);
  }

  @Test
  void selectionTools() {
    Molecule m = new Molecule();
    MolAtom[] a = chain(m, 0, 0, 3);
    MolAtom[] b = chain(m, 0, 3, 3);
    open(m);

    editor.setSketchMode(new RectangleSelectSM(editor), true);
    // The rectangle covers the first chain's atoms at x 0 and 1.5 but not the one at 3, so two
    // atoms and their bond are selected.
    drag(-0.5, -0.5, 2, 0.5);
    assertEquals(2, editor.getSelectionMolecule().getAtomCount());
    assertEquals(1, editor.getSelectionMolecule().getBondCount());

    // whole fragments only: a partly covered fragment is dropped, a click takes the fragment
    editor.setSketchMode(new StructureSelectSM(editor), true);
    drag(-0.5, -0.5, 2, 0.5);
    // The same rectangle covers the first chain only partly, so nothing is selected; a click on
    // the middle atom of the second chain then selects all three of its atoms.
    assertTrue(editor.getSelectionMolecule().isEmpty());
    click(b[1].getLocation().x, 3, 0);
    assertEquals(3, editor.getSelectionMolecule().getAtomCount());
    assertTrue(editor.getSelectionMolecule().contains(b[0]));

    // rubber tool: a lasso closed on its first vertex, then a rectangle
    editor.setSketchMode(new RubberSM(editor), true);
    // The clicks trace x −1 to 4 and y −1 to 1 around the first chain, and the fifth click closes
    // the lasso on the first vertex.
    click(-1, -1, 0);
    click(4, -1, 0);
    click(4, 1, 0);
    click(-1, 1, 0);
    click(-1, -1, 0);
    assertEquals(3, editor.getSelectionMolecule().getAtomCount());
    assertTrue(editor.getSelectionMolecule().contains(a[2]));
    // The rectangle from y 2 to 4 encloses only the second chain.
    drag(-1, 2, 4, 4);
    assertEquals(3, editor.getSelectionMolecule().getAtomCount());
    assertTrue(editor.getSelectionMolecule().contains(b[2]));

    // dragging a selected atom moves the selection, with a history entry
    drag(0, 3, 0, 4.5);
    assertEquals(4.5, b[2].getLocation().y, 0.1);
    assertEquals(0, a[2].getLocation().y, 1e-9);
    editor.undo();
    assertEquals(3, editor.getMol().getAtom(5).getLocation().y, 1e-9);
  }

  @Test
  void reactionArrowTypeAndAtomMaps() {
    Molecule m = new Molecule();
    MolAtom[] r = chain(m, 0, 0, 2);
    MolAtom[] p = chain(m, 9, 0, 2);
    open(m);

    editor.setSketchMode(new ArrowSM.RegularReaction(editor), true);
    // The arrow from x 4 to 7 lies between the chain at 0 to 1.5 and the one at 9 to 10.5, so the
    // left chain becomes the only reactant and the right one the only product.
    drag(4, 0, 7, 0);
    RxnMolecule rxn = RxnMolecule.getReaction(editor.getMol());
    assertNotNull(rxn);
    assertEquals(1, rxn.getComponentCount(RxnMolecule.REACTANTS));
    assertEquals(1, rxn.getComponentCount(RxnMolecule.PRODUCTS));
    assertTrue(rxn.getComponent(RxnMolecule.PRODUCTS, 0).contains(p[1]));
    assertEquals(0, rxn.getReactionArrowType());

    // clicking the arrow with another arrow tool changes its type, undoably
    editor.setSketchMode(new ArrowSM.TwoHeadedReaction(editor), true);
    // 5.5 is the arrow's midpoint; the click sets type 1, undo restores 0, and redo brings back 1
    // before mapping starts.
    click(5.5, 0, 0);
    assertEquals(1, RxnMolecule.getReaction(editor.getMol()).getReactionArrowType());
    editor.undo();
    assertEquals(0, RxnMolecule.getReaction(editor.getMol()).getReactionArrowType());
    editor.redo();

    // dragging from atom to atom maps them with the first free map number
    rxn = RxnMolecule.getReaction(editor.getMol());
    MolAtom r0 = rxn.getComponent(RxnMolecule.REACTANTS, 0).getAtom(0);
    MolAtom p0 = rxn.getComponent(RxnMolecule.PRODUCTS, 0).getAtom(0);
    MolAtom r1 = rxn.getComponent(RxnMolecule.REACTANTS, 0).getAtom(1);
    MolAtom p1 = rxn.getComponent(RxnMolecule.PRODUCTS, 0).getAtom(1);
    // Each drag runs from a reactant atom to the product atom at the same offset: the first pair
    // gets map 1 and the second gets 2, so the next free number is 3.
    drag(0, 0, 9, 0);
    drag(1.5, 0, 10.5, 0);
    assertEquals(1, r0.getAtomMap());
    assertEquals(1, p0.getAtomMap());
    assertEquals(2, r1.getAtomMap());
    assertEquals(2, p1.getAtomMap());
    assertEquals(3, editor.findFreeAtomMap());
  }

  @Test
  void rearrangedReactionKeepsItsDimension() throws IOException {
    // A reaction SMILES cleaned to 2D; after restoreNonReactionIfPossible, the product must still
    // report dimension 2.
    Molecule m = MolImporter.importMol("CC>>CCO");
    m.clean(2, null);
    open(m);
    editor.restoreNonReactionIfPossible();
    RxnMolecule rxn = RxnMolecule.getReaction(editor.getMol());
    assertEquals(2, rxn.getComponent(RxnMolecule.PRODUCTS, 0).getDim());
  }

  @Test
  void structureDrawnFromScratchIsTwoDimensional() {
    open(new Molecule());
    // A ring template placed on an empty document must leave a 2D molecule.
    editor.setSketchMode(editor.createSM(ring(0, 0), false, null), true);
    click(0, 0, 0);
    assertEquals(2, editor.getMol().getDim());
  }

  @Test
  void graphicArrowAndBracket() {
    open(new Molecule());
    editor.setSketchMode(new ArrowSM.TwoHeaded(), true);
    drag(0, 0, 3, 0);
    MDocument doc = editor.getDocument();
    assertEquals(1, doc.getObjectCount());
    MPolyline line = (MPolyline) doc.getObject(0);
    assertEquals(MPolyline.ARROW_BACK_FLAG, line.getArrowFlags(MPolyline.TAIL));
    assertEquals(3, line.getPoint(1).getLocation().x, 0.1);

    editor.setSketchMode(new BracketSM("square"), true);
    drag(3, -1, 0, 2);
    MBracket br = (MBracket) editor.getDocument().getObject(1);
    assertEquals(1, br.getType());
    assertEquals(0, br.getPoint(0).getLocation().x, 0.1);
    assertEquals(2, br.getPoint(0).getLocation().y, 0.1);
    editor.undo();
    assertEquals(1, editor.getDocument().getObjectCount());
  }

  @Test
  void templatesAndAtoms() {
    open(ring(0, 0));
    // a symmetric ring released on a bond is fused onto it
    editor.setSketchMode(editor.createSM(ring(0, 0), false, null), true);
    MolBond bond = editor.getMol().getBond(0);
    DPoint3 a1 = bond.getAtom1().getLocation(), a2 = bond.getAtom2().getLocation();
    // Clicking the bond's midpoint fuses the rings on that bond, sharing two atoms and one bond:
    // 6+6−2 = 10 atoms and 6+6−1 = 11 bonds.
    click((a1.x + a2.x) / 2, (a1.y + a2.y) / 2, 0);
    assertEquals(10, editor.getMol().getAtomCount());
    assertEquals(11, editor.getMol().getBondCount());

    // a template put down on empty space is added whole
    click(12, 0, 0);
    assertEquals(16, editor.getMol().getAtomCount());

    // an atom placed on an atom replaces it
    Molecule n = new Molecule();
    // A one-atom nitrogen template; dropped on atom 3 it replaces that atom, so the count stays 16
    // with exactly one N.
    n.add(new MolAtom(7));
    editor.setSketchMode(editor.createSM(n, false, null), true);
    DPoint3 p = editor.getMol().getAtom(3).getLocation();
    click(p.x, p.y, 0);
    assertEquals(16, editor.getMol().getAtomCount());
    int nitrogens = 0;
    for (MolAtom a : editor.getMol().getAtomArray()) {
      nitrogens += a.getAtno() == 7 ? 1 : 0;
    }
    assertEquals(1, nitrogens);

    // moved once off that atom, the next atom is put down where the pointer is
    mouse(MouseEvent.MOUSE_MOVED, 6, 6, 0, 0);
    mouse(MouseEvent.MOUSE_PRESSED, 6, 6, B1, 1);
    mouse(MouseEvent.MOUSE_RELEASED, 6, 6, B1, 1);
    assertEquals(17, editor.getMol().getAtomCount());
  }
}
