package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Java2D painter for MPolyline drawings: line segments with arrow heads on the two ends. The
 * head {@link MPolyline#HEAD} sits on the last point, {@link MPolyline#TAIL} on the first; both
 * point along the line unless their {@link MPolyline#ARROW_BACK_FLAG} is set.
 */
public class MPolylinePainter implements GraphicsPainter {

    @Override
    public void paint(MObject mo, Graphics2D g, CTransform3D t, int f, Color c, Color selc, Color focusc) {
        MPolyline mp = (MPolyline) mo;
        if ((f & 1) != 0) {
            GraphicsUtil.setAntialias(g, true);
        }
        Color lc = mp.isSelected() ? selc : mp.getLineColor();
        g.setColor(lc != null ? lc : c);
        double strokew = mp.getThickness() * Math.abs(t.getScale());
        DPoint3 p1 = new DPoint3();
        DPoint3 p2 = new DPoint3();
        for (int i = 0; i + 1 < mp.getPointCount(); i++) {
            connect(mp, g, t, i, i + 1, p1, p2, strokew);
        }
        if ((f & 1) != 0) {
            GraphicsUtil.setAntialias(g, false);
        }
        if (focusc != null || mp.isSelected()) {
            MPointPainter mpp = new MPointPainter();
            for (int i = 0; i < mp.getPointCount(); i++) {
                mpp.paint(mp.getPoint(i), g, t, f & 1, mp.isSelected() ? selc : focusc, selc, focusc);
            }
        }
    }

    /**
     * Draws the segment between two points of the polyline, with the arrow heads of the
     * polyline's ends that it touches.
     * @param p1 receives the screen location of the start point
     * @param p2 receives the screen location of the end point
     */
    protected void connect(MPolyline mp, Graphics2D g, CTransform3D t, int startIndex, int endIndex,
            DPoint3 p1, DPoint3 p2, double strokew) {
        mp.getPoint(startIndex).getLocation(p1, t);
        mp.getPoint(endIndex).getLocation(p2, t);
        DPoint3[] q1 = new DPoint3[2];
        DPoint3[] q2 = new DPoint3[2];
        double[] arw = new double[2];
        double[] ct = new double[2];
        DPoint3[] p = calcArrowHeads(mp, p1, p2, Math.abs(t.getScale()), 0, q1, q2, arw, new double[1], ct);
        boolean[] onEnd = new boolean[2];
        onEnd[MPolyline.HEAD] = endIndex == mp.getPointCount() - 1;
        onEnd[MPolyline.TAIL] = startIndex == 0;
        double[] xs = new double[4];
        double[] ys = new double[4];
        for (int i = 0; i < 2; i++) {
            if (arw[i] != 0 && onEnd[i]) {
                LinePainter.drawArrowHead(g, q1[i], q2[i], ct[i], xs, ys, mp.getArrowFlags(i));
            }
        }
        Stroke oldstroke = g.getStroke();
        g.setStroke(new BasicStroke((float) strokew, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        DPoint3 a = onEnd[MPolyline.TAIL] ? p[0] : p1;
        DPoint3 b = onEnd[MPolyline.HEAD] ? p[1] : p2;
        GraphicsUtil.drawLine(g, a.x, a.y, b.x, b.y);
        g.setStroke(oldstroke);
    }

    /**
     * Computes the arrow heads of a line or arc from p1 to p2 in screen coordinates. A two-headed
     * reaction arrow (type 1) without a tail head of its own gets the head's mirror image there.
     * @param scale  pixels per Angstrom
     * @param angle  arc angle in radians, 0 for a straight line
     * @param q1     receives the base point of each head (index: arrow end)
     * @param q2     receives the tip of each head (pointing along the line unless mirrored)
     * @param arw    receives the head lengths in pixels (0: no head)
     * @param angle1 receives the arc angle between the returned end points
     * @param ct     receives the head widths in pixels
     * @return the end points of the line, moved off the tips of the heads
     */
    protected DPoint3[] calcArrowHeads(MPolyline mp, DPoint3 p1, DPoint3 p2, double scale, double angle,
            DPoint3[] q1, DPoint3[] q2, double[] arw, double[] angle1, double[] ct) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        double half = Math.abs(angle) / 2;
        boolean mirrorTail = mp instanceof MRArrow && ((MRArrow) mp).getType() == 1
                && mp.getArrowLength(MPolyline.TAIL) == 0;
        double ux = len > 0 ? dx / len : 1;
        double uy = len > 0 ? dy / len : 0;
        // unit vector towards the bulge of the arc (as GraphicsUtil.drawArc)
        double s = angle < 0 ? 1 : -1;
        double bx = -s * uy;
        double by = s * ux;
        double cos = Math.cos(half);
        double sin = Math.sin(half);
        double[] center = GraphicsUtil.arcCenter(p1, p2, Math.toDegrees(angle));
        double arcLen = center == null ? len : center[2] * 2 * half;
        double f1 = 0;
        double f2 = 1;
        for (int i = 0; i < 2; i++) {
            int e = i == MPolyline.TAIL && mirrorTail ? MPolyline.HEAD : i;
            arw[i] = mp.getArrowLength(e) * scale;
            ct[i] = mp.getArrowWidth(e) * scale;
            if (i == MPolyline.HEAD) {
                q2[i] = new DPoint3(p2);
                q1[i] = new DPoint3(p2.x - arw[i] * (cos * ux - sin * bx), p2.y - arw[i] * (cos * uy - sin * by), p2.z);
            } else {
                q1[i] = new DPoint3(p1);
                q2[i] = new DPoint3(p1.x + arw[i] * (cos * ux + sin * bx), p1.y + arw[i] * (cos * uy + sin * by), p1.z);
                if (mirrorTail) {
                    DPoint3 tmp = q1[i];
                    q1[i] = q2[i];
                    q2[i] = tmp;
                }
            }
            boolean back = mirrorTail && i == MPolyline.TAIL || (mp.getArrowFlags(i) & MPolyline.ARROW_BACK_FLAG) != 0;
            if (arw[i] != 0 && arcLen > 0) {
                // the line stops at the base of a head whose tip is on the end point
                if (i == MPolyline.HEAD && !back) {
                    f2 = 1 - arw[i] / arcLen;
                } else if (i == MPolyline.TAIL && back) {
                    f1 = arw[i] / arcLen;
                }
            }
        }
        angle1[0] = angle * (f2 - f1);
        return new DPoint3[] {pointOnArc(p1, p2, angle, center, f1), pointOnArc(p1, p2, angle, center, f2)};
    }

    /**
     * Moves one end of an arrow by skip pixels along its line or arc towards the other end,
     * together with the head points of that end (in place).
     * @param p1orig start of the whole line or arc
     * @param p2orig end of the whole line or arc
     * @param end    {@link MPolyline#HEAD} moves p2, {@link MPolyline#TAIL} moves p1
     * @param sign   -1 if the screen transformation mirrors the arc angle, 1 otherwise
     * @return the decrease of the arc angle in radians (with the sign of the angle)
     */
    protected double shiftEndPoint(MPolyline mp, double skip, DPoint3 p1orig, DPoint3 p2orig,
            DPoint3 p1, DPoint3 p2, int end, DPoint3 front, DPoint3 back, double sign) {
        double angle = mp instanceof MRArrow ? sign * ((MRArrow) mp).getArcAngle() : 0;
        double[] center = GraphicsUtil.arcCenter(p1orig, p2orig, Math.toDegrees(angle));
        DPoint3 p = end == MPolyline.HEAD ? p2 : p1;
        DPoint3[] moved = {p, front, back};
        if (center == null) {
            double len = p1orig.distance2D(p2orig);
            double d = end == MPolyline.HEAD ? -skip : skip;
            for (DPoint3 q : moved) {
                if (q != null) {
                    q.x += d * (p2orig.x - p1orig.x) / len;
                    q.y += d * (p2orig.y - p1orig.y) / len;
                }
            }
            return 0;
        }
        double phi = skip / center[2];
        double rot = rotationSense(p1orig, p2orig, angle, center) * (end == MPolyline.HEAD ? -phi : phi);
        for (DPoint3 q : moved) {
            if (q != null) {
                rotate(q, center, rot);
            }
        }
        return Math.signum(angle) * phi;
    }

    /**
     * Gives the arrow flags of an end for drawing its head with base and tip swapped: the
     * back flag is already spent by the swap.
     */
    protected int getMirroredArrowFlags(MPolyline mp, int end) {
        return mp.getArrowFlags(end) & ~MPolyline.ARROW_BACK_FLAG;
    }

    /**
     * The point at the given fraction of the arc from p1 to p2.
     */
    private static DPoint3 pointOnArc(DPoint3 p1, DPoint3 p2, double angle, double[] center, double f) {
        if (center == null) {
            return new DPoint3(p1.x + f * (p2.x - p1.x), p1.y + f * (p2.y - p1.y), p1.z);
        }
        DPoint3 p = new DPoint3(p1);
        rotate(p, center, rotationSense(p1, p2, angle, center) * f * Math.abs(angle));
        return p;
    }

    /**
     * 1 if turning p1 about the arc centre by a positive angle leads along the arc to p2, else -1.
     */
    private static double rotationSense(DPoint3 p1, DPoint3 p2, double angle, double[] center) {
        DPoint3 p = new DPoint3(p1);
        rotate(p, center, Math.abs(angle));
        return p.distance2D(p2) < 1e-6 * (1 + center[2]) ? 1 : -1;
    }

    private static void rotate(DPoint3 p, double[] center, double a) {
        double x = p.x - center[0];
        double y = p.y - center[1];
        p.x = center[0] + x * Math.cos(a) - y * Math.sin(a);
        p.y = center[1] + x * Math.sin(a) + y * Math.cos(a);
    }
}
