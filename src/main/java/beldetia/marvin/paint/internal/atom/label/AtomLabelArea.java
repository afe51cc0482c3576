package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.DPoint3;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Gives the area that labels placed around an atom must avoid.
 */
public class AtomLabelArea {

    /**
     * Returns the area of the drawn atom label, or for an atom drawn without label a box of the
     * symbol size centred on the atom, at least minSize wide and high.
     */
    public Area sanitize(Area labelArea, DPoint3 location, Rectangle2D symbolBounds, double minSize) {
        if (labelArea != null && !labelArea.isEmpty()) {
            return labelArea;
        }
        double w = Math.max(minSize, symbolBounds.getWidth());
        double h = Math.max(minSize, symbolBounds.getHeight());
        return new Area(new Rectangle2D.Double(location.x - w / 2, location.y - h / 2, w, h));
    }
}
