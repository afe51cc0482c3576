package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MPolyline;

import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * Arrow heads and arrow lines in screen coordinates.
 */
public class LinePainter {

    /** Distance of the two lines of a double (equilibrium) arrow from its axis, in Angstroms. */
    private static final double DOUBLE_ARROW_GAP = 0.12;

    /**
     * Fills the arrow head whose tip is at front and whose base is at back.
     * @param ct    width of the head
     * @param xs    receives the outline x coordinates (4)
     * @param ys    receives the outline y coordinates (4)
     * @param flags arrow flags; with {@link MPolyline#ARROW_BACK_FLAG} the head points to back
     */
    public static void drawArrowHead(Graphics2D g, DPoint3 back, DPoint3 front, double ct,
            double[] xs, double[] ys, int flags) {
        calculateArrowHead(back, front, ct, xs, ys, flags);
        g.fill(polygon(xs, ys));
    }

    /**
     * Computes the outline of an arrow head: tip, wing, notch, other wing. The notch lies a fifth of
     * the head length in front of the base.
     */
    public static void calculateArrowHead(DPoint3 back, DPoint3 front, double ct,
            double[] xs, double[] ys, int flags) {
        if ((flags & MPolyline.ARROW_BACK_FLAG) != 0) {
            DPoint3 tmp = back;
            back = front;
            front = tmp;
        }
        double dx = front.x - back.x;
        double dy = front.y - back.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len == 0) {
            return;
        }
        double nx = -dy / len * ct / 2;
        double ny = dx / len * ct / 2;
        xs[0] = front.x;
        ys[0] = front.y;
        xs[1] = back.x + nx;
        ys[1] = back.y + ny;
        xs[2] = back.x + 0.2 * dx;
        ys[2] = back.y + 0.2 * dy;
        xs[3] = back.x - nx;
        ys[3] = back.y - ny;
    }

    /**
     * Draws the line or arc of an arrow from p1 to p2. Types 2 and 3 (double arrows) draw two
     * parallel lines instead, each ending in the outline of the {@link MPolyline#HEAD} head (half
     * heads for type 2, whole heads for type 3), the second one turned by half a turn.
     * @param angle arc angle in radians (0 for a straight line)
     * @param xs    head outlines per arrow end, as computed by {@link #calculateArrowHead}
     */
    public static void draw_ArrowTail_Line_Arc(Graphics2D g, DPoint3 p1, DPoint3 p2, double angle,
            double[][] xs, double[][] ys, int type, double scale, double strokew) {
        if (type != 2 && type != 3) {
            GraphicsUtil.drawArc(g, p1, p2, Math.toDegrees(angle));
            return;
        }
        double[] hx = xs[MPolyline.HEAD];
        double[] hy = ys[MPolyline.HEAD];
        boolean head = hx[0] != hx[2] || hy[0] != hy[2];
        double tipx = head ? hx[0] : p2.x;
        double tipy = head ? hy[0] : p2.y;
        double dx = tipx - p1.x;
        double dy = tipy - p1.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len == 0) {
            return;
        }
        double gap = DOUBLE_ARROW_GAP * scale + strokew / 2;
        // the forward arrow runs on the left hand side of the direction (above a rightward arrow)
        double ox = dy / len * gap;
        double oy = -dx / len * gap;
        // centre of the half turn that maps the upper arrow onto the lower one
        double cx = (p1.x + tipx) / 2;
        double cy = (p1.y + tipy) / 2;
        for (int k = 0; k < 2; k++) {
            double s = k == 0 ? 1 : -1;
            double ax = cx + s * (p1.x + ox - cx);
            double ay = cy + s * (p1.y + oy - cy);
            double bx = cx + s * (p2.x + ox - cx);
            double by = cy + s * (p2.y + oy - cy);
            GraphicsUtil.drawLine(g, ax, ay, bx, by);
            if (head) {
                double[] x = new double[4];
                double[] y = new double[4];
                for (int i = 0; i < 4; i++) {
                    x[i] = cx + s * (hx[i] + ox - cx);
                    y[i] = cy + s * (hy[i] + oy - cy);
                }
                // a half head keeps the wing on the outer side only
                if (type == 2) {
                    int inner = (hx[1] - hx[2]) * ox + (hy[1] - hy[2]) * oy > 0 ? 3 : 1;
                    x[inner] = x[2];
                    y[inner] = y[2];
                    x[2] = cx + s * (p2.x + ox - cx);
                    y[2] = cy + s * (p2.y + oy - cy);
                }
                g.fill(polygon(x, y));
            }
        }
    }

    private static Path2D polygon(double[] xs, double[] ys) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xs[0], ys[0]);
        for (int i = 1; i < xs.length; i++) {
            p.lineTo(xs[i], ys[i]);
        }
        p.closePath();
        return p;
    }
}
