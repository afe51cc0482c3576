package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Selection by a rectangle or by a polygon (lasso). The shapes are in the
 * editor's pointer coordinates. A rectangle is dragged from one corner to the
 * other. A polygon takes a vertex at each click, follows the pointer with its
 * last vertex, and is closed by a click on its first vertex. Atoms inside the
 * shape are selected, with the bonds and graphic objects that lie wholly
 * inside.
 */
public class SelectUtil implements Cloneable, Serializable {
  private static final long serialVersionUID = 1L;

  /** The selecting rectangle, or null. */
  public Rectangle2D.Double selRect;
  /** The vertices of the selecting polygon, the last one at the pointer; or null. */
  public ArrayList<DPoint3> selPoly;
  /** A click without dragging begins a polygon instead of an empty rectangle. */
  boolean lasso;

  private transient MolEditor editor;
  private DPoint3 anchor;

  public SelectUtil(MolEditor editor) {
    this.editor = editor;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object clone() {
    try {
      SelectUtil su = (SelectUtil) super.clone();
      su.selRect = selRect != null ? (Rectangle2D.Double) selRect.clone() : null;
      su.selPoly = selPoly != null ? (ArrayList<DPoint3>) selPoly.clone() : null;
      return su;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public void beginRectangleSelection() {
    anchor = editor.getScreenPointerPos();
    selRect = new Rectangle2D.Double(anchor.x, anchor.y, 0, 0);
    selPoly = null;
  }

  /**
   * Follows the pointer with the shape and selects what it holds.
   *
   * @return true if the canvas needs repainting
   */
  public boolean doS() {
    DPoint3 p = editor.getScreenPointerPos();
    if (selRect != null) {
      selRect.setFrameFromDiagonal(anchor.x, anchor.y, p.x, p.y);
      select(selRect);
    } else if (selPoly != null) {
      selPoly.set(selPoly.size() - 1, p);
      select(polygon());
    } else {
      return false;
    }
    return true;
  }

  /**
   * Ends a rectangle, or takes a polygon vertex at the pointer; a vertex on
   * the first one closes the polygon.
   */
  public void endS() {
    DPoint3 p = editor.getScreenPointerPos();
    if (selRect != null) {
      if (lasso && selRect.width == 0 && selRect.height == 0) {
        selPoly = new ArrayList<DPoint3>();
        selPoly.add(anchor);
        selPoly.add(p);
      } else {
        doS();
      }
      selRect = null;
    } else if (selPoly != null) {
      if (p.distance2D(selPoly.get(0)) <= editor.getStickdst()) {
        selPoly.remove(selPoly.size() - 1);
        if (selPoly.size() >= 3) {
          select(polygon());
        }
        selPoly = null;
      } else {
        selPoly.add(p);
      }
    }
  }

  public void reset() {
    selRect = null;
    selPoly = null;
  }

  private Path2D polygon() {
    Path2D.Double path = new Path2D.Double();
    path.moveTo(selPoly.get(0).x, selPoly.get(0).y);
    for (int i = 1; i < selPoly.size(); i++) {
      path.lineTo(selPoly.get(i).x, selPoly.get(i).y);
    }
    path.closePath();
    return path;
  }

  /**
   * Adds what the shape holds to the selection.
   */
  private void select(Shape s) {
    MoleculeGraph g = editor.getMol().getGraphUnion();
    for (int i = 0; i < g.getAtomCount(); i++) {
      MolAtom a = g.getAtom(i);
      if (contains(s, a.getLocation())) {
        editor.selectAtom(a);
      }
    }
    for (int i = 0; i < g.getBondCount(); i++) {
      MolBond b = g.getBond(i);
      if (contains(s, b.getAtom1().getLocation()) && contains(s, b.getAtom2().getLocation())) {
        editor.getSelectionMolecule().add(b);
      }
    }
    MDocument doc = editor.getDocument();
    for (int i = 0; i < doc.getObjectCount(); i++) {
      MObject o = doc.getObject(i);
      boolean inside = o.getPointCount() > 0;
      for (int j = 0; j < o.getPointCount(); j++) {
        inside &= contains(s, o.getPoint(j).getLocation());
      }
      if (inside) {
        o.setSelected(true);
      }
    }
  }

  private boolean contains(Shape s, DPoint3 p) {
    editor.getPainter().getRTransformRef().transform(p);
    return s.contains(p.x, p.y);
  }

  /**
   * Paints the selecting shape.
   */
  public void paintTemps1(Graphics2D g) {
    if (selRect == null && selPoly == null) {
      return;
    }
    java.awt.geom.AffineTransform at = editor.getScreenTransform();
    Shape s = at.createTransformedShape(selRect != null ? selRect : polygon());
    Stroke stroke = g.getStroke();
    Color c = g.getColor();
    g.setColor(Color.gray);
    g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
        new float[] {4, 4}, 0));
    g.draw(s);
    g.setStroke(stroke);
    g.setColor(c);
  }

  /**
   * Before the structure is painted, selects what the shape holds, so that
   * the selection shown follows the shape.
   */
  public void prepareMolPaint() {
    if (selRect != null) {
      select(selRect);
    } else if (selPoly != null) {
      select(polygon());
    }
  }
}
