package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state;

import beldetia.struc.MolAtom;

/**
 * Tells whether the atom map of an atom is shown.
 */
public class AtomMappingStateChecker {
    private final boolean mapVisible;

    public AtomMappingStateChecker(boolean mapVisible) {
        this.mapVisible = mapVisible;
    }

    public boolean isMapShown(MolAtom atom) {
        return mapVisible && atom.getAtomMap() > 0;
    }
}
