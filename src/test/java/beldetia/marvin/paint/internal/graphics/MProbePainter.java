package beldetia.marvin.paint.internal.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Painter of the test graphic object DocumentTest.MProbe: remembers what it painted.
 */
public class MProbePainter {
    public static MObject lastPainted;

    public void paint(MObject mo, Graphics2D g, CTransform3D t, int f, Color c, Color selc,
            Color focusc) {
        lastPainted = mo;
    }
}
