/*
 * Closes every sketch window at once, but first checks each window, newest first, and stops
 * without closing any if one reports its exit as canceled.
 */
package beldetia.marvin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExitAction extends AbstractAction {
	private final Sketch sketch;

	ExitAction(Sketch sketch) {
		this.sketch = sketch;
	}

	public void actionPerformed(ActionEvent e) {
		for(int i=Sketch.sketchWindows.size()-1; i>=0; i--) {
			if(((Sketch)Sketch.sketchWindows.elementAt(i)).sketchPane.isExitCanceled()) {
				return;
			}
		}
		// Runs backwards because each close() removes its frame from the shared list.
		for(int i=Sketch.sketchWindows.size()-1; i>=0; i--) {
			((Sketch)Sketch.sketchWindows.elementAt(i)).close();
		}
	}
}
