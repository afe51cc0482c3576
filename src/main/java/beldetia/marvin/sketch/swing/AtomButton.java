package beldetia.marvin.sketch.swing;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.sketch.AtomSM;

/**
 * An element button of the periodic table: its symbol, and the atom of its mode to place.
 */
public class AtomButton extends SketchToggleButton {
    private static final long serialVersionUID = 1L;

    /**
     * @param symbol  the element symbol shown
     * @param colored show the symbol in the element's colour
     * @param atno    the atomic number
     * @param sm      the mode placing the atom
     */
    public AtomButton(String symbol, boolean colored, int atno, AtomSM sm) {
        super(symbol, sm.getMol());
        if (colored) {
            setForeground(ColorCollection.getCpkColor(atno, getForeground()));
        }
    }
}
