package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.struc.MolAtom;

/**
 * Joins the shown index and atom map of an atom into one label, "index:map" when both are shown.
 */
public class IndexAndMapLabelProvider {
    private final AtomMappingStateChecker mapChecker;
    private final AtomIndexStateChecker indexChecker;
    private final IndexLabelProvider indexLabelProvider;

    public IndexAndMapLabelProvider(AtomMappingStateChecker mapChecker, AtomIndexStateChecker indexChecker,
            IndexLabelProvider indexLabelProvider) {
        this.mapChecker = mapChecker;
        this.indexChecker = indexChecker;
        this.indexLabelProvider = indexLabelProvider;
    }

    /**
     * Returns the label, or "" when neither is shown.
     */
    public String getLabelFor(MolAtom atom) {
        String index = indexChecker.isIndexShown() ? indexLabelProvider.getLabel() : "";
        if (!mapChecker.isMapShown(atom)) {
            return index;
        }
        return index.isEmpty() ? Integer.toString(atom.getAtomMap()) : index + ":" + atom.getAtomMap();
    }
}
