package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.conflict;

import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingAngleProvider;

import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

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
     * The label must keep off the bond lines outside the atom label area: a quarter of a wide
     * bond's width off a single line, a wide bond's width off a wide (multiple or wedge) bond.
     * @param labelBounds the label rectangle on the screen
     * @param angle       its direction from the atom in radians
     */
    public boolean thereIsNoConflict(Rectangle2D labelBounds, double angle) {
        double w = context.getScaledBoldBondWidth();
        Rectangle2D atom = context.getSanitizedAtomLabelArea().getBounds2D();
        List<Line2D> bonds = angleProvider.getBondLines();
        for (int i = 0; i < bonds.size(); i++) {
            Line2D bond = bonds.get(i);
            double dx = bond.getX2() - bond.getX1();
            double dy = bond.getY2() - bond.getY1();
            // the bond leaves the atom label area at t
            double tx = dx > 0 ? (atom.getMaxX() - bond.getX1()) / dx : dx < 0 ? (atom.getMinX() - bond.getX1()) / dx : 1;
            double ty = dy > 0 ? (atom.getMaxY() - bond.getY1()) / dy : dy < 0 ? (atom.getMinY() - bond.getY1()) / dy : 1;
            double t = Math.max(0, Math.min(1, Math.min(tx, ty)));
            Line2D outside = new Line2D.Double(bond.getX1() + t * dx, bond.getY1() + t * dy, bond.getX2(), bond.getY2());
            if (distance(outside, labelBounds) < (angleProvider.isWideBond(i) ? w : w / 4)) {
                return false;
            }
        }
        return !LabelRegister.hasConflictWithAnyRegisteredRectangles(labelBounds.getBounds());
    }

    private static double distance(Line2D l, Rectangle2D r) {
        if (l.intersects(r)) {
            return 0;
        }
        double d = Math.min(Math.min(l.ptSegDist(r.getMinX(), r.getMinY()), l.ptSegDist(r.getMaxX(), r.getMinY())),
                Math.min(l.ptSegDist(r.getMinX(), r.getMaxY()), l.ptSegDist(r.getMaxX(), r.getMaxY())));
        for (Point2D p : new Point2D[] {l.getP1(), l.getP2()}) {
            double ex = Math.max(0, Math.max(r.getMinX() - p.getX(), p.getX() - r.getMaxX()));
            double ey = Math.max(0, Math.max(r.getMinY() - p.getY(), p.getY() - r.getMaxY()));
            d = Math.min(d, Math.hypot(ex, ey));
        }
        return d;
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
