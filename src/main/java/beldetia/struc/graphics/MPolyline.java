package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.util.ArrayList;

/**
 * A line through points, with optional arrow heads at its two ends.
 */
public class MPolyline extends MObject {
    /** Arrow end at the first point. */
    public static final int TAIL = 0;
    /** Arrow end at the last point. */
    public static final int HEAD = 1;
    /** Arrow flag: the head points backwards. */
    public static final int ARROW_BACK_FLAG = 1;

    ArrayList<MPoint> points = new ArrayList<MPoint>();
    private double[] arrowWidth = new double[2];
    private double[] arrowLength = new double[2];
    private int[] arrowFlags = new int[2];
    private double thickness = 0.06;

    public MPolyline() {
    }

    public MPolyline(MPoint p1, MPoint p2) {
        points.add(p1);
        points.add(p2);
    }

    public void addPoint(MPoint p) {
        points.add(p);
    }

    public MPoint[] getPoints() {
        return points.toArray(new MPoint[points.size()]);
    }

    @Override
    public int getPointCount() {
        return points.size();
    }

    @Override
    public MPoint getPoint(int i) {
        return points.get(i);
    }

    /**
     * Sets the arrow head width at an end; 0 means no head.
     */
    public void setArrowWidth(int end, double w) {
        arrowWidth[end] = w;
    }

    public double getArrowWidth(int end) {
        return arrowWidth[end];
    }

    public void setArrowLength(int end, double l) {
        arrowLength[end] = l;
    }

    public double getArrowLength(int end) {
        return arrowLength[end];
    }

    public void setArrowFlags(int end, int f) {
        arrowFlags[end] = f;
    }

    public int getArrowFlags(int end) {
        return arrowFlags[end];
    }

    /**
     * Line thickness in molecule units.
     */
    public double getThickness() {
        return thickness;
    }

    public void setThickness(double t) {
        thickness = t;
    }

    /**
     * Copies the drawing properties of this line (color, thickness, arrow heads) to another.
     */
    public void copyProperties(MPolyline p) {
        p.setLineColor(getLineColor());
        p.thickness = thickness;
        p.arrowWidth = arrowWidth.clone();
        p.arrowLength = arrowLength.clone();
        p.arrowFlags = arrowFlags.clone();
    }

    /**
     * Sets the z coordinate of all points to 0.
     */
    public void transformTo2D() {
        for (MPoint p : points) {
            DPoint3 loc = p.getLocation();
            loc.z = 0;
            p.setLocation(loc);
        }
    }

    /**
     * Deep copy: the points are copied too.
     */
    @Override
    public Object clone() {
        MPolyline c = (MPolyline) super.clone();
        c.points = new ArrayList<MPoint>();
        for (MPoint p : points) {
            c.points.add((MPoint) p.clone());
        }
        copyProperties(c);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
