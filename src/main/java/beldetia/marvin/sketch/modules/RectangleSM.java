package beldetia.marvin.sketch.modules;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;

/**
 * Draws a rectangle (or a bracket pair) by dragging between two opposite
 * corners, as {@link LineSM} draws a line. Each drawn rectangle is a copy of
 * the template object, which is the line template.
 */
public class RectangleSM extends LineSM {
  private static final long serialVersionUID = 1L;

  public RectangleSM(MRectangle template) {
    super(0);
    polyline = template;
  }

  public RectangleSM(RectangleSM other) {
    super(other);
  }

  @Override
  public Object clone() {
    return new RectangleSM(this);
  }

  /**
   * The template object.
   */
  public MObject getMObject() {
    return polyline;
  }

  public void initMObject(MObject mobject) {
    polyline = (MRectangle) mobject;
  }

  /**
   * Creates the object to add: a copy of the template.
   */
  protected MRectangle newRectangle() {
    return (MRectangle) polyline.clone();
  }

  /**
   * A rectangle starts anywhere.
   */
  @Override
  protected boolean isValidStartPoint(MPoint p) {
    return true;
  }

  @Override
  public boolean canPointToAtom() {
    return false;
  }

  @Override
  public boolean canPointToMObject() {
    return false;
  }

  @Override
  protected MPolyline newLine(MPoint p1, MPoint p2) {
    return new MRectangle(p1, p2);
  }

  /**
   * A new rectangle between the start and the end of the drag, its first
   * corner at the top left.
   */
  @Override
  protected MPolyline createLine(MPoint p1, MPoint p2) {
    DPoint3 a = p1.getLocation();
    DPoint3 b = p2.getLocation();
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
    return r;
  }
}
