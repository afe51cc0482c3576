/*
 * A modal dialog lets the user choose the scale of an exported image, then builds background
 * images at that size. modfunc is the entry point. Given an argument array, it reads the size,
 * absolute scale, background, save tool, format and mode, lays out the panels, shows the dialog,
 * and returns createBackgrounds on OK or null on cancel. Given a command string, it answers
 * queries about the last result. Focus and item listeners keep the scale fields and compression
 * settings in step, and showDialog restores the earlier settings when the dialog is canceled.
 */
package beldetia.marvin.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class is responsible for the Image Export Options dialog box.
 */
public class ImageExportOptsDialog extends MarvinModule implements ActionListener, ItemListener, FocusListener {

    /**
     * True until OK is accepted: showDialog sets it before showing, and actionPerformed clears it.
     */
    protected boolean canceled;
    /**
     * Set by focusLost when a field held a non-positive or unparsable value; it blocks the next
     * OK, and any action or item change clears it.
     */
    protected boolean badvalue = false;
    protected JDialog dialog;
    protected boolean encodeAlpha = false;
    protected int alphaValue = 0; // [0..255]
    protected Color bgColor;
    protected JComboBox compressionLevelCombo;
    /**
     * Index into the 0 to 9 level combo; 9 is the starting value.
     */
    protected int compressionLevel = 9;
    protected JCheckBox compressionCheckBox;
    protected boolean compressionEnabled = false;
    private SaveImageTool saveImageTool;
    private String format;
    private Dimension imageSize;
    private JTextField relMagTextField;
    private JTextField absMagTextField;
    private JTextField widthTextField;
    private JTextField heightTextField;
    /**
     * Absolute scale supplied by the caller; relMagValue is the only value the user edits, and the
     * other fields are derived from it and this.
     */
    private double absMagValue;
    private double relMagValue = 1.0;

    /**
     * Expects args as Dimension, Double, Color, SaveImageTool, format String and Integer mode, in
     * that order; a wrong type throws ClassCastException, and on OK the caller's Dimension is
     * changed in place.
     */
    public Object modfunc(Object obj) {
        if (obj instanceof Object[]) {
            Object[] args = (Object[]) obj;
            imageSize = (Dimension) args[0];
            absMagValue = ((Double) args[1]).doubleValue();
            bgColor = (Color) args[2];
            saveImageTool = (SaveImageTool) args[3];
            format = (String) args[4];
            int mode = ((Integer) args[5]).intValue();
            Component c = saveImageTool.getParentContainer();
            // Walks up from the save tool's container to the enclosing Frame, which owns the modal
            // dialog; the loop needs such a Frame to exist.
            while (!(c instanceof Frame))
                c = c.getParent();
            dialog = new JDialog((Frame) c, "Image Export Options", true);
            Container p = dialog.getContentPane();
            GridBagLayout gbl = new GridBagLayout();
            p.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.weightx = 1.0;
            gbc.weighty = 1;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.top = 10;
            gbc.insets.left = 10;
            gbc.insets.right = 10;

            // addPanels receives the same constraints, so any rows it adds by advancing gbc.gridy
            // push the buttons further down.
            gbl.setConstraints(addSizePanel(dialog), gbc);
            addPanels(gbl, gbc, dialog);

            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.top = 20;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 2;
            gbl.setConstraints(addOkCancelPanel(dialog), gbc);

            // Blocks until the modal dialog closes.
            showDialog();
            if (!canceled) {
                // Scales and rounds to the nearest pixel: a 300x200 image at relative scale 1.5
                // becomes 450x300, and at 0.333 it becomes 100x67.
                imageSize.width = (int) (imageSize.width * relMagValue + 0.5);
                imageSize.height = (int) (imageSize.height * relMagValue + 0.5);
                return createBackgrounds(imageSize, mode);
            }
        } else {
            // Query strings return the chosen relative scale, the background, the last size or a
            // new export module; any other string falls through to null.
            if (obj.equals("getMag"))
                return new Double(relMagValue);
            else if (obj.equals("getBackground"))
                return getBackground();
            else if (obj.equals("getImageSize"))
                return imageSize;
            else if (obj.equals("createExportModule"))
                return createExportModule();
        }
        return null;
    }

    public Dimension getImageSize() {
        return imageSize;
    }

    /**
     * Alpha is added only when both encodeAlpha and isAlphaSupported hold, using a four-argument
     * Color built by reflection; any failure there falls back to the plain background.
     */
    public Color getBackground() {
        Color c = null;
        if (encodeAlpha && isAlphaSupported()) {
            try {
                c = (Color) Color.class.getConstructor(new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE }).newInstance(new Object[] {
                        new Integer(bgColor.getRed()),
                        new Integer(bgColor.getGreen()),
                        new Integer(bgColor.getBlue()),
                        new Integer(alphaValue) });
            } catch (Exception ex) {}
        }
        return (c == null) ? bgColor : c;
    }

    public void actionPerformed(ActionEvent ev) {
        String action = ev.getActionCommand();
        // OK closes only when no bad value is pending; Cancel closes and leaves canceled true, so
        // showDialog restores the old settings.
        if (action.equals("ok")) {
            if (!badvalue) {
                dialog.setVisible(false);
                canceled = false;
            }
        } else if (action.equals("cancel"))
            dialog.setVisible(false);
        // Reset after every action, so a second OK press after an error message closes the dialog.
        badvalue = false;
    }

    /************* ItemListener methods *********************/

    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();
        if (source == compressionCheckBox)
            compressionEnabled = compressionCheckBox.isSelected();
        else if (source == compressionLevelCombo)
            compressionLevel = compressionLevelCombo.getSelectedIndex();
        badvalue = false;
    }

    /************* FocusListener methods *************************************/
    public void focusGained(FocusEvent e) {}

    /**
     * Validates a size field when it loses focus and recomputes all four fields from relMagValue;
     * for example, with a 400-pixel width and absolute scale 2, entering width 600 gives
     * relMagValue 1.5 and absolute scale 3.0, and the height is scaled by the same 1.5.
     */
    public void focusLost(FocusEvent e) {
        Object source = e.getSource();
        double newval;
        badvalue = false;
        if (source instanceof JTextField) {
            JTextField textfield = (JTextField) source;
            if ((textfield == relMagTextField) || (textfield == absMagTextField) || (textfield == widthTextField) || (textfield == heightTextField)) {
                // -1 marks an unparsable entry, so it takes the same path as zero or a negative
                // number.
                newval = -1;
                try {
                    newval = Double.valueOf(textfield.getText()).doubleValue();
                } catch (NumberFormatException ex) {}
                if (newval > 0) {
                    if (textfield == relMagTextField)
                        relMagValue = newval;
                    else if (textfield == absMagTextField)
                        relMagValue = newval / absMagValue;
                    else if (textfield == widthTextField)
                        relMagValue = (double) Math.round(newval) / imageSize.width;
                    else if (textfield == heightTextField)
                        relMagValue = (double) Math.round(newval) / imageSize.height;
                    relMagTextField.setText(String.valueOf(relMagValue));
                    absMagTextField.setText(String.valueOf(absMagValue * relMagValue));
                    widthTextField.setText(String.valueOf((int) (relMagValue * imageSize.width + 0.5)));
                    heightTextField.setText(String.valueOf((int) (relMagValue * imageSize.height + 0.5)));
                } else {
                    // An invalid entry is replaced by the value implied by the current
                    // relMagValue, which itself stays unchanged.
                    if (textfield == relMagTextField)
                        relMagTextField.setText(String.valueOf(relMagValue));
                    else if (textfield == absMagTextField)
                        absMagTextField.setText(String.valueOf(absMagValue * relMagValue));
                    else if (textfield == widthTextField)
                        widthTextField.setText(String.valueOf((int) (relMagValue * imageSize.width + 0.5)));
                    else if (textfield == heightTextField)
                        heightTextField.setText(String.valueOf((int) (relMagValue * imageSize.height + 0.5)));
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog, "Scale and sizes must be a positive numbers.", "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    protected Object[] createBackgrounds(Dimension imgSize, int mode) {
        // Keeps the RGB bits and puts alpha in the top byte: alphaValue shifted left by 24 when
        // alpha applies, otherwise fully opaque.
        int rgb = bgColor.getRGB() & 0xFFFFFF;
        int alpha = (encodeAlpha && isAlphaSupported()) ? alphaValue << 24 : 0xFF000000;
        return SaveImageTool.createBackgroundImages(saveImageTool.getParentContainer(), imgSize, rgb | alpha, mode);

    }

    /**
     * Returns false here, so getBackground and createBackgrounds ignore encodeAlpha and alphaValue
     * unless an override returns true.
     */
    protected boolean isAlphaSupported() {
        return false;
    }

    /**
     * Builds a titled panel with two scale rows and a nested panel holding width and height on one
     * row; all four fields listen for focus through this dialog and start from values derived from
     * relMagValue.
     */
    protected JPanel addSizePanel(JDialog dialog) {
        JPanel sizepanel = new JPanel();
        dialog.getContentPane().add(sizepanel);
        GridBagConstraints dgbc = new GridBagConstraints();

        GridBagLayout dgbl = new GridBagLayout();
        sizepanel.setLayout(dgbl);
        sizepanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Size"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        JLabel label;
        sizepanel.add(label = new JLabel("Relative scale:"));
        dgbc.gridx = 0;
        dgbc.gridy = 0;
        dgbc.insets.right = 10;
        dgbc.weighty = 1;
        dgbc.anchor = GridBagConstraints.NORTHWEST;
        dgbl.setConstraints(label, dgbc);
        int scaleColumns = 17;
        JTextField textfield;
        sizepanel.add(textfield = new JTextField(scaleColumns));
        relMagTextField = textfield;
        textfield.setText(String.valueOf(relMagValue));
        textfield.addFocusListener(this);
        dgbc.gridx++;
        dgbc.insets.right = 0;
        dgbl.setConstraints(textfield, dgbc);

        // Expected width and height
        int sizeColumns = 4;
        sizepanel.add(label = new JLabel("Absolute scale:"));
        dgbc.gridx = 0;
        dgbc.gridy++;
        dgbc.insets.right = 10;
        dgbl.setConstraints(label, dgbc);
        sizepanel.add(textfield = new JTextField(scaleColumns));
        absMagTextField = textfield;
        textfield.setText(String.valueOf(relMagValue * absMagValue));
        textfield.addFocusListener(this);
        dgbc.gridx++;
        dgbc.insets.right = 0;
        dgbl.setConstraints(textfield, dgbc);

        JPanel p = new JPanel();
        sizepanel.add(p);
        dgbc.gridx = 0;
        dgbc.gridy++;
        dgbc.gridwidth = 2;
        dgbc.insets.top = 5;
        dgbl.setConstraints(p, dgbc);

        dgbc.gridwidth = 1;
        // The nested panel gets its own layout and fresh constraints, so the outer panel's
        // constraints no longer apply from here on.
        dgbl = new GridBagLayout();
        dgbc = new GridBagConstraints();
        p.setLayout(dgbl);
        p.add(label = new JLabel("Width:"));
        dgbc.gridx = 0;
        dgbc.gridy = 0;
        dgbc.anchor = GridBagConstraints.NORTHWEST;
        dgbc.insets.right = 10;
        dgbl.setConstraints(label, dgbc);
        p.add(textfield = new JTextField(sizeColumns));
        widthTextField = textfield;
        textfield.setText(String.valueOf((int) (imageSize.width * relMagValue + 0.5)));
        textfield.addFocusListener(this);
        dgbc.gridx++;
        dgbl.setConstraints(textfield, dgbc);
        p.add(label = new JLabel("Height:"));
        dgbc.gridx++;
        dgbl.setConstraints(label, dgbc);
        p.add(textfield = new JTextField(sizeColumns));
        heightTextField = textfield;
        textfield.setText(String.valueOf((int) (imageSize.height * relMagValue + 0.5)));
        textfield.addFocusListener(this);
        dgbc.gridx++;
        dgbl.setConstraints(textfield, dgbc);
        return sizepanel;
    }

    protected JPanel addOkCancelPanel(JDialog dialog) {
        JPanel okcancelPanel = new JPanel();
        dialog.getContentPane().add(okcancelPanel);
        JButton button;
        okcancelPanel.add(button = new JButton("OK"));
        button.setActionCommand("ok");
        button.setMnemonic('O');
        button.addActionListener(this);
        okcancelPanel.add(button = new JButton("Cancel"));
        button.setActionCommand("cancel");
        button.setMnemonic('C');
        button.addActionListener(this);
        return okcancelPanel;
    }

    /**
     * Snapshots the editable settings, shows the dialog modally, and restores the snapshot if the
     * dialog ends canceled, so edits made before Cancel or a window close are undone.
     */
    protected void showDialog() {
        // saves the current state of the dialog:
        double relMagValue = this.relMagValue;
        boolean encodeAlpha = this.encodeAlpha;
        int alphaValue = this.alphaValue;
        boolean compressionEnabled = this.compressionEnabled;
        int compressionLevel = this.compressionLevel;
        canceled = true;
        dialog.pack();
        try {
            // setLocationRelativeTo is looked up by reflection; if that fails, the dialog keeps
            // its default position.
            JDialog.class.getMethod("setLocationRelativeTo", new Class[] { Component.class }).invoke(dialog, new Object[] { saveImageTool.getParentContainer() });
        } catch (Exception ex) {}
        dialog.setVisible(true);
        dialog.dispose();
        if (canceled) {
            this.encodeAlpha = encodeAlpha;
            this.alphaValue = alphaValue;
            this.relMagValue = relMagValue;
            this.compressionEnabled = compressionEnabled;
            this.compressionLevel = compressionLevel;
        }
    }

    protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dlg) {}

    /**
     * Returns null when MolExportException signals that the format has no export module.
     */
    protected Object createExportModule() {
        try {
            return MFileFormatUtil.createExportModule(format);
        } catch (MolExportException ex) {
            return null;
        }
    }

    /**
     * The checkbox starts from compressionEnabled and updates it through itemStateChanged.
     */
    protected JCheckBox addCompressionCheckBox(JDialog dialog) {
        JCheckBox cb = new JCheckBox("Compression");
        compressionCheckBox = cb;
        cb.setSelected(compressionEnabled);
        cb.addItemListener(this);
        dialog.getContentPane().add(cb);
        return cb;
    }

    protected JPanel addCompressionLevelPanel(JDialog dialog) {
        JPanel compLevPanel = new JPanel();
        dialog.getContentPane().add(compLevPanel);
        compLevPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Compression"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout dgbl = new GridBagLayout();
        compLevPanel.setLayout(dgbl);

        JLabel label;
        compLevPanel.add(label = new JLabel("Level:"));
        GridBagConstraints dgbc = new GridBagConstraints();
        dgbc.gridx = 0;
        dgbc.gridy = 0;
        dgbc.insets.right = 10;
        dgbl.setConstraints(label, dgbc);
        // Levels 0 to 9 are stored as strings, so the selected index equals the level.
        String[] levels = new String[10];
        for (int i = 0; i < levels.length; i++)
            levels[i] = String.valueOf(i);
        compLevPanel.add(compressionLevelCombo = new JComboBox(levels));
        compressionLevelCombo.setSelectedIndex(compressionLevel); // default value
        compressionLevelCombo.addItemListener(this);
        return compLevPanel;
    }
}
