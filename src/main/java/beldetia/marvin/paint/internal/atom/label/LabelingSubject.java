package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.DPoint3;

/**
 * An atom that gets labels around it, in screen coordinates. Used as a map key.
 */
public interface LabelingSubject {

    /**
     * Screen locations of the neighbour atoms.
     */
    DPoint3[] getLigands();

    /**
     * Screen location of the atom.
     */
    DPoint3 getLocation();

    /**
     * Tells whether every bond of the atom is drawn bold (wedges).
     */
    boolean hasOnlyBoldLigandsAround();

    /**
     * Tells whether a bond drawn wider than a plain line (wedge, multiple bond) leaves the atom
     * within 30 degrees of the given direction (degrees,
     * counterclockwise on the screen from the x axis).
     */
    boolean hasWiderLigandAround(double angleDeg);
}
