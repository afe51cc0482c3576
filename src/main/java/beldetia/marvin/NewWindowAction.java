/*
 * Opens another empty sketch window that reuses this window's user settings and experimental flag,
 * and queues showing it on the Swing event thread.
 */
package beldetia.marvin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

class NewWindowAction extends AbstractAction {
	private final Sketch sketch;

	NewWindowAction(Sketch sketch) {
		this.sketch = sketch;
	}

	public void actionPerformed(ActionEvent e) {
		Sketch ms = new Sketch(null, sketch.sketchPane.getUserSettings(),sketch.sketchPane.isExperimentalEnabled());
		SwingUtilities.invokeLater(new Sketch.ShowWindow(ms));
	}
}
