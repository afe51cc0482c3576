package beldetia.marvin.common.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Preview of the first structure of the file selected in a file chooser,
 * drawn by the molecule painter. A file that cannot be read shows nothing.
 */
public class MoleculeViewAccessory extends JComponent implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private final MolPainter painter = new MolPainter(new MolPainterCommon());
	private Molecule mol;

	public MoleculeViewAccessory(JFileChooser fc) {
		setPreferredSize(new Dimension(200, 200));
		setBorder(BorderFactory.createEtchedBorder());
		fc.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		File f = (File) e.getNewValue();
		mol = null;
		if (f != null && f.isFile()) {
			try {
				MolImporter mi = new MolImporter(f.getPath());
				try {
					mol = mi.read();
				} finally {
					mi.close();
				}
				if (mol != null && mol.getDim() < 2) {
					mol.clean(2, null);
				}
			} catch (IOException ex) {
				// not a structure file: no preview
			} catch (RuntimeException ex) {
				// a record the format layer cannot take: no preview
			}
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		g.setColor(Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (mol != null && !mol.isEmpty()) {
			Dimension size = new Dimension(getWidth() - 8, getHeight() - 8);
			painter.setBoundsFor(mol, false, true);
			painter.setScale(Math.min(painter.maxScale(size), 28));
			painter.setScreen(getSize());
			if (mol.getDocument() != null) {
				painter.paintDocument((Graphics2D) g, mol.getDocument(), null);
			} else {
				painter.paintMolecule((Graphics2D) g, mol);
			}
		}
	}
}
