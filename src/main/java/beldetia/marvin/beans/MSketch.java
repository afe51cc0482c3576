package beldetia.marvin.beans;

import java.io.Serializable;

/**
 * The serializable state of one MarvinSketch window: its sketch pane.
 */
public class MSketch implements Serializable {
	private static final long serialVersionUID = 1L;

	private final MSketchPane sketchPane;

	public MSketch(MSketchPane sketchPane) {
		this.sketchPane = sketchPane;
	}

	public MSketchPane getMSketchPane() {
		return sketchPane;
	}
}
