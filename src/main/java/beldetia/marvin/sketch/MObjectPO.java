/*
 * Wraps a graphic object, or one point of it, found under the pointer. Its first point stands for
 * the pointer position, and paintMarker fills a dot at the canvas location of each of its points.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * A graphic object (or one point of it) under the pointer; the marker is a
 * dot on each of its points.
 */
public class MObjectPO implements PointedObject {
  private final MObject mobject;

  public MObjectPO(MObject mobject) {
    this.mobject = mobject;
  }

  public MObject getMObject() {
    return mobject;
  }

  public MObject getContainedObject() {
    return mobject;
  }

  public MPoint getContainedObjectMPointerPos() {
    return mobject.getPoint(0);
  }

  public void paintMarker(Graphics2D g, MolPainterCommon common,
                          MolPainterTransformations transform, MDocument doc) {
    // The dot radius is 0.2 times the transformation's scale, so it follows the zoom.
    double r = 0.2 * transform.getTransformScale();
    for (int i = 0; i < mobject.getPointCount(); i++) {
      Point2D q = transform.transform(mobject.getPoint(i).getLocation());
      g.fill(new Ellipse2D.Double(q.getX() - r, q.getY() - r, 2 * r, 2 * r));
    }
  }

  public boolean equals(Object o) {
    // Equality is by object identity, so the editor sees a hover change only when a different
    // object is pointed at.
    return o instanceof MObjectPO && ((MObjectPO) o).mobject == mobject;
  }

  public int hashCode() {
    return mobject.hashCode();
  }
}
