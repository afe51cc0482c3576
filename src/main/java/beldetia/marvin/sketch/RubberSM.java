/*
 * Rubber-band selection mode that keeps one SelectUtil and forwards mouse and paint events to it.
 * A press is handed by name to a routine the editor calls, drags grow a rectangle and plain moves
 * grow a polygon, and a release ends whichever shape is open and tells the editor the selection is
 * done. The utility is built with the editor, built later by initSketchMode for instances made
 * without one, cloned by the copy constructor and written after a version byte when serialized.
 */
package beldetia.marvin.sketch;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A {@link SketchMode} to rectangularly/polyline select objects.
 */
public class RubberSM extends SketchMode {
  private static final long serialVersionUID = -7010050364100540729L;
  /**
   * The event and paint methods below dereference this, so an editor must be set before they run.
   */
  private SelectUtil selectUtil;

  /**
   * Creates a sketch mode without an editor; see
   * {@link #initSketchMode(MolEditor)}.
   */
  public RubberSM() {
  }
  
  public RubberSM(MolEditor editor) {
    super(editor);
    
    selectUtil = new SelectUtil(editor);
  }
  
  // copy constructor
  public RubberSM(RubberSM rubberSM) {
    super(rubberSM);
    
    // Cloning keeps the copy from sharing selection state with the original; a null utility stays
    // null.
    selectUtil = rubberSM.selectUtil != null ? (SelectUtil) rubberSM.selectUtil.clone() : null;
  }

  @Override
  public void initSketchMode(MolEditor editor){
    super.initSketchMode(editor);
    // A null editor leaves no utility, the same state as after the no-argument constructor.
    this.selectUtil = editor != null ? new SelectUtil(editor) : null;
  }
  
  @Override
  public boolean isRubber() {
    return true;
  }

  @Override
  public boolean containedObjectEquals(SketchMode sketchMode) {
    return sketchMode != null && sketchMode instanceof RubberSM;
  }
  
  @Override
  public Object clone() {
    return new RubberSM(this);
  }

  @Override
  public boolean canPointToAtom() {
    return true;
  }

  @Override
  public boolean canPointToBond() {
    return true;
  }
  
  @Override
  public boolean canPointToSgroup() {
    return true;
  }

  @Override
  public boolean canPointToMObject() {
    return true;
  }

  /**
   * Called when the mouse is pressed while in the rubber mode. Delegates to
   * <tt>RubberUtil.buttonDown</tt> through the editor with the select utility,
   * the <tt>turbo</tt> flag and the modifiers.
   */
  public int buttonDown(boolean turbo, int modifiers) {
    MolEditor editor = getEditor();
    // Argument order is fixed: the select utility, the turbo flag, then the modifiers boxed as an
    // Integer.
    Object[] args = new Object[3];
    args[0] = selectUtil;
    args[1] = Boolean.valueOf(turbo);
    args[2] = new Integer(modifiers);
    return editor.callInteger("RubberUtil.buttonDown", args);
  }

  public int buttonUp(int modifiers, boolean historize) {
    MolEditor editor = getEditor();
    // Only an open polygon or rectangle is finished; a click with neither just clears the dragged
    // flag and returns 0.
    if (selectUtil.selPoly != null ||
        selectUtil.selRect != null) {
      selectUtil.endS();
      editor.edit0(MolEditor.SELECTION_DONE);
    }
    
    editor.setDragged(false);
    return 0;
  }

  @Override
  public boolean pointerMove(int modifiers) {
    MolEditor editor = getEditor();
    
    boolean retval = false;
    // Polygon selection tracks plain moves; an existing selection is dropped first so the shape
    // replaces it, and either step asks for a repaint.
    if (selectUtil.selPoly != null) {
      if (!editor.getSelectionMolecule().isEmpty()) {
        editor.edit0(MolEditor.UNSELECT_ALL);
        retval = true;
      }
      retval |= selectUtil.doS();
    }
    
    return retval;
  }

  @Override
  public boolean pointerDrag(int modifiers) {
    MolEditor editor = getEditor();
    boolean retval = false;
    // The rectangle grows only while no fragment is being carried.
    if (editor.getCurfrag().isEmpty() &&
        selectUtil.selRect != null) {
      if (!editor.getSelectionMolecule().isEmpty()) {
        editor.edit0(MolEditor.UNSELECT_ALL);
        retval = true;
      }
      retval |= selectUtil.doS();
    }
    
    return retval;
  }

  @Override
  public boolean pointerCopyDrag(int modifiers) {
    return true;
  }
  
  @Override
  public void reset() {
    selectUtil.reset();
  }

  /**
   * Paints selection utility stuff like selected molecules and selection
   * polygons. Delegates to {@link SelectUtil#paintTemps1(Graphics2D)}.
   */
  public void paintTemps1(Graphics2D g) {
    selectUtil.paintTemps1(g);
  }

  /**
   * Delegates to {@link SelectUtil#prepareMolPaint()}.
   */
  @Override
  public void prepareMolPaint() {
    selectUtil.prepareMolPaint();
  }

  /**
   * Returns the {@link SelectUtil} instance. 
   */
  public SelectUtil getSelectUtil() {
    return selectUtil;
  }
  
  /**
   * A version byte of 0 is written ahead of the utility.
   */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    // version:
    oos.writeByte(0);
    
    oos.writeObject(selectUtil);
  }

  private void readObject(ObjectInputStream ois)
   throws ClassNotFoundException, IOException {
    // version:
    byte version = ois.readByte();
    // Only values above 0 are refused, so 0 and negative bytes are read as this format.
    if (version > 0) { 
      throw new IOException(
          "Cannot deserialize sketcher object with future version (" +
          version + ")");
    }
    
    selectUtil = (SelectUtil) ois.readObject();
  }
}
