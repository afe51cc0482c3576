package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * A drawing tool of the sketcher. {@link MolEditor} drives the current mode
 * with the pointer protocol: {@link #buttonDown(boolean, int)},
 * {@link #pointerMove(int)}, {@link #pointerDrag(int)} (or
 * {@link #pointerCopyDrag(int)} while Ctrl is held),
 * {@link #buttonUp(int, boolean)} and {@link #modkeyChange(int)}, then paints
 * with {@link #prepareMolPaint()}, {@link #paintTemps1(Graphics2D)} and
 * {@link #paintTemporaryObject(Graphics2D)}.
 */
public abstract class SketchMode implements Cloneable, Serializable {
  private static final long serialVersionUID = 1L;

  private transient MolEditor editor;

  public SketchMode() {
  }

  public SketchMode(MolEditor editor) {
    this.editor = editor;
  }

  // copy constructor
  public SketchMode(SketchMode sm) {
    this.editor = sm.editor;
  }

  public MolEditor getEditor() {
    return editor;
  }

  public void initSketchMode(MolEditor editor) {
    this.editor = editor;
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  /**
   * The structure this mode places, or null.
   */
  public Molecule getMol() {
    return null;
  }

  public void setMol(Molecule mol) {
  }

  /**
   * Moves the placed structure so that its location lands on the point.
   */
  public void moveTo(DPoint3 p) {
    Molecule mol = getMol();
    if (mol != null) {
      mol.moveTo(p);
    }
  }

  /**
   * Tells whether two modes are the same tool with the same object.
   */
  public boolean containedObjectEquals(SketchMode sm) {
    return sm != null && sm.getClass() == getClass();
  }

  /**
   * True when the mode's structure follows the pointer.
   */
  public boolean isFloatingObjectPainted() {
    return getMol() != null;
  }

  public boolean canPointToAtom() {
    return false;
  }

  public boolean canPointToBond() {
    return false;
  }

  public boolean canPointToSgroup() {
    return false;
  }

  public boolean canPointToMObject() {
    return false;
  }

  /**
   * Highlights the atoms that a join would merge.
   */
  public void hilitJoins(MolJoin mjoin, MolPainter painter, MoleculeGraph target,
                         MoleculeGraph frag, double radius, Graphics2D g) {
  }

  /**
   * @return 0 nothing happened, 1 handled, 2 the structure changed
   */
  public int buttonDown(boolean turbo, int modifiers) {
    return 0;
  }

  /**
   * @return 0 nothing happened, 1 handled, 2 the structure changed
   */
  public int buttonUp(int modifiers, boolean historize) {
    return 0;
  }

  /**
   * @return true if the canvas needs repainting
   */
  public boolean pointerMove(int modifiers) {
    return false;
  }

  public boolean pointerDrag(int modifiers) {
    return false;
  }

  public boolean pointerCopyDrag(int modifiers) {
    return pointerDrag(modifiers);
  }

  /**
   * Called when a modifier key is pressed or released.
   *
   * @return nonzero if the mode changed something
   */
  public int modkeyChange(int modifiers) {
    return 0;
  }

  public boolean isRubber() {
    return false;
  }

  /**
   * Forgets the gesture in progress.
   */
  public void reset() {
  }

  public void prepareMolPaint() {
  }

  public void paintTemps1(Graphics2D g) {
  }

  public boolean isTemporaryObjectPaintingNeeded() {
    return false;
  }

  public void paintTemporaryObject(Graphics2D g) {
  }
}
