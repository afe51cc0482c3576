package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Joins a fragment to a structure. Fragment atoms that lie within the merge
 * distance of a structure atom become that atom; the others are copied into
 * the structure, and so are the fragment's bonds.
 */
public class MolJoin {
  /** Join flag: merge the atoms that coincide. */
  public static final int MERGE = 1;
  /** Join flag: drop the explicit hydrogens that a merge puts on a heavy atom. */
  public static final int AUTO_H = 2;
  /** Join flag: keep the structure's bond where a fragment bond lands on it. */
  public static final int KEEP_BONDS = 4;

  private final Molecule target;
  private final double mergedst;
  private final CTransform3D rtransform;

  /**
   * @param target the structure that receives the fragment
   * @param frag the fragment (its atoms are compared with the target's)
   * @param stickdst distance under which a dragged atom snaps to an atom
   * @param mergedst distance under which two atoms are merged
   * @param rtransform rotation of the view, or null
   */
  public MolJoin(Molecule target, MoleculeGraph frag, double stickdst, double mergedst,
                 Object unused, CTransform3D rtransform) {
    this.target = target;
    this.mergedst = mergedst;
    this.rtransform = rtransform;
  }

  /**
   * Finds the structure atom each fragment atom merges with.
   */
  Map<MolAtom, MolAtom> findMerges(MoleculeGraph frag) {
    Map<MolAtom, MolAtom> merges = new IdentityHashMap<MolAtom, MolAtom>();
    MolAtom[] atoms = target.getAtomArray();
    for (int i = 0; i < frag.getAtomCount(); i++) {
      MolAtom fa = frag.getAtom(i);
      DPoint3 p = location(fa, rtransform);
      MolAtom ta = findNearAtom(atoms, p.x, p.y, mergedst, false, rtransform);
      if (ta != null && ta != fa) {
        merges.put(fa, ta);
      }
    }
    return merges;
  }

  /**
   * Copies the fragment into the structure.
   *
   * @param flags {@link #MERGE}, {@link #AUTO_H}, {@link #KEEP_BONDS}
   */
  public void join(MoleculeGraph frag, int flags) {
    if (target.getDim() == 0) { // an empty structure takes the editor's plane
      target.setDim(2);
    }
    Map<MolAtom, MolAtom> merges = (flags & MERGE) != 0 ?
        findMerges(frag) : new IdentityHashMap<MolAtom, MolAtom>();
    Map<MolAtom, MolAtom> copies = new IdentityHashMap<MolAtom, MolAtom>();
    for (int i = 0; i < frag.getAtomCount(); i++) {
      MolAtom fa = frag.getAtom(i);
      MolAtom ta = merges.get(fa);
      if (ta == null) {
        ta = (MolAtom) fa.clone();
        target.add(ta);
      }
      copies.put(fa, ta);
    }
    for (int i = 0; i < frag.getBondCount(); i++) {
      MolBond b = frag.getBond(i);
      MolAtom a1 = copies.get(b.getAtom1());
      MolAtom a2 = copies.get(b.getAtom2());
      MolBond old = a1.getEdgeTo(a2);
      if (a1 == a2 || (old != null && (flags & KEEP_BONDS) != 0)) {
        continue;
      }
      if (old != null) {
        old.setFlags(b.getFlags(), ~0);
      } else {
        target.add(new MolBond(a1, a2, b.getFlags()));
      }
    }
    if ((flags & AUTO_H) != 0) {
      removeCollidingHydrogens(copies.values());
    }
  }

  /**
   * Removes the explicit hydrogens that ended up on a heavy atom.
   */
  private void removeCollidingHydrogens(Iterable<MolAtom> joined) {
    for (MolAtom a : joined) {
      if (a.getAtno() == 1 && a.getParent() == target) {
        DPoint3 p = a.getLocation();
        for (MolAtom b : target.getAtomArray()) {
          if (b != a && b.getAtno() != 1 && p.distance2D(b.getLocation()) < mergedst) {
            target.removeNode(a);
            break;
          }
        }
      }
    }
    for (MolAtom b : target.getAtomArray()) {
      if (b.getAtno() == 1 && b.getBondCount() == 1) {
        DPoint3 p = b.getLocation();
        for (MolAtom a : joined) {
          if (a != b && a.getAtno() != 1 && a.getParent() == target
              && p.distance2D(a.getLocation()) < mergedst) {
            target.removeNode(b);
            break;
          }
        }
      }
    }
  }

  /**
   * Circles the structure atoms that the fragment's atoms would merge with.
   *
   * @param r circle radius in molecule units
   */
  public void hilitJoins(MolPainter painter, MoleculeGraph mol, MoleculeGraph frag,
                         double r, Graphics2D g) {
    CTransform3D t = painter.getTransformMatrix();
    double rs = r * t.getScale();
    Color c = g.getColor();
    g.setColor(Color.green.darker());
    for (MolAtom a : findMerges(frag).values()) {
      DPoint3 p = location(a, t);
      g.draw(new Ellipse2D.Double(p.x - rs, p.y - rs, 2 * rs, 2 * rs));
    }
    g.setColor(c);
  }

  private static DPoint3 location(MolAtom a, CTransform3D t) {
    DPoint3 p = a.getLocation();
    if (t != null) {
      t.transform(p);
    }
    return p;
  }

  /**
   * Finds the atom nearest to (x, y) within the distance, as seen through
   * the transformation.
   *
   * @param noH skip hydrogens
   */
  public static MolAtom findNearAtom(MolAtom[] atoms, double x, double y, double dist,
                                     boolean noH, CTransform3D t) {
    MolAtom found = null;
    for (MolAtom a : atoms) {
      if (noH && a.getAtno() == 1) {
        continue;
      }
      DPoint3 p = location(a, t);
      double d = Math.hypot(p.x - x, p.y - y);
      if (d <= dist) {
        dist = d;
        found = a;
      }
    }
    return found;
  }

  /**
   * Finds the bond nearest to (x, y) within the distance, as seen through
   * the transformation.
   */
  public static MolBond findNearBond(MolBond[] bonds, double x, double y, double dist,
                                     CTransform3D t) {
    MolBond found = null;
    for (MolBond b : bonds) {
      DPoint3 p1 = location(b.getAtom1(), t);
      DPoint3 p2 = location(b.getAtom2(), t);
      double d = java.awt.geom.Line2D.ptSegDist(p1.x, p1.y, p2.x, p2.y, x, y);
      if (d <= dist) {
        dist = d;
        found = b;
      }
    }
    return found;
  }
}
