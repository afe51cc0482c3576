package beldetia.marvin.common.swing;

import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.CopyControl;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MPropertyContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.LayoutManager;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Base of the panels that show molecules. It holds the display settings, the
 * user settings, the error display, the current file and the wait cursor,
 * and it is the owner of the modules it loads.
 */
public abstract class MolPanel extends JPanel implements HourglassHandler, CallbackIface, ClipboardOwner {
	private static final long serialVersionUID = 1L;

	/** Labels shared by the panels' windows. */
	public static final ResourceBundle GRESOURCES = ResourceBundle.getBundle(MolPanel.class.getName());
	/** The clipboard of the panels when there is no system clipboard. */
	private static Clipboard privateClipboard;

	/** Display settings shared by the panel's painters. */
	public transient MolPainterCommon painterCommon = new MolPainterCommon();

	private transient UserSettings userSettings;
	private final ErrorDisplay errorDisplay = new ErrorDisplay(this);
	private File file;
	private int debug;
	private int hourglassCount;
	private transient CallbackIface loadSave;
	private transient CallbackIface help;

	/** The help pages (doHelp 0, 1 and 2) under /beldetia/marvin/help/. */
	private static final String[] HELP_PAGES = {"index.html", "quickhelp.html", "licenses.html"};

	public MolPanel(LayoutManager layout, UserSettings settings) {
		super(layout);
		userSettings = settings;
	}

	public UserSettings getUserSettings() {
		if (userSettings == null) { // after deserialization
			userSettings = new UserSettings();
			userSettings.tryToLoad();
		}
		return userSettings;
	}

	public ErrorDisplay getErrorDisplay() {
		return errorDisplay;
	}

	/**
	 * A menu labelled from {@link #GRESOURCES}.
	 *
	 * @param b not used (true at every call)
	 */
	public static JMenu createMenuG(String key, boolean b) {
		JMenu menu = new JMenu();
		SwingUtil.initButton(menu, GRESOURCES, key);
		return menu;
	}

	public int getDebug() {
		return debug;
	}

	public void setDebug(int debug) {
		this.debug = debug;
	}

	/**
	 * The file of the molecule shown; fires a <code>"file"</code> property
	 * change.
	 */
	public void setFile(File f) {
		File old = file;
		file = f;
		firePropertyChange("file", old, f);
	}

	public File getFile() {
		return file;
	}

	/**
	 * Messages: <code>"getDebug"</code> returns the debug level.
	 */
	public Object callback(String msg, Object arg) {
		if ("getDebug".equals(msg)) {
			return Integer.valueOf(debug);
		}
		return null;
	}

	/**
	 * The load/save module (<code>common.swing.LoadSave</code>) of this
	 * panel, loaded on first use.
	 *
	 * @return the module, or null (after an error message) if it cannot be
	 *         loaded
	 */
	public CallbackIface getLoadSave() {
		if (loadSave == null) {
			loadSave = (CallbackIface) MarvinModule.load("common.swing.LoadSave", this);
			if (loadSave == null) {
				errorDisplay.error("The load/save module cannot be loaded", null);
				return null;
			}
			loadSave.callback("setMolPanel", this);
		}
		return loadSave;
	}

	/**
	 * Returns the resource bundle of a class, see {@link MarvinPane#getResourceBundle(String)}.
	 */
	public static ResourceBundle getResourceBundle(String className) {
		return MarvinPane.getResourceBundle(className);
	}

	/**
	 * Lets the listener hear the keys typed in the component and in all its
	 * components (once each).
	 */
	public static void allowKeyListener(Component c, KeyListener l) {
		if (!Arrays.asList(c.getKeyListeners()).contains(l)) {
			c.addKeyListener(l);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				allowKeyListener(child, l);
			}
		}
	}

	/**
	 * Gives the keyboard focus to the component, bringing a window to the
	 * front.
	 */
	public static void changeFocus(Component c) {
		if (c instanceof Window) {
			((Window) c).toFront();
		}
		c.requestFocus();
	}

	public void doSetAtomNumbersVisible(boolean b) {
		setNumberingBit(1, b);
	}

	/**
	 * Shows the graph invariants of the atoms: equivalent atoms get the same
	 * number.
	 */
	public void doSetGrinvVisible(boolean b) {
		setNumberingBit(2, b);
	}

	private void setNumberingBit(int bit, boolean b) {
		int t = painterCommon.getAtomNumberingType();
		painterCommon.setAtomNumberingType(b ? t | bit : t & ~bit);
		repaint();
	}

	/**
	 * The number of structures the panel shows.
	 */
	public int getMolCount() {
		return 1;
	}

	/**
	 * Whether MRV files are saved with the display settings.
	 */
	public boolean getSaveGlobalGUIProperties() {
		return getUserSettings().getSaveGUIPropertiesInMRV();
	}

	/**
	 * The display settings that an MRV file stores: rendering and colour
	 * scheme.
	 */
	public MPropertyContainer getGlobalGUIProperties() {
		MPropertyContainer p = new MPropertyContainer();
		p.setObject("rendering", painterCommon.getRenderingStyle() == MolPainterCommon.STICKS
				? "sticks" : "wireframe");
		p.setObject("colorScheme", painterCommon.isCpkColoring() ? "cpk" : "mono");
		return p;
	}

	/**
	 * Takes the display settings read from an MRV file.
	 */
	public void setGlobalGUIProperties(MPropertyContainer p) {
		if (p.getString("rendering") != null) {
			painterCommon.setRendering(p.getString("rendering"));
		}
		if (p.getString("colorScheme") != null) {
			painterCommon.setColorScheme(p.getString("colorScheme"));
		}
		repaint();
	}

	/**
	 * Draws the implicit hydrogens as hydrogen atoms.
	 */
	public void doSetExplicitH(boolean b) {
		painterCommon.setExplicitH(b);
		repaint();
	}

	/**
	 * Gives 3D coordinates to the structures selected in the panel.
	 */
	public abstract void doClean3dSelConf();

	/**
	 * Shows help: 0 the help contents, 1 quick help, 2 the licenses (pages in
	 * the help window), 4 the properties of the Java runtime.
	 */
	public void doHelp(int which) {
		if (which == 4) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
				sb.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
			}
			JTextArea text = new JTextArea(sb.toString(), 20, 60);
			text.setEditable(false);
			JDialog d = new JOptionPane(new JScrollPane(text), JOptionPane.INFORMATION_MESSAGE)
				.createDialog(this, "About JVM");
			d.setModal(false);
			d.setVisible(true);
			return;
		}
		if (help == null) {
			help = (CallbackIface) MarvinModule.load("common.swing.Help", this);
			if (help == null) {
				errorDisplay.error("The help module cannot be loaded", null);
				return;
			}
			help.callback("setMolPanel", this);
		}
		help.callback("showURL", MolPanel.class.getResource("/beldetia/marvin/help/" + HELP_PAGES[which]));
	}

	/**
	 * The clipboard that Copy and Paste use: the system clipboard, or one
	 * private to the program where there is none.
	 */
	public Clipboard getMClipboard() {
		try {
			return CopyControl.getMClipboard();
		} catch (HeadlessException e) {
		} catch (SecurityException e) {
		}
		synchronized (MolPanel.class) {
			if (privateClipboard == null) {
				privateClipboard = new Clipboard("marvin");
			}
			return privateClipboard;
		}
	}

	/**
	 * The format of the text that Copy puts on the clipboard;
	 * <code>"DEFAULT"</code> means MRV.
	 */
	public String getFormat() {
		return getUserSettings().getCopyFormat();
	}

	/**
	 * What the panel copied is no longer on the clipboard; nothing is held
	 * for it.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		painterCommon = new MolPainterCommon();
	}

	public synchronized void beginHourglass() {
		if (hourglassCount++ == 0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	public synchronized void endHourglass() {
		if (hourglassCount > 0 && --hourglassCount == 0) {
			setCursor(Cursor.getDefaultCursor());
		}
	}
}
