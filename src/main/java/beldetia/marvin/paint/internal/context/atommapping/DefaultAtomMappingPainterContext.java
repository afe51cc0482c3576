package beldetia.marvin.paint.internal.context.atommapping;

import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.struc.DPoint3;

import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The atom-map label context built by {@link DefaultAtomMappingPainterContextBuilder}.
 */
public class DefaultAtomMappingPainterContext implements AtomMappingPainterContext {
    private final DefaultAtomMappingPainterContextBuilder builder;
    private final Area sanitizedArea;

    DefaultAtomMappingPainterContext(DefaultAtomMappingPainterContextBuilder builder) {
        this.builder = builder;
        // an atom without label keeps labels a wide bond's width off its centre
        sanitizedArea = builder.sanitizer.sanitize(builder.atomLabelArea, builder.atomLocation, builder.labelWithoutHBounds,
                getScaledBoldBondWidth());
    }

    public static DefaultAtomMappingPainterContextBuilder builder() {
        return new DefaultAtomMappingPainterContextBuilder();
    }

    @Override
    public String getLabel() {
        return builder.label;
    }

    @Override
    public Font getFont() {
        return builder.font;
    }

    @Override
    public Rectangle2D getLabelTextBounds() {
        return (Rectangle2D) builder.labelBounds.clone();
    }

    /**
     * A point 0.6 Angstrom from the atom, opposite to the mean direction of its bonds; above the
     * atom when the bonds cancel out or there are none.
     */
    @Override
    public DPoint3 getPlacementForAttach(LabelingSubject subject) {
        DPoint3 p = subject.getLocation();
        double dx = 0;
        double dy = 0;
        for (DPoint3 q : subject.getLigands()) {
            dx += q.x - p.x;
            dy += q.y - p.y;
        }
        double r = Math.sqrt(dx * dx + dy * dy);
        double d = 0.6 * builder.scale;
        if (r < 1e-3 * d) {
            return new DPoint3(p.x, p.y - d, 0);
        }
        return new DPoint3(p.x - dx * d / r, p.y - dy * d / r, 0);
    }

    @Override
    public Area getSanitizedAtomLabelArea() {
        return sanitizedArea;
    }

    @Override
    public List<Area> getRingAreas() {
        return builder.ringAreas;
    }

    @Override
    public double getScaledBoldBondWidth() {
        return builder.boldBondWidth * builder.scale;
    }
}
