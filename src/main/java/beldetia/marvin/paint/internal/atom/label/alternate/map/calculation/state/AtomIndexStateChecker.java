package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state;

/**
 * Tells whether atom indexes are shown; numbering type 0 hides them.
 */
public class AtomIndexStateChecker {
    private final int numberingType;

    public AtomIndexStateChecker(int numberingType) {
        this.numberingType = numberingType;
    }

    public boolean isIndexShown() {
        return numberingType != 0;
    }
}
