package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Structural repeating unit (polymer bracket). The subscript is the repetition label, such as
 * "n", "m" or "x1".
 */
public class RepeatingUnitSgroup extends Sgroup {

    public RepeatingUnitSgroup(Molecule parent) {
        super(parent);
    }

    /**
     * Tells whether a string can be the subscript of a repeating unit: one letter with optional
     * digits (n, m, x1). Numbers and ranges belong to ranged units.
     */
    public static boolean isAcceptableSru(String s) {
        return s != null && s.matches("[a-zA-Z][0-9]*");
    }
}
