/*
 * Wraps a bond found under the pointer so the editor can hold and compare it. getContainedObject
 * hands on the bond, the pointer position is a point built from both of its atoms, and paintMarker
 * strokes a wide, round-capped line between the atoms' canvas locations.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A bond under the pointer; its marker is a wide line along the bond.
 */
public class BondPO implements PointedObject {
  private final MolBond bond;

  public BondPO(MolBond bond) {
    this.bond = bond;
  }

  public MolBond getBond() {
    return bond;
  }

  public MolBond getContainedObject() {
    return bond;
  }

  public MPoint getContainedObjectMPointerPos() {
    return new MAtomSetPoint(new MolAtom[] {bond.getAtom1(), bond.getAtom2()});
  }

  public void paintMarker(Graphics2D g, MolPainterCommon common,
                          MolPainterTransformations transform, MDocument doc) {
    Point2D p1 = transform.transform(bond.getAtom1().getLocation());
    Point2D p2 = transform.transform(bond.getAtom2().getLocation());
    Stroke s = g.getStroke();
    // The width is 0.4 times the transformation's scale, so the marker keeps its size relative to
    // the drawing at any zoom.
    g.setStroke(new BasicStroke((float) (0.4 * transform.getTransformScale()),
        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    g.draw(new Line2D.Double(p1, p2));
    g.setStroke(s);
  }

  /**
   * Two markers are equal only when they wrap the same bond object; MolEditor.setPointedObject
   * uses this to notice a change of hover.
   */
  public boolean equals(Object o) {
    return o instanceof BondPO && ((BondPO) o).bond == bond;
  }

  public int hashCode() {
    return bond.hashCode();
  }
}
