package beldetia.marvin.paint.internal.util;

import beldetia.struc.DPoint3;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;

/**
 * Double-precision Java2D drawing helpers of the painters.
 */
public class GraphicsUtil {

    public static void setAntialias(Graphics2D g, boolean on) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
        g.draw(new Line2D.Double(x1, y1, x2, y2));
    }

    /**
     * Draws a circular arc from one point to another that spans the given angle in degrees. A
     * negative angle bulges to the side of (-dy, dx) of the chord (dx, dy), a positive one to the
     * other side; 0 draws the chord.
     */
    public static void drawArc(Graphics2D g, DPoint3 from, DPoint3 to, double angleDeg) {
        double[] c = arcCenter(from, to, angleDeg);
        if (c == null) {
            drawLine(g, from.x, from.y, to.x, to.y);
            return;
        }
        double r = c[2];
        double start = Math.toDegrees(Math.atan2(c[1] - from.y, from.x - c[0]));
        double end = Math.toDegrees(Math.atan2(c[1] - to.y, to.x - c[0]));
        double ext = Math.abs(angleDeg);
        // Arc2D angles turn counterclockwise on screen; take the sense that reaches the end point
        double diff = Math.IEEEremainder(end - start - ext, 360);
        if (Math.abs(diff) > 1e-6) {
            ext = -ext;
        }
        g.draw(new Arc2D.Double(c[0] - r, c[1] - r, 2 * r, 2 * r, start, ext, Arc2D.OPEN));
    }

    /**
     * Centre x, y and radius of the arc drawn by {@link #drawArc}, or null for a straight chord.
     */
    public static double[] arcCenter(DPoint3 from, DPoint3 to, double angleDeg) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        double theta = Math.toRadians(Math.abs(angleDeg));
        if (len == 0 || theta < 1e-6) {
            return null;
        }
        double r = len / (2 * Math.sin(theta / 2));
        double h = r * Math.cos(theta / 2);
        // unit vector towards the bulge
        double s = angleDeg < 0 ? 1 : -1;
        double bx = -s * dy / len;
        double by = s * dx / len;
        return new double[] {(from.x + to.x) / 2 - bx * h, (from.y + to.y) / 2 - by * h, r};
    }
}
