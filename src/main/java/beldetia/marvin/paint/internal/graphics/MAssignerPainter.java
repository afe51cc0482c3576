/*
 * Paints an assigner as a polyline in a green shade picked for contrast with its effective line
 * color. A two-point assigner with an order number also gets that number written at the midpoint,
 * and the superclass then draws the lines.
 */
package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MAssigner;

import java.awt.Color;
import java.awt.Graphics2D;

//TODO the paint colors should be set in the class of MAssigner
public class MAssignerPainter extends MPolylinePainter {
    @Override
    public void paint(MObject mo, Graphics2D g, CTransform3D t, int f, 
            Color c, Color selc, Color focusc) {
        MAssigner assigner = (MAssigner) mo;
        Color lc = mo.isSelected() ? selc : mo.getLineColor();
        if (lc == null) {
            lc = c;
        }
        Color color = (ColorCollection.isLight(lc) ? 
                ColorCollection.LIGHT_GREEN : 
                ColorCollection.DARK_GREEN);
        g.setColor(color);
        // The green is written back into the object, so anything that later reads its line color,
        // including later paints, gets this green.
        mo.setLineColor(color);
 
        // draw the order number above the middle of a two-point assigner
        if (assigner.getOrder() > -1 && assigner.getPointCount() == 2) {
            DPoint3 location0 = mo.getPoint(0).getLocation(t);
            DPoint3 location1 = mo.getPoint(1).getLocation(t);
            // The cast applies to the sum before the integer division; for x values 3.0 and 4.0
            // the sum 7 halves to 3.
            int mx = (int) (location0.x + location1.x) / 2;
            int my = (int) (location0.y + location1.y) / 2;
            // The baseline sits 3 pixels above the midpoint so the text clears the line.
            g.drawString(Integer.toString(assigner.getOrder()), mx, my - 3);
        }
        
        super.paint(mo, g, t, f, c, selc, focusc);
    }
}
