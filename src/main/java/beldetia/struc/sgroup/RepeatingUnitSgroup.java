package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * Structural repeating unit (polymer bracket). The subscript is the repetition label, such as
 * "n", "m" or "x1". The other bracketed groups (multiple groups, components, mixtures, the
 * copolymer kinds) are kept as this class too, with their own labels and types.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private String connectivity;

    public RepeatingUnitSgroup(Molecule parent) {
        super(parent);
        setType("SRU");
    }

    @Override
    protected Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> map) {
        RepeatingUnitSgroup s = (RepeatingUnitSgroup) super.cloneSgroup(m, map);
        s.connectivity = connectivity;
        return s;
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
