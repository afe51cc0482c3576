package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A line that assigns an order number to what it connects (for example the position of a
 * component in a multistep reaction).
 */
public class MAssigner extends MPolyline {
    private int order = -1;

    public MAssigner(MPoint p1, MPoint p2) {
        super(p1, p2);
    }

    /**
     * Gets the order number, -1 if none.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int o) {
        order = o;
    }
}
