/*
 * Wraps an S-group as the object under the pointer; its position is built from the group's atoms,
 * and its marker is drawn by RgroupPO.outline.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

/**
 * An S-group under the pointer; its marker outlines the group's atoms.
 */
public class SgroupPO implements PointedObject {
  private final Sgroup sgroup;

  public SgroupPO(Sgroup sgroup) {
    this.sgroup = sgroup;
  }

  public Sgroup getContainedObject() {
    return sgroup;
  }

  public MPoint getContainedObjectMPointerPos() {
    return new MAtomSetPoint(sgroup.getAtomArray());
  }

  public void paintMarker(Graphics2D g, MolPainterCommon common,
                          MolPainterTransformations transform, MDocument doc) {
    RgroupPO.outline(g, transform, sgroup.getAtomArray());
  }

  /**
   * Two wrappers are equal only when they hold the same S-group instance, and hashCode uses that
   * group's hash.
   */
  public boolean equals(Object o) {
    return o instanceof SgroupPO && ((SgroupPO) o).sgroup == sgroup;
  }

  public int hashCode() {
    return sgroup.hashCode();
  }
}
