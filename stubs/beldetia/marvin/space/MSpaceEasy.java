// Stand-in for the MarvinSpace 3D viewer, an OpenGL engine that is not rebuilt here (see README).
package beldetia.marvin.space;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.RootPaneContainer;

/**
 * Stand-in for the MarvinSpace viewer facade, with only the members its callers use. It loads
 * molecules through MolImporter into a grid of cells, keeps the scene components, the display
 * properties and the event log, and shows them in a plain Swing view: each cell drawn flat with
 * the 2D painter in place of the 3D rendering.
 */
public class MSpaceEasy {

	final List<List<Molecule>> cells = new ArrayList<List<Molecule>>();
	final List<SpaceComponent> components = new ArrayList<SpaceComponent>();
	private final TreeMap<String, String> properties = new TreeMap<String, String>();
	private final MSpaceEventHandler handler;
	private final URL codeBase;
	private final JPanel canvas;
	private JTextArea info;
	private JProgressBar progress;

	private final Action resetAction = new AbstractAction("Reset") {
		public void actionPerformed(ActionEvent e) {
			resetAll();
			refresh();
		}
	};
	private final Action clearAction = new AbstractAction("Clear") {
		public void actionPerformed(ActionEvent e) {
			removeAllComponents();
			refresh();
		}
	};

	/**
	 * @param applet   whether an applet hosts the view; the stand-in loads no native libraries
	 *                 either way
	 * @param verbose  prints each event of the log
	 * @param codeBase molecule names that are neither URLs nor local files are looked up here
	 *                 first, may be null
	 */
	public MSpaceEasy(int rows, int cols, boolean applet, boolean verbose, URL codeBase) {
		this.codeBase = codeBase;
		handler = new MSpaceEventHandler(this, verbose);
		canvas = new JPanel(new GridLayout(rows, cols));
		canvas.setPreferredSize(new Dimension(300 * cols, 300 * rows));
		for (int i = 0; i < rows * cols; i++) {
			cells.add(new ArrayList<Molecule>());
			canvas.add(new CellView(i));
		}
	}

	public void addSelectionPanelAndProgressBar(RootPaneContainer c) {
		info = new JTextArea(10, 30);
		info.setEditable(false);
		progress = new JProgressBar(0, cells.size());
		progress.setStringPainted(true);
		Container p = c.getContentPane();
		p.add(canvas, BorderLayout.CENTER);
		p.add(new JScrollPane(info), BorderLayout.EAST);
		p.add(progress, BorderLayout.SOUTH);
	}

	public void addCanvas(Container c) {
		c.add(canvas);
	}

	public void addMenuBar(RootPaneContainer c) {
		JMenu menu = new JMenu("View");
		menu.add(resetAction);
		menu.add(clearAction);
		JMenuBar bar = new JMenuBar();
		bar.add(menu);
		c.getRootPane().setJMenuBar(bar);
	}

	public void addToolBar(RootPaneContainer c) {
		JToolBar bar = new JToolBar();
		bar.add(resetAction);
		bar.add(clearAction);
		c.getContentPane().add(bar, BorderLayout.NORTH);
	}

	public void addPopupMenu() {
		JPopupMenu menu = new JPopupMenu();
		menu.add(resetAction);
		menu.add(clearAction);
		canvas.setComponentPopupMenu(menu);
	}

	public MSpaceEventHandler getEventHandler() {
		return handler;
	}

	/**
	 * Adds the molecules of a file, URL or molecule text to the first cell.
	 */
	public Collection<Molecule> addMolecule(String s) throws IOException {
		List<Molecule> mols = read(s);
		cells.get(0).addAll(mols);
		handler.log("addMolecule", s);
		return mols;
	}

	/**
	 * Replaces the scene with the molecules of a file, URL or molecule text.
	 */
	public Collection<Molecule> openMolecule(String s) throws IOException {
		List<Molecule> mols = read(s);
		clear();
		cells.get(0).addAll(mols);
		handler.log("openMolecule", s);
		return mols;
	}

	public void addMoleculeToEmptyCell(String s) throws IOException {
		for (List<Molecule> cell : cells) {
			if (cell.isEmpty()) {
				cell.addAll(read(s));
				handler.log("addMoleculeToEmptyCell", s);
				return;
			}
		}
		throw new IOException("No empty cell for " + s);
	}

	public void addPDB(String pdb) throws IOException {
		cells.get(0).addAll(read(new ByteArrayInputStream(pdb.getBytes(StandardCharsets.UTF_8)), "pdb"));
		handler.log("addPDB", pdb);
	}

	public void removeAllComponents() {
		clear();
		handler.log("removeAllComponents");
	}

	private void clear() {
		for (List<Molecule> cell : cells)
			cell.clear();
		components.clear();
	}

	/**
	 * Sets the display properties back to their defaults.
	 */
	public void resetAll() {
		properties.clear();
		handler.log("resetAll");
	}

	public void refresh() {
		canvas.repaint();
		if (info != null)
			info.setText(toString());
		if (progress != null) {
			int filled = 0;
			for (List<Molecule> cell : cells)
				filled += cell.isEmpty() ? 0 : 1;
			progress.setValue(filled);
			progress.setString(filled + " of " + cells.size() + " cells filled");
		}
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
		handler.log("setProperty", key, value);
	}

	/**
	 * Reads a property grid and adds the isosurface at the Surface.IsoValue property.
	 */
	public void readPropertyFile(String file) {
		try {
			float iso = Float.parseFloat(properties.getOrDefault("Surface.IsoValue", "0"));
			float[] grid = readGrid(file);
			int inside = 0;
			for (float v : grid)
				inside += v >= iso ? 1 : 0;
			components.add(new SpaceComponent("Isosurface " + iso + " of " + file + ": "
					+ inside + " of " + grid.length + " grid points inside"));
			handler.log("readPropertyFile", file);
		} catch (Exception e) {
			handler.handleMyErrors(e, "Cannot read property file " + file);
		}
	}

	/**
	 * Adds the surface of the given type around all molecules of the scene.
	 */
	public void computeSurface(String type) {
		int atoms = 0;
		for (List<Molecule> cell : cells)
			for (Molecule m : cell)
				atoms += m.getAtomCount();
		String res = "false".equals(properties.get("Surface.AutoResolution"))
				? properties.get("Surface.Resolution") : "auto";
		components.add(new MolecularSurfaceComponent(type, atoms, res));
		handler.log("computeSurface", type);
	}

	/**
	 * Maps a property grid onto the last computed surface, colouring the values from min to max.
	 */
	public void mapPropertyFile(String file, float min, float max) {
		try {
			MolecularSurfaceComponent surface = null;
			for (SpaceComponent c : components)
				if (c instanceof MolecularSurfaceComponent)
					surface = (MolecularSurfaceComponent) c;
			if (surface == null)
				throw new IllegalStateException("No surface to map onto");
			float[] grid = readGrid(file);
			int inRange = 0;
			for (float v : grid)
				inRange += v >= min && v <= max ? 1 : 0;
			surface.map(file + " [" + min + ", " + max + "]: " + inRange + " of " + grid.length
					+ " grid values in range");
			handler.log("mapPropertyFile", file, "" + min, "" + max);
		} catch (Exception e) {
			handler.handleMyErrors(e, "Cannot map property file " + file);
		}
	}

	public static boolean isURL(String s) {
		try {
			new URL(s);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	public static InputStream getInputStream(String s) throws IOException {
		return isURL(s) ? new URL(s).openStream() : new FileInputStream(s);
	}

	/**
	 * The scene as the side panel shows it: cells, components, properties and the event log.
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < cells.size(); i++)
			b.append("Cell ").append(i).append(": ").append(summary(cells.get(i))).append('\n');
		b.append("Components:\n");
		for (SpaceComponent c : components)
			b.append("  ").append(c).append('\n');
		b.append("Properties:\n");
		for (String key : properties.keySet())
			b.append("  ").append(key).append(" = ").append(properties.get(key)).append('\n');
		b.append("Event log:\n");
		for (String event : handler.log)
			b.append("  ").append(event.replace('\t', ' ')).append('\n');
		if (handler.lastError != null)
			b.append("Last error: ").append(handler.lastError).append('\n');
		return b.toString();
	}

	private static String summary(List<Molecule> mols) {
		StringBuilder b = new StringBuilder();
		for (Molecule m : mols) {
			if (b.length() > 0)
				b.append("; ");
			if (m.getName().length() > 0)
				b.append(m.getName()).append(' ');
			b.append(m.getFormula()).append(", ").append(m.getAtomCount()).append(" atoms");
		}
		return b.length() == 0 ? "empty" : b.toString();
	}

	/**
	 * Reads a URL, a local file, a file under the code base, or else the text itself.
	 */
	private List<Molecule> read(String s) throws IOException {
		if (isURL(s) || new File(s).exists())
			return read(getInputStream(s), null);
		InputStream in = null;
		if (codeBase != null && s.indexOf('\n') < 0) {
			try {
				in = new URL(codeBase, s).openStream();
			} catch (IOException e) {
				// not a file there: molecule text
			}
		}
		if (in != null)
			return read(in, null);
		List<Molecule> mols = new ArrayList<Molecule>();
		mols.add(withCoordinates(MolImporter.importMol(s)));
		return mols;
	}

	private static List<Molecule> read(InputStream in, String format) throws IOException {
		MolImporter importer = new MolImporter(in, format);
		try {
			List<Molecule> mols = new ArrayList<Molecule>();
			for (Molecule m; (m = importer.read()) != null;)
				mols.add(withCoordinates(m));
			return mols;
		} finally {
			importer.close();
		}
	}

	/**
	 * Gives a molecule read without coordinates (from SMILES, say) a 2D layout to be drawn in.
	 */
	private static Molecule withCoordinates(Molecule m) {
		if (m.getDim() == 0)
			m.clean(2, null);
		return m;
	}

	/**
	 * Reads a Gaussian cube file: two comment lines, the atom count and the origin, three times a
	 * point count with its axis, one line of 5 numbers per atom (skipped), then the values.
	 */
	private static float[] readGrid(String file) throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(getInputStream(file),
				StandardCharsets.UTF_8))) {
			r.readLine();
			r.readLine();
			Scanner sc = new Scanner(r);
			int atoms = Math.abs(Integer.parseInt(sc.next()));
			for (int i = 0; i < 3; i++)
				sc.next();
			int n = 1;
			for (int i = 0; i < 3; i++) {
				n *= Math.abs(Integer.parseInt(sc.next()));
				for (int j = 0; j < 3; j++)
					sc.next();
			}
			for (int i = 0; i < 5 * atoms; i++)
				sc.next();
			float[] grid = new float[n];
			for (int i = 0; i < n; i++)
				grid[i] = Float.parseFloat(sc.next());
			return grid;
		}
	}

	/**
	 * One cell of the grid: its molecules drawn flat with the 2D painter, under their summary.
	 */
	private class CellView extends JComponent {
		private final int index;
		private final MolPainter painter = new MolPainter(new MolPainterCommon());

		CellView(int index) {
			this.index = index;
			painter.getCommon().setColorScheme("cpk");
			setBorder(BorderFactory.createLineBorder(Color.GRAY));
			setInheritsPopupMenu(true);
		}

		protected void paintComponent(Graphics g) {
			g.setColor(painter.getCommon().getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(painter.getCommon().getForeground());
			List<Molecule> mols = cells.get(index);
			int top = g.getFontMetrics().getHeight();
			g.drawString("Cell " + index + ": " + summary(mols), 5, top - 4);
			int h = (getHeight() - top) / Math.max(1, mols.size());
			for (int i = 0; i < mols.size(); i++) {
				Graphics2D mg = (Graphics2D) g.create(0, top + i * h, getWidth(), h);
				Dimension d = new Dimension(getWidth(), h);
				painter.setScreen(d);
				painter.setBoundsFor(mols.get(i), false);
				painter.setScale(Math.min(28, painter.maxScale(d)));
				painter.paintMolecule(mg, mols.get(i));
				mg.dispose();
			}
		}
	}
}
