package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * Reaction arrow. Types: 0 regular, 1 two-headed, 2 double (two parallel lines), 3 two-headed
 * double.
 */
public class MRArrow extends MPolyline {
    private int type;
    private double[] skip = new double[2];
    private double arcAngle;

    public MRArrow() {
    }

    public MRArrow(MPoint p1, MPoint p2) {
        super(p1, p2);
    }

    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
    }

    /**
     * Gets the gap left free at an end (TAIL or HEAD), in molecule units.
     */
    public double getSkip(int end) {
        return skip[end];
    }

    public void setSkip(int end, double s) {
        skip[end] = s;
    }

    /**
     * Gets the angle (radians) of the arc the arrow is bent into; 0 for straight.
     */
    public double getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(double a) {
        arcAngle = a;
    }

    /**
     * Copies the line properties, and to another reaction arrow also the type, skips and arc.
     */
    @Override
    public void copyProperties(MPolyline p) {
        super.copyProperties(p);
        if (p instanceof MRArrow) {
            MRArrow a = (MRArrow) p;
            a.type = type;
            a.skip = skip.clone();
            a.arcAngle = arcAngle;
        }
    }

    @Override
    public Object clone() {
        MRArrow a = (MRArrow) super.clone();
        a.skip = skip.clone();
        return a;
    }
}
