package beldetia.marvin.io.formats.image;

/**
 * Writes molecules as PNG images.
 */
public class PngExport extends ImageExport {
	public PngExport() {
		super("png");
	}
}
