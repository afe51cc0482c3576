package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * Rectangle: a closed line through four corners.
 */
public class MRectangle extends MPolyline {

    public MRectangle() {
    }

    /**
     * Creates an axis-parallel rectangle from two opposite corners. The corners go round from
     * the first: (x1, y1), (x2, y1), (x2, y2), (x1, y2).
     */
    public MRectangle(MPoint p1, MPoint p2) {
        DPoint3 a = p1.getLocation(), b = p2.getLocation();
        addPoint(p1);
        addPoint(new MPoint(new DPoint3(b.x, a.y, a.z)));
        addPoint(p2);
        addPoint(new MPoint(new DPoint3(a.x, b.y, b.z)));
    }
}
