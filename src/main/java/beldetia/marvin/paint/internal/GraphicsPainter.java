package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Java2D painter of one kind of graphic object.
 */
public interface GraphicsPainter {

    /**
     * Paints the object in screen coordinates.
     * @param t      transformation from molecule space to the screen
     * @param flags  bit 1: antialiasing
     * @param c      default colour
     * @param selc   colour of a selected object
     * @param focusc colour of the focused (pointed) object, or null
     */
    void paint(MObject mo, Graphics2D g, CTransform3D t, int flags, Color c, Color selc, Color focusc);
}
