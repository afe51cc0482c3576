package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Structural repeating unit (polymer bracket). The subscript is the repetition label, such as
 * "n", "m" or "x1". The other bracketed groups (multiple groups, components, mixtures, the
 * copolymer kinds) are kept as this class too, with their own labels.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private String connectivity;

    public RepeatingUnitSgroup(Molecule parent) {
        super(parent);
    }

    /**
     * Gets how the units join: "ht" head-to-tail, "hh" head-to-head or "eu" either/unknown,
     * followed by "n" (normal) or "f" (flipped); null if not given.
     */
    public String getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(String s) {
        connectivity = s;
    }

    /**
     * Tells whether a string can be the subscript of a repeating unit: one letter with optional
     * digits (n, m, x1). Numbers and ranges belong to ranged units.
     */
    public static boolean isAcceptableSru(String s) {
        return s != null && s.matches("[a-zA-Z][0-9]*");
    }
}
