// Stand-in for the Web Start window of the MarvinSpace 3D viewer, which is not rebuilt here (see README).
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;

import java.io.IOException;

import javax.swing.JFrame;

/**
 * The viewer in a window of its own, with the molecules given; one that cannot be read is
 * reported through the event handler. Closing the window disposes it.
 */
public class MSpaceJWS extends JFrame {

	public MSpaceJWS(String[] molecules) throws IOException {
		super("MarvinSpace " + MSpace.version);
		MSpaceEasy mspace = new MSpaceEasy(1, 1, false, false, null);
		mspace.addSelectionPanelAndProgressBar(this);
		mspace.addMenuBar(this);
		for (String m : molecules) {
			try {
				mspace.addMolecule(m);
			} catch (IOException e) {
				mspace.getEventHandler().handleMyErrors(e, "Cannot read " + m);
			}
		}
		mspace.refresh();
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new MSpaceJWSWindowAdapter(this));
		pack();
	}

	public static void main(String[] args) throws IOException {
		new MSpaceJWS(args).setVisible(true);
	}
}
