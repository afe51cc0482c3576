/*
 * Runs a modal Swing dialog in which the user picks a group type from a fixed table, edits that
 * type's subscript text and repeat pattern, and passes the result to the sketch editor. The host
 * drives it through callback: "setSketchPanel" stores the panel, and "show" stores the molecule
 * and builds the dialog in init1, so the first message must come before the second. init1 records
 * the selected index and each type's subscript value, and cancel restores them. doIt sends the
 * text to editor.edit and stores a suggested value for the next opening. The GROUPS table is
 * shared state: each entry keeps its last subscript across openings, and every key release in the
 * subscript field reruns the type-specific check that enables OK.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class GroupCreationDialog implements CallbackIface, Serializable, WindowListener, ActionListener, KeyListener {
	
	/**
	 * Loaded once, when the class initialises; if the bundle is missing, the message goes to
	 * stderr and System.exit(1) ends the JVM, so the field is never left null for later getString
	 * calls.
	 */
	private static final ResourceBundle RESOURCES;

	static {
		ResourceBundle bundle = null;
		try {
			bundle = MolPanel.getResourceBundle(GroupCreationDialog.class.getName());
		} catch (MissingResourceException e) {
			System.err.println("GroupCreationDialog.properties not found");
			System.exit(1);
		}
		RESOURCES = bundle;
	}

	/**
	 * The array order sets the combo box indices that creationActionI and typeCombo share, and
	 * create_action is the code handed to editor.edit. Entries with an empty label take no
	 * subscript. Their saved value stays null until init1 first copies it.
	 */
	private final GroupType[] GROUPS;

	{
		// Nineteen entries; index 17 is the superatom type with initial text "noname", which is
		// the default of creationActionI.
		GROUPS = new GroupType[19];
		GROUPS[0] = new GroupType(RESOURCES.getString("anypolymerGroup"), 20, "", "", null);
		GROUPS[1] = new GroupType(RESOURCES.getString("componentGroup"), 15, "none", RESOURCES.getString("orderNumber"), null);
		GROUPS[2] = new GroupType(RESOURCES.getString("copolymerGroup"), 21, "", "", null);
		GROUPS[3] = new GroupType(RESOURCES.getString("alternatingCopolymerGroup"), 22, "", "", null);
		GROUPS[4] = new GroupType(RESOURCES.getString("blockCopolymerGroup"), 23, "", "", null);
		GROUPS[5] = new GroupType(RESOURCES.getString("randomCopolymerGroup"), 24, "", "", null);
		GROUPS[6] = new GroupType(RESOURCES.getString("crosslinkGroup"), 25, "", "", null);
		GROUPS[7] = new GroupType(RESOURCES.getString("genericGroup"), 26, "", "", null);
		GROUPS[8] = new GroupType(RESOURCES.getString("graftGroup"), 27, "", "", null);
		GROUPS[9] = new GroupType(RESOURCES.getString("merGroup"), 28, "", "", null);
		GROUPS[10] = new GroupType(RESOURCES.getString("modificationGroup"), 29, "", "", null);
		GROUPS[11] = new GroupType(RESOURCES.getString("monomerGroup"), 30, "", "", null);
		GROUPS[12] = new GroupType(RESOURCES.getString("multipleGroup"), 11, "3", RESOURCES.getString("mulSgroupRepeatCount"), null);
		GROUPS[13] = new GroupType(RESOURCES.getString("orderedMixtureGroup"), 17, "", "", null);
		GROUPS[14] = new GroupType(RESOURCES.getString("rangeGroup"), 19, "3", RESOURCES.getString("rsruLabel"), null);
		GROUPS[15] = new GroupType(RESOURCES.getString("rgroupGroup"), 14, "R1", RESOURCES.getString("rgroupNumber"), null);
		GROUPS[16] = new GroupType(RESOURCES.getString("sruGroup"), 18, "n", RESOURCES.getString("sruLabel"), null);
		GROUPS[17] = new GroupType(RESOURCES.getString("superatomGroup"), 10, "noname", RESOURCES.getString("supSgroupName"), null);
		GROUPS[18] = new GroupType(RESOURCES.getString("unorderedMixtureGroup"), 16, "", "", null);
	}
	
    private SketchPanel sketchPanel;

    private JDialog dialog = null;
    private JButton okay = null;
    private JButton cancel = null;
    private Molecule mol;

    private JComboBox typeCombo = null;
    private JComboBox superscriptCombo = null;
    private JLabel superscriptLabel = null;
    private JLabel subscriptLabel = null;
    private JTextField subscriptTxt = null;
    private JButton subscriptHelp = null;

    // index into GROUPS, the superatom group by default
    private int creationActionI = 17;
    /**
     * Snapshot of creationActionI taken in init1 and written back by cancel.
     */
    private int savedCreationActionI;
    /**
     * getSuperScript indexes this array with the selected index of superscriptCombo, so the tokens
     * of the "superscriptTypes" resource must match these five codes in count and order.
     */
    private String[] superscripts = {"htn", "htf", "hhn", "hhf", "eun"};

    public GroupCreationDialog() {
    }

    /**
     * Unknown messages are ignored, and the result is always null.
     */
    public Object callback(String message, Object messageData) {
        if (message.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) messageData;
            init0();
        } else if (message.equals("show")) {
            mol = (Molecule) messageData;
            init1();
        }
        return null;
    }

    private void init0() {
    }


    /**
     * The dialog is modal and is owned by the panel's parent dialog or parent frame, whichever
     * isParentWindowDialog reports.
     */
    private JDialog createDialog() {
        JDialog d = null;

        if (sketchPanel.isParentWindowDialog()) {
            d = new JDialog(sketchPanel.getParentDialog(), true);
        } else {
            d = new JDialog(sketchPanel.getParentFrame(), true);
        }
        d.setTitle("Create Group");
        d.setResizable(false);
        return d;
    }


    /**
     * Builds a fresh dialog on each show, in four grid rows: type label and combo; subscript
     * label, field and Help button; repeat-pattern label and combo; and OK and Cancel spanning two
     * columns. setType runs last so the controls show the remembered type before showWindow
     * displays the dialog.
     */
    private void init1() {
        dialog = createDialog();

        // Taken before any control exists or changes, so cancel can undo every edit made during
        // this opening, including values stored by setType while switching types.
        savedCreationActionI = creationActionI;
        for (int j = GROUPS.length - 1; j >= 0; --j) {
            GROUPS[j].savedSubscriptValue = GROUPS[j].subscriptValue;
        }

        Container cp = dialog.getContentPane();
        cp.removeAll();

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        cp.setLayout(gridbag);
        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());
        int row = 0;

        c.gridx = 0;
        c.gridy = row;
        c.weightx = 1.0;
        c.insets = new Insets(5, 5, 0, 5);
        c.fill = GridBagConstraints.BOTH;

        JLabel typeLabel = new JLabel(RESOURCES.getString("groupTypeLabel"), SwingConstants.LEFT);

        gridbag.setConstraints(cp.add(typeLabel), c);
        c.gridx += 1;
        c.insets = new Insets(5, 5, 0, 5);

        String[] typeNames = new String[GROUPS.length];

        for (int i = typeNames.length - 1; i >= 0; --i) {
            typeNames[i] = GROUPS[i].typeName;
        }
        typeCombo = new JComboBox(typeNames);
        typeCombo.addActionListener(this);
        gridbag.setConstraints(cp.add(typeCombo), c);
        row += 1;
        c.gridy = row;

        // The padding scales with the panel font, two characters wide. Because c is reused, it
        // also applies to every later component.
        c.ipadx = fm.stringWidth("aa");
        subscriptLabel = new JLabel("", SwingConstants.LEFT);
        c.gridx = 0;
        gridbag.setConstraints(cp.add(subscriptLabel), c);
        subscriptTxt = new JTextField();
        // Pressing Enter in the field fires an action event, which actionPerformed sends to doIt,
        // the same path as the OK button.
        subscriptTxt.addActionListener(this);
        // Key events reach keyReleased through the panel's registration; writeObject later
        // detaches them with removeKeyListener.
        sketchPanel.allowKeyListener(subscriptTxt, this);
        subscriptTxt.selectAll();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 1;
        gridbag.setConstraints(cp.add(subscriptTxt), c);

        subscriptHelp = new JButton("Help");
        subscriptHelp.addActionListener(this);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 2;
        gridbag.setConstraints(cp.add(subscriptHelp), c);

        row += 1;
        c.gridy = row;
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        superscriptLabel = new JLabel(RESOURCES.getString("repeatPattern"), SwingConstants.LEFT);
        gridbag.setConstraints(cp.add(superscriptLabel), c);

        c.gridx += 1;
        c.insets = new Insets(5, 5, 0, 5);

        // Display names for the repeat patterns; the chosen position is mapped to a code through
        // superscripts.
        String[] superscriptTypes = MStringTokenizer
                .convertToArray(RESOURCES.getString("superscriptTypes"));
        superscriptCombo = new JComboBox(superscriptTypes);
        superscriptCombo.addActionListener(this);
        gridbag.setConstraints(cp.add(superscriptCombo), c);
        row += 1;
        c.gridy = row;
        c.gridx = 0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;

        JPanel buttonPanel = new JPanel();
        gridbag.setConstraints(cp.add(buttonPanel), c);
        buttonPanel.add(okay = new JButton("OK"));
        okay.setMnemonic('O');
        okay.addActionListener(this);
        buttonPanel.add(cancel = new JButton("Cancel"));
        cancel.setMnemonic('C');
        cancel.addActionListener(this);

        dialog.addWindowListener(this);
        // Called with the current index, so no value is saved over; it only loads the field, sets
        // which controls are enabled, checks OK and packs.
        setType(creationActionI);
        dialog.setLocationRelativeTo(sketchPanel);
        sketchPanel.showWindow(dialog);
    }


    public void windowOpened(WindowEvent e) {
    }


    /**
     * Closing the window counts as Cancel: the snapshot is restored before the panel closes the
     * dialog.
     */
    public synchronized void windowClosing(WindowEvent e) {
        cancel();
        sketchPanel.closeGroupCreationDialog(dialog);
    }


    public void windowClosed(WindowEvent e) {
    }


    public void windowIconified(WindowEvent e) {
    }


    public void windowDeiconified(WindowEvent e) {
    }


    public void windowActivated(WindowEvent e) {
    }


    public void windowDeactivated(WindowEvent e) {
    }


    /**
     * Dispatches on the event source. A Timer event only re-shows the dialog. OK and Enter both go
     * through doIt, which does nothing while OK is disabled.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source instanceof Timer) {
            sketchPanel.showWindow(dialog);
        } else if (source == cancel) {
            cancel();
            sketchPanel.closeGroupCreationDialog(dialog);
        } else if (source == typeCombo) {
            int i = typeCombo.getSelectedIndex();

            // Choosing the type already in use does nothing, so its typed text is not reloaded
            // from the table.
            if (i != creationActionI) {
                setType(i);
            }
        } else if (source == okay) {
            doIt();
        } else if (source == subscriptTxt) {
            doIt();
        } else if (source == subscriptHelp) {
            JOptionPane.showMessageDialog(sketchPanel, RESOURCES.getString("subscriptHelp"),
                    RESOURCES.getString("helpTitle"), JOptionPane.INFORMATION_MESSAGE);
        }
    }


    /**
     * Escape cancels and closes, and the early return skips setOK on a dialog that has been
     * closed. Every other key release revalidates the text, so OK follows each edit.
     */
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancel();
            sketchPanel.closeGroupCreationDialog(dialog);
            return;
        }
        setOK();
    }


    /**
     * Chooses a check by the current type's code; types without a subscript are always accepted.
     * For example, a superatom field holding "CH3" enables OK, while an empty field disables it.
     */
    private void setOK() {
        String subscript = getSubscript();
        boolean ok = false;
        int create_action = GROUPS[creationActionI].create_action;

        if (create_action == 10) {          // superatom
            ok = isAcceptableSuperatomName(subscript);
        } else if (create_action == 11) {   // multiple group
            ok = isAcceptableGroupMultiplier(subscript);
        } else if (create_action == 14) {   // R-group
            ok = isAcceptableRgroupNumber(subscript);
        } else if (create_action == 15) {   // component
            ok = isAcceptableComponentIndex(subscript);
        } else if ((create_action == 16) ||
                (create_action == 17) ||
                (create_action == 20) ||
                (create_action == 21) ||
                (create_action == 22) ||
                (create_action == 23) ||
                (create_action == 24) ||
                (create_action == 25) ||
                (create_action == 26) ||
                (create_action == 27) ||
                (create_action == 28) ||
                (create_action == 29) ||
                (create_action == 30)) {
            ok = true;
        } else if (create_action == 18) {   // SRU
            ok = RepeatingUnitSgroup.isAcceptableSru(subscript);
        } else if (create_action == 19) {   // ranged SRU
            ok = isAcceptableRangedSru(subscript);
        }
        okay.setEnabled(ok);
    }


    public void keyPressed(KeyEvent e) {
    }


    public void keyTyped(KeyEvent e) {
    }


    /**
     * Loads the type's remembered text and label into the field. The Help button is left for
     * setType to set.
     */
    private void enableTextField(int typeIndex) {
        subscriptLabel.setText(GROUPS[typeIndex].subscriptLabel);
        subscriptLabel.setEnabled(true);
        subscriptTxt.setText(GROUPS[typeIndex].subscriptValue);
        subscriptTxt.setEditable(true);
        subscriptTxt.setEnabled(true);
    }


    /**
     * The label and field text are left as they were; only their enabled state changes.
     */
    private void disableTextField() {
        subscriptLabel.setEnabled(false);
        subscriptTxt.setEditable(false);
        subscriptTxt.setEnabled(false);
        subscriptHelp.setEnabled(false);
    }


    /**
     * Codes whose text doIt prefixes with the repeat-pattern code, and for which the pattern combo
     * is enabled. Codes 26 and 28 are not among them.
     */
    private boolean hasRepeatingPattern(int create_action) {
        return (create_action == 20) ||
                (create_action == 18) ||
                (create_action == 21) ||
                (create_action == 22) ||
                (create_action == 23) ||
                (create_action == 24) ||
                (create_action == 25) ||
                (create_action == 27) ||
                (create_action == 29) ||
                (create_action == 30) ||
                (create_action == 19);

    }


    /**
     * Before switching, the field text is saved into the previous type's entry, so coming back
     * restores it. This must happen before enableTextField overwrites the field. For example, with
     * superatom text "Ph", switching to SRU stores "Ph" in entry 17 and shows "n".
     */
    private void setType(int typeIndex) {
        int create_action = GROUPS[typeIndex].create_action;

        typeCombo.setSelectedIndex(typeIndex);

        if (typeIndex != creationActionI) {
            GROUPS[creationActionI].subscriptValue = getSubscript();
            creationActionI = typeIndex;
        }
        // only these group types take a subscript
        if ((create_action == 10) ||
                (create_action == 11) ||
                (create_action == 14) ||
                (create_action == 15) ||
                (create_action == 18) ||
                (create_action == 19)) {
            enableTextField(typeIndex);
        } else {
            disableTextField();
        }
        // Only the superatom type (code 10) offers the help text.
        subscriptHelp.setEnabled(create_action == 10);
        superscriptCombo.setEnabled(hasRepeatingPattern(create_action));
        superscriptLabel.setEnabled(hasRepeatingPattern(create_action));
        setOK();
        dialog.pack();
    }


    /**
     * The early return keeps Enter in the field from getting past the check that OK reflects. The
     * text is then adjusted by type and sent to the editor, and the dialog closes.
     */
    private void doIt() {
        if (!okay.isEnabled()) {
            return;
        }
        // A disabled field holds the text of the type shown before; its type takes no subscript.
        String subscript = subscriptTxt.isEnabled() ? getSubscript() : "";
        String superScript = getSuperScript();
        MolEditor editor = sketchPanel.getEditor();

        // "none" is the component placeholder for no index, so it becomes empty and the editor
        // receives just "c".
        if (GROUPS[creationActionI].create_action == 15 && subscript.equals("none")) {
            subscript = "";
        }
        int create_action = GROUPS[creationActionI].create_action;

        // ordered and unordered mixtures have no subscript
        if ((create_action == 17) ||
                (create_action == 16)) {
            subscript = "";
        }
        // For example, SRU with the first pattern selected and subscript "n" sends "htnn".
        if (hasRepeatingPattern(create_action)) {
            subscript = superScript + subscript;
        }
        if (create_action == 15) {
            // Component indices get a "c" prefix, so "2" is sent as "c2".
            editor.edit(create_action, "c" + subscript);
        } else {
            editor.edit(create_action, subscript);
        }
        // The stored value includes any pattern prefix. For SRU and ranged SRU that text is always
        // at least three characters long, so the checks below reset it to "n" or "3".
        GROUPS[creationActionI].subscriptValue = subscript;
        // The next suggestion after "2" is "3", and after an empty index it is "none". A positive
        // string too large for int fails parseInt and stays as typed.
        if (create_action == 15) {
            // suggest the next component index for the following group
            if (subscript.equals("")) {
                GROUPS[creationActionI].subscriptValue = "none";
            } else if (isPositiveInteger(subscript)) {
                try {
                    int i = Integer.parseInt(subscript);

                    ++i;
                    GROUPS[creationActionI].subscriptValue = Integer.toString(i);
                } catch (NumberFormatException nfe) {
                }
            }
        }
        if (create_action == 18 && subscript.length() >= 2) {
            GROUPS[creationActionI].subscriptValue = "n";
        }
        if (create_action == 19 && subscript.length() >= 2) {
            GROUPS[creationActionI].subscriptValue = "3";
        }
        sketchPanel.closeGroupCreationDialog(dialog);
    }


    /**
     * Assumes the combo has a selection; index -1 would fail on the array.
     */
    private String getSuperScript() {
        int i = superscriptCombo.getSelectedIndex();

        return superscripts[i];
    }


    private String getSubscript() {
        return subscriptTxt.getText();
    }


    /**
     * Restores the index and every type's value from the snapshot taken in init1, and clears the
     * editor's selection. Every cancel path calls this before closeGroupCreationDialog.
     */
    private void cancel() {
        creationActionI = savedCreationActionI;
        for (int j = GROUPS.length - 1; j >= 0; --j) {
            GROUPS[j].subscriptValue = GROUPS[j].savedSubscriptValue;
        }
        sketchPanel.getEditor().unselect();
    }


    /**
     * Accepts non-empty text made of ASCII letters, digits and the listed punctuation. A backslash
     * is passed over only when n, s or S follows it; that letter is then checked as usual. A space
     * may not come first or follow another space. Examples: "Ph" and "a b" pass, while " Ph", "a
     * b" and "x\\q" fail.
     */
    private static boolean isAcceptableSuperatomName(String s) {
        char c;
        boolean isAscii, isDigit, isPunct;
        boolean b = s.length() != 0;

        for (int i = 0; i < s.length() && b; ++i) {
            c = s.charAt(i);
            isAscii = ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
            isDigit = ((c >= '0') && (c <= '9'));
            isPunct = (" -+*/=.!?|~@#$%^_&()[]{}<>,;:`'".indexOf(c) >= 0);
            if (c == '\\' && i < s.length() - 1 &&
                    "nsS".indexOf(s.charAt(i + 1)) >= 0) {
                continue;
            }
            /* only alphabetic characters, digits and punctuation marks
               are accepted */
            b &= (isAscii || isDigit || isPunct);
            /* there should be no leading or consecutive spaces */
            if (c == ' ') {
                b &= i > 0 && s.charAt(i - 1) != ' ';
            }
        }
        return b;
    }


    /**
     * "3" passes, while "0", "03" and "3000000000" fail, the last because parseInt overflows.
     */
    private static boolean isAcceptableGroupMultiplier(String s) {
        boolean b = isPositiveInteger(s);

        if (b) {
            try {
                Integer.parseInt(s);
            } catch (NumberFormatException e) {
                b = false;
            }
        }
        return b;
    }


    /**
     * An empty field or "none" means no index; anything else must be a positive integer that fits
     * in an int.
     */
    private boolean isAcceptableComponentIndex(String s) {
        if (s.equals("") || s.equals("none")) {
            return true;
        } else {
            boolean b = isPositiveInteger(s);

            if (b) {
                try {
                    Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    b = false;
                }
            }
            return b;
        }
    }


    /**
     * Accepts comma-separated ranges, each either "a" or "a-b". The first bound may be zero or
     * have leading zeros; the second must be positive without a leading zero. For example, "0-3,5"
     * passes, while "3-0" and "1-2-3" fail.
     */
    private boolean isAcceptableRangedSru(String s) {
        String[] ranges;
        int i, j, n;
        String[] bounds;
        boolean b = false;

        ranges = MStringTokenizer.convertToArray(s, ',');
        for (j = 0; j < ranges.length; ++j) {
            bounds = MStringTokenizer.convertToArray(ranges[j], '-');
            n = bounds.length;
            b = true;
            if ((n <= 0) || (n >= 3)) {
                return false;
            }
            for (i = 0; i < n && b; ++i) {
                if (i == 0) {
                    b &= isNonNegativeInteger(bounds[i]);
                } else {
                    b &= isPositiveInteger(bounds[i]);
                }
            }
            if (!b) {
                return false;
            }
        }
        return b;
    }


    /**
     * "R", "R0" and "0" pass directly. Otherwise one leading R is dropped, and the rest must be a
     * positive integer up to 32767, so "R1" passes while "R01" and "R32768" fail.
     */
    private static boolean isAcceptableRgroupNumber(String s) {
        boolean b = false;

        if (s.equals("R") || s.equals("R0") || s.equals("0")) {
            return true;
        } else {
            if (s.startsWith("R")) {
                s = s.substring(1);
            }

            boolean b1 = isPositiveInteger(s);

            if (b1) {
                try {
                    int i = Integer.parseInt(s);

                    if (i >= 0 && i <= 32767) {
                        b = true;
                    }
                } catch (NumberFormatException e) {
                    b = false;
                }
            }
            return b;
        }
    }


    /**
     * Digits only, non-empty, with leading zeros allowed and no sign; "007" passes.
     */
    private boolean isNonNegativeInteger(String s) {
        boolean b = s.length() != 0;
        char c;

        for (int i = 0; i < s.length() && b; ++i) {
            c = s.charAt(i);
            b &= ((c >= '0') && (c <= '9'));
        }
        return b;
    }


    /**
     * Non-empty digits with no leading zero, so "0" fails. Length is not limited, which is why
     * callers also try parseInt.
     */
    private static boolean isPositiveInteger(String s) {
        boolean b = s.length() != 0 && s.charAt(0) != '0';
        char c;

        for (int i = 0; i < s.length() && b; ++i) {
            c = s.charAt(i);
            b &= ((c >= '0') && (c <= '9'));
        }
        return b;
    }


    /**
     * Listeners on the field and on the OK and Cancel buttons are taken off around
     * defaultWriteObject and put back afterwards, so the open dialog keeps working once it has
     * been written.
     */
    private synchronized void writeObject(java.io.ObjectOutputStream out)
            throws ClassNotFoundException, IOException {
        if (subscriptTxt != null) {
            subscriptTxt.removeKeyListener(this);
            subscriptTxt.removeActionListener(this);
        }
        if (okay != null) {
            okay.removeActionListener(this);
        }
        if (cancel != null) {
            cancel.removeActionListener(this);
        }
        out.defaultWriteObject();
        if (subscriptTxt != null) {
            sketchPanel.allowKeyListener(subscriptTxt, this);
            subscriptTxt.addActionListener(this);
        }
        if (okay != null) {
            okay.addActionListener(this);
        }
        if (cancel != null) {
            cancel.addActionListener(this);
        }
    }


    /**
     * One row of the type table. As a non-static inner class, each instance also refers to its
     * enclosing dialog. savedSubscriptValue is the copy that cancel restores.
     */
    private class GroupType implements Serializable {
        private String typeName;
        private int create_action;
        private String subscriptValue;
        private String subscriptLabel;
        private String savedSubscriptValue;


        public GroupType(String name, int action, String value, String label, String savedValue) {
            typeName = name;
            create_action = action;
            subscriptValue = value;
            subscriptLabel = label;
            savedSubscriptValue = savedValue;
        }
    }

}
