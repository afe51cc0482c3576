package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Java2D painter for MPoint objects: a small filled square in the given colour, as the handles of
 * selected or pointed drawings are marked.
 */
public class MPointPainter implements GraphicsPainter {

    @Override
    public void paint(MObject mo, Graphics2D g, CTransform3D t, int f, Color c, Color selc, Color focusc) {
        DPoint3 p = ((MPoint) mo).getLocation(t);
        double r = Math.max(2, 0.08 * Math.abs(t.getScale()));
        GraphicsUtil.setAntialias(g, (f & 1) != 0);
        g.setColor(c);
        g.fill(new Rectangle2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
    }
}
