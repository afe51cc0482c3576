/*
 * Fluent builder for the inputs of one atom's index/map label context. Each setter stores its
 * value in a package-visible field and returns the builder for chaining.
 * createDefaultAtomMappingPainterContext hands the builder itself to the new context, which reads
 * these fields directly. The sanitized atom label area is computed once, when the context is
 * created. Other values such as label, font, bounds, ring areas, scale and bold bond width are
 * read on each getter call, so changing them after creation still changes the context.
 */
package beldetia.marvin.paint.internal.context.atommapping;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.AtomLabelArea;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Collects the values of a {@link DefaultAtomMappingPainterContext}.
 */
public class DefaultAtomMappingPainterContextBuilder {
    /**
     * Package-private, so the context in this package reads them without getters; unset fields
     * keep Java's null, 0 or false.
     */
    AtomIndexStateChecker indexStateChecker;
    AtomMappingStateChecker mappingStateChecker;
    Area atomLabelArea;
    List<Area> ringAreas;
    Font font;
    String label;
    DPoint3 atomLocation;
    /**
     * Turns Angstrom values into pixels: the bold bond width and the 0.6 Angstrom label placement
     * distance both multiply by it, so 0 collapses them.
     */
    double scale;
    CTransform3D transformMatrix;
    boolean showImplicitHydrogen;
    /**
     * Used only when the atom label area is null or empty; the sanitizer then centres a box on
     * atomLocation at least one scaled bold bond width wide and high.
     */
    Rectangle2D labelWithoutHBounds;
    AtomLabelArea sanitizer;
    /**
     * In Angstroms; 0.3 at scale 40 gives a 12-pixel bold bond width.
     */
    double boldBondWidth;
    /**
     * The context returns a clone of this on each call, so callers that move their copy leave it
     * unchanged.
     */
    Rectangle2D labelBounds;
    MolPainterTransformations transformations;

    public DefaultAtomMappingPainterContextBuilder setAtomIndexStateChecker(AtomIndexStateChecker checker) {
        indexStateChecker = checker;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setAtomMappingStateChecker(AtomMappingStateChecker checker) {
        mappingStateChecker = checker;
        return this;
    }

    /** The screen area covered by the drawn atom label (empty when the atom has none). */
    public DefaultAtomMappingPainterContextBuilder setAtomLabelArea(Area area) {
        atomLabelArea = area;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setRingAreas(List<Area> areas) {
        ringAreas = areas;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setFont(Font font) {
        this.font = font;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    /** Screen location of the atom. */
    public DefaultAtomMappingPainterContextBuilder setAtomLocation(DPoint3 location) {
        atomLocation = location;
        return this;
    }

    /** Pixels per Angstrom. */
    public DefaultAtomMappingPainterContextBuilder setScale(double scale) {
        this.scale = scale;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setTransformMatrix(CTransform3D t) {
        transformMatrix = t;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setShouldShowImplicitHydrogen(boolean show) {
        showImplicitHydrogen = show;
        return this;
    }

    /** Bounds of the bare atom symbol. */
    public DefaultAtomMappingPainterContextBuilder setLabelWithoutHBounds(Rectangle2D bounds) {
        labelWithoutHBounds = bounds;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setAtomLabelSanitizer(AtomLabelArea sanitizer) {
        this.sanitizer = sanitizer;
        return this;
    }

    /** Width of a wedge's wide end in Angstroms. */
    public DefaultAtomMappingPainterContextBuilder setBoldBondWidth(double width) {
        boldBondWidth = width;
        return this;
    }

    /** Bounds of the label text. */
    public DefaultAtomMappingPainterContextBuilder setLabelBounds(Rectangle2D bounds) {
        labelBounds = bounds;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setTransformations(MolPainterTransformations t) {
        transformations = t;
        return this;
    }

    /**
     * The sanitizer must be set, and it reads atomLabelArea, atomLocation, labelWithoutHBounds,
     * boldBondWidth and scale right away.
     */
    public DefaultAtomMappingPainterContext createDefaultAtomMappingPainterContext() {
        return new DefaultAtomMappingPainterContext(this);
    }
}
