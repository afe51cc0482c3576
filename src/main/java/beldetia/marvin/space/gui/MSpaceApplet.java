/*
 * Embeds a MarvinSpace viewer in a Swing applet. init reads the applet parameters to build an
 * MSpaceEasy grid, attach optional panels, menus and toolbars, and load molecules; it then either
 * replays a log or resets the view. The other public methods are thin wrappers around the same
 * MSpaceEasy instance. They turn relative names into code-base URLs through getAbsoluteFileName
 * and record loaded molecules in a shared list. The molecule, PDB and log loaders return quietly
 * while mspace is null, so they need init to have run first.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.SlabComponent;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.util.StringUtil;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MSpaceApplet extends JApplet implements ParentPanelIface {

	MolecularSurfaceComponent msc = null;
	/**
	 * Set once in init; the loading methods check it for null before use.
	 */
	MSpaceEasy mspace;
	/**
	 * Raw list that gathers whatever the viewer's addMolecule and openMolecule return; the add
	 * methods append to it, and the set methods clear it first.
	 */
	ArrayList molecules = new ArrayList();

	public MSpaceApplet() {
		try {
			// Sets a system property before any viewer exists; a SecurityException, as a
			// restricted applet may raise, is only printed.
			System.setProperty("jogl.verbose", "true");
		} catch (SecurityException se) {
			se.printStackTrace();
		}
	}

	public synchronized void init() {

		try {
			String rowCountStr = getParameter("rowCount");
			String columnCountStr = getParameter("columnCount");
			// A missing grid dimension defaults to 1, giving a single-cell view; a non-numeric
			// value throws NumberFormatException, which the outer catch prints, leaving init
			// unfinished.
			int rowCount = rowCountStr == null ? 1 : Integer.parseInt(rowCountStr);
			int columnCount = columnCountStr == null ? 1 : Integer.parseInt(columnCountStr);
			String verboseStr = getParameter("verbose");
			boolean verbose = verboseStr == null ? false : verboseStr.equals("true");

			// create an MSpaceEasy object
			try {
				mspace = new MSpaceEasy(rowCount, columnCount, true, verbose, getCodeBase());
			} catch (UnsatisfiedLinkError ule) {
				// The dialog appears only when the error text contains "already loaded" after its
				// first character; other link errors are swallowed without a message.
				if (ule.getMessage().lastIndexOf("already loaded") > 0)
					JOptionPane.showMessageDialog(this, 
					"Native libraries are already loaded by another applet. "+
					"You need to restart your browser before starting MarvinSpace applet");
			}

			// The selection panel with progress bar is the default; only selectionpanel=false puts
			// a bare canvas into the content pane instead.
			if(getParameter("selectionpanel") == null || !getParameter("selectionpanel").equals("false")) {
				mspace.addSelectionPanelAndProgressBar(this);
			} else {
				mspace.addCanvas(getContentPane());
			}

			// Menu bar, toolbar and popup menu are opt-in: each needs its parameter set exactly to
			// "true".
			if (getParameter("menubar") != null && getParameter("menubar").equals("true"))
				mspace.addMenuBar(this);
			if (getParameter("toolbar") != null && getParameter("toolbar").equals("true"))
				mspace.addToolBar(this);
			if (getParameter("popupmenu") != null && getParameter("popupmenu").equals("true"))
				mspace.addPopupMenu();

			setVisible(true);

			String molFile;

			// open molecule
			if((molFile = getParameter("molecule")) != null) {
				addMolecule(molFile);
			}
			
			// The list parameter is split on molSeparator, or on a single space when that is
			// absent; both this and the molecule parameter may be given, and their molecules add
			// up.
			if((molFile = getParameter("molecules")) != null) {
				String sep = getParameter("molSeparator");
				if(sep == null) {
					sep = " ";
				}
				addMolecules(molFile, sep);
			}
			
			// Cells are read as cell0, cell1, and so on up to rowCount*columnCount-1, stopping at
			// the first gap: with a 2x2 grid where only cell0 and cell2 are set, only cell0 is
			// loaded.
			for(int i = 0; i < rowCount * columnCount; ++i) {
				String cell;
				if((cell = getParameter("cell"+i)) == null) break;
				mspace.addMoleculeToEmptyCell(cell);
			}


			String log;
			if((log = getParameter("log")) != null) {
				final String fLog = log;
				// The log is replayed later on the event dispatch thread, after init returns, and
				// errors there go to the viewer's error handler rather than the outer catch.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							processLog(fLog);
						} catch (Throwable t) {
							mspace.getEventHandler().handleMyErrors(t, "Error processing log");
						}
					}
				});
			} else {
				// Without a log the view is reset; with one, the replay sets the final state.
				mspace.resetAll();
			}

			mspace.refresh();

		} catch (Throwable t) {
			// Any failure in init, including a bad parameter, is only printed, and the applet
			// keeps whatever was set up before it.
			t.printStackTrace();
		}
	}

	/**
	 * URLs and names of existing local files pass unchanged; anything else is appended to the code
	 * base with one leading slash dropped, so "/data/a.mol" becomes codebase plus "data/a.mol".
	 */
	private String getAbsoluteFileName(String fn) {
		if (MSpaceEasy.isURL(fn))
			return fn;

		// The file check can throw, for example a SecurityException in a restricted applet; the
		// fallback is then the same code-base form.
		try {
			if (new File(fn).exists())
				return fn;
			return getCodeBase() + (fn.charAt(0) != '/' ? fn : fn.substring(1));
		} catch (Exception e) {
			return getCodeBase() + (fn.charAt(0) != '/' ? fn : fn.substring(1));
		}
	}

	public void setProperty(String name, String value) {
		mspace.setProperty(name, value);
	}

	public MSpaceEasy getMSpaceEasy() {
		return mspace;
	}

	public void addPDB(String pdb) throws Exception {
		if (mspace == null) return;
		mspace.addPDB(pdb);
	}

	public void setPDB(String pdb) throws Exception {
		if (mspace == null) return;
		// Replaces rather than adds: every component is removed before the PDB data is loaded.
		mspace.removeAllComponents();
		mspace.addPDB(pdb);
	}

	public void addMolecules(String molStr, String separator) throws Exception {
		String[] mols = StringUtil.split(molStr, separator);
		for (int i = 0; i < mols.length; i++) {
			addMolecule(mols[i]);
		}
	}

	/**
	 * Each call refreshes the view, so addMolecules refreshes once per molecule.
	 */
	public void addMolecule(String mol) throws Exception {
		if (mspace == null) return;
		molecules.addAll(mspace.addMolecule(getAbsoluteFileName(mol)));
		mspace.refresh();
	}

	/**
	 * Like addMolecule, but the string goes to the viewer without passing through
	 * getAbsoluteFileName.
	 */
	public void addMoleculeString(String mol) throws Exception {
		if (mspace == null) return;
		molecules.addAll(mspace.addMolecule(mol));
		mspace.refresh();
	}

	/**
	 * Opens instead of adding, and clears the recorded list first, so the list holds only what
	 * this call returned.
	 */
	public void setMolecule(String mol) throws Exception {
		if (mspace == null) return;
		molecules.clear();
		molecules.addAll(mspace.openMolecule(getAbsoluteFileName(mol)));
		mspace.refresh();
	}

	public void setMoleculeString(String mol) throws Exception {
		if (mspace == null) return;
		molecules.clear();
		molecules.addAll(mspace.openMolecule(mol));
		mspace.refresh();
	}

	public void refresh(){
		mspace.getEventHandler().refresh();
	}

	/**
	 * Opens a stream on the resolved name and hands it to the viewer's event handler.
	 */
	public synchronized void processLog(String filename) throws IOException {
		if (mspace == null) return;
		mspace.getEventHandler().processLog(
				MSpaceEasy.getInputStream(getAbsoluteFileName(filename)), false);
	}

	/**
	 * The iso value is stored as a string property before reading, so 0.5f is set as "0.5".
	 */
	public synchronized void readPropertyFile(String filename, float iso) {
		mspace.setProperty("Surface.IsoValue", ""+iso);
		mspace.readPropertyFile(getAbsoluteFileName(filename));
	}

	/**
	 * Turns off automatic resolution and sets res before the surface is computed, so the
	 * four-argument overload builds the surface at that resolution.
	 */
	public synchronized void mapPropertyFile(String filename, String type, float min, float max, float res) {
		setProperty("Surface.AutoResolution", false+"");
		setProperty("Surface.Resolution", ""+res);
		mapPropertyFile(filename, type, min, max);
	}

    /**
     * The surface of the named type must exist before the file's values are mapped onto it, which
     * is why computeSurface runs first.
     */
    public synchronized void mapPropertyFile(String filename, String type, float min, float max) {
        mspace.computeSurface(type);
        mspace.mapPropertyFile(getAbsoluteFileName(filename), min, max);
    }

	/**
	 * Connolly is the surface type used by the overloads that take no type.
	 */
	public synchronized void mapPropertyFile(String filename, float min, float max, float res) {
		mapPropertyFile(filename, "Connolly", min, max, res);
	}

	public synchronized void mapPropertyFile(String filename, float min, float max) {
		mapPropertyFile(filename, "Connolly", min, max);
	}

	/**
	 * Registers a new empty slab with the event handler; on failure the error is reported there
	 * and null is returned, which the named and coloured variants pass on.
	 */
	public SlabComponent createSlabComponent() {
		try {
			SlabComponent comp = new SlabComponent();
			mspace.getEventHandler().addComponent(comp, true, null, true);
			return comp;
		} catch (Exception ex) {
			mspace.getEventHandler().handleMyErrors(ex, "Error creating slab component");
			return null;
		}
	}

	public SlabComponent createSlabComponent(String name) {
		SlabComponent comp = createSlabComponent();
		if (comp == null) return null;
		comp.setName(name);
		return comp;
	}

	public SlabComponent createSlabComponent(String name, int r, int g, int b) {
		SlabComponent comp = createSlabComponent();
		if (comp == null) return null;
		comp.setName(name);
		comp.setColor(r, g, b);
		return comp;
	}

	/**
	 * Same registration and error handling as the empty slab, but the slab is built from the given
	 * data.
	 */
	public SlabComponent createSlabComponent(float[][] data) {
		try {
			SlabComponent comp = new SlabComponent(data);
			mspace.getEventHandler().addComponent(comp, true, null, true);
			return comp;
		} catch (Exception ex) {
			mspace.getEventHandler().handleMyErrors(ex, "Error creating slab component");
			return null;
		}
	}
	
	public SlabComponent createSlabComponent(float[] data) {
		try {
			SlabComponent comp = new SlabComponent(data);
			mspace.getEventHandler().addComponent(comp, true, null, true);
			return comp;
		} catch (Exception ex) {
			mspace.getEventHandler().handleMyErrors(ex, "Error creating slab component");
			return null;
		}
	}

	/**
	 * ParentPanelIface hooks: windows are shown, hidden and disposed directly, with no
	 * bookkeeping.
	 */
	public void showWindow(Window w) {
		w.setVisible(true);
	}

	public void hideWindow(Window w) {
		w.setVisible(false);
	}

	public void unregWindow(Window w) {
		w.dispose();
	}

	public String getProgName() {
		return "MarvinSpace";
	}
	
	public String getVersion() {
		return MSpace.version;
	}

}
