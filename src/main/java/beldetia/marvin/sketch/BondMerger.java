package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;

/**
 * Lays a bond of a fragment onto a bond of the structure: the transformation
 * takes the moving bond's first atom to the target's first atom and its
 * second atom to the target's second atom, in the xy plane.
 */
public class BondMerger {
  private final CTransform3D transform;

  /**
   * @param target the bond of the structure
   * @param moving the bond of the fragment
   * @param rtransform the rotation of the view
   */
  public BondMerger(MolBond target, MolBond moving, CTransform3D rtransform) {
    DPoint3 t1 = target.getAtom1().getLocation();
    DPoint3 t2 = target.getAtom2().getLocation();
    DPoint3 m1 = moving.getAtom1().getLocation();
    DPoint3 m2 = moving.getAtom2().getLocation();
    double angle = Math.atan2(t2.y - t1.y, t2.x - t1.x)
        - Math.atan2(m2.y - m1.y, m2.x - m1.x);
    double ml = m1.distance2D(m2);
    // t = move(t1) * rotate * scale * move(-m1); the rightmost acts first
    transform = new CTransform3D();
    transform.setTranslation(t1.x, t1.y, t1.z);
    CTransform3D t = new CTransform3D();
    t.setRotation(0, 0, 1, angle);
    transform.mul(t);
    t.setScale(ml > 0 ? t1.distance2D(t2) / ml : 1);
    transform.mul(t);
    t.setTranslation(-m1.x, -m1.y, -m1.z);
    transform.mul(t);
  }

  public CTransform3D getTransform() {
    return transform;
  }

  /**
   * Tells whether the two bonds point in opposite directions as seen
   * through the transformation.
   */
  public static boolean areInOppositeDirection(MolBond b1, MolBond b2, CTransform3D t) {
    DPoint3[] d = new DPoint3[2];
    MolBond[] b = {b1, b2};
    for (int i = 0; i < 2; i++) {
      DPoint3 p1 = b[i].getAtom1().getLocation();
      DPoint3 p2 = b[i].getAtom2().getLocation();
      if (t != null) {
        t.transform(p1);
        t.transform(p2);
      }
      d[i] = new DPoint3(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
    }
    return d[0].x * d[1].x + d[0].y * d[1].y + d[0].z * d[1].z < 0;
  }
}
