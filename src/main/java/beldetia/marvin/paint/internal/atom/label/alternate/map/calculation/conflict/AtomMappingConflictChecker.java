package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.conflict;

import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingAngleProvider;

import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Tells whether an atom-map label rectangle collides with the bonds of its atom, with labels
 * already placed, or with ring interiors.
 */
public class AtomMappingConflictChecker {
    private final AtomMappingAngleProvider angleProvider;
    private final AtomMappingPainterContext context;

    public AtomMappingConflictChecker(AtomMappingAngleProvider angleProvider, AtomMappingPainterContext context) {
        this.angleProvider = angleProvider;
        this.context = context;
    }

    /**
     * @param labelBounds the label rectangle on the screen
     * @param angle       its direction from the atom in radians
     */
    public boolean thereIsNoConflict(Rectangle2D labelBounds, double angle) {
        for (Line2D bond : angleProvider.getBondLines()) {
            if (bond.intersects(labelBounds)) {
                return false;
            }
        }
        return !LabelRegister.hasConflictWithAnyRegisteredRectangles(labelBounds.getBounds());
    }

    public boolean isOnRingShape(Rectangle2D labelBounds) {
        for (Area ring : context.getRingAreas()) {
            if (ring.intersects(labelBounds)) {
                return true;
            }
        }
        return false;
    }
}
