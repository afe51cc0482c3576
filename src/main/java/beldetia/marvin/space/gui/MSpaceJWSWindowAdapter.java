/*
 * Closes the window by disposing its MSpaceJWS owner when the user asks to close it.
 */
package beldetia.marvin.space.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MSpaceJWSWindowAdapter extends WindowAdapter {
	private final MSpaceJWS owner;

	MSpaceJWSWindowAdapter(MSpaceJWS owner) {
		this.owner = owner;
	}

	public void windowClosing(WindowEvent e) {
		owner.dispose();
	}
}
