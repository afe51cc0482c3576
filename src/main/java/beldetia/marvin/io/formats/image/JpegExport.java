package beldetia.marvin.io.formats.image;

/**
 * Writes molecules as JPEG images.
 */
public class JpegExport extends ImageExport {
	public JpegExport() {
		super("jpeg");
	}
}
