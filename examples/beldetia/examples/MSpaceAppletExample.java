package beldetia.examples;

import beldetia.marvin.space.gui.MSpaceApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the applet host for the MarvinSpace applet: a frame, applet parameters from the
 * command line (name=value arguments), the working directory as code base, then init() and
 * start(), all on the event thread as a browser starts an applet.
 */
public class MSpaceAppletExample {

	public static void main(String[] args) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String a : args) {
			int i = a.indexOf('=');
			params.put(a.substring(0, i), a.substring(i + 1));
		}
		URL codeBase = new File(".").getAbsoluteFile().toURI().toURL();
		SwingUtilities.invokeAndWait(() -> {
			MSpaceApplet applet = new MSpaceApplet();
			applet.setStub(new Stub(params, codeBase));
			JFrame frame = new JFrame(applet.getProgName() + " " + applet.getVersion());
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(applet);
			applet.init();
			applet.start();
			frame.pack();
			frame.setVisible(true);
		});
	}

	/**
	 * Gives the applet its parameters and code base.
	 */
	public static class Stub implements AppletStub {
		private final Map<String, String> params;
		private final URL codeBase;

		public Stub(Map<String, String> params, URL codeBase) {
			this.params = params;
			this.codeBase = codeBase;
		}

		public boolean isActive() {
			return true;
		}

		public URL getDocumentBase() {
			return codeBase;
		}

		public URL getCodeBase() {
			return codeBase;
		}

		public String getParameter(String name) {
			return params.get(name);
		}

		public AppletContext getAppletContext() {
			return null;
		}

		public void appletResize(int width, int height) {
			// the frame is packed around the applet after init()
		}
	}
}
