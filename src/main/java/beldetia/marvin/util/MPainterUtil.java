package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.formats.image.ImageExportIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Molecule painter utility class for program development. 
 *
 * Draw a molecule or a document into Graphics.
 */
public class MPainterUtil {
	    /**
     * Paint the molecule into a graphics object.
     *
     * @param mol       the Molecule that will be rendered
     * @param g         Graphics to paint into
     * @param mimeType  mime type of format description
     */
    public static void draw(Molecule mol, Graphics g, String mimeType) {
		beldetia.marvin.io.MolExportModule module = null;
		// use the given mime type for export
		String fmtString = "image:"+mimeType;
		try {
			module = MFileFormatUtil.createExportModule(fmtString);
			// A format without an export module, or a null molecule, draws nothing and raises no
			// error.
			if (module == null || mol == null) {
				return;
			}
			// Modules that are not image exporters are ignored. g must be a Graphics2D, or the
			// cast throws ClassCastException.
			if (module instanceof ImageExportIface) ((ImageExportIface)module).drawMolecule((Graphics2D)g, mol, fmtString);
		} catch (beldetia.marvin.io.MolExportException mEx) {
			 // Export errors are only printed to standard error and are not passed to the caller.
			 System.err.println(mEx.toString()); 
		}
	}
    /**
     * Paint the MDocument into a graphics object.
     *
     * @param doc  the MDocument (may contain more than one molecule) that will be rendered
     * @param g         Graphics to paint into
     * @param mimeType  mime type of format description
     */
	public static void draw(MDocument doc, Graphics g, String mimeType) {
		beldetia.marvin.io.MolExportModule module = null;
		// use the given mime type for export
		String fmtString = "image:"+mimeType;
		try {
			module = MFileFormatUtil.createExportModule(fmtString);
			// Same rules as the molecule variant: no module or a null document draws nothing.
			if (module == null || doc == null) {
				return;
			}
			if (module instanceof ImageExportIface) ((ImageExportIface)module).drawDocument((Graphics2D)g, doc, fmtString);
		} catch (beldetia.marvin.io.MolExportException mEx) {
			 System.err.println(mEx.toString()); 
		}
	}

}
