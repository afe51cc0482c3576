package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A button carrying a sketch mode; the sketch panel, listening to its mouse events, makes the mode
 * current. While the button is held down, its molecule turns by the molecule's "rotation.unit"
 * (degrees) every rotation delay, and the placed structure turns with it.
 */
public class SketchButton extends MolButton implements MouseListener {
    private static final long serialVersionUID = 1L;
    private SketchMode sketchMode;
    private int rotDelay = 0;
    private transient Timer rotTimer;

    /**
     * @param tip the tool tip, or null
     * @param kind 2, the one kind used: a button showing the mode's molecule
     * @param sm the mode that the button selects
     */
    public SketchButton(String tip, int kind, SketchMode sm) {
        sketchMode = sm;
        addMouseListener(this);
        setMol(sm.getMol());
        if (tip != null) {
            setToolTipText(tip);
        }
    }

    public SketchMode getSketchMode() {
        return sketchMode;
    }

    /**
     * Sets how long the button must be held before its molecule starts turning, and the time
     * between two turns; 0 turns nothing.
     */
    public void setRotDelay(int ms) {
        rotDelay = ms;
    }

    public void setReqSize(Dimension d) {
        setPreferredSize(d);
        setMaximumSize(d);
    }

    protected void transformMol(CTransform3D t) {
        getMol().transform(t);
        repaint();
    }

    private void rotate() {
        Molecule m = getMol();
        String unit = m.getProperty("rotation.unit");
        if (unit != null) {
            CTransform3D t = new CTransform3D();
            t.setRotation(0, 0, 1, Math.toRadians(Double.parseDouble(unit)));
            t.setRotationCenter(m.calcCenter());
            transformMol(t);
        }
    }

    public void mousePressed(MouseEvent e) {
        if (rotDelay > 0 && SwingUtilities.isLeftMouseButton(e)) {
            rotTimer = new Timer(rotDelay, ev -> rotate());
            rotTimer.start();
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (rotTimer != null) {
            rotTimer.stop();
            rotTimer = null;
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
