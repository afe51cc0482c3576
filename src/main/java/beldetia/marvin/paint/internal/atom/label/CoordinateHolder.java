/*
 * A mutable screen x, y pair; toDPoint3 copies it into a new point with z set to 0.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.DPoint3;

/**
 * A screen position.
 */
public class CoordinateHolder {
    public double x;
    public double y;

    public CoordinateHolder(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public DPoint3 toDPoint3() {
        return new DPoint3(x, y, 0);
    }
}
