package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;

/**
 * Draws a rectangle (or a bracket pair) by dragging between two opposite
 * corners. Each drawn rectangle is a copy of the template object.
 */
public class RectangleSM extends SketchMode {
  private static final long serialVersionUID = 1L;

  private MRectangle rectangle;
  /** The corner where the drag started, or null. */
  protected MPoint startPoint;
  private boolean cursorMoved;

  public RectangleSM(MRectangle template) {
    rectangle = template;
  }

  public RectangleSM(RectangleSM other) {
    super(other);
    rectangle = (MRectangle) other.rectangle.clone();
  }

  @Override
  public Object clone() {
    return new RectangleSM(this);
  }

  /**
   * The template object.
   */
  public MObject getMObject() {
    return rectangle;
  }

  public void initMObject(MObject mobject) {
    rectangle = (MRectangle) mobject;
  }

  /**
   * The point under the pointer.
   */
  public MPoint getEndPoint() {
    return new MPoint(getEditor().getScreenPointerPos());
  }

  /**
   * Creates the object to add: a copy of the template.
   */
  protected MRectangle newRectangle() {
    return (MRectangle) rectangle.clone();
  }

  @Override
  public int buttonDown(boolean turbo, int modifiers) {
    startPoint = getEndPoint();
    cursorMoved = false;
    return 1;
  }

  /**
   * Adds a new rectangle between the start and the end of the drag, its
   * first corner at the top left.
   *
   * @return 2 if a rectangle was added (the editor records it), else 0
   */
  @Override
  public int buttonUp(int modifiers, boolean historize) {
    int result = 0;
    if (startPoint != null && cursorMoved) {
      DPoint3 a = startPoint.getLocation();
      DPoint3 b = getEndPoint().getLocation();
      MPolyline corners = new MRectangle(
          new MPoint(new DPoint3(Math.min(a.x, b.x), Math.max(a.y, b.y), a.z)),
          new MPoint(new DPoint3(Math.max(a.x, b.x), Math.min(a.y, b.y), b.z)));
      MRectangle r = newRectangle();
      for (int i = 0; i < corners.getPointCount(); i++) {
        if (i < r.getPointCount()) {
          r.getPoint(i).setLocation(corners.getPoint(i).getLocation());
        } else {
          r.addPoint(corners.getPoint(i));
        }
      }
      getEditor().getDocument().addObject(r);
      result = 2;
    }
    startPoint = null;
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
  }

  @Override
  public boolean isTemporaryObjectPaintingNeeded() {
    return startPoint != null && cursorMoved;
  }

  /**
   * Paints the rectangle being drawn.
   */
  @Override
  public void paintTemporaryObject(Graphics2D g) {
    MolPainter painter = getEditor().getPainter();
    MRectangle r = new MRectangle(new MPoint(startPoint.getLocation()), getEndPoint());
    rectangle.copyProperties(r);
    r.paint(g, painter.getTransformMatrix(), 0,
        painter.getCommon().getForeground(), null, null);
  }
}
