/*
 * Paints a bracket drawing in screen space. paint sets the color, optional antialiasing and a
 * stroke width scaled by the transform, then transforms the bracket's points and dispatches on
 * orientation: left/right orientation draws two opposing brackets through paintLeftOrRight, while
 * orientation value 4 draws one through paintHalfBracket. The bracket type selects the shape: a
 * single arc, a line with end ticks, four arcs joined at a midpoint tip, or two lines meeting at
 * an apex. Selection or focus markers are painted last.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MBracket;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Specialized Java2D painter for MBracket drawings.
 */
public class MBracketPainter implements GraphicsPainter {

    @Override
    public void paint(MObject mo, Graphics2D g, CTransform3D t, int f, Color c,
            Color selc, Color focusc) {
        MBracket mb = (MBracket) mo;
        // bit 1 of the flags turns antialiasing on
        if ((f & 1) != 0) {
            GraphicsUtil.setAntialias(g, true);
        }

        Color lc = mb.isSelected() ? selc : mb.getLineColor();
        if (lc == null) {
            lc = c;
        }
        g.setColor(lc);

        // Stroke width follows the zoom; the absolute value keeps it positive when the transform
        // scale is negative.
        double strokew = mb.getThickness() * Math.abs(t.getScale());

        // The sign of the 2D determinant decides which of the two side brackets is painted as the
        // right-hand one, so a flipping transform still opens both brackets outward.
        boolean mirr = t.determinant2D() >= 0;

        // The on-screen distance between the transformed origin and the transformed (1.54, 0, 0),
        // doubled, is passed as bondLength, which caps tick length for type 1.
        DPoint3 orig = new DPoint3();
        DPoint3 ref = new DPoint3(1.54, 0, 0);
        t.transform(ref);
        t.transform(orig);

        DPoint3 p1 = new DPoint3(0, 0, 0);
        DPoint3 p2 = new DPoint3(0, 0, 0);

        // paint left- and right-hand brackets
        if (mb.getBracketOrientation() == MBracket.LEFT_RIGHT) {
            // Points 0 and 3 form one side and points 1 and 2 the other; p1 and p2 are refilled
            // before each call because paintLeftOrRight may shift them in place.
            mb.getPoint(0).getLocation(p1, t);
            mb.getPoint(3).getLocation(p2, t);
            paintLeftOrRight(mb, g, p1, p2, strokew, mirr /* right */,
                    2 * ref.distance2D(orig));
            mb.getPoint(1).getLocation(p1, t);
            mb.getPoint(2).getLocation(p2, t);
            paintLeftOrRight(mb, g, p1, p2, strokew, !mirr /* left */,
                    2 * ref.distance2D(orig));
        }

        // paint top- and bottom-hand brackets
        if (mb.getBracketOrientation() == 4) {
            DPoint3 p3 = new DPoint3(0, 0, 0);
            DPoint3 p4 = new DPoint3(0, 0, 0);
            mb.getPoint(0).getLocation(p1, t);
            mb.getPoint(1).getLocation(p2, t);
            mb.getPoint(2).getLocation(p3, t);
            mb.getPoint(3).getLocation(p4, t);

            paintHalfBracket(mb, g, p1, p2, p3, p4, strokew, mirr);
        }

        // Antialiasing is switched off again only when bit 1 switched it on.
        if ((f & 1) != 0) {
            GraphicsUtil.setAntialias(g, false);
        }
        
        paintHilight(mb, g, t, f, c, selc, focusc);
    }

    public void paintHilight(MBracket mb, Graphics2D g, CTransform3D t, int f,
            Color c, Color selc, Color focusc) {
        // Markers appear when a focus color is given or the bracket is selected; the selection
        // color wins when both apply.
        if (focusc != null || mb.isSelected()) { // Hilight MolObject if selected or focused
            Color cc = mb.isSelected() ? selc : focusc;
            for (int i = 0; i < mb.getVisiblePointRefCount(); i++) {
                MPoint mp = mb.getVisiblePointRef(i, t);
                MPointPainter mpp = new MPointPainter();
                // Only bit 1 of the flags is passed on to the point painter.
                mpp.paint(mp, g, t, (f & 1), cc, selc, focusc);
            }
        }
    }

    /**
     * Bracket drawer method for bottom/top-hand orientation of the brackets
     */
    private void paintHalfBracket(MBracket mb, Graphics2D g, DPoint3 p1,
            DPoint3 p2, DPoint3 p3, DPoint3 p4, double strokew, boolean mirr) {

        Stroke stroke = new BasicStroke((float) strokew, BasicStroke.CAP_SQUARE,
                BasicStroke.JOIN_MITER);
        g.setStroke(stroke);

        if (mb.getType() == 0) {
            GraphicsUtil.drawArc(g, p1, p4, 90);
        }
        else if (mb.getType() == 1) {
            // Type 1 joins p1 to p4 and adds the ticks p1-p2 and p3-p4.
            GraphicsUtil.drawLine(g, p1.x, p1.y, p4.x, p4.y);
            GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
            GraphicsUtil.drawLine(g, p3.x, p3.y, p4.x, p4.y);
        }

        else if (mb.getType() == 2) {
            // the correspondence point0-point1 mp1-mp2
            // does not persist by changing bracket orientation
            DPoint3 mp1 = mb.getPoint(0).getLocation();
            DPoint3 mp2 = mb.getPoint(1).getLocation();
            DPoint3 mp4 = mb.getPoint(3).getLocation();
            // Handedness is judged from untransformed model coordinates, so it does not depend on
            // the view; mirr corrects for the view afterwards.
            boolean rightHand;
            // differentiate between left/right hand bracket
            if (Math.abs(mp1.x - mp2.x) < 0.00001) {
                rightHand = ((mp2.y > mp1.y) && (mp4.x > mp1.x))
                        || ((mp2.y < mp1.y) && (mp4.x < mp1.x));
            } else {
                rightHand = ((mp1.x < mp2.x) && (mp1.y > mp4.y))
                        || ((mp1.x > mp2.x) && (mp1.y < mp4.y));
            }
            // rot ends as +1 exactly when mirr and rightHand differ, and -1 otherwise; its sign
            // flips the direction of all four arcs.
            int rot = -1;
            if ((!mirr && rightHand) || (mirr && !rightHand)) {
                rot *= -1;
            }

            // p0 is the midpoint of p1-p4, and q1 and q2 lie halfway from p0 to p2 and p3;
            // alternating 75-degree arcs form two S-curves that meet at p0.
            DPoint3 p0 = new DPoint3((p1.x + p4.x) / 2, (p1.y + p4.y) / 2, (p1.z + p4.z) / 2);
            DPoint3 q1 = new DPoint3((p0.x + p2.x) / 2, (p0.y + p2.y) / 2, (p0.z + p2.z) / 2);
            DPoint3 q2 = new DPoint3((p0.x + p3.x) / 2, (p0.y + p3.y) / 2, (p0.z + p3.z) / 2);
            GraphicsUtil.drawArc(g, p0, q1, -rot * 75);
            GraphicsUtil.drawArc(g, p0, q2, rot * 75);
            GraphicsUtil.drawArc(g, q1, p2, rot * 75);
            GraphicsUtil.drawArc(g, q2, p3, -rot * 75);
        }
        else if (mb.getType() == 3) {
        }
    }

    /**
     * Bracket drawer method for left/right-hand orientation of the brackets
     */
     private void paintLeftOrRight(MBracket mb, Graphics2D g, DPoint3 p1, DPoint3 p2,
            double strokew, boolean right, double bondLength) {

        // Swapping the ends reverses the direction (x12, y12), so the perpendicular offset (y12,
        // -x12) used below points the other way and the bracket opens to the opposite side.
        if (right) {
            DPoint3 q = p1;
            p1 = p2;
            p2 = q;
        }
        int type = mb.getType();
        double x12 = p2.x - p1.x;
        double y12 = p2.y - p1.y;

        // The caller's stroke is restored at the end.
        Stroke oldstroke = g.getStroke();
        Stroke stroke = null;
        if (type == 0) {
            stroke = new BasicStroke((float) strokew, BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER);
            g.setStroke(stroke);
            // q is about 0.1036; for p1=(0,0), p2=(0,10) the ends move by (1.036, 0) before the
            // -90 degree arc is drawn. The shift changes the caller's point objects.
            double q = (Math.sqrt(2.0) - 1.0) / 4.0;
            double dx = q * y12;
            double dy = -q * x12;
            p1.x += dx;
            p1.y += dy;
            p2.x += dx;
            p2.y += dy;
            GraphicsUtil.drawArc(g, p1, p2, -90);
        }
        else if (type == 1) {
            stroke = new BasicStroke((float) strokew, BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER);
            g.setStroke(stroke);
            GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
            // Ticks are 10% of the side along the perpendicular; when a component exceeds
            // bondLength its ratio shrinks, e.g. y12=100 and bondLength=40 give xratio 0.04 and a
            // tick of 4.
            double xratio = .1, yratio = -.1;
            if (Math.abs(y12) > bondLength) {
                xratio *= Math.abs(bondLength / y12);
            }
            if (Math.abs(x12) > bondLength) {
                yratio *= Math.abs(bondLength / x12);
            }
            double dx = xratio * y12;
            double dy = yratio * x12;
            GraphicsUtil.drawLine(g, p1.x, p1.y, p1.x + dx, p1.y + dy);
            GraphicsUtil.drawLine(g, p2.x, p2.y, p2.x + dx, p2.y + dy);
        }
        else if (type == 2) {
            stroke = new BasicStroke((float) strokew, BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER);
            g.setStroke(stroke);
            double q = (Math.sqrt(2.0) - 1.0) / 4.0;
            double dx = q * y12;
            double dy = -q * x12;
            // The midpoint moves against the ends' offset to form the tip, and q1 and q2 split
            // each half for the paired 75-degree arcs.
            DPoint3 p0 = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
            p0.x -= dx;
            p0.y -= dy;
            p1.x += dx;
            p1.y += dy;
            p2.x += dx;
            p2.y += dy;
            DPoint3 q1 = new DPoint3((p0.x + p1.x) / 2, (p0.y + p1.y) / 2, (p0.z + p1.z) / 2);
            DPoint3 q2 = new DPoint3((p0.x + p2.x) / 2, (p0.y + p2.y) / 2, (p0.z + p2.z) / 2);
            GraphicsUtil.drawArc(g, p0, q1, -75);
            GraphicsUtil.drawArc(g, p0, q2, 75);
            GraphicsUtil.drawArc(g, q1, p1, 75);
            GraphicsUtil.drawArc(g, q2, p2, -75);
        }
        else if (type == 3) {
            // Butt caps stop the two lines exactly at their end points.
            stroke = new BasicStroke((float) strokew, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER);
            g.setStroke(stroke);
            // For p1=(0,0), p2=(0,10): dx=1, dy=0, so the apex is (-1,5) and the lines run to
            // (1,0) and (1,10).
            double dx = .1 * y12;
            double dy = -.1 * x12;
            double x = (p1.x + p2.x) / 2 - dx;
            double y = (p1.y + p2.y) / 2 - dy;
            GraphicsUtil.drawLine(g, x, y, p1.x + dx, p1.y + dy);
            GraphicsUtil.drawLine(g, x, y, p2.x + dx, p2.y + dy);

        }
        g.setStroke(oldstroke);
    }
}
