package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.struc.DPoint3;

import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * What placing and drawing the index/map label of one atom needs, in screen coordinates.
 */
public interface AtomMappingPainterContext {

    /** The label text; empty when nothing is shown. */
    String getLabel();

    Font getFont();

    /** A new rectangle of the size of the label text. */
    Rectangle2D getLabelTextBounds();

    /** The point where a label is put opposite to the bonds of the atom. */
    DPoint3 getPlacementForAttach(LabelingSubject subject);

    /** The area of the atom label that the label must not cover. */
    Area getSanitizedAtomLabelArea();

    /** Ring interiors around the atom. */
    List<Area> getRingAreas();

    double getScaledBoldBondWidth();
}
