package beldetia.marvin.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Saves the drawing of a structure as an image file (png, jpeg, bmp or gif, written by Java
 * ImageIO). The Image Export Options module (<code>swing.ImageExportOptsDialog</code>) asks for
 * the scale or the size first.
 */
public class SaveImageTool {
	private final Component parent;

	/**
	 * @param parent the component the dialogs belong to; a Frame must be among its ancestors
	 */
	public SaveImageTool(Component parent) {
		this.parent = parent;
	}

	public Component getParentContainer() {
		return parent;
	}

	/**
	 * Asks for the file, then saves the structure as {@link #save} does. The format follows the
	 * file's extension; without a known one, ".png" is appended.
	 */
	public void saveAs(Molecule mol, MolPainter painter) throws IOException {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Save As Image");
		fc.setFileFilter(new FileNameExtensionFilter("Images (png, jpeg, bmp, gif)",
							     "png", "jpg", "jpeg", "bmp", "gif"));
		if(fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = fc.getSelectedFile();
		String name = f.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if(ext.equals("jpg")) {
			ext = "jpeg";
		} else if(!ext.matches("png|jpeg|bmp|gif") || name.indexOf('.') < 0) {
			ext = "png";
			f = new File(f.getPath() + ".png");
		}
		save(mol, painter, f, ext);
	}

	/**
	 * Shows the Image Export Options dialog for the structure's drawing at the painter's scale,
	 * then paints it at the chosen scale and writes the image.
	 * @param painter the painter of the panel: its display settings, rotation and scale are used
	 * @return false if the dialog was cancelled
	 */
	public boolean save(Molecule mol, MolPainter painter, File f, String format) throws IOException {
		MolPainter p = new MolPainter(painter.getCommon());
		p.setRTransform(painter.getRTransform());
		p.setBoundsFor(mol, false, true);
		double scale = painter.getScale();
		Dimension size = p.getBoundsFor(new Molecule[] {mol}, scale).getSize();
		// room for the labels beyond the atoms: one Angstrom on each side
		size.width += (int) (2 * scale);
		size.height += (int) (2 * scale);
		MarvinModule opts = (MarvinModule) MarvinModule.load("swing.ImageExportOptsDialog", null);
		int type = format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		Object[] img = (Object[]) opts.modfunc(new Object[] {size, Double.valueOf(scale),
			painter.getCommon().getBackground(), this, format, Integer.valueOf(type)});
		if(img == null) {
			return false;
		}
		p.setScale(scale * ((Double) opts.modfunc("getMag")).doubleValue());
		p.setScreen(size);
		Graphics2D g = (Graphics2D) img[1];
		if(mol.getDocument() != null) {
			p.paintDocument(g, mol.getDocument(), null);
		} else {
			p.paintMolecule(g, mol);
		}
		g.dispose();
		if(!ImageIO.write((BufferedImage) img[0], format, f)) {
			throw new IOException("No image writer for " + format);
		}
		return true;
	}

	/**
	 * Makes the image to paint on, filled with the background.
	 * @param c    the component the image is made for (not used: the image is off screen)
	 * @param d    the image size
	 * @param argb the background colour with its alpha in the top byte
	 * @param mode the image type, a <code>BufferedImage.TYPE_INT_*</code> constant
	 * @return the image and its graphics
	 */
	public static Object[] createBackgroundImages(Component c, Dimension d, int argb, int mode) {
		BufferedImage img = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), mode);
		Graphics2D g = img.createGraphics();
		g.setBackground(new Color(argb, true));
		g.clearRect(0, 0, img.getWidth(), img.getHeight());
		return new Object[] {img, g};
	}
}
