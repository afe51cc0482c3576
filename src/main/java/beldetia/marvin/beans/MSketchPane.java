package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.action.AtomNumbersVisibleAction;
import beldetia.marvin.common.swing.action.Clean3dSelConfAction;
import beldetia.marvin.common.swing.action.ExplicitHAction;
import beldetia.marvin.common.swing.action.GrinvVisibleAction;
import beldetia.marvin.common.swing.action.HelpAction;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The MarvinSketch editor pane: the sketch panel with its menu bar. The pane
 * fires a <code>"file"</code> property change when the file of the structure
 * changes, and an action event with the command <code>"close"</code> when
 * the user closes it.
 */
public class MSketchPane extends JPanel implements KeyListener {
	private static final long serialVersionUID = 1L;

	public static String VERSION = VersionInfo.MARVIN_VERSION;

	private static final ResourceBundle RESOURCES =
		MarvinPane.getResourceBundle(MSketchPane.class.getName());

	/**
	 * The Copy As items: command, copy form, and the copy option word that
	 * offers it (null: always offered).
	 */
	private static final String[][] COPY_AS = {
		{"copyAsStructure", "structure", null},
		{"copyAsSmiles", "smiles", "text"},
		{"copyAsText", "PlainText", "text"},
		{"copyAsImage", "image", "bitmap"},
		{"copyAsEmf", "emf", "emf"},
	};

	private final SketchPanel sketchPanel;
	private JMenuBar menuBar;
	private final MAction undoAction;
	private final MAction redoAction;
	private transient Vector<ActionListener> actionListeners = new Vector<ActionListener>();
	private transient Vector<MenuBarChangeListener> menuBarListeners =
		new Vector<MenuBarChangeListener>();
	private boolean experimental;
	private boolean confirmExit = true;
	private boolean saveIniEnabled = true;
	private File directory;

	public MSketchPane(UserSettings settings) {
		super(new BorderLayout());
		sketchPanel = new SketchPanel(settings);
		add(sketchPanel, BorderLayout.CENTER);
		Commands commands = new Commands();
		sketchPanel.addPropertyChangeListener("file", commands);
		sketchPanel.getEditor().addPropertyChangeListener(commands);

		menuBar = new JMenuBar();
		JMenu file = BasicActions.createFileMenu();
		addItem(file, "new", BasicActions.RESOURCES, null, commands);
		addItem(file, "open", RESOURCES, SwingUtil.getCommandKeyStroke(KeyEvent.VK_O), commands);
		addItem(file, "save", BasicActions.RESOURCES,
				SwingUtil.getCommandKeyStroke(KeyEvent.VK_S), commands);
		addItem(file, "saveAs", BasicActions.RESOURCES, null, commands);
		addItem(file, "saveAsImage", RESOURCES, null, commands);
		addItem(file, "close", BasicActions.RESOURCES, null, commands);
		menuBar.add(file);
		JMenu edit = new JMenu();
		SwingUtil.initButton(edit, RESOURCES, "edit");
		undoAction = addItem(edit, "undo", RESOURCES,
				SwingUtil.getCommandKeyStroke(KeyEvent.VK_Z), commands);
		redoAction = addItem(edit, "redo", RESOURCES,
				SwingUtil.getCommandKeyStroke(KeyEvent.VK_Y), commands);
		edit.addSeparator();
		addItem(edit, "copy", RESOURCES, SwingUtil.getCommandKeyStroke(KeyEvent.VK_C), commands);
		addItem(edit, "paste", RESOURCES, SwingUtil.getCommandKeyStroke(KeyEvent.VK_V), commands);
		JMenu copyAs = new JMenu();
		SwingUtil.initButton(copyAs, RESOURCES, "copyAs");
		String opts = settings.getCopyOpts();
		for (int i = 0; i < COPY_AS.length; i++) {
			if (COPY_AS[i][2] == null || opts.indexOf(COPY_AS[i][2]) >= 0) {
				addItem(copyAs, COPY_AS[i][0], RESOURCES, null, commands);
			}
		}
		edit.add(copyAs);
		menuBar.add(edit);
		JMenu tools = new JMenu();
		SwingUtil.initButton(tools, RESOURCES, "tools");
		MAction[] actions = sketchPanel.getToolActions();
		for (int i = 0; i < actions.length; i++) {
			tools.add(new JRadioButtonMenuItem(actions[i]));
		}
		tools.addSeparator();
		sketchPanel.getTemplateAction().addTo(tools);
		menuBar.add(tools);
		JMenu view = createMenu("view");
		new AtomNumbersVisibleAction(RESOURCES, sketchPanel).addTo(view);
		new GrinvVisibleAction(RESOURCES, sketchPanel).addTo(view);
		new ExplicitHAction(RESOURCES, sketchPanel).addTo(view);
		JMenu structure = createMenu("structure");
		new Clean3dSelConfAction(RESOURCES, sketchPanel).addTo(structure);
		for (MAction a : sketchPanel.getPaletteActions()) {
			a.addTo(structure);
		}
		JMenu help = createMenu("help");
		for (int which : new int[] {0, 1, 2, 4}) {
			new HelpAction(RESOURCES, sketchPanel, which).addTo(help);
		}
		updateHistoryActions();
	}

	private JMenu createMenu(String key) {
		JMenu menu = new JMenu();
		SwingUtil.initButton(menu, RESOURCES, key);
		menuBar.add(menu);
		return menu;
	}

	private static MAction addItem(JMenu menu, String cmd, ResourceBundle res, KeyStroke ks,
				       ActionListener l) {
		MAction a = new MAction(cmd, res.getString(cmd), ks);
		a.addActionListener(l);
		a.addTo(menu);
		return a;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		actionListeners = new Vector<ActionListener>();
		menuBarListeners = new Vector<MenuBarChangeListener>();
	}

	private void updateHistoryActions() {
		MolEditor editor = sketchPanel.getEditor();
		undoAction.setEnabled(editor.canUndo());
		redoAction.setEnabled(editor.canRedo());
	}

	/**
	 * Runs the menu commands and follows the panel's changes.
	 */
	private class Commands implements ActionListener, PropertyChangeListener, Serializable {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			MolEditor editor = sketchPanel.getEditor();
			if (cmd.equals("new")) {
				editor.unselect();
				editor.getDocument().setMainMoleculeGraph(new Molecule());
				while (editor.getDocument().getObjectCount() > 0) {
					editor.getDocument().removeObject(editor.getDocument().getObject(0));
				}
				editor.historize();
				sketchPanel.setFile(null);
			} else if (cmd.equals("undo")) {
				editor.undo();
			} else if (cmd.equals("redo")) {
				editor.redo();
			} else if (cmd.equals("saveAsImage")) {
				try {
					new SaveImageTool(sketchPanel).saveAs(editor.getMol(), editor.getPainter());
				} catch (IOException ex) {
					showErrorDialog("Cannot save the image", ex);
				}
			} else if (cmd.equals("close")) {
				fireAction("close");
			} else if (cmd.equals("open")) {
				showFileOpenDialog();
			} else if (cmd.equals("save") || cmd.equals("saveAs")) {
				CallbackIface ls = sketchPanel.getLoadSave();
				if (ls != null) {
					File f = sketchPanel.getFile();
					ls.callback("setFile", f);
					ls.callback("setCommand", new Object[] {f, null, cmd, editor.getMol()});
				}
			} else if (cmd.equals("copy")) {
				sketchPanel.doCopy();
			} else if (cmd.equals("paste")) {
				sketchPanel.doPaste();
			} else {
				for (int i = 0; i < COPY_AS.length; i++) {
					if (cmd.equals(COPY_AS[i][0])) {
						sketchPanel.doCopyAs(COPY_AS[i][1]);
					}
				}
			}
		}

		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("file")) {
				// on the event thread: a frame that is being made there drops a title set
				// from another thread (a file opened at start)
				SwingUtilities.invokeLater(() ->
					firePropertyChange("file", e.getOldValue(), e.getNewValue()));
			} else {
				updateHistoryActions();
			}
		}
	}

	private void fireAction(String cmd) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
		for (ActionListener l : new Vector<ActionListener>(actionListeners)) {
			l.actionPerformed(e);
		}
	}

	public void addActionListener(ActionListener l) {
		actionListeners.addElement(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.removeElement(l);
	}

	/**
	 * The pane's own menu bar, or null while a frame has it.
	 */
	public JMenuBar getJMenuBar() {
		return menuBar;
	}

	public void setJMenuBar(JMenuBar mb) {
		menuBar = mb;
	}

	/**
	 * Adds a listener that is told when the pane replaces its menu bar.
	 */
	public void addMenuBarChangeListener(MenuBarChangeListener l) {
		menuBarListeners.addElement(l);
	}

	public UserSettings getUserSettings() {
		return sketchPanel.getUserSettings();
	}

	public void setExperimentalEnabled(boolean b) {
		experimental = b;
	}

	public boolean isExperimentalEnabled() {
		return experimental;
	}

	/**
	 * Whether closing asks to save a modified structure.
	 */
	public void setConfirmExit(boolean b) {
		confirmExit = b;
	}

	/**
	 * Whether {@link #exit()} saves the user settings.
	 */
	public void setSaveIniEnabled(boolean b) {
		saveIniEnabled = b;
	}

	public void setDebug(int level) {
		sketchPanel.setDebug(level);
	}

	public void beginHourglass() {
		sketchPanel.beginHourglass();
	}

	public void endHourglass() {
		sketchPanel.endHourglass();
	}

	public void showErrorDialog(String msg, Throwable t) {
		sketchPanel.getErrorDisplay().error(msg, t);
	}

	/**
	 * Tells whether the structure changed since it was loaded or saved.
	 */
	public boolean isLoadedMolModified() {
		return sketchPanel.getEditor().isModified();
	}

	/**
	 * Asks whether to save a modified structure (if confirmation is on) and
	 * saves it on Yes.
	 *
	 * @return true if closing should not go on: Cancel, or the save failed
	 */
	public boolean isExitCanceled() {
		if (!confirmExit || !isLoadedMolModified()) {
			return false;
		}
		int answer = JOptionPane.showConfirmDialog(this, RESOURCES.getString("saveChanges"),
				"MarvinSketch", JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.YES_OPTION) {
			CallbackIface ls = sketchPanel.getLoadSave();
			if (ls != null) {
				File f = sketchPanel.getFile();
				ls.callback("setInNewThread", Boolean.FALSE);
				ls.callback("setCommand", new Object[] {f, null,
					f != null ? "save" : "saveAs", sketchPanel.getEditor().getMol()});
			}
			return isLoadedMolModified();
		} else if (answer == JOptionPane.NO_OPTION) {
			// the changes are given up: closing does not ask again
			sketchPanel.getEditor().setSaved();
			return false;
		}
		return true;
	}

	/**
	 * Ends the pane's work: saves the user settings if enabled.
	 */
	public void exit() {
		if (saveIniEnabled) {
			try {
				getUserSettings().save();
			} catch (IOException e) {
				System.err.println("Cannot save the user settings: " + e.getMessage());
			}
		}
	}

	/**
	 * The structure in a format, e.g. "mrv".
	 */
	public String getMol(String format) {
		return sketchPanel.getEditor().getMol().toFormat(format);
	}

	public void setDocument(MDocument doc) {
		sketchPanel.setDocument(doc);
	}

	/**
	 * Reads a structure file.
	 *
	 * @param fmt the format, or null to detect it
	 */
	public void setMol(File f, String fmt) {
		try {
			read(new FileInputStream(f), fmt);
			sketchPanel.setFile(f);
		} catch (IOException e) {
			showErrorDialog("Cannot read " + f, e);
		}
	}

	/**
	 * Shows a structure given as a file name, a URL or the structure itself
	 * (e.g. SMILES or a molfile).
	 */
	public void setMol(String s) {
		File f = new File(s);
		if (f.isFile()) {
			setMol(f, null);
			return;
		}
		try {
			try {
				read(new URL(s).openStream(), null);
			} catch (MalformedURLException e) {
				Molecule mol = MolImporter.importMol(s);
				setDocument(mol.getDocument() != null ? mol.getDocument() : new MDocument(mol));
			}
		} catch (IOException e) {
			showErrorDialog("Cannot read the structure " + s, e);
		}
	}

	private void read(InputStream in, String fmt) throws IOException {
		MolImporter mi = new MolImporter(in, fmt);
		try {
			setDocument(mi.readDoc(null, new RgMolecule()));
		} finally {
			mi.close();
		}
	}

	public void setDirectory(File dir) {
		directory = dir;
	}

	/**
	 * Opens a file chosen in the load/save module's dialog, which starts in
	 * the directory set.
	 */
	public void showFileOpenDialog() {
		CallbackIface ls = sketchPanel.getLoadSave();
		if (ls != null) {
			if (directory != null) { // once: later dialogs start where the last one ended
				ls.callback("setCwd", directory);
				directory = null;
			}
			ls.callback("setCommand", new Object[] {null, null, "open", null});
		}
	}

	public void keyPressed(KeyEvent e) {
		sketchPanel.getEditor().keyPressed(e);
	}

	public void keyReleased(KeyEvent e) {
		sketchPanel.getEditor().keyReleased(e);
	}

	public void keyTyped(KeyEvent e) {
	}
}
