package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.struc.Molecule;

import javax.swing.Icon;

/**
 * A toggle button of a palette, showing a label or an icon and carrying the structure that it
 * places.
 */
public class SketchToggleButton extends MolButton {
    private static final long serialVersionUID = 1L;

    public SketchToggleButton(String label, Molecule mol) {
        setText(label);
        setMol(mol);
    }

    public SketchToggleButton(Icon icon, Molecule mol) {
        setIcon(icon);
        setMol(mol);
    }
}
