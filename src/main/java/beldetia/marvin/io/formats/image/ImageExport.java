package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Writes a molecule (with its document's graphic objects) as an image drawn
 * by the painter: PNG and JPEG through ImageIO, EMF through FreeHEP. The
 * image is 28 pixels per Angstrom on a white background; a structure
 * without coordinates is laid out first.
 */
public class ImageExport extends MolExportModule {
	private static final double SCALE = 28;

	private final String imageFormat;

	protected ImageExport(String imageFormat) {
		this.imageFormat = imageFormat;
	}

	public Object convert(Molecule mol) throws MolExportException {
		if (mol.getDim() < 2) {
			mol = mol.cloneMolecule();
			mol.clean(2, null);
		}
		MolPainter painter = new MolPainter(new MolPainterCommon());
		painter.setBoundsFor(mol, false, true);
		painter.setScale(SCALE);
		// half an Angstrom more on each side for labels that stick out (e.g. HO)
		Dimension size = painter.getBoundsFor(new Molecule[] {mol}, SCALE).getSize();
		size.width += (int) SCALE;
		size.height += (int) SCALE;
		painter.setScreen(size);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (imageFormat.equals("emf")) {
				EMFGraphics2D g = new EMFGraphics2D(out, size);
				g.startExport();
				paint(painter, g, mol, size);
				g.endExport();
			} else {
				BufferedImage img = new BufferedImage(size.width, size.height,
						BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				paint(painter, g, mol, size);
				g.dispose();
				ImageIO.write(img, imageFormat, out);
			}
		} catch (IOException e) {
			throw new MolExportException("Cannot write " + imageFormat + " image", e);
		}
		return out.toByteArray();
	}

	private static void paint(MolPainter painter, Graphics2D g, Molecule mol, Dimension size) {
		g.setColor(Color.white);
		g.fillRect(0, 0, size.width, size.height);
		MDocument doc = mol.getDocument();
		if (doc != null) {
			painter.paintDocument(g, doc, null);
		} else {
			painter.paintMolecule(g, mol);
		}
	}
}
