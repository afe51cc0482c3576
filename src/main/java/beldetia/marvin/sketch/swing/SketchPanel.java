package beldetia.marvin.sketch.swing;

import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.StructureSelectSM;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.sketch.modules.BracketSM;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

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
		if (focus) {
			canvas.requestFocusInWindow();
		}
	}

	public Object callback(String msg, Object arg) {
		if ("savePerformed".equals(msg)) {
			editor.setSaved();
			return null;
		}
		return super.callback(msg, arg);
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
