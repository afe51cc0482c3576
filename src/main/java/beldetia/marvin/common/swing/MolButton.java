package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JToggleButton;

/**
 * A toggle button showing a molecule, drawn by its painter in the middle of the button wherever
 * the molecule lies. A button with a text label shows the label instead of the picture.
 */
public class MolButton extends JToggleButton {
    private Molecule mol;
    private MolPainter painter;

    public Molecule getMol() {
        return mol;
    }

    public void setMol(Molecule m) {
        mol = m;
        repaint();
    }

    public MolPainter getPainter() {
        return painter;
    }

    public void setPainter(MolPainter p) {
        painter = p;
        repaint();
    }

    /**
     * Sets the bits of the painter's display options that are in the mask, e.g. the down wedge bit
     * 0x100000.
     */
    public void setDispopts(int value, int mask) {
        if (painter != null) {
            int opts = painter.getCommon().getDispopts();
            painter.getCommon().setDispopts((opts & ~mask) | (value & mask));
            repaint();
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        String text = getText();
        if (mol == null || mol.isEmpty() || painter == null || (text != null && text.length() != 0)) {
            return;
        }
        Insets in = getInsets();
        Dimension d = new Dimension(getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
        Graphics2D g2 = (Graphics2D) g.create(in.left, in.top, d.width, d.height);
        try {
            painter.setCentralized(true);
            painter.setBoundsFor(mol, true);
            painter.setScreen(d);
            painter.paintMolecule(g2, mol);
        } finally {
            g2.dispose();
        }
    }
}
