package beldetia.marvin.sketch.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.CopyControl;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.StructureSelectSM;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.sketch.modules.BracketSM;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The sketcher panel: the canvas, driven by its {@link MolEditor}, and the
 * tool bar of the drawing tools. Each tool's {@link SketchMode} is created
 * once and made current through
 * {@link #setSketchMode(SketchMode, boolean, boolean, boolean, boolean)}.
 */
public class SketchPanel extends MolPanel implements MouseListener {
	private static final long serialVersionUID = 1L;

	static final ResourceBundle RESOURCES =
		MarvinPane.getResourceBundle(SketchPanel.class.getName());

	private transient MolPainter painter;
	private final Canvas canvas = new Canvas();
	private final MolEditor editor;
	private final ToolAction[] tools;
	private final JToolBar toolBar = new JToolBar();
	/** The listeners of the template sets' changes. */
	final PropertyChangeSupport changeListeners = new PropertyChangeSupport(this);
	/** The template buttons; the one of the current mode is selected. */
	private transient Vector sketchButtons = new Vector();
	private transient TemplateHandler templateHandler;
	private final ToggleButtonAction templateAction = new TemplateAction();
	/** The periodic table palette and the Create Group dialog (modules). */
	private transient CallbackIface periodicFrame, groupDialog;
	private final ToggleButtonAction periodicAction = new PeriodicAction();
	private final MAction groupAction = new GroupAction();

	public SketchPanel(UserSettings settings) {
		super(new BorderLayout(), settings);
		painter = new MolPainter(painterCommon);
		editor = new MolEditor(canvas, painter);
		canvas.addMouseListener(editor);
		canvas.addMouseMotionListener(editor);
		canvas.addKeyListener(editor);
		tools = new ToolAction[] {
			new ToolAction("selectRectangle", new RectangleSelectSM(editor)),
			new ToolAction("selectFragment", new StructureSelectSM(editor)),
			new ToolAction("selectRubber", editor.getSketchMode()),
			new ToolAction("reactionArrow", new ArrowSM.RegularReaction(editor)),
			new ToolAction("twoHeadedReactionArrow", new ArrowSM.TwoHeadedReaction(editor)),
			new ToolAction("doubleReactionArrow", new ArrowSM.DoubleReaction(editor)),
			new ToolAction("twoHeadedDoubleReactionArrow", new ArrowSM.TwoHeadedDoubleReaction(editor)),
			new ToolAction("arrow", new ArrowSM.Regular()),
			new ToolAction("twoHeadedArrow", new ArrowSM.TwoHeaded()),
			new ToolAction("roundBrackets", new BracketSM("round")),
			new ToolAction("squareBrackets", new BracketSM("square")),
		};
		toolBar.setFloatable(false);
		for (int i = 0; i < tools.length; i++) {
			JToggleButton b = new JToggleButton(tools[i]);
			b.setHideActionText(true);
			b.setText(RESOURCES.getString(tools[i].getValue(Action.ACTION_COMMAND_KEY) + ".short"));
			b.setFocusable(false);
			toolBar.add(b);
		}
		toolBar.addSeparator();
		JToggleButton pb = new JToggleButton(periodicAction);
		JButton gb = new JButton(groupAction);
		for (javax.swing.AbstractButton b : new javax.swing.AbstractButton[] {pb, gb}) {
			b.setText(RESOURCES.getString(b.getActionCommand() + ".short"));
			b.setFocusable(false);
			toolBar.add(b);
		}
		tools[2].setSelected(true);
		add(toolBar, BorderLayout.NORTH);
		add(canvas, BorderLayout.CENTER);
		initTemplates();
	}

	/**
	 * Creates the template sets of the bundle and the user's, the template tool bar below the
	 * canvas, and starts loading the sets it shows.
	 */
	private void initTemplates() {
		templateHandler = new TemplateHandler(this, sketchButtons, RESOURCES);
		JToolBar tb = templateHandler.getTemplateToolBar();
		tb.setFloatable(false);
		add(tb, BorderLayout.SOUTH);
		templateHandler.startTemplateLoad();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		painter = new MolPainter(painterCommon);
		editor.setView(canvas, painter);
		sketchButtons = new Vector();
		initTemplates();
	}

	/**
	 * The template tool bar is no part of the saved state: it is left out when the panel is
	 * written, and made again from the template sets when the panel is read.
	 */
	private Object writeReplace() {
		remove(templateHandler.getTemplateToolBar());
		return this;
	}

	public MolEditor getEditor() {
		return editor;
	}

	/**
	 * The actions that make the drawing tools current, in tool bar order.
	 */
	public ToggleButtonAction[] getToolActions() {
		return tools.clone();
	}

	/**
	 * Shows a document, cleaned to 2D if it has no coordinates.
	 */
	public void setDocument(MDocument doc) {
		Molecule mol = (Molecule) doc.getMainMoleculeGraph();
		if (mol.getDim() < 2 && !mol.isEmpty()) {
			mol.clean(2, null);
		}
		editor.setDocument(doc);
	}

	/**
	 * The monitor to hold while changing the panel's structure.
	 */
	public Object getMolPanelLock() {
		return editor;
	}

	/**
	 * Makes a mode current and shows it on the tool buttons.
	 *
	 * @param reset forget the gesture in progress
	 * @param clone make a copy of the mode current
	 * @param release release all tool buttons (the mode comes from elsewhere)
	 * @param focus give the keyboard focus to the canvas
	 */
	public void setSketchMode(SketchMode sm, boolean reset, boolean clone,
				  boolean release, boolean focus) {
		if (clone) {
			sm = (SketchMode) sm.clone();
		}
		editor.setSketchMode(sm, reset);
		for (int i = 0; i < tools.length; i++) {
			tools[i].setSelected(!release && tools[i].mode == sm);
		}
		for (Object o : sketchButtons.toArray()) {
			SketchButton b = (SketchButton) o;
			if (b.getSketchMode() != sm && !(b instanceof TemplateButton
					&& ((TemplateButton) b).getCurrentSketchMode() == sm)) {
				b.setSelected(false);
			}
		}
		if (periodicFrame != null && !release) {
			periodicFrame.callback("setMol", sm instanceof AtomSM ? sm.getMol() : null);
		}
		if (focus) {
			canvas.requestFocusInWindow();
		}
	}

	/**
	 * The actions opening the periodic table (a toggle showing whether it is
	 * open) and the Create Group dialog.
	 */
	public MAction[] getPaletteActions() {
		return new MAction[] {periodicAction, groupAction};
	}

	/**
	 * Releases the drawing tool buttons (for a palette's mode).
	 *
	 * @param c the palette button keeping its state, or null
	 */
	public void releaseAll(Component c) {
		for (int i = 0; i < tools.length; i++) {
			tools[i].setSelected(false);
		}
	}

	/**
	 * Shows or hides the periodic table palette.
	 */
	public void setMoreVisible(boolean b) {
		if (periodicFrame == null && b) {
			periodicFrame = (CallbackIface) MarvinModule.load("sketch.swing.PeriodicFrame", this);
			if (periodicFrame == null) {
				getErrorDisplay().error("The periodic table cannot be loaded", null);
				return;
			}
			periodicFrame.callback("setSketchPanel", this);
			periodicFrame.callback("listener", (PropertyChangeListener) e ->
				periodicAction.setSelected(Boolean.TRUE.equals(e.getNewValue())));
		}
		if (periodicFrame != null) {
			periodicFrame.callback(b ? "show" : "hide", null);
		}
	}

	public boolean isMoreVisible() {
		return periodicFrame != null && Boolean.TRUE.equals(periodicFrame.callback("isVisible", null));
	}

	/**
	 * Opens the Create Group dialog for the selected atoms. The dialog keeps
	 * its choices from one showing to the next.
	 */
	public void showGroupCreationDialog() {
		if (groupDialog == null) {
			groupDialog = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
			if (groupDialog == null) {
				getErrorDisplay().error("The Create Group dialog cannot be loaded", null);
				return;
			}
			groupDialog.callback("setSketchPanel", this);
		}
		groupDialog.callback("show", editor.getMol());
	}

	public void closeGroupCreationDialog(JDialog d) {
		d.dispose();
		canvas.repaint();
	}

	/**
	 * Gives the structure 3D coordinates (as <code>clean(3)</code> makes
	 * them) and shows it.
	 */
	public void doClean3dSelConf() {
		Molecule mol = editor.getMol();
		try {
			mol.clean(3, null);
		} catch (RuntimeException e) {
			getErrorDisplay().error("Cannot clean in 3D", e);
			return;
		}
		editor.getPainter().setBoundsFor(mol, false, true);
		editor.historize();
	}

	public boolean isParentWindowDialog() {
		return SwingUtilities.getWindowAncestor(this) instanceof Dialog;
	}

	public Dialog getParentDialog() {
		return (Dialog) SwingUtilities.getWindowAncestor(this);
	}

	public Frame getParentFrame() {
		Window w = SwingUtilities.getWindowAncestor(this);
		return w instanceof Frame ? (Frame) w : null;
	}

	/**
	 * Shows a window of the panel; the Template Library item follows the library's state.
	 */
	public void showWindow(Window w) {
		w.setVisible(true);
		templateWindowStatusChanged();
	}

	public void hideWindow(Window w) {
		w.setVisible(false);
		templateWindowStatusChanged();
	}

	public Object callback(String msg, Object arg) {
		if ("savePerformed".equals(msg)) {
			editor.setSaved();
			return null;
		}
		if ("setFileFromLoadSave".equals(msg)) {
			// after an open the module holds the structure read; after a save only the file
			CallbackIface ls = (CallbackIface) arg;
			Molecule mol = (Molecule) ls.callback("getMol", null);
			if (mol != null && mol != editor.getMol()) {
				setDocument(mol.getDocument() != null ? mol.getDocument() : new MDocument(mol));
			}
			setFile((File) ls.callback("getFile", null));
			return null;
		}
		return super.callback(msg, arg);
	}

	// ------------------------------------------------------------------ templates

	public TemplateHandler getTemplateHandler() {
		return templateHandler;
	}

	/**
	 * Shows or hides the Template Library window.
	 */
	public ToggleButtonAction getTemplateAction() {
		return templateAction;
	}

	/**
	 * An applet parameter; an application has none.
	 */
	public String getParameter(String name) {
		return null;
	}

	/**
	 * The applet of the panel; null in an application.
	 */
	public JApplet getApplet() {
		return null;
	}

	public int getDispopts() {
		return painterCommon.getDispopts();
	}

	/**
	 * Tells whether the template buttons offer their popup menus; they always do.
	 */
	public boolean arePopupMenusEnabled() {
		return true;
	}

	/**
	 * Reads the structures of a template file in the background, then hands them to the
	 * template handler. The path names a file, else a resource on the class path; a missing
	 * file (My Templates before its first save) holds no structure.
	 *
	 * @param type the format, or null (or one not known) to recognize it from the content
	 * @param loaderIdx the loader index of the set ({@link TemplateHandler#getLoaderIndex(int)})
	 * @param b not used
	 */
	public void startLoader(final String path, final String type, final int loaderIdx, boolean b) {
		new Thread("template loader " + path) {
			public void run() {
				Molecule[] mols = null;
				try {
					mols = readMolecules(path, MFileFormatUtil.getFormat(type) != null ? type : null);
				} catch (IOException e) {
					getErrorDisplay().error("Cannot read the templates of " + path, e);
				}
				templateHandler.templateLoadingFinished(mols, loaderIdx, getFont());
			}
		}.start();
	}

	private static Molecule[] readMolecules(String path, String fmt) throws IOException {
		InputStream in;
		if (new File(path).isFile()) {
			in = new FileInputStream(path);
		} else {
			in = SketchPanel.class.getResourceAsStream("/" + path);
			if (in == null) {
				return new Molecule[0];
			}
		}
		Vector v = new Vector();
		MolImporter mi = new MolImporter(in, fmt);
		try {
			for (Molecule m; (m = mi.read()) != null; ) {
				v.addElement(m);
			}
		} finally {
			mi.close();
		}
		return (Molecule[]) v.toArray(new Molecule[v.size()]);
	}

	/**
	 * Shows a template set in the Template Library window.
	 */
	public void changeTmplPanel(int group, boolean ev) {
		templateHandler.showTemplateFrame(group, ev);
	}

	/**
	 * Keeps the structures of a user's template set (0 is My Templates).
	 */
	public void setUsrAbbrevGroups(int group, Molecule[] mols) {
		templateHandler.setUsrTemplates(group, mols);
	}

	/**
	 * The structures of the template buttons in a container.
	 */
	public Molecule[] getTemplateMolecules(Container c) {
		return getTemplateMolecules(c, -1);
	}

	/**
	 * @param group the set whose buttons count, or -1 for all
	 */
	private static Molecule[] getTemplateMolecules(Container c, int group) {
		Vector v = new Vector();
		for (Component comp : c.getComponents()) {
			if (comp instanceof TemplateButton && (group < 0 || ((TemplateButton) comp).getGroup() == group)
					&& !((TemplateButton) comp).getMol().isEmpty()) {
				v.addElement(((TemplateButton) comp).getMol());
			}
		}
		return (Molecule[]) v.toArray(new Molecule[v.size()]);
	}

	/**
	 * Writes the user's template sets (the editable ones, My Templates) to their files.
	 */
	public void saveMyTemplates() throws IOException {
		for (int i = 0; i < templateHandler.getTemplateSetCount(); i++) {
			if (templateHandler.isEditableTemplateSet(i)) {
				writeMolecules(new File(templateHandler.getTemplateSet(i).getPath()),
						getTemplateMolecules(templateHandler.getTemplateToolBar(), i));
			}
		}
	}

	/**
	 * Asks for a file and writes the structures to it, in the format its extension names
	 * (MRV if none).
	 */
	public void showMultiMoleculeSaveDialog(Molecule[] mols) {
		JFileChooser fc = new JFileChooser();
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				writeMolecules(fc.getSelectedFile(), mols);
			} catch (IOException e) {
				getErrorDisplay().error("Cannot save the templates", e);
			}
		}
	}

	private static void writeMolecules(File f, Molecule[] mols) throws IOException {
		String ext = MFileFormatUtil.getFileExtensionLC(f.getName());
		String fmt = ext != null ? MFileFormatUtil.getMostLikelyMolFormat(ext) : null;
		f.getAbsoluteFile().getParentFile().mkdirs();
		MolExporter ex = new MolExporter(new FileOutputStream(f), fmt != null ? fmt : "mrv");
		for (int i = 0; i < mols.length; i++) {
			ex.write(mols[i]);
		}
		ex.close();
	}

	/**
	 * The Template Library window was shown or closed.
	 */
	public void templateWindowStatusChanged() {
		templateAction.setSelected(templateHandler.isTemplateWindowVisible());
	}

	/**
	 * Forgets a window of the panel.
	 */
	public void unregWindow(Window w) {
		w.dispose();
	}

	/**
	 * A press on a sketch button makes its mode current.
	 */
	public void mousePressed(MouseEvent e) {
		if (e.getSource() instanceof SketchButton && SwingUtilities.isLeftMouseButton(e)
				&& !e.isPopupTrigger()) {
			SketchButton b = (SketchButton) e.getSource();
			setSketchMode(b.getSketchMode(), true, false, true, true);
			// the button's own release handling then selects it (once)
			b.setSelected(false);
		}
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * The structure that Copy takes: a copy of the selected atoms, or of the
	 * whole structure when nothing is selected (or it is a reaction).
	 */
	Molecule getMolToCopy() {
		Molecule mol = editor.getMol();
		MolAtom[] sel = editor.getSelectionMolecule().getAtomArray();
		if (sel.length == 0 || mol.isReaction()) {
			return editor.getDocument().cloneMainMolecule();
		}
		Molecule copy = mol.cloneMolecule();
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			if (!editor.getSelectionMolecule().contains(mol.getAtom(i))) {
				copy.removeNode(i);
			}
		}
		return copy;
	}

	private CallbackIface getMolSelection() {
		return (CallbackIface) MarvinModule.load("common.swing.MolSelection", this);
	}

	/**
	 * Puts the structure on the clipboard in the formats the copy options
	 * give.
	 */
	public void doCopy() {
		CallbackIface ms = getMolSelection();
		if (ms != null) {
			ms.callback("copy", new Object[] {getMolToCopy(), Integer.valueOf(getDebug()), this,
					editor.getPainter(), null});
		}
	}

	/**
	 * Puts the structure on the clipboard in one form: "structure", "smiles",
	 * "PlainText" or "image".
	 */
	public void doCopyAs(String format) {
		new CopyControl(getMolToCopy(), this, editor.getPainter()).copy(new String[] {format});
	}

	/**
	 * Takes the structure on the clipboard: it becomes the drawing if the
	 * canvas is empty, otherwise it follows the pointer until it is put down.
	 */
	public void doPaste() {
		CallbackIface ms = getMolSelection();
		Molecule mol = (ms == null) ? null
			: (Molecule) ms.callback("paste", new Object[] {Integer.valueOf(getDebug()), this});
		if (mol == null) {
			getErrorDisplay().error("The clipboard holds no structure", null);
			return;
		}
		if (mol.getDim() < 2) {
			mol.clean(2, null);
		}
		if (editor.getMol().isEmpty() && editor.getDocument().getObjectCount() == 0) {
			MDocument from = mol.getDocument();
			editor.setDocument(new MDocument(new Molecule()));
			MDocument doc = editor.getDocument();
			doc.setMainMoleculeGraph(mol);
			for (int i = 0; from != null && i < from.getObjectCount(); i++) {
				doc.addObject(from.getObject(i));
			}
			editor.historize();
		} else {
			setSketchMode(editor.createSM(mol, false, this), true, false, true, true);
		}
	}

	/**
	 * Makes a drawing tool current.
	 */
	private class ToolAction extends ToggleButtonAction {
		private static final long serialVersionUID = 1L;
		final SketchMode mode;

		ToolAction(String key, SketchMode mode) {
			super(key, RESOURCES.getString(key));
			putValue(SHORT_DESCRIPTION, getValue(NAME));
			this.mode = mode;
		}

		protected void doAction(ActionEvent e) {
			setSketchMode(mode, true, false, false, true);
		}
	}

	/**
	 * Shows the Template Library window while selected.
	 */
	private class TemplateAction extends ToggleButtonAction {
		private static final long serialVersionUID = 1L;

		TemplateAction() {
			super("templateLibrary", RESOURCES.getString("templateLibrary"));
		}

		protected void doAction(ActionEvent e) {
			templateHandler.setTemplateFrameVisible(isSelected());
		}
	}

	/**
	 * Shows the periodic table while selected.
	 */
	private class PeriodicAction extends ToggleButtonAction {
		private static final long serialVersionUID = 1L;

		PeriodicAction() {
			super("periodicTable", RESOURCES.getString("periodicTable"));
			putValue(SHORT_DESCRIPTION, getValue(NAME));
		}

		protected void doAction(ActionEvent e) {
			setMoreVisible(isSelected());
		}
	}

	/**
	 * Opens the Create Group dialog.
	 */
	private class GroupAction extends MAction {
		private static final long serialVersionUID = 1L;

		GroupAction() {
			super("createGroup", RESOURCES.getString("createGroup"));
			putValue(SHORT_DESCRIPTION, getValue(NAME));
		}

		protected void doAction(ActionEvent e) {
			showGroupCreationDialog();
		}
	}

	/**
	 * The drawing area.
	 */
	private class Canvas extends JComponent {
		private static final long serialVersionUID = 1L;

		Canvas() {
			setFocusable(true);
			setPreferredSize(new Dimension(600, 450));
		}

		protected void paintComponent(Graphics g) {
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			editor.paint((Graphics2D) g, getSize());
		}
	}
}
