package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;

import java.awt.Graphics2D;

/**
 * Draws a line by dragging from its start to its end. The line is a copy of
 * the template {@link #polyline}, which holds the drawing properties.
 */
public class LineSM extends SketchMode {
  private static final long serialVersionUID = 1L;

  /** The template of the lines drawn. */
  protected MPolyline polyline = new MPolyline();
  /** Where the line being drawn starts, or null. */
  protected MPoint startPoint;
  /** True once the pointer was dragged in this gesture. */
  protected boolean cursorMoved;
  /** The graphic object dragged in this gesture, or null. */
  protected MObject draggedObject;

  /**
   * @param type the line kind as a number; see {@link #LineSM(int)}
   */
  public LineSM(String type) {
    this(Integer.parseInt(type.trim()));
  }

  /**
   * @param type the line kind; 0 is a straight line, the only kind drawn
   */
  public LineSM(int type) {
  }

  public LineSM(LineSM other) {
    super(other);
    polyline = (MPolyline) other.polyline.clone();
  }

  @Override
  public Object clone() {
    return new LineSM(this);
  }

  public MPolyline getPolyline() {
    return polyline;
  }

  public MPoint getStartPoint() {
    return startPoint;
  }

  /**
   * The point under the pointer.
   */
  public MPoint getEndPoint() {
    return new MPoint(getEditor().getScreenPointerPos());
  }

  /**
   * Gives a new line the properties of the template.
   */
  protected void initLine(MPolyline line) {
    polyline.copyProperties(line);
  }

  /**
   * A line starts on empty space.
   */
  protected boolean isValidStartPoint(MPoint p) {
    return getEditor().getPointedObject() == null;
  }

  protected boolean isValidEndPoint(MPoint p) {
    return true;
  }

  /**
   * Creates the line to add to the document, or null to add nothing.
   */
  protected MPolyline createLine(MPoint p1, MPoint p2) {
    MPolyline line = newLine(p1, p2);
    initLine(line);
    return line;
  }

  /**
   * A new line between the points, without the template's properties.
   */
  protected MPolyline newLine(MPoint p1, MPoint p2) {
    return new MPolyline(p1, p2);
  }

  @Override
  public boolean canPointToAtom() {
    return true;
  }

  @Override
  public boolean canPointToMObject() {
    return true;
  }

  @Override
  public int buttonDown(boolean turbo, int modifiers) {
    cursorMoved = false;
    draggedObject = null;
    MPoint p = getEndPoint();
    startPoint = isValidStartPoint(p) ? p : null;
    return startPoint != null ? 1 : 0;
  }

  /**
   * Finishes the line and adds it to the document (the reaction arrow
   * belongs to its reaction instead). A dragged graphic object is recorded
   * in the history.
   *
   * @return 2 if a line was finished (the editor records it), else 0
   */
  @Override
  public int buttonUp(int modifiers, boolean historize) {
    MolEditor editor = getEditor();
    int result = 0;
    if (startPoint != null && cursorMoved) {
      MPoint end = getEndPoint();
      if (isValidEndPoint(end)) {
        MPolyline line = createLine(startPoint, end);
        RxnMolecule rxn = RxnMolecule.getReaction(editor.getMol());
        if (line != null && (rxn == null || line != rxn.getItsArrow())) {
          editor.getDocument().addObject(line);
        }
        result = 2;
      }
    } else if (historize && draggedObject != null && cursorMoved) {
      editor.historize();
    }
    startPoint = null;
    draggedObject = null;
    cursorMoved = false;
    return result;
  }

  @Override
  public boolean pointerDrag(int modifiers) {
    cursorMoved = true;
    return startPoint != null;
  }

  @Override
  public void reset() {
    startPoint = null;
    draggedObject = null;
    cursorMoved = false;
  }

  @Override
  public boolean isTemporaryObjectPaintingNeeded() {
    return startPoint != null && cursorMoved;
  }

  /**
   * Paints the line being drawn.
   */
  @Override
  public void paintTemporaryObject(Graphics2D g) {
    MolPainter painter = getEditor().getPainter();
    MPolyline line = newLine(new MPoint(startPoint.getLocation()), getEndPoint());
    initLine(line);
    line.paint(g, painter.getTransformMatrix(), 0,
        painter.getCommon().getForeground(), null, null);
  }
}
