/*
 * Builds and runs a floating template library dialog for a sketch panel, with a category tree on
 * the left and a card panel of template button groups on the right. The host drives it through
 * callback keys: "create" must come first, because it stores the SketchPanel, builds the actions,
 * the tree and the card panel, then shows the dialog. "setGroup" and "updateGroup" add or replace
 * the card for a row. Selecting a tree row fires a "groupSelected" property change with the old
 * and new row, and selectedRow is the shared value that "isVisibleGroup" reads. tmplsPanel holds
 * the group panel most recently set or updated, and the save-as, S-group menu and column-count
 * dialog all act on it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * One object serves as the listener for menu actions, window events of both dialogs, key events in
 * the size dialog, item events from template buttons and component additions.
 */
public class TemplateFrame implements CallbackIface, ActionListener, ItemListener, WindowListener, KeyListener, ContainerListener
{
	private static final String STATE_EXPAND = "expand";
	private static final String STATE_CONTRACT = "contract";
	private static final String STATE_UNGROUP = "ungroup";
	/**
	 * Always one of the three STATE_ constants, taken from the Groups menu action command; it
	 * starts as expand to match the initially selected "Expand" radio item.
	 */
	private String sgroupState = STATE_EXPAND;

	/**
	 * Only the "helpFile" key is read from this bundle here.
	 */
	private static final ResourceBundle RESOURCES = MolPanel.getResourceBundle(TemplateFrame.class.getName());

	private JComponent content;
	private JMenuBar menuBar;
	private SketchPanel sketchPanel;
	private JPanel tmplsPanel;
	private JDialog tmplsDialog;
	private JDialog sizeDialog;
	private JTextField sizeDialogColumnsTxt;
	private JButton sizeDialogOkay;
	/**
	 * Passed to createTemplateButton when setSize pads a short first row with empty buttons.
	 */
	private boolean editable = false;

	private BasicActions basicActions;
	private MAction saveAction;
	private MAction saveAsAction;
	private MAction refreshAction;
	private MAction helpAction;

	private JTree categoryTree;

	private JPanel categoryPanel;

	private DefaultMutableTreeNode root;

	/**
	 * Row of the last tree selection; it becomes -1 when the selection is cleared, since
	 * getRowForPath returns -1 for a null path.
	 */
	int selectedRow = 0;

	/**
	 * Column count that setSize lays buttons out with; the size dialog prefills its field from
	 * countColumns, not from this value.
	 */
	int columnCount = 3;

	/**
	 * One CellConstraints instance is reused for both FormLayout additions, because xywh resets it
	 * on each call.
	 */
	CellConstraints cc = new CellConstraints();

	/**
	 * Must run before createMenuBar, since the menu adds these actions to its File and Help menus.
	 */
	private void initActions()
	{
		basicActions = new BasicActions();
		basicActions.addWindowCloseAction(tmplsDialog, this);
		saveAction = new MAction("save",
								 BasicActions.RESOURCES.getString("save"),
								 SwingUtil.getCommandKeyStroke(KeyEvent.VK_S));
		saveAction.addActionListener(this);
		saveAsAction = new MAction("saveAs",
								   BasicActions.RESOURCES.getString("saveAs"));
		saveAsAction.addActionListener(this);
		refreshAction = new MAction("refresh",
									"Refresh",
									SwingUtil.getCommandKeyStroke(KeyEvent.VK_R));
		refreshAction.addActionListener(this);
		helpAction = new MAction("help",
								 MolPanel.GRESOURCES.getString("help"),
								 SwingUtil.getCommandKeyStroke(KeyEvent.VK_H));
		helpAction.addActionListener(this);
	}

	/**
	 * Dispatches on the key; only "isVisibleGroup", "getPropertyComponent" and "getWindow" return
	 * a value, every other key returns null, and unknown keys do nothing.
	 */
	public Object callback(String key, Object message)
	{
		if(key.equals("create"))
		{
			// The panel is stored first because initComponents, createDialog and "show" all read
			// it.
			sketchPanel = (SketchPanel) message;
			initActions();
			initComponents();
			callback("show", null);
		}
		else if(key.equals("setGroup"))
		{
			// The message is an array of Integer row, TemplateSet and JPanel, in that order.
			Object[] items = (Object[]) message;
			setTemplateGroup(((Integer) items[0]).intValue(), (TemplateSet) items[1], (JPanel) items[2]);
		}
		else if(key.equals("updateGroup"))
		{
			Object[] items = (Object[]) message;
			updateTemplateGroup(((Integer) items[0]).intValue(), (JPanel) items[1]);
		}
		else if(key.equals("update"))
		{
			// firePropertyChange sends nothing when old equals new, so a different old value is
			// made up to force delivery: selectedRow 4 fires 3 to 4, and row 0 fires 1 to 0.
			int row = (selectedRow == 0) ? 1 : selectedRow - 1;
			categoryTree.firePropertyChange("groupSelected", row, selectedRow);
		}
		else if(key.equals("isVisibleGroup"))
		{
			int row = ((Integer) message).intValue();
			return selectedRow == row ? Boolean.TRUE : Boolean.FALSE;
		}
		else if(key.equals("getPropertyComponent"))
		{
			return categoryTree;
		}
		else if(key.equals("getWindow"))
		{
			return tmplsDialog;
		}
		else if(key.equals("show"))
		{
			// A new dialog is built when none exists or when the sketch panel now sits in a
			// different window, so the dialog is always owned by the current window.
			if(tmplsDialog == null ||
			   tmplsDialog.getOwner() != SwingUtilities.getWindowAncestor(sketchPanel))
			{
				if(tmplsDialog != null)
				{
					// The old dialog's listener is removed so its later events no longer reach
					// this frame, and the old dialog is disposed.
					tmplsDialog.removeWindowListener(this);
					tmplsDialog.dispose();
				}
				tmplsDialog = createDialog();
			}
			sketchPanel.showWindow(tmplsDialog);
		}
		else if(key.equals("hide"))
		{
			// Reuses windowClosing with a synthetic event whose source is tmplsDialog, so hiding
			// also closes any open size dialog.
			windowClosing(new WindowEvent(tmplsDialog, 0));
		}

		return null;
	}

	private JMenuBar getMenuBar()
	{
		// Built once and reused by every dialog that createDialog makes.
		if(menuBar == null)
		{
			menuBar = createMenuBar();
		}
		return menuBar;
	}

	private JMenuBar createMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu;
		menuBar.add(fileMenu = BasicActions.createFileMenu());
		saveAction.addTo(fileMenu);
		saveAsAction.addTo(fileMenu);
		refreshAction.addTo(fileMenu);
		basicActions.getWindowCloseAction().addTo(fileMenu);

		// The radio item's action command is one of the STATE_ constants; storing it and
		// reapplying updates every selected template in tmplsPanel.
		ActionListener sgroupStateListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				sgroupState = e.getActionCommand();
				setSgroupStatePropertyInTemplates();
			}
		};
		ButtonGroup sgroupActions = new ButtonGroup();

		JMenu groupsMenu;
		menuBar.add(groupsMenu = new JMenu("Groups"));

		JMenuItem mi = new JRadioButtonMenuItem("Expand", true);
		groupsMenu.add(mi);
		mi.setActionCommand(STATE_EXPAND);
		mi.addActionListener(sgroupStateListener);
		sgroupActions.add(mi);

		mi = new JRadioButtonMenuItem("Ungroup");
		groupsMenu.add(mi);
		mi.setActionCommand(STATE_UNGROUP);
		mi.addActionListener(sgroupStateListener);
		sgroupActions.add(mi);

		mi = new JRadioButtonMenuItem("Contract");
		groupsMenu.add(mi);
		mi.setActionCommand(STATE_CONTRACT);
		mi.addActionListener(sgroupStateListener);
		sgroupActions.add(mi);

		JMenu optionsMenu;
		menuBar.add(optionsMenu = MolPanel.createMenuG("optionsMenu", true));
		ButtonGroup group = new ButtonGroup();
		optionsMenu.add(mi = new JRadioButtonMenuItem("Insert New Items"));
		mi.setActionCommand("option.insert");
		mi.addActionListener(this);
		group.add(mi);
		optionsMenu.add(mi = new JRadioButtonMenuItem("Add New Items"));
		mi.setActionCommand("option.add");
		mi.setSelected(true);
		mi.addActionListener(this);
		group.add(mi);
		optionsMenu.addSeparator();
		// Its "option.size" command opens the column-count dialog in actionPerformed.
		optionsMenu.add(mi = new JMenuItem("Set Number of Columns"));
		mi.setMnemonic('C');
		mi.addActionListener(this);
		mi.setActionCommand("option.size");

		JMenu helpMenu;
		menuBar.add(helpMenu = MolPanel.createMenuG("help", true));
		helpAction.addTo(helpMenu, 0, null);

		return menuBar;
	}

	/**
	 * The owner is the sketch panel's parent dialog or frame. Content and menu bar are the shared
	 * lazily built instances, so adding them to a rebuilt dialog takes them out of the old one.
	 */
	private JDialog createDialog()
	{
		JDialog dialog;
		if(sketchPanel.isParentWindowDialog())
		{
			dialog = new JDialog(sketchPanel.getParentDialog());
		}
		else
		{
			dialog = new JDialog(sketchPanel.getParentFrame());
		}
		dialog.addWindowListener(this);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(getContent(), BorderLayout.CENTER);
		dialog.setJMenuBar(getMenuBar());
		dialog.setTitle("Template Library");
		dialog.pack();
		dialog.setLocationRelativeTo(sketchPanel);
		return dialog;

	}

	private JComponent getContent()
	{
		if(content == null)
		{
			content = createDialogContent();
		}
		return content;
	}

	/**
	 * The categoryPanel check makes repeated "create" calls keep the existing tree and the cards
	 * already added.
	 */
	private void initComponents()
	{
		if(categoryPanel != null)
		{ // already initialized
			return;
		}
		createCategoryTree();
		categoryPanel = new JPanel();
		categoryPanel.setLayout(new CardLayout(1, 1));
		categoryPanel.setPreferredSize(new Dimension(300, 300));

	}

	/**
	 * The tree and the card panel are each wrapped in a one-cell FormLayout panel whose row spec
	 * fill:default:grow stretches them to full height.
	 */
	private JComponent createDialogContent()
	{
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitPane.setBorder(null);

		JScrollPane treeScrollPane = new JScrollPane(categoryTree);
		treeScrollPane.setPreferredSize(new Dimension(170, 300));

		JPanel treePanel = new JPanel();
		treePanel.setLayout(new FormLayout("pref:grow",
										"fill:default:grow"));
		treePanel.add(treeScrollPane, cc.xywh(1, 1, 1, 1));

		splitPane.setLeftComponent(treePanel);

		JPanel cardPanel = new JPanel();
		cardPanel.setLayout(new FormLayout("pref:grow",
										"fill:default:grow"));
		cardPanel.add(categoryPanel, cc.xywh(1, 1, 1, 1));

		splitPane.setRightComponent(cardPanel);

		return splitPane;
	}

	private void createCategoryTree()
	{
		categoryTree = new JTree();
		root = new DefaultMutableTreeNode("Template categories");
		DefaultTreeModel treeModel = new DefaultTreeModel(root);
		categoryTree.setModel(treeModel);
		categoryTree.setRootVisible(false);
		categoryTree.setShowsRootHandles(true);
		categoryTree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				int row = categoryTree.getRowForPath(categoryTree.getSelectionPath());
				// Fired before selectedRow changes, so listeners receive the previous row as the
				// old value.
				categoryTree.firePropertyChange("groupSelected", selectedRow, row);
				selectedRow = row;
			}

		});

	}

	/**
	 * The tree order follows the call order, and row is used only to name the card "card" plus
	 * row. Setting a new model over the same root makes the tree show the appended node.
	 */
	public void setTemplateGroup(int row, TemplateSet ts, JPanel panel)
	{
		tmplsPanel = panel;
		root.add(new DefaultMutableTreeNode(ts.getName()));
		DefaultTreeModel treeModel = new DefaultTreeModel(root);
		categoryTree.setModel(treeModel);
		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setName("card" + row);
		categoryPanel.add(scrollPane, "card" + row);
	}

	/**
	 * Re-registers this object as item listener on the rebuilt panel's buttons before wrapping the
	 * panel in a new scroll pane.
	 */
	public void updateTemplateGroup(int row, JPanel panel)
	{
		tmplsPanel = panel;
		setTemplateButtonProperties();
		JScrollPane scrollPane = new JScrollPane(panel);
		// Replaces the card of that name and shows it, so the rebuilt panel is the one displayed.
		for(Component c : categoryPanel.getComponents())
		{
			if(("card" + row).equals(c.getName()))
			{
				categoryPanel.remove(c);
			}
		}
		scrollPane.setName("card" + row);
		categoryPanel.add(scrollPane, "card" + row);
		((CardLayout) categoryPanel.getLayout()).show(categoryPanel,
													  "card" + row);
	}

	/**
	 * The size dialog's OK button and text field are matched by source, not command: the button's
	 * "sizeDialog.okay" is never tested, and a text field's default action command is its text.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		if(cmd == null)
		{
			return;
		}
		if(cmd.equals("save"))
		{
			try
			{
				sketchPanel.saveMyTemplates();
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(sketchPanel, ex.getMessage(),
											  "Error saving My Templates",
											  JOptionPane.ERROR_MESSAGE);
			}
		}
		else if(cmd.equals("saveAs"))
		{
			// Collects the molecules of the current tmplsPanel, which is the last group set or
			// updated, not necessarily the one shown.
			Molecule mols[] = sketchPanel.getTemplateMolecules(tmplsPanel);
			sketchPanel.showMultiMoleculeSaveDialog(mols);
		}
		else if(cmd.equals("refresh"))
		{
			sketchPanel.getTemplateHandler().reloadMyTemplates();
		}
		else if(cmd.equals("help"))
		{
			showHelp();
		}
		else if(cmd.equals("option.size"))
		{
			showSetSizeDialog();
		}
		else if(cmd.equals("sizeDialog.cancel"))
		{
			closeSizeDialog();
		}
		else if(src == sizeDialogOkay)
		{
			// An invalid entry disables OK; keyReleased enables it again once the text becomes
			// acceptable.
			if(isColumnsAcceptable())
			{
				columnCount = Integer.parseInt(sizeDialogColumnsTxt.getText());
				setSize();
			}
			else
			{
				sizeDialogOkay.setEnabled(false);
			}
		}
		else if(src == sizeDialogColumnsTxt)
		{
			// Enter in the field applies only a valid value and otherwise does nothing.
			if(isColumnsAcceptable())
			{
				columnCount = Integer.parseInt(sizeDialogColumnsTxt.getText());
				setSize();
			}
		}
	}

	public void itemStateChanged(ItemEvent e)
	{
		Object source = e.getSource();
		// Selecting a template applies the current S-group state to it, then returns focus to the
		// sketch panel so drawing can continue.
		if(source instanceof TemplateButton) // template components
		{
			setSgroupState((TemplateButton) source);
			sketchPanel.requestFocus();
		}
	}

	public void windowOpened(WindowEvent e)
	{
	}

	/**
	 * Closing the library also closes the size dialog; closing the size dialog by itself leaves
	 * the library open.
	 */
	public synchronized void windowClosing(WindowEvent e)
	{
		Object src = e.getSource();
		if(src == tmplsDialog)
		{
			sketchPanel.hideWindow(tmplsDialog);
			closeSizeDialog();
		}
		else if(src == sizeDialog)
		{
			closeSizeDialog();
		}
	}

	/**
	 * As an application, it loads the help module and shows the classpath resource; as an applet,
	 * it resolves the help file against the code base in a new browser window. The hourglass ends
	 * in finally even after a SecurityException.
	 */
	protected void showHelp()
	{
		sketchPanel.beginHourglass();
		JApplet applet = sketchPanel.getApplet();
		try
		{
			String helpFile = RESOURCES.getString("helpFile");
			if(applet == null) // application
			{
				URL file = getClass()
						.getResource("/" + helpFile);
				CallbackIface help = (CallbackIface) MarvinModule.load("common.swing.Help", //$NON-NLS-1$
																		sketchPanel);
				help.callback("setMolPanel", sketchPanel); //$NON-NLS-1$
				help.callback("showURL", file); //$NON-NLS-1$
			}
			else
			{
				URL pathUrl = applet.getCodeBase();
				try
				{
					URL url = new URL(pathUrl, helpFile);
					applet.getAppletContext().showDocument(url, "_blank");
				}
				catch(MalformedURLException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch(SecurityException sEx)
		{
			sketchPanel.getErrorDisplay().firewallError(sEx, null);
		}
		finally
		{
			sketchPanel.endHourglass();
		}
	}

	/**
	 * Clearing the field makes repeated calls do nothing, and later key and window checks stop
	 * matching the disposed dialog.
	 */
	private void closeSizeDialog()
	{
		if(sizeDialog != null)
		{
			sizeDialog.setVisible(false);
			sizeDialog.dispose();
			sizeDialog = null;
		}
	}

	/**
	 * Only the library dialog reports a status change; the size dialog also uses this listener.
	 */
	public void windowClosed(WindowEvent e)
	{
		if(e.getSource() == tmplsDialog)
		{
			sketchPanel.templateWindowStatusChanged();
		}
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	/**
	 * A modal dialog with the label and field in row 0 and an OK/Cancel panel spanning both
	 * columns in row 1; ipadx adds the width of two letters around each cell.
	 */
	private void showSetSizeDialog()
	{
		JDialog dialog = new JDialog(tmplsDialog);
		sizeDialog = dialog;
		dialog.setModal(true);
		Container container = dialog.getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		container.setLayout(gbl);
		FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.ipadx = fm.stringWidth("aa");

		JLabel lbl = new JLabel("Columns:");
		gbc.gridx = 0;
		gbl.setConstraints(container.add(lbl), gbc);

		int columns = countColumns();
		sizeDialogColumnsTxt = new JTextField(String.valueOf(columns));
		sizeDialogColumnsTxt.setName("sizeDialog.columnsTxt");
		sizeDialogColumnsTxt.addActionListener(this);
		// Registers this object for key events so keyReleased can toggle OK and close the dialog
		// on Escape.
		SketchPanel.allowKeyListener(sizeDialogColumnsTxt, this);
		sizeDialogColumnsTxt.selectAll();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbl.setConstraints(container.add(sizeDialogColumnsTxt), gbc);

		gbc.gridy++;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		JPanel panel;
		JButton btn;
		gbl.setConstraints(container.add(panel = new JPanel()), gbc);

		panel.add(sizeDialogOkay = new JButton("OK"));
		sizeDialogOkay.setActionCommand("sizeDialog.okay");
		sizeDialogOkay.setMnemonic('O');
		sizeDialogOkay.addActionListener(this);
		panel.add(btn = new JButton("Cancel"));
		btn.setActionCommand("sizeDialog.cancel");
		btn.setMnemonic('C');
		btn.addActionListener(this);
		dialog.addWindowListener(this);

		dialog.pack();
		dialog.setLocationRelativeTo(tmplsDialog);
		sketchPanel.showWindow(dialog);
	}

	private void setSgroupStatePropertyInTemplates()
	{
		// Every child of tmplsPanel is cast to TemplateButton; only selected buttons are
		// rewritten.
		for(int i = 0; i < tmplsPanel.getComponentCount(); i++)
		{
			TemplateButton tmpl = (TemplateButton) tmplsPanel.getComponent(i);
			if(tmpl.isSelected())
			{
				setSgroupState(tmpl);
			}
		}
	}

	/**
	 * Only MoleculeSM modes are handled. A molecule without S-groups keeps its mode unchanged, and
	 * otherwise the state is applied to a clone of the mode, not to the one the button returns.
	 * Contract also removes S-group ligands and moves the molecule to its computed center.
	 */
	private void setSgroupState(TemplateButton tmpl)
	{
		SketchMode sm = tmpl.getSketchMode();
		if(sm instanceof MoleculeSM)
		{
			if(tmpl.getMol().getSgroupCount() > 0)
			{
				if(sgroupState.equals(STATE_EXPAND))
				{
					sm = (SketchMode) sm.clone();
					Molecule mol = sm.getMol();
					mol.setProperty("sgroupState", sgroupState);
					removeSgroupLigands(mol);
				}
				else if(sgroupState.equals(STATE_UNGROUP))
				{
					sm = (SketchMode) sm.clone();
					Molecule mol = sm.getMol();
					mol.setProperty("sgroupState", sgroupState);
					mol.ungroupSgroups();
				}
				else // "Contract"
				{
					sm = (SketchMode) sm.clone();
					Molecule mol = sm.getMol();
					mol.setProperty("sgroupState", sgroupState);
					mol.contractSgroups();
					removeSgroupLigands(mol);
					mol.setLocation(mol.calcCenter());
				}
			}
			tmpl.setCurrentSketchMode(sm);
			sketchPanel.setSketchMode(sm, false, false, false, false);
		}
	}

	/**
	 * A null ligand array means there is nothing to remove.
	 */
	private static void removeSgroupLigands(Molecule mol)
	{
		MolAtom[] removableLigands = mol.getSgroupLigands();
		if(removableLigands != null)
		{
			for(int i = 0; i < removableLigands.length; i++)
			{
				mol.removeNode(removableLigands[i]);
			}
		}
	}

	/**
	 * Escape closes the size dialog; any other key re-checks the text so OK is enabled only for a
	 * valid count.
	 */
	public void keyReleased(KeyEvent e)
	{
		if(e.getSource() == sizeDialogColumnsTxt)
		{
			if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				closeSizeDialog();
				return;
			}
			sizeDialogOkay.setEnabled(isColumnsAcceptable());
		}
	}

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	/**
	 * Accepts whole numbers from 1 up to the panel's button count: with 7 buttons, "3" passes,
	 * while "0", "8" and "abc" fail.
	 */
	private boolean isColumnsAcceptable()
	{
		try
		{
			int columns = Integer.parseInt(sizeDialogColumnsTxt.getText());
			return columns > 0 && columns <= tmplsPanel.getComponentCount();
		}
		catch(NumberFormatException ex)
		{
			return false;
		}
	}

	/**
	 * Lays buttons out row by row. With columnCount 3, i=0 starts row 0 at x 0, i=1 and i=2 step
	 * x, and i=3 satisfies 3/3*3 == 3, which starts row 1.
	 */
	private void setSize()
	{
		try
		{
			GridBagLayout gbl = (GridBagLayout) tmplsPanel.getLayout();
			int numComponents;
			GridBagConstraints gbc;
			TemplateButton tmpl;
			int x = -1, y = -1;
			int group = -1;

			numComponents = tmplsPanel.getComponentCount();
			for(int i = 0; i < numComponents; i++)
			{
				tmpl = (TemplateButton) tmplsPanel.getComponent(i);
				group = tmpl.getGroup();
				gbc = gbl.getConstraints(tmpl);
				if(i / columnCount * columnCount == i)
				{
					x = 0;
					y++;
				}
				else
				{
					x++;
				}
				gbc.gridx = x;
				gbc.gridy = y;
				gbl.setConstraints(tmpl, gbc);
				tmpl.invalidate();
				tmpl.repaint();
			}
			// Fills the first row with empty-molecule buttons when there are fewer buttons than
			// columns, using the group of the last button.
			for(int i = numComponents; i < columnCount; i++)
			{
				tmpl = sketchPanel.getTemplateHandler().createTemplateButton(editable, group);
				tmpl.setMol(new Molecule());

				gbc = new GridBagConstraints();
				gbc.gridx = i;
				gbc.gridy = 0;
				gbc.gridwidth = 1;
				gbc.gridheight = 1;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.weighty = 1;
				gbc.weightx = 1;
				tmplsPanel.add(tmpl);
				gbl.setConstraints(tmpl, gbc);
				numComponents++;
			}
			for(int i = 0; i < numComponents; i++)
			{
				tmpl = (TemplateButton) tmplsPanel.getComponent(i);
				// Marks the last button of each full row with "E": with 3 columns, indexes 2 and 5
				// get it and all others get null.
				tmpl.getMol().setProperty("endrow", (i + 1) / columnCount * columnCount == i + 1 ? "E" : null);
			}
			tmplsDialog.pack();
			// Reports the change with the last button's group, which stays -1 for an empty panel.
			sketchPanel.getTemplateHandler().templateChanged(group, tmplsPanel, false);
		}
		catch(NumberFormatException ex)
		{
		}
		// The size dialog closes whether or not the layout succeeded.
		closeSizeDialog();
	}

	/**
	 * Returns the largest gridx plus one: buttons at gridx 0, 1 and 2 give 3, and an empty panel
	 * gives 1.
	 */
	private int countColumns()
	{
		GridBagLayout gbl = (GridBagLayout) tmplsPanel.getLayout();
		GridBagConstraints gbc;
		int x = 0;

		for(int i = 0; i < tmplsPanel.getComponentCount(); i++)
		{
			gbc = gbl.getConstraints(tmplsPanel.getComponent(i));
			if(gbc.gridx > x)
			{
				x = gbc.gridx;
			}
		}
		return x + 1;
	}

	private void setTemplateButtonProperties(Component component)
	{
		if(component instanceof TemplateButton) // template components
		{
			TemplateButton button = (TemplateButton) component;
			// Removing before adding keeps a button from getting this listener twice across
			// repeated updates.
			button.removeItemListener(this);
			button.addItemListener(this);
		}
	}

	private void setTemplateButtonProperties()
	{
		int count = tmplsPanel.getComponentCount();
		Component component;
		for(int i = 0; i < count; i++)
		{
			component = tmplsPanel.getComponent(i);
			setTemplateButtonProperties(component);
		}
	}

	public void componentAdded(ContainerEvent e)
	{
		// Children added later get the same item listener as those present at update time.
		setTemplateButtonProperties(e.getChild());
	}

	public void componentRemoved(ContainerEvent e)
	{
	}
}
