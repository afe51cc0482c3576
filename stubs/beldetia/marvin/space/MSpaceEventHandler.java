// Stand-in for the event handler of the MarvinSpace 3D viewer, which is not rebuilt here (see README).
package beldetia.marvin.space;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the viewer's event log, replays a saved log, adds scene components and reports errors.
 * A log holds one event a line: its name and arguments separated by tabs, with backslash, tab
 * and line breaks escaped.
 */
public class MSpaceEventHandler {

	final List<String> log = new ArrayList<String>();
	String lastError;
	private final MSpaceEasy space;
	private final boolean verbose;
	private boolean recording = true;

	MSpaceEventHandler(MSpaceEasy space, boolean verbose) {
		this.space = space;
		this.verbose = verbose;
	}

	void log(String event, String... args) {
		StringBuilder b = new StringBuilder(event);
		for (String a : args)
			b.append('\t').append(a.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n")
					.replace("\r", "\\r"));
		if (recording)
			log.add(b.toString());
		if (verbose)
			System.out.println(b);
	}

	public void handleMyErrors(Throwable t, String message) {
		t.printStackTrace();
		lastError = message + ": " + t;
		space.refresh();
	}

	/**
	 * Replays the events of a log.
	 *
	 * @param record whether the replayed events are added to this handler's log
	 */
	public void processLog(InputStream in, boolean record) throws IOException {
		boolean wasRecording = recording;
		recording = record;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.isEmpty())
					continue;
				String[] a = line.split("\t", -1);
				for (int i = 1; i < a.length; i++)
					a[i] = unescape(a[i]);
				replay(a);
			}
		} finally {
			recording = wasRecording;
		}
		space.refresh();
	}

	private void replay(String[] a) throws IOException {
		switch (a[0]) {
		case "addMolecule": space.addMolecule(a[1]); break;
		case "openMolecule": space.openMolecule(a[1]); break;
		case "addMoleculeToEmptyCell": space.addMoleculeToEmptyCell(a[1]); break;
		case "addPDB": space.addPDB(a[1]); break;
		case "removeAllComponents": space.removeAllComponents(); break;
		case "resetAll": space.resetAll(); break;
		case "setProperty": space.setProperty(a[1], a[2]); break;
		case "readPropertyFile": space.readPropertyFile(a[1]); break;
		case "computeSurface": space.computeSurface(a[1]); break;
		case "mapPropertyFile":
			space.mapPropertyFile(a[1], Float.parseFloat(a[2]), Float.parseFloat(a[3]));
			break;
		default: throw new IOException("Unknown event in log: " + a[0]);
		}
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && ++i < s.length()) {
				c = s.charAt(i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
			}
			b.append(c);
		}
		return b.toString();
	}

	public void refresh() {
		space.refresh();
	}

	/**
	 * @param cell not used: in the stand-in a component belongs to the whole grid
	 */
	public void addComponent(SpaceComponent c, boolean visible, Object cell, boolean refresh) {
		c.visible = visible;
		space.components.add(c);
		if (refresh)
			space.refresh();
	}
}
