/*
 * Renders a small molecule to PNG and to JPEG, decodes each with ImageIO and checks that the
 * picture is wider than 100 pixels, wider than high, and holds at least one dark pixel.
 */
package beldetia.marvin.io.formats.image;

import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageExportTest {
	@Test
	void pngAndJpegOfAMolecule() throws Exception {
		for (String fmt : new String[] {"png", "jpeg"}) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MolExporter ex = new MolExporter(out, fmt);
			ex.write(MolImporter.importMol("c1ccccc1CCO"));
			ex.close();
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
			// about 28 pixels per Angstrom: the drawing is wider than high and not blank
			assertTrue(img.getWidth() > 100 && img.getWidth() > img.getHeight(), fmt);
			boolean ink = false;
			for (int x = 0; x < img.getWidth() && !ink; x++) {
				for (int y = 0; y < img.getHeight() && !ink; y++) {
					// The low 8 bits of the ARGB value are the blue channel; a value under 100
					// counts as ink, and the loops stop at the first such pixel.
					ink = (img.getRGB(x, y) & 0xff) < 100;
				}
			}
			assertTrue(ink, fmt);
		}
	}
}
