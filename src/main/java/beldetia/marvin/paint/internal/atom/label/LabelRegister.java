/*
 * Keeps one shared registry of the rectangles reserved for labels, keyed by labelled subject, so a
 * new label can be tested for overlap against every rectangle placed so far. registerRectangle
 * stores each rectangle twice: rounded out to integer screen bounds, and, when transformations are
 * given, mapped back into atomic coordinates. Both maps are static and every access locks on the
 * class, so all callers share them until unregisterAllShapes empties both.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelRegister {

    /**
     * A subject registered several times keeps every rectangle in order, duplicates included.
     */
    private static final HashMap<LabelingSubject, List<Rectangle>> reservedLabelsShapes = new HashMap<LabelingSubject, List<Rectangle>>();
    /**
     * A subject gets an entry here only when registered with non-null transformations, so it can
     * be in the screen map but missing here.
     */
    private static final HashMap<LabelingSubject, List<Rectangle2D>> reservedLabelsShapesTransformed = new HashMap<LabelingSubject, List<Rectangle2D>>();

    public static void unregisterAllShapes() {
        synchronized (LabelRegister.class) {
            reservedLabelsShapes.clear();
            reservedLabelsShapesTransformed.clear();
        }
    }

    /**
     * Returns the stored list itself, or null for a subject never registered.
     */
    public static List<Rectangle> get(LabelingSubject labelingSubject) {
        synchronized (LabelRegister.class) {
            return reservedLabelsShapes.get(labelingSubject);
        }
    }

    public static List<Rectangle2D> getTransformed(LabelingSubject labelingSubject) {
        synchronized (LabelRegister.class) {
            return reservedLabelsShapesTransformed.get(labelingSubject);
        }
    }

    /**
     * Checks every rectangle of every subject, the subject's own included, and stops at the first
     * overlap.
     */
    public static boolean hasConflictWithAnyRegisteredRectangles(final Rectangle subjectRectangle) {
        synchronized (LabelRegister.class) {
            for (Map.Entry<LabelingSubject, List<Rectangle>> labelableAtomListEntry : reservedLabelsShapes.entrySet()) {
                List<Rectangle> rectangles = labelableAtomListEntry.getValue();

                if (hasConflict(subjectRectangle, rectangles)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasConflict(final Rectangle subjectRectangle, List<Rectangle> rectangles) {
        synchronized (LabelRegister.class) {
            for (Rectangle reservedLabelsShape : rectangles) {
                Rectangle2D reservedRectangleBounds = reservedLabelsShape.getBounds2D();
                // Rectangle2D.intersects needs an overlap of positive area, so rectangles that
                // only share an edge, or an empty subject rectangle, are no conflict.
                boolean hasConflictWithAtomLabel = reservedRectangleBounds.intersects(subjectRectangle.getBounds2D());
                if (hasConflictWithAtomLabel) {
                    return true;
                }
            }
            return false;
        }
    }

    public static Rectangle registerRectangle(LabelingSubject atom, Rectangle2D subjectRectangle2D, MolPainterTransformations transformations) {
        // getBounds rounds outward to the smallest enclosing integer rectangle, e.g. (1.2, 3.7,
        // 4.0, 2.0) becomes (1, 3, 5, 3); this rounded copy is what is stored, checked and
        // returned.
        Rectangle subjectRectangle = subjectRectangle2D.getBounds();
        // Both maps are updated under one lock, so a reader never sees one updated without the
        // other.
        synchronized (LabelRegister.class) {
            registerRectangle(atom, subjectRectangle);
            registerRectangleTransformed(atom, subjectRectangle2D, transformations);
        }
        return subjectRectangle;
    }

    private static Rectangle registerRectangle(LabelingSubject atom, final Rectangle subjectRectangle) {
        if (LabelRegister.reservedLabelsShapes.containsKey(atom)) {
            List<Rectangle> reservedShapesForAtom = LabelRegister.reservedLabelsShapes.get(atom);
            reservedShapesForAtom.add(subjectRectangle);
        } else {
            List<Rectangle> reservedLabelsShapes = new ArrayList<Rectangle>();
            reservedLabelsShapes.add(subjectRectangle);
            LabelRegister.reservedLabelsShapes.put(atom, reservedLabelsShapes);
        }
        return subjectRectangle;
    }
    
    private static Rectangle2D registerRectangleTransformed(LabelingSubject atom, Rectangle2D subjectRectangle, MolPainterTransformations transformations) {
        Rectangle2D transformedRectangle = null;
        
        if (transformations != null) {
            transformedRectangle = transformRectangleToAtomicCoords(subjectRectangle, transformations);
            
            if (LabelRegister.reservedLabelsShapesTransformed.containsKey(atom)) {
                List<Rectangle2D> reservedShapesForAtom = LabelRegister.reservedLabelsShapesTransformed.get(atom);
                reservedShapesForAtom.add(transformedRectangle);
            } else {
                List<Rectangle2D> reservedLabelsShapes = new ArrayList<Rectangle2D>();
                reservedLabelsShapes.add(transformedRectangle);
                LabelRegister.reservedLabelsShapesTransformed.put(atom, reservedLabelsShapes);
            }            
        }
        
        return transformedRectangle;        
    }
    
    /**
     * Only the top-left corner goes through invTransform; the size is divided by the transform
     * scale, so with scale 20 a 40 x 10 rectangle becomes 2 x 0.5.
     */
    private static Rectangle2D transformRectangleToAtomicCoords(Rectangle2D rectangle, MolPainterTransformations transformations) {
        DPoint3 dPoint3 = new DPoint3(rectangle.getX(), rectangle.getY(), 0.0);
        // The return value is ignored and dPoint3 is read afterwards, so the conversion relies on
        // invTransform updating the point in place.
        transformations.invTransform(dPoint3);
                
        double x = dPoint3.x;
        double y = dPoint3.y;
        double transformScale = transformations.getTransformScale();
        double width = rectangle.getWidth() / transformScale;
        double height = rectangle.getHeight() / transformScale;
                
        return new Rectangle2D.Double(x, y, width, height);        
    }
}
