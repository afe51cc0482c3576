/*
 * Builds and runs a non-modal "Periodic System" dialog that lets the user pick an element, an atom
 * list, a generic query atom, a query property, an R-group, a periodic group label, a special node
 * or a typed custom property as the template for the next drawing action in a sketch panel. Every
 * request arrives through callback(), and "setSketchPanel" has to come first, because init()
 * builds both tab panels from that panel's editor and ensureDialogExists() only wraps the content
 * built there. A click on a toggle button reaches mouseReleased(), which stores the button's
 * molecule in currentmol. getMol() then normalizes that molecule, and the result becomes a new
 * sketch mode on the panel. The custom property text field feeds setCustomProperty() from the
 * Enter key, from key releases and from focus loss. The list buttons share the atomlist and
 * notlist vectors with the periodic table buttons, which add and remove atomic numbers from them.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.AtomButton;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.SketchToggleButton;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A single instance is the mouse, key, focus and action listener for its own buttons and text
 * field, so each handler tells its sources apart by comparing the event source with the stored
 * button fields.
 */
public class PeriodicFrame
        implements CallbackIface, Serializable, ActionListener, MouseListener, FocusListener, KeyListener {
  private static final String TITLE = "Periodic System";
  private static final String PERIODIC_TAB = "Periodic Table";
  private static final String QUERY_TAB = "Query";

  private static final String GENERIC_TITLE = "Generic query atoms";
  private static final String QUERY_PROP_TITLE = "Atom query properties";
  private static final String SPECIAL_TITLE = "Special nodes";
  private static final String GROUPS_TITLE = "Periodic Table Groups";
  private static final String RGROUPS_TITLE = "R-groups";
  private static final String CUSTOM_TITLE = "Custom Property";
  private static final String COLOR_TITLE = "Color schema";

  /**
   * Indexed by group number minus one; createGroupLabels and createPeriodicGroupButtons both read
   * it as tooltip text.
   */
  private static final String[] GROUPS = {
    "Group 1 (IA,IA): the alkali metals or hydrogen family/lithium family",
    "Group 2 (IIA,IIA): the alkaline earth metals or beryllium family",
    "Group 3 (IIIA,IIIB): the scandium family",
    "Group 4 (IVA,IVB): the titanium family",
    "Group 5 (VA,VB): the vanadium family",
    "Group 6 (VIA,VIB): the chromium family",
    "Group 7 (VIIA,VIIB): the manganese family",
    "Group 8 (VIII): the iron family",
    "Group 9 (VIII): the cobalt family",
    "Group 10 (VIII): the nickel family",
    "Group 11 (IB,IB): the coinage metals or copper family",
    "Group 12 (IIB,IIB): the zinc family",
    "Group 13 (IIIB,IIIA): the boron family",
    "Group 14 (IVB,IVA): the carbon family",
    "Group 15 (VB,VA): the pnictogens or nitrogen family",
    "Group 16 (VIB,VIA): the chalcogens or oxygen family",
    "Group 17 (VIIB,VIIA): the halogens or fluorine family",
    "Group 18 (Group 0): the noble gases or helium family/neon family"
  };

  private SketchPanel sketchPanel;
  private PropertyChangeListener listener;
  private JDialog dialog = null;
  /**
   * Filled by createAtomButtons with one button per element in atomic-number order; it is searched
   * to find an element button by atomic number and charge, or by a list entry.
   */
  private Vector atomButtons = new Vector();
  private Vector queryButtons = new Vector();
  private BasicActions basicActions;

  private SketchToggleButton listButton;
  private SketchToggleButton xlistButton;
  /**
   * Ascending, duplicate-free atomic numbers for the inclusive and the exclusive list, kept in
   * order by getListMol and copied into the list atom after each change.
   */
  private Vector atomlist = new Vector();
  private Vector notlist = new Vector();

  private JTextField querytxt;
  /**
   * Text of the field as it stood at the last key press, so keyReleased reacts only when the
   * trimmed text really changed.
   */
  private String oldQueryString = "";
  /**
   * Caret position to restore after the field is rewritten, or -1 when the caret was at the end
   * and no restore is needed.
   */
  private int cursorPos = -1;

  private SketchToggleButton aliasButton = null;
  private SketchToggleButton pseudoButton = null;
  private SketchToggleButton smartsButton = null;
  private SketchToggleButton rgroupButton = null;
  private SketchToggleButton valueButton = null;

  private ElementInfoPanel elementInfo;
  private MouseListener queryInfoMouseListener = null;
  private JLabel queryInfo;

  private JPanel periodicPanel = null;
  private JPanel queryPanel = null;
  /**
   * Molecule of the last activated button or custom property; getMol() derives the value handed to
   * the sketch panel from it.
   */
  private Molecule currentmol = null;
  private Insets margin = new Insets(1, 1, 1, 1);
  private JComponent contentPane;
  private WindowListener windowHandler;


  /**
   * Font and size shared by every icon drawn in createIcon; custom property buttons pass a wider
   * width of 40.
   */
  static Font bigFont = new Font("Tahoma", Font.PLAIN, 11);
  static int iconWidth = 22;
  static int iconHeight = 16;

  //========================= CallbackIface implementation ===================

  public Object callback(String key, Object arg) {
    // The "setMol" request mirrors an outside selection: a single atom lights up the first element
    // button with the same atomic number and charge, and any other case clears every toggle.
    if (key.equals("setMol")) {
      if (arg != null) {
        Molecule mol = (Molecule) arg;
        // A molecule the editor does not allow returns here before anything is released, so the
        // current selection stays as it is.
        if (!sketchPanel.getEditor().isAllowed(mol)) {
          return null;
        }
        if (mol.isAtom()) {
          MolAtom a = mol.getAtom(0);
          for (int i = 0; i < atomButtons.size(); i++) {
            if (atomButtons.elementAt(i) instanceof SketchToggleButton) {
              SketchToggleButton button = (SketchToggleButton) atomButtons.elementAt(i);
              MolAtom ba = button.getMol().getAtom(0);
              // Charge is compared as well, so a charged atom matches no element button (those are
              // built from bare atomic numbers) and falls through to releaseAll(null).
              if (a.getAtno() == ba.getAtno() && a.getCharge() == ba.getCharge()) {
                releaseAll(button);
                button.setSelected(true);
                return null;
              }
            }
          }
        }
      }
      releaseAll(null);
    } else if (key.equals("setSketchPanel")) {
      // init() reads the editor of this panel, so this key has to arrive before "show", "getMol"
      // or any mouse event.
      this.sketchPanel = (SketchPanel) arg;
      init();
    } else if (key.equals("getMol")) {
      return getMol();
    } else if (key.equals("releaseAll")) {
      releaseAll(null);
    } else if (key.equals("isVisible")) {
      // The answer is false before the first "show", since the dialog is only created lazily.
      return dialog == null ? false : dialog.isVisible();
    } else if (key.equals("getWindow")) {
      return dialog;
    } else if (key.equals("listener")) {
      listener = (PropertyChangeListener) arg;

    } else if (key.equals("show")) {
      // Packed again on every show, so the window follows any size change of the tab contents.
      ensureDialogExists();
      dialog.pack();
      sketchPanel.showWindow(dialog);
      MolPanel.changeFocus(dialog);

    } else if (key.equals("hide")) {
      // May dispose of a dialog owned by a former window; there is then nothing left to hide.
      checkOwner();
      if (dialog != null) {
        sketchPanel.hideWindow(dialog);
        MolPanel.changeFocus(sketchPanel);
      }
    }
    return null;
  }

  //==========================================================================


  private void initActions() {
    // The handler also goes on the dialog in ensureDialogExists, and the close action is bound to
    // that dialog there, so both paths end in handleWindowClosing.
    windowHandler = new WindowHandler(this);
    basicActions = new BasicActions();
    basicActions.addWindowCloseAction(null, windowHandler);
  }

  /**
   * Builds one AtomButton per element up to PeriodicSystem.getElementCount(); each button carries
   * an AtomSM for a bare atom of that atomic number.
   */
  private void createAtomButtons(JPanel panel, CellConstraints cc, int offsetY, int offsetX) {
    MolEditor editor = sketchPanel.getEditor();

    // Each element goes to cell (2*column + offsetX, 2*row + offsetY); the odd layout columns
    // and rows between them are the narrow gaps.
    for (int atno = 1; atno <= PeriodicSystem.getElementCount(); atno++) {
      int y = getRow(atno);
      int x = getColumn(atno);

      MolAtom a = new MolAtom(atno);
      AtomSM m = new AtomSM(editor, a);
      AtomButton button = new AtomButton(PeriodicSystem.getSymbol(atno), true, atno, m);
      button.setMargin(margin);
      String name = PeriodicSystem.getName(atno);
      button.setToolTipText(name);
      // A button whose atom the editor rejects is still laid out but shown disabled and never gets
      // this instance as mouse listener, so it cannot start a sketch mode.
      boolean isAllowed = editor.isAllowed(m.getMol());
      if (isAllowed) button.addMouseListener(this);
          button.setEnabled(isAllowed);
      panel.add(button, cc.xywh(2 * x + offsetX, 2 * y + offsetY, 1, 1));
      atomButtons.addElement(button);

    }
  }

  /**
   * Moves atomic numbers 58 to 71 and 90 to 103 two rows below the row PeriodicSystem reports,
   * placing them in separate strips under the main table.
   */
  private static int getRow(int atno) {
    int y = PeriodicSystem.getRow(atno);
    if (atno > 57 && atno < 72) y += 2;
    else if (atno > 89 && atno < 104) y += 2;
    return y;
  }

  /**
   * For the same two ranges the column grows by the distance from 57 or 89, so they spread along a
   * row: atno 60 lands 3 columns right of PeriodicSystem.getColumn(60), and atno 93 lands 4 to the
   * right of its column.
   */
  private static int getColumn(int atno) {
    int x = PeriodicSystem.getColumn(atno);
    if (atno > 57 && atno < 72) x += atno - 57;
    else if (atno > 89 && atno < 104) x += atno - 89;
    return x;
  }

  private void createGroupLabels(JPanel panel, CellConstraints cc, int offsetY, int offsetX) {
    DefaultComponentFactory factory = DefaultComponentFactory.getInstance();

    for (int x = 1; x <= 18; x++) {
      int y = 2;
      // Period i's label sits at layout row 2*i+2, so label rows 2, 4 and 8 put group 1 and 18
      // numbers just above period 1, group 2 and 13 to 17 above period 2, and 3 to 12 above period
      // 4.
      if (x == 2 || x > 12 && x < 18) y = 4;
      else if (x > 2 && x < 13) y = 8;

      JLabel label = factory.createLabel(x + "");
      String tooltip = GROUPS[x - 1];
      label.setToolTipText(tooltip);
      panel.add(label, cc.xy(x * 2 + offsetX, y + offsetY));

    }
  }

  private void createPeriodLabels(JPanel panel, CellConstraints cc, int offsetY, int offsetX) {
    DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
    for (int i = 1; i <= 7; i++) {
      // Column offsetX (2) lies left of every element button, whose columns start at 2*1+2 = 4.
      panel.add(factory.createLabel(i + ""), cc.xy(offsetX, 2 * i + offsetY));
    }
  }

  /**
   * Pass 0 creates the inclusive list button from a LIST atom and pass 1 the exclusive one from a
   * NOTLIST atom; each spans seven layout columns from column 2, on rows 18 and 20.
   */
  private void createListButtons(MolEditor editor, JPanel panel, CellConstraints cc) {
    for (int j = 0; j < 2; ++j) {
      int atno = j == 0 ? MolAtom.LIST : MolAtom.NOTLIST;
      MolAtom a = new MolAtom(atno);
      AtomSM m = new AtomSM(editor, a);
      String tooltip;
      SketchToggleButton button;
      if (j == 0) {
        tooltip = "Inclusive list\n";
        button = new SketchToggleButton("Atom list", m.getMol());
        listButton = button;
      } else {
        tooltip = "Exclusive list\n";
        button = new SketchToggleButton("NOT list", m.getMol());
        xlistButton = button;
      }
      button.setToolTipText(tooltip);
      boolean isAllowed = editor.isAllowed(m.getMol());
      if (isAllowed) button.addMouseListener(this);
          button.setEnabled(isAllowed);
      panel.add(button, cc.xywh(2, 18 + j * 2, 7, 1));
    }
  }

  /**
   * Sets up the query tab grid and its section titles; the buttons go in later from init(), which
   * passes this panel to each create method.
   */
  private void createQueryPanel(CellConstraints cc) {
    queryPanel = new JPanel();

    // Array entry k is layout column k+1, so odd entries (layout columns 2, 4 ... 32) hold content
    // and even entries are 3-dialog-unit gaps; that is why every button column used on this tab is
    // even.
    ColumnSpec[] columnSpecs = new ColumnSpec[2 * 16 + 1];
    columnSpecs[0] = FormFactory.UNRELATED_GAP_COLSPEC;
    for (int i = 0; i < 16; ++i) {
      columnSpecs[2 * i + 1] = FormFactory.DEFAULT_COLSPEC;
      columnSpecs[2 * i + 2] = new ColumnSpec(Sizes.DLUX3);
    }

    // Layout row 2 holds the information bar, and each of the three 6-row blocks gives title, gap,
    // first button row, gap, second button row and a separating gap, e.g. rows 4, 6 and 8 for the
    // first block.
    RowSpec[] rowSpecs = new RowSpec[6 * 4 + 1];
    rowSpecs[0] = FormFactory.UNRELATED_GAP_ROWSPEC;
    rowSpecs[1] = FormFactory.DEFAULT_ROWSPEC;
    rowSpecs[2] = FormFactory.UNRELATED_GAP_ROWSPEC;
    for (int i = 0; i < 3; ++i) {
      rowSpecs[3 + 6 * i + 0] = FormFactory.DEFAULT_ROWSPEC;
      rowSpecs[3 + 6 * i + 1] = new RowSpec(Sizes.DLUX3);
      rowSpecs[3 + 6 * i + 2] = FormFactory.DEFAULT_ROWSPEC;
      rowSpecs[3 + 6 * i + 3] = new RowSpec(Sizes.DLUX3);
      rowSpecs[3 + 6 * i + 4] = FormFactory.DEFAULT_ROWSPEC;
      rowSpecs[3 + 6 * i + 5] = FormFactory.UNRELATED_GAP_ROWSPEC;
    }
    // The last block has a title at layout row 22 and the custom property panel at row 24, with no
    // second button row.
    rowSpecs[21] = FormFactory.DEFAULT_ROWSPEC;
    rowSpecs[22] = new RowSpec(Sizes.DLUX3);
    rowSpecs[23] = FormFactory.DEFAULT_ROWSPEC;
    rowSpecs[24] = FormFactory.UNRELATED_GAP_ROWSPEC;

    queryPanel.setLayout(new FormLayout(columnSpecs, rowSpecs));

    createQueryInfo(cc);

    DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
    JLabel queryPropTitle = factory.createTitle(QUERY_PROP_TITLE);
    JLabel rgroupsTitle = factory.createTitle(RGROUPS_TITLE);
    JLabel customTitle = factory.createTitle(CUSTOM_TITLE);
    JLabel specialTitle = factory.createTitle(SPECIAL_TITLE);

    JLabel genericTitle = factory.createTitle(GENERIC_TITLE);
    JLabel groupsTitle = factory.createTitle(GROUPS_TITLE);
    queryPanel.add(genericTitle, cc.xywh(2, 4, 9, 1));
    queryPanel.add(queryPropTitle, cc.xywh(14, 4, 19, 1));
    queryPanel.add(groupsTitle, cc.xywh(2, 10, 19, 1));
    queryPanel.add(specialTitle, cc.xywh(24, 10, 9, 1));
    queryPanel.add(rgroupsTitle, cc.xywh(2, 16, 19, 1));
    queryPanel.add(customTitle, cc.xywh(2, 22, 19, 1));
  }

  private void createQueryInfo(CellConstraints cc) {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.setBorder(new CompoundBorder(new LineBorder(Color.DARK_GRAY), new EmptyBorder(5, 5, 5, 5)));
    DefaultComponentFactory factory = DefaultComponentFactory.getInstance();
    JLabel title = factory.createTitle("Information: ");
    queryInfo = new JLabel(" ");
    panel.add(title, BorderLayout.WEST);
    panel.add(queryInfo, BorderLayout.CENTER);
    queryPanel.add(panel, cc.xywh(2, 2, 31, 1));

    // Shared by every query tab button, so hovering over one copies its tooltip into the
    // information bar and leaving it blanks the bar again.
    queryInfoMouseListener = new MouseListener() {
      public void mouseClicked(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
        if (e.getSource() instanceof JComponent) {
          JComponent c = (JComponent) e.getSource();
          queryInfo.setText(c.getToolTipText());
        }
      }

      public void mouseExited(MouseEvent e) {
        queryInfo.setText(" ");
      }
    };
  }

  private void createGenericAtoms(MolEditor editor, JPanel panel, CellConstraints cc) {
    // Groups of four tokens: label, row (0 or 1), tooltip, and the number passed to setAtno, where
    // 0 means a pseudo atom named by the label.
    StringTokenizer qGenericAtoms =
            new StringTokenizer(
                    "A:0:Any atom except H:112:AH:1:Any atom including H:0:" +
                            "Q:0:Hetero atom - Any atom except C and H:113:QH:1:Any atom except C:0:" +
                            "M:0:Any metal:0:MH:1:Any metal or H:0:X:0:Any halogen:0:" +
                            "XH:1:Any halogen or H:0"
                    , ":");

    int ix = 0;
    int iy;
    String last = null;
    while (qGenericAtoms.hasMoreTokens()) {
      // label
      String txt = qGenericAtoms.nextToken();
      // row
      int row = qGenericAtoms.nextToken().charAt(0) - '0';
      // a new column starts with each row 0 entry
      if (row == 0) ix += 2;
      iy = 2 * row + 6;
      // tooltip
      String tooltip = qGenericAtoms.nextToken();
      int atno = Integer.parseInt(qGenericAtoms.nextToken());

      // A tooltip of a single double quote reuses the previous entry's tooltip; the property table
      // below uses that for every minus entry.
      if (tooltip.equals("\"")) {
        tooltip = last;
      }

      // With atno 0 the label becomes the alias of a PSEUDO atom (e.g. "M" or "XH"); any nonzero
      // number is set as the atomic number directly.
      MolAtom a = new MolAtom(0);
      if (atno == 0) {
        a.setAtno(MolAtom.PSEUDO);
        a.setAliasstr(txt);
      } else {
        a.setAtno(atno);
      }

      AtomSM m = new AtomSM(editor, a);

      SketchToggleButton button = new SketchToggleButton(createIcon(txt), m.getMol());
      button.setToolTipText(tooltip);
      button.setMargin(margin);
      button.addMouseListener(queryInfoMouseListener);
      queryButtons.addElement(button);
      boolean isAllowed = editor.isAllowed(m.getMol());
      if (isAllowed) button.addMouseListener(this);
          button.setEnabled(isAllowed);
      panel.add(button, cc.xywh(ix, iy, 1, 1));
      last = tooltip;
    }
  }

  /**
   * Same four-token scheme as the generic atoms, but the fourth token is a code: "+" is read as
   * 257, "-" as 255, and anything else is parsed as an integer.
   */
  private void createAtomQueryPropertyButtons(MolEditor editor, JPanel panel, CellConstraints cc) {

    StringTokenizer qQueryProperties =
            new StringTokenizer(
                    ".H+:0:Total number of attached Hydrogens:+:" +
                            ".H-:1:\":-:" +
                            ".v+:0:Valence - sum of bond orders:+:" +
                            ".v-:1:\":-:" +
                            ".X+:0:Number of connections:+:" +
                            ".X-:1:\":-:" +
                            ".R+:0:Ring count:+:" +
                            ".R-:1:\":-:" +
                            ".r+:0:Smallest ring size:+:" +
                            ".r-:1:\":-:" +
                            ".rb+:0:Ring bond count:+:" +
                            ".rb-:1:\":-:" +
                            ".s+:0:Substitution count:+:" +
                            ".s-:1:\":-:" +
                            ".h+:0:Number of implicit hydrogens:+:" +
                            ".h-:1:\":-:" +
                            ".D+:0:Number of explicit connections:+:" +
                            ".D-:1:\":-:" +
                            ".u:0:Unsaturated atom:1:" +
                            ".a/A:1:Aromatic/Aliphatic:1"
                    , ":");

    int ix = 12;
    int iy;
    int pos = 0;
    String last = null;
    while (qQueryProperties.hasMoreTokens()) {
      String txt = qQueryProperties.nextToken();                  // id
      int row = qQueryProperties.nextToken().charAt(0) - '0';     // row

      // Columns start at 14, so the nine plus/minus pairs fill columns 14 to 30 and ".u" opens
      // column 32, where ".a/A" also sits on row 1.
      if (row == 0) ix += 2;                                  // col
      iy = 2 * row + 6;
      String tooltip = qQueryProperties.nextToken();              // tooltip
      String codeText = qQueryProperties.nextToken();
      int code;
      if (codeText.equals("+")) {
        code = 257;
      } else if (codeText.equals("-")) {
        code = 255;
      } else {
        code = Integer.parseInt(codeText);
      }

      if (tooltip.equals("\"")) {
        tooltip = last;
      }

      MolAtom a = new MolAtom(0);

      // pos counts entries, so each plus/minus pair (pos 0-1, 2-3, ...) sets the same property;
      // e.g. pos 5 is ".X-", which calls setQProp("X", 255).
      if (pos < 2) {
        a.setQProp("H", code);
      } else if (pos < 4) {
        a.setValenceProp(code);
      } else if (pos < 6) {
        a.setQProp("X", code);
      } else if (pos < 8) {
        a.setQProp("R", code);
      } else if (pos < 10) {
        a.setQProp("r", code);
      } else if (pos < 12) {
        a.setQProp("rb", code);
      } else if (pos < 14) {
        a.setQProp("s", code);
      } else if (pos < 16) {
        a.setQProp("h", code);
      } else if (pos < 18) {
        a.setQProp("D", code);
      } else if (pos < 19) {
        a.setQProp("u", code);
      } else {
        // Only the final entry (pos 19) lands here; its code token is not used, and aromaticity 1
        // is set instead.
        a.setQueryAromaticity(1);
      }

      AtomSM m = new AtomSM(editor, a);

      SketchToggleButton button = new SketchToggleButton(createIcon(txt), m.getMol());
      button.setToolTipText(tooltip);
      button.setMargin(margin);
      button.addMouseListener(queryInfoMouseListener);
      queryButtons.addElement(button);
      boolean isAllowed = editor.isAllowed(m.getMol());
      if (isAllowed) button.addMouseListener(this);
          button.setEnabled(isAllowed);
      panel.add(button, cc.xywh(ix, iy, 1, 1));
      last = tooltip;
      pos++;
    }
  }

  /**
   * Lays out R1 to R32 in two rows of 16 at layout columns 2 to 32; every button gets the same
   * enabled state, tested once with an R1 atom.
   */
  private void createRGroupButtons(MolEditor editor, JPanel panel, CellConstraints cc) {

    MolAtom dummy = new MolAtom(MolAtom.RGROUP);
    dummy.setRgroup(1);
    int ix;
    int iy = 18;
    for (int i = 0; i < 32; i++) {
      // i % 16 wraps the column, and row 18 moves to 20 at i == 16, so R17 returns to column 2 one
      // row lower.
      ix = 2 + 2 * (i % 16);
      if ((i == 16)) {
        iy += 2;
      }
      String txt = "R" + (i + 1);

      MolAtom a = new MolAtom(MolAtom.RGROUP);
      a.setRgroup(i + 1);

      AtomSM m = new AtomSM(editor, a);

      SketchToggleButton button = new SketchToggleButton(createIcon(txt), m.getMol());
      button.setToolTipText("R-group " + (i + 1));
      button.setMargin(margin);
      button.addMouseListener(queryInfoMouseListener);
      if (editor.isAllowed(new Molecule(null, dummy))) {
        button.addMouseListener(this);
      } else {
        button.setEnabled(false);
      }

      panel.add(button, cc.xy(ix, iy));
      queryButtons.addElement(button);
    }
  }

  /**
   * Builds G1 to G18 as PSEUDO atoms aliased with their label, nine per row at layout rows 12 and
   * 14; one G1 probe decides the enabled state of all of them.
   */
  private void createPeriodicGroupButtons(MolEditor editor, JPanel panel, CellConstraints cc) {

    MolAtom dummy = new MolAtom(MolAtom.PSEUDO);
    dummy.setAliasstr("G1");
    int ix;
    int iy = 12;
    for (int i = 0; i < 18; i++) {
      ix = 2 + 2 * (i % 9);
      if ((i == 9)) {
        iy += 2;
      }
      String txt = "G" + (i + 1);

      MolAtom a = new MolAtom(MolAtom.PSEUDO);
      a.setAliasstr(txt);

      AtomSM m = new AtomSM(editor, a);

      SketchToggleButton button = new SketchToggleButton(createIcon(txt), m.getMol());
      button.setToolTipText(GROUPS[i]);
      button.setMargin(margin);
      button.addMouseListener(queryInfoMouseListener);
      if (editor.isAllowed(new Molecule(null, dummy))) {
        button.addMouseListener(this);
      } else {
        button.setEnabled(false);
      }

      panel.add(button, cc.xy(ix, iy));
      queryButtons.addElement(button);
    }
  }

  /**
   * Places a lone-pair button and a pseudo atom aliased "Pol" side by side under the special nodes
   * title at column 24.
   */
  private void createSpecialNodes(MolEditor editor, JPanel panel, CellConstraints cc) {

    MolAtom lonePair = new MolAtom(MolAtom.LP);
    SketchToggleButton lonePairButton = new SketchToggleButton(createIcon("LP"), new AtomSM(editor, lonePair).getMol());
    lonePairButton.setToolTipText("Lone pair");
    lonePairButton.setMargin(margin);
    lonePairButton.addMouseListener(queryInfoMouseListener);
    if (editor.isAllowed(new Molecule(null, lonePair))) {
      lonePairButton.addMouseListener(this);
    } else {
      lonePairButton.setEnabled(false);
    }
    panel.add(lonePairButton, cc.xy(24, 12));
    queryButtons.addElement(lonePairButton);

    MolAtom pol = new MolAtom(MolAtom.PSEUDO);
    pol.setAliasstr("Pol");
    SketchToggleButton polButton = new SketchToggleButton(createIcon("Pol"), new AtomSM(editor, pol).getMol());
    polButton.setToolTipText("Pseudo atom 'Pol'");
    polButton.setMargin(margin);
    polButton.addMouseListener(queryInfoMouseListener);
    if (editor.isAllowed(new Molecule(null, pol))) {
      polButton.addMouseListener(this);
    } else {
      polButton.setEnabled(false);
    }
    panel.add(polButton, cc.xy(26, 12));
    queryButtons.addElement(polButton);
  }

  /**
   * Nests its own 13-column form inside the query tab; the shared CellConstraints indices on this
   * method's calls refer to that inner grid, except for the final add to the outer panel.
   */
  private void createCustomPropertyPanel(MolEditor editor, JPanel panel, CellConstraints cc) {
    JPanel customPropertyPanel = new JPanel();

    customPropertyPanel.setLayout(new FormLayout(
            new ColumnSpec[]{
                    // Label Column
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.UNRELATED_GAP_COLSPEC,

                    new ColumnSpec("max(default;40dlu)"),
                    FormFactory.RELATED_GAP_COLSPEC,

                    new ColumnSpec("max(default;40dlu)"),
                    FormFactory.RELATED_GAP_COLSPEC,

                    new ColumnSpec("max(default;40dlu)"),
                    FormFactory.RELATED_GAP_COLSPEC,

                    new ColumnSpec("max(default;40dlu)"),
                    FormFactory.RELATED_GAP_COLSPEC,

                    new ColumnSpec("max(default;40dlu)"),

                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,

                    // Text Column
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, 1)
            },

            new RowSpec[]{
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.UNRELATED_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC
            })
    );

    // Empty templates only; setCustomProperty fills each button's atom from the text field when
    // that button is used.
    MolAtom rgroupAtom = new MolAtom(MolAtom.RGROUP);
    AtomSM rm = new AtomSM(editor, rgroupAtom);

    MolAtom aliasAtom = new MolAtom(0);
    aliasAtom.setAliasstr("");
    AtomSM am = new AtomSM(editor, aliasAtom);

    MolAtom pseudoAtom = new MolAtom(MolAtom.PSEUDO);
    pseudoAtom.setAliasstr("");
    AtomSM pm = new AtomSM(editor, pseudoAtom);

    MolAtom smartsAtom = new MolAtom(6);
    smartsAtom.setQuerystr("");
    AtomSM sm = new AtomSM(editor, smartsAtom);

    MolAtom valueAtom = new MolAtom(6);
    valueAtom.setQuerystr("");
    AtomSM vm = new AtomSM(editor, valueAtom);

    JLabel jl = new JLabel("Type:");
    customPropertyPanel.add(jl, cc.xy(1, 1));

    // All five buttons listen unconditionally here; init() then enables or disables them from its
    // own probe atoms.
    rgroupButton = new SketchToggleButton(createIcon("R-group", 40), rm.getMol());
    rgroupButton.setToolTipText("Converts the Value to custom R-group type");
    rgroupButton.addMouseListener(this);
    rgroupButton.addMouseListener(queryInfoMouseListener);
    customPropertyPanel.add(rgroupButton, cc.xy(3, 1));
    queryButtons.addElement(rgroupButton);

    aliasButton = new SketchToggleButton(createIcon("Alias", 40), am.getMol());
    aliasButton.setToolTipText("Converts the Value to atom label type");
    aliasButton.addMouseListener(this);
    aliasButton.addMouseListener(queryInfoMouseListener);
    customPropertyPanel.add(aliasButton, cc.xy(5, 1));

    pseudoButton = new SketchToggleButton(createIcon("Pseudo", 40), pm.getMol());
    pseudoButton.setToolTipText("Converts the Value to Pseudo atom type");
    pseudoButton.addMouseListener(this);
    pseudoButton.addMouseListener(queryInfoMouseListener);
    customPropertyPanel.add(pseudoButton, cc.xy(7, 1));

    smartsButton = new SketchToggleButton(createIcon("SMARTS", 40), sm.getMol());
    smartsButton.setToolTipText("Converts the Value to SMARTS query");
    smartsButton.addMouseListener(this);
    smartsButton.addMouseListener(queryInfoMouseListener);
    customPropertyPanel.add(smartsButton, cc.xy(9, 1));
    queryButtons.addElement(smartsButton);

    valueButton = new SketchToggleButton(createIcon("Value", 40), vm.getMol());
    valueButton.setToolTipText("Converts the Value to Atom Value");
    valueButton.addMouseListener(this);
    valueButton.addMouseListener(queryInfoMouseListener);
    customPropertyPanel.add(valueButton, cc.xy(11, 1));

    jl = new JLabel("Value:");
    customPropertyPanel.add(jl, cc.xy(1, 3));
    querytxt = new JTextField();
    querytxt.addActionListener(this);
    querytxt.addKeyListener(this);
    customPropertyPanel.add(querytxt, cc.xywh(3, 3, 11, 1));
    panel.add(customPropertyPanel, cc.xywh(2, 24, 31, 1));
  }

  private static Icon createIcon(String label) {
    return createIcon(label, iconWidth);
  }

  /**
   * Draws the label centred in black on a transparent w by 16 image: for w = 22 and a
   * 12-pixel-wide string, x = (22 - 12) / 2 + 1 = 6, and the baseline is the vertical slack over
   * two plus the font ascent.
   */
  private static Icon createIcon(String label, int w) {
    BufferedImage image = new BufferedImage(w, iconHeight, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics g = image.getGraphics();
    g.setColor(Color.black);
    g.setFont(bigFont);
    Rectangle2D r = g.getFontMetrics().getStringBounds(label, g);
    int x = (int) ((w - r.getWidth()) / 2) + 1;
    int y = (int) (((iconHeight) - r.getHeight()) / 2) + g.getFontMetrics().getAscent();
    g.drawString(label, x, y);
    return new ImageIcon(image);
  }

  //========================== initialization ================================

  public void init() {
    // Builds both tabs, the close button panel and the shared actions; ensureDialogExists() needs
    // contentPane and windowHandler from here.
    MolEditor editor = sketchPanel.getEditor();

    periodicPanel = new JPanel();

    int ly = 2;
    int lx = 2;

    CellConstraints cc = new CellConstraints();

    // Entry k is layout column k+1: index 0 and index 38 grow to centre the table, odd indexes
    // hold preferred-width cells, and even ones in between are 2-dialog-unit gaps.
    ColumnSpec[] columnSpecs = new ColumnSpec[2 * 19 + 1];
    columnSpecs[0] = new ColumnSpec(
            ColumnSpec.CENTER,
            Sizes.DEFAULT,
            1);
    for (int i = 0; i < 19; ++i) {
      columnSpecs[2 * i + 1] = new ColumnSpec(
              ColumnSpec.CENTER,
              Sizes.PREFERRED,
              0);
      columnSpecs[2 * i + 2] = new ColumnSpec(Sizes.DLUX2);
    }
    // Replaces the gap written for i = 18, so the far right edge grows like the left one.
    columnSpecs[2 * 19] = new ColumnSpec(
            ColumnSpec.CENTER,
            Sizes.DEFAULT,
            1);

    // Row 2 holds the group labels of groups 1 and 18, the odd indexes are content rows and the
    // even ones gaps; the bottom two rows absorb extra height and end the grid.
    RowSpec[] rowSpecs = new RowSpec[2 * 11 + 1];
    rowSpecs[0] = FormFactory.UNRELATED_GAP_ROWSPEC;
    rowSpecs[1] = new RowSpec(
            RowSpec.BOTTOM,
            Sizes.DEFAULT,
            1);
    rowSpecs[2] = new RowSpec(Sizes.DLUX2);
    for (int i = 1; i < 10; ++i) {
      rowSpecs[2 * i + 1] = new RowSpec(
              RowSpec.CENTER,
              Sizes.PREFERRED,
              0);
      rowSpecs[2 * i + 2] = new RowSpec(Sizes.DLUX2);
    }
    // Index 16 is the gap between layout rows 16 and 18 and gets a related gap instead of the
    // 2-unit gap from the loop.
    rowSpecs[2 * 10 - 4] = FormFactory.RELATED_GAP_ROWSPEC;
    rowSpecs[2 * 11 - 1] = new RowSpec(
            RowSpec.BOTTOM,
            Sizes.PREFERRED,
            1);
    rowSpecs[2 * 11] = new RowSpec(
            RowSpec.FILL,
            Sizes.PREFERRED,
            0);

    periodicPanel.setLayout(new FormLayout(columnSpecs, rowSpecs));

    // Elements land at layout row 2*row+2 and column 2*column+2, matching the period labels at
    // column 2 and the group label rows offset by zero.
    createAtomButtons(periodicPanel, cc, ly, lx);
    createGroupLabels(periodicPanel, cc, 0, lx);
    createListButtons(editor, periodicPanel, cc);
    createPeriodLabels(periodicPanel, cc, ly, lx);
    elementInfo = new ElementInfoPanel();
    // The element info box covers layout columns 8 to 26 and rows 2 to 6.
    periodicPanel.add(elementInfo, cc.xywh(2 * 4, 2, 19, 5));

    createQueryPanel(cc);

    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab(PERIODIC_TAB, periodicPanel);
    tabs.addTab(QUERY_TAB, queryPanel);

    JPanel content = new JPanel();
    content.setLayout(new BorderLayout());
    content.add(tabs, BorderLayout.CENTER);
    content.setBorder(new EmptyBorder(12, 12, 12, 12));
    contentPane = new JPanel();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(content, BorderLayout.CENTER);

    // The query tab buttons are created after the tab pane exists, but all of them go into
    // queryPanel, which createQueryPanel has already laid out.
    createGenericAtoms(editor, queryPanel, cc);
    createAtomQueryPropertyButtons(editor, queryPanel, cc);
    createRGroupButtons(editor, queryPanel, cc);
    createPeriodicGroupButtons(editor, queryPanel, cc);
    createCustomPropertyPanel(editor, queryPanel, cc);
    createSpecialNodes(editor, queryPanel, cc);

    // Probe atoms with non-empty text decide which custom property buttons work, since the
    // templates built with empty strings are not meant to be tested.
    boolean[] allowed = new boolean[5];
    MolAtom a;
    a = new MolAtom(MolAtom.RGROUP);
    a.setRgroup(1);
    allowed[0] = editor.isAllowed(new Molecule(null, a));

    a = new MolAtom(0);
    a.setAliasstr("X");
    allowed[1] = editor.isAllowed(new Molecule(null, a));

    a = new MolAtom(MolAtom.PSEUDO);
    a.setAliasstr("X");
    allowed[2] = editor.isAllowed(new Molecule(null, a));

    a = new MolAtom(6);
    a.setQuerystr("[]");
    allowed[3] = editor.isAllowed(new Molecule(null, a));

    a = new MolAtom(0);
    a.setExtraLabel("X");
    allowed[4] = editor.isAllowed(new Molecule(null, a));

    rgroupButton.setEnabled(allowed[0]);
    aliasButton.setEnabled(allowed[1]);
    pseudoButton.setEnabled(allowed[2]);
    smartsButton.setEnabled(allowed[3]);
    valueButton.setEnabled(allowed[4]);

    initActions();

    // Mnemonic 0 clears any key binding the action would put on the button.
    JButton closeButton = new ActionButton(basicActions.getWindowCloseAction());
    closeButton.setMnemonic(0);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(new EmptyBorder(12, 0, 0, 0));

    FormLayout layout = new FormLayout(
            new ColumnSpec[]{
                    new ColumnSpec(ColumnSpec.FILL, Sizes.PREFERRED, 1),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec("max(pref;80px)")
            },
            RowSpec.decodeSpecs("fill:pref"));

    buttonPanel.setLayout(layout);

    buttonPanel.add(closeButton, cc.xy(3, 1));
    content.add(buttonPanel, BorderLayout.SOUTH);
  }

  //=============================== FocusListener implementation =============

  public void focusGained(FocusEvent e) {
  }

  /**
   * Leaving the text field applies its contents through whichever custom button is selected, or
   * the type inferred from the text; no releasing is done since this is not a mouse event.
   */
  public final void focusLost(FocusEvent e) {
    if (e.getSource() == querytxt)
      setCustomProperty(null, false);
  }

  /**
   * Clears both tabs; the button passed in (or none, for null) keeps its state.
   */
  public final void releaseAll(Component src) {
    releaseAll(periodicPanel, src);
    releaseAll(queryPanel, src);
  }

  private static void releaseAll(Container container, Component src) {
    for (int i = container.getComponentCount() - 1; i >= 0; --i) {
      Component component = container.getComponent(i);
      // Recurses into nested JPanels, which reaches the custom property buttons inside their inner
      // panel.
      if (component != src && component instanceof SketchToggleButton) {
        ((SketchToggleButton) component).setSelected(false);
      } else if (component instanceof JPanel) {
        releaseAll((JPanel) component, src);
      }
    }
  }

  //============================= MouseListener implementation ===============

  public void mouseExited(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  /**
   * Mouse release is used rather than click so the toggle's new selected state is already set when
   * this reads it.
   */
  public final void mouseReleased(MouseEvent e) {
    Object src = e.getSource();
    Molecule mol = null;
    // Read before any release below, so it reflects whether a list was being edited when this
    // click happened.
    boolean listPressed = listButton.isSelected() || xlistButton.isSelected();

    if (src instanceof SketchToggleButton) {
      SketchToggleButton button = (SketchToggleButton) src;
      mol = button.getMol();

      // selected custom property buttons
      if (((button == rgroupButton) || (button == smartsButton) || (button == aliasButton) || (button == pseudoButton) || (button == valueButton))
              && button.isSelected()) {
        // A selected custom button only arms the text field; the sketch mode comes from
        // setCustomProperty, and focus moves to the field for typing.
        setCustomProperty(button, true);
        querytxt.requestFocus();
        return;

      } else if (listPressed && (button != listButton) && (button != xlistButton)) {
        // While a list is active, element buttons toggle their atomic number in the list and the
        // list molecule becomes the result; any other button releases everything else, including
        // both list buttons.
        if (atomButtons.contains(button)) {
          mol = getListMol(mol, button.isSelected());
        } else {
          releaseAll(button);
        }
      } else {
        // Turning on a list button deselects the other list button, then reselects the element
        // buttons whose atomic numbers the list atom already holds, so earlier picks show again.
        releaseAll(button);
        if ((button == listButton) || (button == xlistButton)) {
          int l[] = mol.getAtom(0).getList();
          if (l != null) {
            for (int i = 0; i < l.length; ++i) {
              for (int j = 0; j < atomButtons.size(); j++) {
                if (atomButtons.elementAt(j) instanceof SketchToggleButton) {
                  SketchToggleButton b = (SketchToggleButton) atomButtons.elementAt(j);
                  Molecule m = b.getMol();
                  if ((m != null) && m.isAtom() && m.getAtom(0).getAtno() == l[i] && button.isSelected()) {
                    b.setSelected(true);
                  }
                }
              }
            }
          }
        }
      }

      // getMol() may turn the stored molecule into null (empty list) or a plain atom (one-entry
      // inclusive list), and only a non-null result starts a new sketch mode.
      currentmol = mol;
      mol = getMol();
      if (mol != null) {
        SketchMode sm = sketchPanel.getEditor().createSM(mol, false, sketchPanel);
        sketchPanel.setSketchMode(sm, false, false, true, true);
      }

    }
  }

  /**
   * Adds or removes one atomic number in the active list vector, keeping it sorted, and writes the
   * result back into the list button's atom.
   */
  private Molecule getListMol(Molecule mol, boolean selected) {
    boolean list = listButton.isSelected();
    Molecule listMol = list ? listButton.getMol() : xlistButton.getMol();
    Vector alist = list ? atomlist : notlist;
    int atno = mol.getAtom(0).getAtno();
    Integer a = new Integer(atno);
    // Insertion trace for [6, 8] and atno 7: 6 is passed, 7 is inserted before 8, and since the
    // last value seen is 8 the append below is skipped, giving [6, 7, 8].
    if (selected) {
      int ii = -1;
      for (int i = 0; i < alist.size(); i++) {
        ii = ((Integer) alist.elementAt(i)).intValue();
        if (atno == ii) {
          break;
        } else if (atno < ii) {
          alist.insertElementAt(a, i);
          break;
        }
      }
      // ii is -1 for an empty list, and the last value when every entry is smaller, so the number
      // is appended in both cases; a duplicate leaves ii equal to atno and nothing is added.
      if (atno > ii) {
        alist.addElement(a);
      }
    } else {
      // Removes by Integer equality; an absent number leaves the list as it is.
      alist.removeElement(a);
    }
    int[] l = new int[alist.size()];
    for (int i = 0; i < l.length; i++) {
      l[i] = ((Integer) alist.elementAt(i)).intValue();
    }
    // The same list molecule object is changed and returned on each call, so it always reflects
    // the whole vector.
    listMol.getAtom(0).setList(l);
    return listMol;
  }

  /**
   * Parses the text with the SMARTS import module into a new Molecule, using the platform default
   * charset for the bytes; parse errors come out as exceptions.
   */
  private Molecule readMol(String smarts) throws IOException {
    Molecule mol = new Molecule();
    ByteArrayInputStream bais = new ByteArrayInputStream(smarts.getBytes());
    MolInputStream mis = new MolInputStream(bais, "smarts");
    MolImportModule smartsMIM = MFileFormat.SMARTS.createImportModule();
    smartsMIM.initMolImport(mis);
    smartsMIM.readMol(mol);
    return mol;
  }

  /**
   * Applies the field's trimmed text through the given custom button, or through the selected one,
   * or through one chosen from the text itself, then starts a sketch mode with the result.
   */
  private void setCustomProperty(SketchToggleButton button, boolean mouseEvent) {
    String s = querytxt.getText();
    s = s.trim();

    // Clicks and typing clear every other toggle here and in the sketch panel; focus loss passes
    // false and keeps the selection.
    if (mouseEvent) {
      releaseAll(button);
      sketchPanel.releaseAll(null);
    }

    if (button == null) {
      button = getSelectedButton();
    }

    // Inference order matters: "R12" may parse as SMARTS yet the R-group test runs later and wins,
    // so the pseudo atom is only the fallback when neither matches.
    if (button == null) {
      if (s.startsWith("[") || smartsButtonSelected(s) != null) {
        button = smartsButton;
      }
      if (s.equals("") || isCorrectRGroup(s.toUpperCase())) {
        button = rgroupButton;
      }
      if (button == null) {
        button = pseudoButton;
      }
      // Only on mouse or key input is the inferred button turned on; on focus loss it stays off,
      // so the check below blocks any sketch mode change.
      if (mouseEvent) {
        button.setSelected(true);
      }
    }

    // Alias, pseudo and value edit the button's own template atom in place, so the text stays
    // attached to that button until the next change.
    Molecule mol = button.getMol();
    MolAtom a = mol.getAtom(0);

    if (button == smartsButton) {
      mol = smartsButtonSelected(s);
    } else if (button == rgroupButton) {
      mol = rgroupButtonSelected(button, s);
    } else if (button == valueButton) {
      a.setAtno(0);
      a.setExtraLabel(s);
    } else if (button == pseudoButton && s.equals("")) {
      // An empty pseudo value is stored as the alias "NONAME".
      a.setAliasstr("NONAME");
    } else {
      a.setAliasstr(s);
    }
    // Writes the trimmed text back; keyReleased restores the caret afterwards because this rewrite
    // moves it.
    querytxt.setText(s);

    // A null molecule (bad R-group number or SMARTS that does not parse) leaves currentmol and the
    // sketch mode unchanged.
    if (button.isSelected() && mol != null) {
      currentmol = mol;
      SketchMode sm = sketchPanel.getEditor().createSM(mol, false, sketchPanel);
      sketchPanel.setSketchMode(sm, false, false, true, true);
    }
  }

  /**
   * Strips leading R characters one at a time and accepts a bare "R" or a number from 0 to
   * Short.MAX_VALUE: "RR5" becomes "R5", then "5", and returns true, while "R40000" returns false.
   */
  private boolean isCorrectRGroup(String s) {
    if (s.equals("R")) return true;
    if (s.startsWith("R")) {
      return isCorrectRGroup(s.substring(1));
    }
    try {
      int rnum = Integer.parseInt(s);
      if (rnum < 0 || rnum > Short.MAX_VALUE) return false;
    } catch (NumberFormatException nfe) {
      return false;
    }
    return true;
  }

  /**
   * Returns the parsed molecule, or null when both the raw text and its bracketed form fail to
   * parse.
   */
  private Molecule smartsButtonSelected(String s) {
    Molecule mol = null;
    try {
      mol = readMol(s);
    } catch (Exception e) {
      // Text without a leading bracket gets one retry as a bracketed atom, e.g. "C;R" as "[C;R]";
      // that result is returned straight away, without the cleaning below.
      if (mol == null && !s.startsWith("[")) {
        try {
          return readMol("[" + s + "]");
        } catch (Exception ee) {
          return null;
        }
      } else {
        return null;
      }
    }
    // Molecules with more than one node are cleaned in the editor's dimension, valence-checked and
    // moved so their centre lies at the origin, ready to be placed as a template.
    if (mol != null && mol.getNodeCount() > 1) {
      int dim = sketchPanel.getEditor().getMolDim();
      try {
        mol.clean(dim, null);
        mol.valenceCheck();
        DPoint3 dp = mol.calcCenter();
        CTransform3D ctf3 = new CTransform3D();
        ctf3.setTranslation(-dp.x, -dp.y, -dp.z);
        mol.transform(ctf3);
      } catch (SecurityException exc) {
        // Cleaning failures are reported through the panel's error display, and the uncleaned
        // molecule is still returned.
        sketchPanel.getErrorDisplay().firewallError(exc, null);
      } catch (Throwable t) {
        sketchPanel.getErrorDisplay().error("Error in module Clean" + dim + "D", t);
      }
    }
    return mol;
  }

  /**
   * Turns "R7", "r7" or "7" into a single R-group atom with that number; the uppercase copy is
   * only used for the prefix test, and the digits are cut from the original text.
   */
  private Molecule rgroupButtonSelected(SketchToggleButton button, String s) {
    Molecule mol = null;
    String rs = s.toUpperCase();
    if (rs.startsWith("R")) rs = s.substring(1);
    // Empty text, or a bare "R", yields an empty molecule rather than null, so the sketch mode is
    // still replaced.
    if (s.equals("") || rs.equals("")) {
      return new Molecule();
    }
    try {
      int rnum = Integer.parseInt(rs);
      // An out-of-range or non-numeric value deselects the button and returns null, which stops
      // setCustomProperty from changing the sketch mode.
      if (rnum < 0 || rnum > Short.MAX_VALUE) {
        button.setSelected(false);
      } else {
        MolAtom a = new MolAtom(MolAtom.RGROUP);
        a.setRgroup(rnum);
        mol = new Molecule(null, a);
      }
    } catch (NumberFormatException nfe) {
      button.setSelected(false);
    }
    return mol;
  }

  //============================= ActionListener implementation ==============

  public void actionPerformed(ActionEvent e) {
    // Pressing Enter in the field applies its text as if the selected custom button had been
    // clicked.
    Object src = e.getSource();
    if (src == querytxt) {
      SketchToggleButton button = getSelectedButton();
      setCustomProperty(button, true);
    }
  }


  /**
   * Priority order when several are on: SMARTS, R-group, alias, pseudo, value; the null checks
   * cover calls made before createCustomPropertyPanel has run.
   */
  private SketchToggleButton getSelectedButton() {
    SketchToggleButton button = null;
    if (smartsButton != null && smartsButton.isSelected())
      button = smartsButton;
    else if (rgroupButton != null && rgroupButton.isSelected())
      button = rgroupButton;
    else if (aliasButton != null && aliasButton.isSelected())
      button = aliasButton;
    else if (pseudoButton != null && pseudoButton.isSelected())
      button = pseudoButton;
    else if (valueButton != null && valueButton.isSelected())
      button = valueButton;

    return button;
  }

  //=============================== MouseListener impl =======================

  public final void mouseEntered(MouseEvent e) {
    Object src = e.getSource();
    if (src instanceof SketchToggleButton) {
      SketchToggleButton button = (SketchToggleButton) src;
      Molecule mol = button.getMol();
      MolAtom a = mol.getAtom(0);
      // Only buttons that got this instance as mouse listener reach here; update() ignores any
      // atomic number above the element count, so query atoms with larger special numbers leave
      // the info box unchanged.
      elementInfo.update(a.getAtno());
    }
  }

  /**
   * Returns the molecule a new sketch mode should use, derived from currentmol.
   */
  public final Molecule getMol() {
    Molecule mol = currentmol;
    if (mol != null && mol.isAtom()) {
      MolAtom a = mol.getAtom(0);
      int atno = a.getAtno();
      // An empty list of either kind gives null, so no mode is started until at least one element
      // is picked.
      if (atno == MolAtom.LIST || atno == MolAtom.NOTLIST) {
        int[] l = a.getList();
        if (l == null || l.length == 0) {
          mol = null;
        } else if (l.length == 1 && a.getAtno() == MolAtom.LIST) {
          mol = new Molecule(null, new MolAtom(l[0]));
        }
      }
    }
    return mol;
  }

  //=========================== KeyListener implementation ===================

  public void keyPressed(KeyEvent e) {
    // Captured before the key changes the text, so keyReleased can compare old and new contents.
    oldQueryString = querytxt.getText();
  }

  public void keyReleased(KeyEvent e) {
    // Escape toggles the sketch panel's "more" visibility while holding the panel's lock, from any
    // component that carries this key listener.
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      synchronized (sketchPanel.getMolPanelLock()) {
        sketchPanel.setMoreVisible(!sketchPanel.isMoreVisible());
      }
    }
    // The old text is compared untrimmed with the trimmed new text, so keys that change nothing,
    // such as arrows, do not re-apply the property.
    if (e.getSource() == querytxt && !oldQueryString.equals(querytxt.getText().trim())) {

      // A caret at the end needs no restoring; any other position is saved because the rewrite of
      // the field moves it.
      if (querytxt.getCaretPosition() != (querytxt.getText()).length()) {
        cursorPos = querytxt.getCaretPosition();
      }
      setCustomProperty(getSelectedButton(), true);
      oldQueryString = querytxt.getText();
      if (cursorPos != -1) {
        // Clamped because trimming can shorten the text below the saved position.
        querytxt.setCaretPosition(Math.min(cursorPos, querytxt.getText().length()));
        cursorPos = -1;
      }
    }
  }

  public void keyTyped(KeyEvent e) {
  }

  //==============================Frame================================

  final void firePropertyEvent() {
    // Fired from componentShown and componentHidden, so the old value is taken as the opposite of
    // the current visibility.
    if (listener != null && dialog != null) {
      listener.propertyChange(new PropertyChangeEvent(this, "visible", !dialog.isVisible(), dialog.isVisible()));
    }
  }

  /**
   * Closing the window only switches off the sketch panel's "more" flag; the dialog object stays
   * and is reused by the next "show".
   */
  private void handleWindowClosing(WindowEvent e) {
    sketchPanel.setMoreVisible(false);
  }

  private void checkOwner() {
    // A dialog whose owner is no longer the sketch panel's window is disposed, so the next "show"
    // builds one under the current window.
    if (dialog != null && SwingUtilities.getWindowAncestor(sketchPanel) != dialog.getOwner()) {
      dialog.dispose();
      dialog = null;
    }
  }

  /**
   * Creates the dialog at most once per owner window; checkOwner() first drops a dialog left from
   * a former window.
   */
  private void ensureDialogExists() {
    checkOwner();
    // The owner is whichever kind of window holds the sketch panel, so the dialog stays on top of
    // it.
    if (dialog == null) {
      if (sketchPanel.isParentWindowDialog())
        dialog = new JDialog(sketchPanel.getParentDialog());
      else
        dialog = new JDialog(sketchPanel.getParentFrame());

      dialog.setTitle(TITLE);
      dialog.setModal(false);
      dialog.setResizable(false);

      dialog.getContentPane().setLayout(new BorderLayout());
      // contentPane is built once in init() and moved into each new dialog.
      dialog.getContentPane().add(contentPane, BorderLayout.CENTER);

      dialog.addWindowListener(windowHandler);
      dialog.addComponentListener(
              new ComponentAdapter() {
                public void componentShown(ComponentEvent e) {
                  firePropertyEvent();
                }

                public void componentHidden(ComponentEvent e) {
                  firePropertyEvent();
                }
              });
      dialog.pack();
      dialog.setLocationRelativeTo(sketchPanel);

      // Lets this instance see keys typed anywhere in the dialog, which is how Escape reaches
      // keyReleased outside the text field.
      MolPanel.allowKeyListener(dialog, this);

      ((WindowCloseAction) basicActions.getWindowCloseAction())
              .setWindow(dialog);
    }
  }

  //======================== inner classes ===================================
  private static class WindowHandler extends WindowAdapter {
    /**
     * Static nested class holding an explicit back-reference, forwarding only windowClosing.
     */
    private PeriodicFrame frame;

    private WindowHandler(PeriodicFrame frame) {
      this.frame = frame;
    }

    public void windowClosing(WindowEvent e) {
      frame.handleWindowClosing(e);
    }
  }

  /**
   * Shows name with symbol, atomic number, mass, electronegativity and oxidation states for the
   * element under the mouse.
   */
  static class ElementInfoPanel extends JPanel {
    private JLabel symbol = new JLabel();
    private JLabel name = new JLabel();
    private JLabel mass = new JLabel();
    private JLabel electroneg = new JLabel();
    private JLabel ox = new JLabel();

    public ElementInfoPanel() {
      ColumnSpec[] columnSpecs = new ColumnSpec[]{
              FormFactory.RELATED_GAP_COLSPEC,
              FormFactory.DEFAULT_COLSPEC,
              FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
              FormFactory.DEFAULT_COLSPEC
      };

      // Narrow gaps at even indexes and content rows at odd ones give layout rows 2, 4, 6, 8 and
      // 10 for the five title and value pairs.
      RowSpec[] rowSpecs = new RowSpec[2 * 5 + 1];
      for (int i = 0; i < 5; ++i) {
        rowSpecs[2 * i] = FormFactory.NARROW_LINE_GAP_ROWSPEC;
        rowSpecs[2 * i + 1] = FormFactory.DEFAULT_ROWSPEC;
      }
      rowSpecs[2 * 5] = FormFactory.LINE_GAP_ROWSPEC;

      CellConstraints cc = new CellConstraints();

      DefaultComponentFactory factory = DefaultComponentFactory.getInstance();

      setLayout(new FormLayout(columnSpecs, rowSpecs));
      setBorder(new LineBorder(Color.DARK_GRAY));
      add(factory.createTitle("Name:"), cc.xy(2, 2));
      // The symbol label shows the full name with the symbol, and the name label shows the atomic
      // number, matching the titles beside them.
      add(symbol, cc.xy(4, 2));
      add(factory.createTitle("Atomic number:"), cc.xy(2, 4));
      add(name, cc.xy(4, 4));
      add(factory.createTitle("Mass:"), cc.xy(2, 6));
      add(mass, cc.xy(4, 6));
      add(factory.createTitle("Electronegativity:"), cc.xy(2, 8));
      add(electroneg, cc.xy(4, 8));
      add(factory.createTitle("Ox. state(s):"), cc.xy(2, 10));
      add(ox, cc.xy(4, 10));
    }

    public void update(int atno) {
      // Numbers beyond the element table leave the previous element shown.
      if (atno > PeriodicSystem.getElementCount()) {
        return;
      }
      symbol.setText(PeriodicSystem.getName(atno) + " (" + PeriodicSystem.getSymbol(atno) + ")");
      name.setText("" + atno);
      mass.setText("" + PeriodicSystem.getMass(atno));
      int en = MolAtom.electronegOf(atno);
      // The stored value is divided by ten for display, so 25 is shown as "2.5".
      electroneg.setText("" + (en / 10.));
      String oxs = "";
      // Oxidation states are joined with commas, e.g. "-1,1,3"; an element with none gets an empty
      // label.
      int nox = MolAtom.numoxstatesOf(atno);
      if (nox != 0) {
        for (int i = 0; i < nox; i++) {
          int oxst = MolAtom.oxstateOf(atno, i);
          if (i > 0) {
            oxs += ',';
          }
          oxs += String.valueOf(oxst);
        }
      }
      ox.setText(oxs);
    }
  }

}
