package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A drawing surface of a given size and background for a graphic export module. The module
 * answers callback("getGraphics2D", this) with the Graphics2D its output is drawn through, and
 * later callback("doExportImage", new Object[] {this}) with the encoded bytes.
 */
public class ExportGraphics {
	private final Dimension size;
	private final Color background;

	public ExportGraphics(Dimension size, Color background) {
		this.size = size;
		this.background = background;
	}

	public Dimension getSize() {
		return size;
	}

	/**
	 * Returns the export module's Graphics2D for this surface, filled with the background.
	 */
	public Graphics2D getGraphics2D(CallbackIface exportModule) {
		Graphics2D g = (Graphics2D) exportModule.callback("getGraphics2D", this);
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, size.width, size.height);
		}
		return g;
	}
}
