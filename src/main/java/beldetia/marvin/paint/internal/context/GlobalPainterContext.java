/*
 * Bundles the shared display settings with the molecule-to-screen transformation of one painting,
 * so both travel as one object. Both references are fixed at construction and returned as they
 * are.
 */
package beldetia.marvin.paint.internal.context;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;

/**
 * The painter settings and the screen transformation of one painting.
 */
public class GlobalPainterContext {
    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;

    public GlobalPainterContext(MolPainterCommon common, MolPainterTransformations transformations) {
        this.common = common;
        this.transformations = transformations;
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }
}
