/*
 * Wraps the member molecules of an R-group definition as the object under the pointer. It hands
 * the list back, gives a pointer position built from the atoms of every member, and paints a
 * rounded frame around each member in turn. The static outline helper does the drawing and is also
 * used by SgroupPO.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The members of an R-group definition under the pointer; the marker
 * outlines each member.
 */
public class RgroupPO implements PointedObject {
  private final List<Molecule> members;

  public RgroupPO(List<Molecule> members) {
    this.members = members;
  }

  public List<Molecule> getContainedObject() {
    return members;
  }

  public MPoint getContainedObjectMPointerPos() {
    // Gathers the atoms of all members into one set; a member without atoms adds nothing.
    List<MolAtom> atoms = new ArrayList<MolAtom>();
    for (Molecule m : members) {
      for (int i = 0; i < m.getAtomCount(); i++) {
        atoms.add(m.getAtom(i));
      }
    }
    return new MAtomSetPoint(atoms.toArray(new MolAtom[atoms.size()]));
  }

  public void paintMarker(Graphics2D g, MolPainterCommon common,
                          MolPainterTransformations transform, MDocument doc) {
    for (Molecule m : members) {
      outline(g, transform, m.getAtomArray());
    }
  }

  /**
   * Draws a rounded frame around the atoms.
   */
  static void outline(Graphics2D g, MolPainterTransformations transform, MolAtom[] atoms) {
    // Returning here keeps r non-null below.
    if (atoms.length == 0) {
      return;
    }
    Rectangle2D r = null;
    for (MolAtom a : atoms) {
      // Atoms are mapped to screen space before the bounding box grows to hold them.
      Point2D p = transform.transform(a.getLocation());
      if (r == null) {
        r = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
      } else {
        r.add(p);
      }
    }
    // Margin, stroke width and corner arc scale with the transform; at scale 20 the margin is 8,
    // the stroke 2 and the arc 16.
    double m = 0.4 * transform.getTransformScale();
    // The caller's stroke is saved and put back afterwards.
    Stroke s = g.getStroke();
    g.setStroke(new BasicStroke((float) (0.1 * transform.getTransformScale())));
    g.draw(new RoundRectangle2D.Double(r.getX() - m, r.getY() - m,
        r.getWidth() + 2 * m, r.getHeight() + 2 * m, 2 * m, 2 * m));
    g.setStroke(s);
  }
}
