package beldetia.marvin.io.formats.image;

/**
 * Writes molecules as EMF images.
 */
public class EmfExport extends ImageExport {
	public EmfExport() {
		super("emf");
	}
}
