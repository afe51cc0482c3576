/*
 * Edits a template button's molecule name and its "abbreviation" property in a dialog opened
 * through callback keys. "setSketchPanel" must come first, since showing the dialog calls the
 * panel's showWindow. "setTemplateButton" then builds a new dialog each time and overwrites the
 * previous field references. OK, Cancel and the window's close box all end in
 * button.closePropertiesDialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The Properties dialog of a template button (a module loaded by name): the template's name, shown
 * as the button's tool tip, and the abbreviation that labels the button. Keys: "setSketchPanel",
 * then "setTemplateButton", which shows the dialog.
 */
public class TemplatePropertiesDialog implements CallbackIface, ActionListener {
    private SketchPanel sketchPanel;
    private TemplateButton button;
    private JDialog dialog;
    private JTextField name;
    private JTextField abbreviation;

    /**
     * Unknown keys are ignored, and every key returns null.
     */
    public Object callback(String key, Object arg) {
        if (key.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (key.equals("setTemplateButton")) {
            button = (TemplateButton) arg;
            show();
        }
        return null;
    }

    private void show() {
        Molecule mol = button.getMol();
        dialog = new JDialog(SwingUtilities.getWindowAncestor(button), "Template Properties");
        name = new JTextField(mol.getName(), 20);
        // The abbreviation is read from the molecule property of the same name that OK writes
        // back.
        abbreviation = new JTextField(mol.getProperty("abbreviation"), 20);
        JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.add(new JLabel("Name:"));
        fields.add(name);
        fields.add(new JLabel("Abbreviation:"));
        fields.add(abbreviation);
        JPanel buttons = new JPanel();
        for (String s : new String[] {"OK", "Cancel"}) {
            JButton b = new JButton(s);
            // A JButton's action command defaults to its text, which is what actionPerformed
            // compares against "OK".
            b.addActionListener(this);
            buttons.add(b);
        }
        dialog.getContentPane().add(fields, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Closing by the window frame is routed through the same closePropertiesDialog call as the
        // buttons, rather than disposing the dialog directly.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                button.closePropertiesDialog(dialog);
            }
        });
        dialog.pack();
        dialog.setLocationRelativeTo(button);
        sketchPanel.showWindow(dialog);
    }

    /**
     * OK gives the template the new name and abbreviation (an empty one removes it); both buttons
     * close the dialog.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("OK")) {
            Molecule mol = button.getMol();
            mol.setName(name.getText().trim());
            String abbrev = abbreviation.getText().trim();
            // The text is trimmed, so a blank-only entry also clears the property by setting it to
            // null.
            mol.setProperty("abbreviation", abbrev.length() == 0 ? null : abbrev);
            // The edited molecule is set on the button again so the button takes the new name and
            // abbreviation.
            button.setMol(mol);
        }
        // Cancel reaches only this line, so the field contents are dropped and the molecule keeps
        // its values.
        button.closePropertiesDialog(dialog);
    }
}
