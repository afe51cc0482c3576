package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * The midpoint of two points; it follows them when they move.
 */
public class MMidPoint extends MPoint {
    private final MPoint p1, p2;

    public MMidPoint(MPoint p1, MPoint p2) {
        super(new DPoint3());
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public DPoint3 getLocation() {
        DPoint3 a = p1.getLocation(), b = p2.getLocation();
        return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }
}
