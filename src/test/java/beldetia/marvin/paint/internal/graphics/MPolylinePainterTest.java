/*
 * Checks the pixel geometry MPolylinePainter computes for arrows: head and tail points of straight
 * and arc arrows, the shortening of the line by a head, moving an end inwards, and the four-point
 * outline that LinePainter builds. Results are written into caller-supplied arrays indexed by
 * MPolyline.HEAD and TAIL. These arrays are fields shared by every call, so each assertion reads
 * what the latest call left there.
 */
package beldetia.marvin.paint.internal.graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import org.junit.jupiter.api.Test;

class MPolylinePainterTest {

    private final MPolylinePainter painter = new MPolylinePainter();
    /**
     * Per end, q1 receives the base point of the head and q2 its tip.
     */
    private final DPoint3[] q1 = new DPoint3[2];
    private final DPoint3[] q2 = new DPoint3[2];
    /**
     * arw receives each end's head length in pixels, and ct its width: at scale 20, length 0.5
     * gives 10 and width 0.3 gives 6, while an end without a head gets 0.
     */
    private final double[] arw = new double[2];
    /**
     * Receives the arc's angle after shortening by the heads.
     */
    private final double[] angle = new double[1];
    private final double[] ct = new double[2];

    static MRArrow arrow(int type) {
        // A 10-unit arrow whose head is 0.5 long and 0.3 wide; type 0 gets only a head, while type
        // 1, the two-headed reaction arrow, also gets a tail.
        MRArrow a = new MRArrow(new MPoint(new DPoint3()), new MPoint(new DPoint3(10, 0, 0)));
        a.setType(type);
        a.setArrowLength(MPolyline.HEAD, 0.5);
        a.setArrowWidth(MPolyline.HEAD, 0.3);
        return a;
    }

    static void assertPoint(double x, double y, DPoint3 p) {
        assertArrayEquals(new double[] {x, y}, new double[] {p.x, p.y}, 1e-9);
    }

    @Test
    void headsOfStraightArrows() {
        DPoint3 p1 = new DPoint3(0, 0, 0);
        DPoint3 p2 = new DPoint3(100, 0, 0);
        // The line returned ends at the head's base (90, 0), not at its tip (100, 0).
        DPoint3[] ends = painter.calcArrowHeads(arrow(0), p1, p2, 20, 0, q1, q2, arw, angle, ct);
        assertEquals(10, arw[MPolyline.HEAD], 1e-9);
        assertEquals(6, ct[MPolyline.HEAD], 1e-9);
        assertEquals(0, arw[MPolyline.TAIL], 1e-9);
        assertPoint(100, 0, q2[MPolyline.HEAD]);
        assertPoint(90, 0, q1[MPolyline.HEAD]);
        assertPoint(0, 0, ends[0]);
        assertPoint(90, 0, ends[1]);

        // a two-headed reaction arrow gets the mirror image of the head at its tail
        ends = painter.calcArrowHeads(arrow(1), p1, p2, 20, 0, q1, q2, arw, angle, ct);
        assertPoint(0, 0, q2[MPolyline.TAIL]);
        assertPoint(10, 0, q1[MPolyline.TAIL]);
        assertPoint(10, 0, ends[0]);

        // skipping moves the end and its head inwards
        DPoint3 front = q2[MPolyline.HEAD];
        DPoint3 back = q1[MPolyline.HEAD];
        // Shifting by 5 moves the line end from 90 to 85 and the tip from 100 to 95; for a
        // straight line the returned value is 0, while for an arc it is the angle change.
        double d = painter.shiftEndPoint(arrow(0), 5, p1, p2, ends[0], ends[1], MPolyline.HEAD, front, back, 1);
        assertEquals(0, d, 1e-9);
        assertPoint(85, 0, ends[1]);
        assertPoint(95, 0, front);

        // outline: tip, wing, notch a fifth of the length in, other wing; the back flag turns it
        double[] xs = new double[4];
        double[] ys = new double[4];
        // The tip is at 100 and the wings at 90, at ±3, half the width 6; the notch is at 92,
        // which is 100 − 10 + 10/5.
        LinePainter.calculateArrowHead(new DPoint3(90, 0, 0), new DPoint3(100, 0, 0), 6, xs, ys, 0);
        assertArrayEquals(new double[] {100, 90, 92, 90}, xs, 1e-9);
        assertArrayEquals(new double[] {0, 3, 0, -3}, ys, 1e-9);
        LinePainter.calculateArrowHead(new DPoint3(90, 0, 0), new DPoint3(100, 0, 0), 6, xs, ys,
                MPolyline.ARROW_BACK_FLAG);
        assertEquals(90, xs[0], 1e-9);
        assertEquals(98, xs[2], 1e-9);
    }

    @Test
    void headsOfArcs() {
        DPoint3 p1 = new DPoint3(0, 0, 0);
        DPoint3 p2 = new DPoint3(100, 0, 0);
        double a = Math.PI / 2;
        DPoint3[] ends = painter.calcArrowHeads(arrow(0), p1, p2, 20, a, q1, q2, arw, angle, ct);
        // radius 100 / sqrt(2); the head's 10 pixels shorten the arc
        double r = 100 / Math.sqrt(2);
        assertEquals(a - 10 / r, angle[0], 1e-9);
        double[] c = {50, 50};
        assertEquals(r, Math.hypot(ends[1].x - c[0], ends[1].y - c[1]), 1e-9);
        assertPoint(0, 0, ends[0]);
        // the head points along the tangent at the end: 45 degrees down to the right
        assertPoint(100 - 10 / Math.sqrt(2), -10 / Math.sqrt(2), q1[MPolyline.HEAD]);

        MRArrow arc = arrow(0);
        arc.setArcAngle(a);
        DPoint3 end = new DPoint3(p2);
        double d = painter.shiftEndPoint(arc, r * 0.1, p1, p2, new DPoint3(p1), end, MPolyline.HEAD,
                null, null, 1);
        // Moving by r·0.1 along the arc returns 0.1 radians and leaves the end on the circle.
        assertEquals(0.1, d, 1e-9);
        assertEquals(r, Math.hypot(end.x - c[0], end.y - c[1]), 1e-9);
    }
}
