package beldetia.marvin.paint.internal.atom.label;

import java.awt.geom.Point2D;

/**
 * Finds the screen position of a label of a subject.
 */
public interface LabelPositionCalculator {

    Point2D getPosition(LabelingSubject subject);
}
