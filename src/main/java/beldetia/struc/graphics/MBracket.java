package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MPoint;

/**
 * A pair of brackets around a rectangle: on its left and right sides, or halves on the top and
 * bottom.
 */
public class MBracket extends MRectangle {
    /** Orientation: brackets on the left and right. */
    public static final int LEFT_RIGHT = 5;
    /** Type names, by type code (0 round, 1 square, 2 curly, 3 angle). */
    private static final String[] TYPES = {"round", "square", "curly", "angle"};

    private int type;
    private int orientation = LEFT_RIGHT;

    public MBracket() {
    }

    public MBracket(MPoint p1, MPoint p2) {
        super(p1, p2);
    }

    /**
     * Sets an attribute: "type" (round, square, curly, angle or the code 0-3) or
     * "orientation" (4 top/bottom, 5 left/right).
     */
    public void setAttribute(String name, String value) {
        if (name.equals("type")) {
            int i = java.util.Arrays.asList(TYPES).indexOf(value.toLowerCase());
            type = i >= 0 ? i : Integer.parseInt(value);
        } else if (name.equals("orientation")) {
            orientation = Integer.parseInt(value);
        }
    }

    /**
     * Gets the type: 0 round, 1 square, 2 curly, 3 angle.
     */
    public int getType() {
        return type;
    }

    public int getBracketOrientation() {
        return orientation;
    }

    /**
     * Gets the transformation options: bit 1 is set if the bracket has 3D coordinates.
     */
    public int getTOption() {
        for (int i = 0; i < getPointCount(); ++i) {
            if (getPoint(i).getLocation().z != 0) {
                return 1;
            }
        }
        return 0;
    }

    public int getVisiblePointRefCount() {
        return getPointCount();
    }

    /**
     * Gets the i-th handle point shown for editing: the corners.
     * @param t the view transformation (the corners are the same in every view)
     */
    public MPoint getVisiblePointRef(int i, CTransform3D t) {
        return getPoint(i);
    }

    @Override
    public void copyProperties(MPolyline p) {
        super.copyProperties(p);
        if (p instanceof MBracket) {
            ((MBracket) p).type = type;
            ((MBracket) p).orientation = orientation;
        }
    }
}
