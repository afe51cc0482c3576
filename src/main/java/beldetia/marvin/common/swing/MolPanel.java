package beldetia.marvin.common.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modules.datatransfer.CopyControl;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MPropertyContainer;

import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.LayoutManager;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.JPanel;

/**
 * Base of the panels that show molecules. It holds the display settings, the
 * user settings, the error display, the current file and the wait cursor,
 * and it is the owner of the modules it loads.
 */
public class MolPanel extends JPanel implements HourglassHandler, CallbackIface, ClipboardOwner {
	private static final long serialVersionUID = 1L;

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
