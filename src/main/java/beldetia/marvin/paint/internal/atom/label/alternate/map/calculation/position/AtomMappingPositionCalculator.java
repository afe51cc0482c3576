/*
 * Chooses where an atom-map label is drawn beside an atom's label area, trying directions until
 * the label box clears other drawn items. getPosition serves points from a static cache and
 * recomputes through getLabelPosition when nothing is cached or hover changed while the mouse is
 * up. For one or two ligands the direction toward the attachment placement is tried first;
 * otherwise, or on conflict, the provider's angles are searched, preferring boxes off ring shapes.
 * An angle becomes a point by splitting the area around its center into four corner-bounded
 * sectors and offsetting by two triangle sides, a and b.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position;

import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.CoordinateHolder;
import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.conflict.AtomMappingConflictChecker;
import beldetia.marvin.sketch.swing.CalculationPromoter;
import beldetia.struc.DPoint3;

import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AtomMappingPositionCalculator implements LabelPositionCalculator {

    /**
     * Shared by all instances and threads; an entry stays until clearCache or until getPosition
     * decides to recompute it.
     */
    private static Map<LabelingSubject, Point2D> cached = Collections.synchronizedMap(new HashMap<LabelingSubject, Point2D>());

    private final AtomMappingPainterContext atomMappingPainterContext;
    private final AtomMappingAngleProvider atomMappingAngleProvider;
    private final AtomMappingConflictChecker atomMappingConflictChecker;
    /**
     * In radians; the angle searches also use it as the marker for no angle found.
     */
    private final double defaultAngle;
    /**
     * Set by getLabelPosition and read by getPositionByAngle for its bond checks, so
     * getPositionByAngle is right only after getLabelPosition set it for the current subject.
     */
    private LabelingSubject atom;

    public AtomMappingPositionCalculator(AtomMappingPainterContext atomMappingPainterContext, AtomMappingAngleProvider mapAngleProvider) {
        atomMappingAngleProvider = mapAngleProvider;
        this.atomMappingPainterContext = atomMappingPainterContext;
        this.atomMappingConflictChecker = new AtomMappingConflictChecker(mapAngleProvider, atomMappingPainterContext);
        defaultAngle = atomMappingAngleProvider.getDefaultAngle().asRadian();
    }

    public static void clearCache() {
        cached.clear();
    }
    
    @Override
    public Point2D getPosition(final LabelingSubject atom) {
        Point2D cachedValue = cached.get(atom);

        // While the mouse is pressed a cached point is returned even if hover changed; nothing
        // cached always forces a computation.
        if ((!CalculationPromoter.isMousePressing() && CalculationPromoter.isHoverChanged())
                || cachedValue == null) {

            DPoint3 labelPosition = getLabelPosition(atom);
            Point2D.Double position = new Point2D.Double(labelPosition.x, labelPosition.y);
            cached.put(atom, position);
            return position;
        } else {
            return cachedValue;
        }
    }

    private DPoint3 getLabelPosition(final LabelingSubject atom) {
        this.atom = atom;
        double angle = getAngleByAttachmentPointPositionCalculator(atom);
        Rectangle2D labelBounds = getLabelBounds(angle);

        DPoint3 labelPosition;
        // The attachment direction is kept only for one or two ligands and a conflict-free box
        // there; an atom with three ligands always uses the angle provider.
        if ((hasOnlyOneLigand(atom) || hasOnlyTwoLigands(atom))
                && atomMappingConflictChecker.thereIsNoConflict(labelBounds, angle)
                ) {
            // Recomputes the same angle as above, so the point matches the bounds just checked.
            labelPosition = getPositionByAttachmentPointPositionCalculator(atom);
        } else {
            labelPosition = getPositionByAngleProvider();
        }
        return labelPosition;
    }

    private DPoint3 getPositionByAngleProvider() {
        double pickedAngle = findAngleOutsideOfARingIfThereIsAny();
        // A ring-free pick equal to defaultAngle looks the same as finding none, so the
        // ring-tolerant scan then runs; if that finds none too, defaultAngle is used unchecked.
        if (pickedAngle == defaultAngle) {
            pickedAngle = findAngleInsideOfARing();
        }
        return getPositionByAngle(pickedAngle).toDPoint3();
    }

    /**
     * Takes the first angle in the provider's order whose box avoids ring shapes and conflicts, so
     * list order sets the preference.
     */
    private double findAngleOutsideOfARingIfThereIsAny() {
        double pickedAngle = defaultAngle;
        for (Double angle : atomMappingAngleProvider.getAnglesForAtomMap()) {
            Rectangle2D labelBounds = getLabelBounds(angle);
            if (!atomMappingConflictChecker.isOnRingShape(labelBounds)
                    && atomMappingConflictChecker.thereIsNoConflict(labelBounds, angle)) {
                pickedAngle = angle;
                break;
            }
        }
        return pickedAngle;
    }

    /**
     * Same scan without the ring test, so the label may land on a ring when nothing off it is
     * free.
     */
    private double findAngleInsideOfARing() {
        double pickedAngle = defaultAngle;
        for (Double angle : atomMappingAngleProvider.getAnglesForAtomMap()) {
            Rectangle2D labelBounds = getLabelBounds(angle);
            if (atomMappingConflictChecker.thereIsNoConflict(labelBounds, angle)) {
                pickedAngle = angle;
                break;
            }
        }
        return pickedAngle;
    }

    private boolean hasOnlyOneLigand(final LabelingSubject atom) {
        return atom.getLigands().length == 1;
    }

    private boolean hasOnlyTwoLigands(final LabelingSubject atom) {
        return atom.getLigands().length == 2;
    }

    /**
     * Centers the text bounds on the point for the angle: point (100, 50) with 20 x 10 text gives
     * the box (90, 45, 20, 10). The rectangle from getLabelTextBounds is reshaped in place and
     * returned.
     */
    private Rectangle2D getLabelBounds(Double angle) {
        DPoint3 labelPosition = getPositionByAngle(angle).toDPoint3();
        Rectangle2D labelBounds = atomMappingPainterContext.getLabelTextBounds();
        double x = (labelPosition.x - (labelBounds.getWidth() / 2.0));
        double y = (labelPosition.y - (labelBounds.getHeight() / 2.0));
        labelBounds.setRect(x, y, labelBounds.getWidth(), labelBounds.getHeight());
        return labelBounds;
    }

	private DPoint3 getPositionByAttachmentPointPositionCalculator(LabelingSubject atom) {
        double angle = getAngleByAttachmentPointPositionCalculator(atom);
        CoordinateHolder coordinate = getPositionByAngle(angle);
        return new DPoint3(
                coordinate.x,
                coordinate.y,
                0
        );
    }

    private double getAngleByAttachmentPointPositionCalculator(LabelingSubject atom) {
        DPoint3 atomLocation = atom.getLocation();
        DPoint3 labelPosition = atomMappingPainterContext.getPlacementForAttach(atom);

        return Angles.angleBetweenTwoPointsWithFixedPoint(
                labelPosition.x,
                labelPosition.y,
                atomLocation.x,
                atomLocation.y,
                atomLocation.x,
                atomLocation.y
        );
    }

    private CoordinateHolder getPositionByAngle(double angle) {
        // Sector corners and the center come from the bounding box of the sanitized area, not its
        // exact outline.
        Area sanitizedAtomArea = atomMappingPainterContext.getSanitizedAtomLabelArea();
        Rectangle2D atomLabelAreaBounds = sanitizedAtomArea.getBounds();
        Rectangle2D fontBounds = atomMappingPainterContext.getLabelTextBounds();
        double angleAsDegree = Math.toDegrees(angle);
        double sideA = getSideA(atomLabelAreaBounds, angleAsDegree, fontBounds);
        double x0 = atomLabelAreaBounds.getCenterX();
        double y0 = atomLabelAreaBounds.getCenterY();

        double rightCorner = calculateRightCorner(atomLabelAreaBounds);
        double leftCorner = calculateLeftCorner(atomLabelAreaBounds);
        double bottomLeftCorder = getBottomLeftCorner(atomLabelAreaBounds);
        double bottomRightCorder = getBottomRightCorner(atomLabelAreaBounds);

        // sideB is derived from sideA before the bold-bond widening below, so that widening pushes
        // the label outward along side a only.
        double sideB = calculateSideB(angle, atomLabelAreaBounds, fontBounds, angleAsDegree, sideA);

        if (atom.hasOnlyBoldLigandsAround()
                || atom.hasWiderLigandAround(angleAsDegree)) {

            sideA += atomMappingPainterContext.getScaledBoldBondWidth();
        }

        double x, y;
        // Top sector; subtracting from y moves up on Java2D's downward y axis.
        if (angle >= rightCorner && angle <= leftCorner) {
                x = x0 + sideB;
                y = y0 - sideA;
        } else if (angle > leftCorner && angle < bottomLeftCorder) {
            x = x0 - sideA;
            y = y0 + sideB;
        } else if (angle >= bottomLeftCorder && angle <= bottomRightCorder) {
            x = x0 - sideB;
            y = y0 + sideA;
        } else if (angle > bottomRightCorder || angle < rightCorner) {
            x = x0 + sideA;
            y = y0 - sideB;
        } else {
            x = x0;
            y = y0;
        }

        return new CoordinateHolder(x, y);
    }

    /**
     * Calculates side b of the trigonometric ratio as b = a / tan(alpha) or b = a / cot(alpha),
     * limited by the half sizes of the atom label area and the font bounds.
     */
    private double calculateSideB(double angle, Rectangle2D atomLabelAreaBounds, Rectangle2D fontBounds, double angleAsDegree, double sideA) {
        // Double division by a zero tangent gives infinity, not an exception, and the clamps below
        // bound it.
        double alphaTangent = Math.tan(angle);
        double alphaCoTangent = 1 / alphaTangent;
        double maxWidth = (atomLabelAreaBounds.getWidth() / 2) + (fontBounds.getWidth() / 2);
        double maxHeight = (atomLabelAreaBounds.getHeight() / 2) + (fontBounds.getHeight() / 2);

        double sideB;
        if (isWidthShouldBeTheASide(atomLabelAreaBounds, angleAsDegree)) {
            // Dividing by the cotangent equals multiplying by tan: sideA 20 with tan 0.5 gives 10;
            // tan 2 gives 40, cut to maxHeight, e.g. 14 for area height 20 and font height 8.
            sideB = sideA / alphaCoTangent;    //alpha is between 45 and 135 so the cotan function is the actual
            if (Math.abs(sideB) > maxHeight) {
                if (sideB < 0) {
                    sideB = -maxHeight;
                } else {
                    sideB = maxHeight;
                }
            }
        } else {
            // In the top and bottom sectors side b runs horizontally, so maxWidth caps it; the
            // sign is kept so the label stays on the angle's side.
            sideB = sideA / alphaTangent;    // Tan is the actual function between 0 and 45 degree
            if (Math.abs(sideB) > maxWidth) {
                if (sideB < 0) {
                    sideB = -maxWidth;
                } else {
                    sideB = maxWidth;
                }
            }
        }
        return sideB;
    }

    /**
     * Calculates side a of the trigonometric ratio. Depending on the current angle it is the sum of the half
     * font width and the half atom label area width, or the sum of the half heights.
     */
    private double getSideA(Rectangle2D atomLabelAreaBounds2D, double angleAsDegree, Rectangle2D fontBounds) {
        // A 30 x 20 area with 10 x 8 text gives 15 + 5 = 20 in the left or right sectors and 10 +
        // 4 = 14 in the top or bottom ones, which puts the label's edge against the area's edge.
        boolean widthShouldBeTheASide = isWidthShouldBeTheASide(atomLabelAreaBounds2D, angleAsDegree);
        double fontWidthOrHeight;
        double atomLabelWidthOrHeight;
        if (widthShouldBeTheASide) {
            fontWidthOrHeight = fontBounds.getWidth();
            atomLabelWidthOrHeight = atomLabelAreaBounds2D.getWidth();
        } else {
            fontWidthOrHeight = fontBounds.getHeight();
            atomLabelWidthOrHeight = atomLabelAreaBounds2D.getHeight();
        }
        double sideAfirstHalf = Math.abs(fontWidthOrHeight) / 2;
        double sideASecondHalf = Math.abs(atomLabelWidthOrHeight) / 2;
        return sideAfirstHalf + sideASecondHalf;
    }

    private boolean isWidthShouldBeTheASide(Rectangle2D atomLabelAreaBounds, double angleAsDegree) {
        // Corner angles come back in radians and are turned into degrees because the
        // three-argument test adds 180 in degrees.
        double rightCorner = calculateRightCorner(atomLabelAreaBounds);
        double leftCorner = calculateLeftCorner(atomLabelAreaBounds);

        double rightCornerAngleAsDegree = Math.toDegrees(rightCorner);
        double leftCorderAngleAsDegree = Math.toDegrees(leftCorner);
        return isWidthShouldBeTheASide(angleAsDegree, rightCornerAngleAsDegree, leftCorderAngleAsDegree);
    }

    /**
     * Calculates the corner between X axis and the right upper corner. The tg alpha = y / x
     */
    private double calculateRightCorner(Rectangle2D atomLabelAreaBounds) {
        double pointX = atomLabelAreaBounds.getX() + atomLabelAreaBounds.getWidth();
        double pointY = atomLabelAreaBounds.getY();
        double fixX = atomLabelAreaBounds.getCenterX();
        double fixY = atomLabelAreaBounds.getCenterY();
        return Angles.angleBetweenTwoPointsWithFixedPoint(pointX, pointY, fixX, fixY, fixX, fixY);
    }

    /**
     * Same as the leftCorner method but shifted with Pi
     */
    private double getBottomRightCorner(Rectangle2D atomLabelAreaBounds2D) {
        double leftCorner = calculateLeftCorner(atomLabelAreaBounds2D);
        return leftCorner + Angles.ANGLE_180.asRadian();
    }

    /**
     * Same as the rightCorner method but mirrored to the Y axis
     */
    private double calculateLeftCorner(Rectangle2D atomLabelAreaBounds2D) {
        double pointX = atomLabelAreaBounds2D.getX();
        double pointY = atomLabelAreaBounds2D.getY();
        double fixX = atomLabelAreaBounds2D.getCenterX();
        double fixY = atomLabelAreaBounds2D.getCenterY();
        return Angles.angleBetweenTwoPointsWithFixedPoint(pointX, pointY, fixX, fixY, fixX, fixY);
    }

    /**
     * Same as the rightCorner method but shifted with Pi
     */
    private double getBottomLeftCorner(Rectangle2D atomLabelAreaBounds2D) {
        double rightCorner = calculateRightCorner(atomLabelAreaBounds2D);
        return rightCorner + Angles.ANGLE_180.asRadian();
    }

    /**
     * All bounds are exclusive, so an angle exactly on a corner takes the height as side a, as the
     * top and bottom sectors of getPositionByAngle, which hold the corners, apply it.
     */
    private boolean isWidthShouldBeTheASide(double angleAsDegree, double rightCornerAngle, double leftCornerAngle) {
        boolean lessThanRightCornerAngle = angleAsDegree < rightCornerAngle;
        // leftCornerAngle + 180 is the bottom-right corner and rightCornerAngle + 180 the
        // bottom-left one, in degrees.
        boolean biggerThanBottomRightCornerAngle = angleAsDegree > leftCornerAngle + 180;
        boolean biggerThanLeftCornerEdge = angleAsDegree > leftCornerAngle;
        boolean lessThanBottomLeftCornerEdge = angleAsDegree < rightCornerAngle + 180;

        boolean between45And315Degree = lessThanRightCornerAngle || biggerThanBottomRightCornerAngle;
        boolean between135And225Degree = biggerThanLeftCornerEdge && lessThanBottomLeftCornerEdge;

        // True in the right sector, on either side of zero, and in the left sector, where the
        // label sits beside the area and width is side a.
        return (between45And315Degree || between135And225Degree);
    }
}
