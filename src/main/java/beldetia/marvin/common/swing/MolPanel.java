package beldetia.marvin.common.swing;

import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.LayoutManager;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Base of the panels that show molecules. It holds the display settings, the
 * user settings, the error display, the current file and the wait cursor,
 * and it is the owner of the modules it loads.
 */
public class MolPanel extends JPanel implements HourglassHandler, CallbackIface {
	private static final long serialVersionUID = 1L;

	/** Labels shared by the panels' windows. */
	public static final ResourceBundle GRESOURCES = ResourceBundle.getBundle(MolPanel.class.getName());

	/** Display settings shared by the panel's painters. */
	public transient MolPainterCommon painterCommon = new MolPainterCommon();

	private transient UserSettings userSettings;
	private final ErrorDisplay errorDisplay = new ErrorDisplay(this);
	private File file;
	private int debug;
	private int hourglassCount;
	private transient CallbackIface loadSave;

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
