// Stand-in for the slab component of the MarvinSpace 3D viewer, which is not rebuilt here (see README).
package beldetia.marvin.space;

import java.awt.Color;

/**
 * A slab of values given by a web page's script, described by its size, value range and colour.
 */
public class SlabComponent extends SpaceComponent {

	private final String size;
	private float min = Float.POSITIVE_INFINITY;
	private float max = Float.NEGATIVE_INFINITY;
	private Color color;

	public SlabComponent() {
		this(new float[0][]);
	}

	public SlabComponent(float[] data) {
		this(new float[][] {data});
	}

	public SlabComponent(float[][] data) {
		super("Slab");
		int cols = 0;
		for (float[] row : data) {
			cols = Math.max(cols, row.length);
			for (float v : row) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		size = data.length + "x" + cols;
	}

	public void setColor(int r, int g, int b) {
		color = new Color(r, g, b);
	}

	public String toString() {
		return super.toString() + ", " + size + " values" + (min <= max ? " in [" + min + ", " + max + "]" : "")
				+ (color == null ? "" : ", colour " + color.getRed() + "," + color.getGreen() + "," + color.getBlue());
	}
}
