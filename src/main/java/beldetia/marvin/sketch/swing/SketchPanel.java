package beldetia.marvin.sketch.swing;

import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.CopyControl;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.RubberSM;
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
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The sketcher panel: the canvas, driven by its {@link MolEditor}, and the
 * tool bar of the drawing tools. Each tool's {@link SketchMode} is created
 * once and made current through
 * {@link #setSketchMode(SketchMode, boolean, boolean, boolean, boolean)}.
 */
public class SketchPanel extends MolPanel {
	private static final long serialVersionUID = 1L;

	static final ResourceBundle RESOURCES =
		MarvinPane.getResourceBundle(SketchPanel.class.getName());

	private transient MolPainter painter;
	private final Canvas canvas = new Canvas();
	private final MolEditor editor;
	private final ToolAction[] tools;
	private final JToolBar toolBar = new JToolBar();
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
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		painter = new MolPainter(painterCommon);
		editor.setView(canvas, painter);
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

	public void showWindow(Window w) {
		w.setVisible(true);
	}

	public void hideWindow(Window w) {
		w.setVisible(false);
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
