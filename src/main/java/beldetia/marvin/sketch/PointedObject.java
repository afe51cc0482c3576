package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;

import java.awt.Graphics2D;

/**
 * The object under the pointer in the sketcher: an atom, a bond, an S-group,
 * an R-group definition or a graphic object.
 */
public interface PointedObject {
  /**
   * The atom, bond, S-group, R-group member list or graphic object.
   */
  Object getContainedObject();

  /**
   * A point that follows the object, e.g. to attach something to it.
   */
  MPoint getContainedObjectMPointerPos();

  /**
   * Paints the highlight of the object with the current color of the
   * graphics.
   */
  void paintMarker(Graphics2D g, MolPainterCommon common,
                   MolPainterTransformations transform, MDocument doc);
}
