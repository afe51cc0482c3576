/*
 * Shows one template molecule as a sketch button and lets the user place that template or manage
 * it through a popup menu. setMol moves the molecule's center to the origin and gives it a default
 * rotation unit. It labels the button with a short abbreviation and, on every call after the
 * first, reports the change to the shared TemplateHandler. The popup offers a properties dialog,
 * loaded as a module and told about the panel and this button, and a Remove action that is enabled
 * only for editable buttons. The tooltip is a molecule name worked out on first request and cached
 * in name.
 */
package beldetia.marvin.sketch.swing;

import beldetia.license.NameLicenser;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

public class TemplateButton extends SketchButton implements ActionListener {
    /* private codes */
    private SketchPanel sketchPanel;
    /**
     * Taken from the panel at construction and used for every change notification this button
     * sends.
     */
    private TemplateHandler templateHandler;

    /**
     * Non-null while a properties dialog is open for this button; closePropertiesDialog clears it.
     */
    private CallbackIface propertiesDialog = null;
    private SketchMode currentSketchMode = null;

    /**
     * Keeps the first setMol call from notifying the template handler; later calls report the
     * change once the button sits in a container.
     */
    private boolean firstSetMol = true;
    private boolean editable = false;
    /**
     * Cached tooltip text; null means getToolTipText must work it out again.
     */
    private String name = null;
    private int group;
    private boolean inToolbar;

    private static final long serialVersionUID = -4018328552466087671L;

    /* public codes */
    public TemplateButton(String tip, SketchPanel sketchPanel, Molecule mol, int group, boolean inToolbar) {
        // The sketch mode this button activates is built by the editor from the given molecule.
        super(tip, 2, sketchPanel.getEditor().createSM(mol, false, sketchPanel));
        this.sketchPanel = sketchPanel;
        templateHandler = this.sketchPanel.getTemplateHandler();
        this.group = group;
        this.inToolbar = inToolbar;
        // A new button starts enabled or disabled to match the panel.
        setEnabled(this.sketchPanel.isEnabled());
    }
    
    /**
     * Drops references to the panel, handler, dialog and mode so they are not held through this
     * button.
     */
    public void finalize() throws Throwable {
        super.finalize();
        propertiesDialog = null;
        currentSketchMode = null;
        templateHandler = null;
        sketchPanel = null;
    }

    public SketchMode getCurrentSketchMode() {
        return currentSketchMode;
    }

    public void setCurrentSketchMode(SketchMode sm) {
        currentSketchMode = sm;
    }

    public int getGroup() {
        return group;
    }
    
    public void setGroup(int group) {
        this.group = group;
    }
    /**
     * Applies the same transform to the active sketch mode's molecule, so the mode and the button
     * picture stay in step.
     */
    protected void transformMol(CTransform3D tmat) {
        super.transformMol(tmat);
        if (currentSketchMode != null)
            currentSketchMode.getMol().transform(tmat);
    }

    public synchronized void setMol(Molecule m) {
        String abbrev = null;
        // A molecule with Sgroup ligands is labelled with its first Sgroup's subscript; otherwise
        // the "abbreviation" property is used, if there is one.
        if (m.getSgroupLigands() != null)
            abbrev = m.getSgroup(0).getSubscript();
        if (abbrev == null)
            abbrev = m.getProperty("abbreviation");
        //convert to MOL coordinates
        DPoint3 mc = m.calcCenter();
        // Translates by the negated center, so a center at (2, 1, 0) moves to the origin.
        CTransform3D tmat = new CTransform3D();
        tmat.setTranslation(-mc.x, -mc.y, -mc.z);
        m.transform(tmat);
        m.setLocation(new DPoint3(0, 0, 0));
        
        // Only fills in "15" when the molecule has no rotation unit of its own.
        if (m.getProperty("rotation.unit") == null) {
            m.setProperty("rotation.unit", "15");
        }
        super.setMol(m);
        // A null name means the tooltip was never computed, so the button is registered with the
        // tooltip manager. Otherwise the cached name is cleared so the next tooltip request
        // reflects the new molecule.
        if (name == null) {
            ToolTipManager.sharedInstance().registerComponent(this);
        }
        else {
            name = null;
        }
        
        // Labels longer than six characters become their first four plus "...", so "Cyclohexyl" is
        // shown as "Cycl...".
        if (abbrev != null && abbrev.length() > 6) {
            // Make a shorter label for the button.
            abbrev = abbrev.substring(0, 4) + "...";
        }
        setText(abbrev);
        if (!firstSetMol) // startup flag
        {
            // A button that is not yet inside a container is not reported, because the handler
            // works out group membership from the container.
            Container parent = this.getParent();
            if (parent != null) {
                templateHandler.templateChanged(this, parent);
            }
        }
        firstSetMol = false;
    }

    /**
     * Uses the molecule's own name if it is non-empty, otherwise a generated name. If name
     * generation throws, the molecular formula is used. The result is cached until the next
     * setMol.
     */
    public String getToolTipText() {
        if (name == null) {
            Molecule mol = getMol();
            if (!mol.getName().equals(""))
                name = mol.getName();
            else {
                try {
                    name = NameLicenser.getName(mol, "name", "SingleModeLicenseEnvironment");
                } catch (Exception e) {
                    name = mol.getFormula();
                }
            }
        }
        return name;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean e) {
        editable = e;
    }

    public void addToMyTemplates(Molecule mol) {
        sketchPanel.getTemplateHandler().addToMyTemplates(mol);
    }

    public void mousePressed(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }

        // The popup trigger is checked on both press and release because Swing platforms differ in
        // which of the two events carries it.
        if (evt.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            createPopup().show(this, 0, 0);
        } else {
            super.mousePressed(evt);
        }
    }

    public void mouseReleased(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }

        if (evt.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            createPopup().show(this, 0, 0);
        } else {
            super.mouseReleased(evt);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        String c = evt.getActionCommand();
        if (c != null) {
            if (c.equals("properties")) {
                // Only one dialog is created per button; asking for properties again while it is
                // open does nothing.
                if (propertiesDialog == null) {
                    CallbackIface dial = propertiesDialog = (CallbackIface) MarvinModule.load("sketch.swing.TemplatePropertiesDialog", sketchPanel);
                    dial.callback("setSketchPanel", sketchPanel);
                    dial.callback("setTemplateButton", this);
                }
            } else if (c.equals("remove")) {
                // After removal the button is no longer under the parent, so templateChanged drops
                // it from the sketch buttons and refreshes the group. Validate and repaint then
                // redo the layout.
                Container parent = getParent();
                if (parent != null) {
                    parent.remove(this);
                    templateHandler.templateChanged(this, parent);
                    parent.validate();
                    parent.repaint();
                }
            }
        }
    }

    private JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();
        // Toolbar buttons first get one visibility check item per template set from the handler,
        // followed by a separator.
        if (inToolbar) {

            templateHandler.makeTemplatePopup(popup);
        }
        JMenuItem item;
        popup.add(item = new JMenuItem("Properties"));
        item.setActionCommand("properties");
        item.addActionListener(this);
	popup.add(item = new JMenuItem("Remove"));
        // Remove stays visible but disabled for templates that are not editable.
        item.setEnabled(editable);
        item.setActionCommand("remove");
        item.addActionListener(this);
        return popup;
    }

    /**
     * Clearing the field lets the next "properties" command open a new dialog.
     */
    public void closePropertiesDialog(JDialog dialog) {
        propertiesDialog = null;
        sketchPanel.unregWindow(dialog);
    }
}
