package beldetia.marvin.paint;

/**
 * Display option bits of the molecule painters (the value of
 * {@link beldetia.marvin.paint.internal.MolPainterCommon#setDispopts(int)}).
 */
public interface DispOptConsts {

    /** Hashed (down) wedges are drawn with their wide end at the first atom of the bond. */
    int DOWN_WEDGE_WIDE_AT_FIRST = 0x100000;
}
