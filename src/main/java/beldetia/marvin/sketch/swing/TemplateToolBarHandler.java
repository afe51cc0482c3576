/*
 * Keeps the template sets on one toolbar, ordered by set index, each set as a separator named with
 * the index followed by its buttons. Loading or updating a set builds the buttons, then swaps them
 * in on the Swing event thread through setButtons, which also keeps the caller's sketch-button
 * vector in step. Stored per-set visibility is applied again whenever a set is rebuilt. Because
 * the index is read back from each component, every toolbar component must be a TemplateButton or
 * carry a numeric name.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * The template toolbar. It holds the buttons of every loaded set in set order, each set after a
 * separator named by its index; the sets not shown on the toolbar are hidden.
 */
class TemplateToolBarHandler extends TemplateSetHandler {
    private static final long serialVersionUID = 1L;
    static final Dimension REQ_SIZE = new Dimension(32, 32);
    static final Dimension PAINT_SIZE = new Dimension(28, 28);
    private final JToolBar toolBar = new JToolBar();
    /** Toolbar visibility of each set; no entry while it was never set. */
    final Map<Integer, Boolean> templateVisible = new HashMap<Integer, Boolean>();
    private final Set<Integer> editableSets = new HashSet<Integer>();
    private final Set<Integer> loadedSets = new HashSet<Integer>();

    TemplateToolBarHandler(SketchPanel sketchPanel) {
        super(sketchPanel);
    }

    protected boolean appearInToolbar() {
        return true;
    }

    JToolBar getTemplateToolBar() {
        return toolBar;
    }

    void setEditable(int group, boolean editable) {
        if (editable) {
            editableSets.add(group);
        } else {
            editableSets.remove(group);
        }
    }

    boolean isEditable(int group) {
        return editableSets.contains(group);
    }

    public boolean isLoaded(int group) {
        return loadedSets.contains(group);
    }

    boolean isVisible(int group) {
        return Boolean.TRUE.equals(templateVisible.get(group));
    }

    /**
     * The visibility is stored before it is applied, so buttons added to the set later follow it.
     * It covers the separator as well, so a hidden set leaves no gap.
     */
    void setVisible(int group, boolean visible) {
        templateVisible.put(group, visible);
        for (Component c : toolBar.getComponents()) {
            if (groupOf(c) == group) {
                c.setVisible(visible);
            }
        }
        toolBar.revalidate();
        toolBar.repaint();
    }

    private static int groupOf(Component c) {
        // A separator has no group, so its name is parsed back as the index. Any other component
        // would make parseInt throw.
        return c instanceof TemplateButton ? ((TemplateButton) c).getGroup() : Integer.parseInt(c.getName());
    }

    boolean templateChanged(Container c) {
        return c == toolBar;
    }

    /**
     * Works on any container and keeps the container's order. Only TemplateButtons are collected,
     * so separators are skipped.
     */
    TemplateButton[] getMoleculeSet(int group, Container c) {
        List<TemplateButton> l = new ArrayList<TemplateButton>();
        for (Component comp : c.getComponents()) {
            if (comp instanceof TemplateButton && ((TemplateButton) comp).getGroup() == group) {
                l.add((TemplateButton) comp);
            }
        }
        return l.toArray(new TemplateButton[l.size()]);
    }

    void removeTemplate(TemplateButton tb) {
        toolBar.remove(tb);
        toolBar.revalidate();
        toolBar.repaint();
    }

    /**
     * Puts the button last in its set; a set with no place on the toolbar yet gets one.
     */
    void addToMyTemplates(TemplateButton btn, int group) {
        // The separator is created with a throwaway vector because no old buttons exist to drop
        // from the caller's list.
        if (!isLoaded(group)) {
            setButtons(group, new TemplateButton[0], new Vector());
        }
        btn.setVisible(isVisible(group));
        toolBar.add(btn, endOf(group));
        toolBar.revalidate();
        toolBar.repaint();
    }

    /**
     * The index after the last component of the sets up to the given one.
     */
    private int endOf(int group) {
        // The scan relies on the toolbar being sorted by set index. For example, with [sep0, b0,
        // b0, sep2, b2], endOf(1) stops at sep2 and returns 3, while endOf(2) returns 5.
        int i = 0;
        Component[] comps = toolBar.getComponents();
        while (i < comps.length && groupOf(comps[i]) <= group) {
            i++;
        }
        return i;
    }

    /**
     * Replaces the buttons of a set, with a separator before them.
     */
    private void setButtons(int group, TemplateButton[] btns, Vector sketchButtons) {
        // getComponents returns a snapshot, so removing components inside this loop does not
        // disturb it. The old separator goes too, so exactly one separator stays per set.
        for (Component c : toolBar.getComponents()) {
            if (groupOf(c) == group) {
                toolBar.remove(c);
                c.removeMouseListener(sketchPanel);
                sketchButtons.removeElement(c);
            }
        }
        loadedSets.add(group);
        // After the removal, endOf gives the slot between the lower sets and the higher ones.
        int i = endOf(group);
        JToolBar.Separator sep = new JToolBar.Separator();
        sep.setName(String.valueOf(group));
        toolBar.add(sep, i++);
        for (Component c : btns) {
            toolBar.add(c, i++);
            // The check keeps a reused button from being listed twice.
            if (!sketchButtons.contains(c)) {
                sketchButtons.addElement(c);
            }
        }
        // Re-applies the stored visibility to the new components. A set never shown gets an
        // explicit false entry here.
        setVisible(group, isVisible(group));
    }

    void updateTemplateGroup(final int group, final TemplateButton[] newbtns, final Vector sketchButtons) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Fresh buttons are built from each old button's molecule, editability and font,
                // so they get a new painter with the toolbar scale.
                TemplateButton[] btns = new TemplateButton[newbtns.length];
                for (int i = 0; i < btns.length; ++i) {
                    btns[i] = createTemplateButton(newbtns[i].getMol(), newbtns[i].isEditable(), group,
                            newbtns[i].getFont());
                }
                setButtons(group, btns, sketchButtons);
            }
        });
    }

    void templateLoadingFinished(Molecule[] mols, final int group, Font font, final Vector sketchButtons) {
        // A null array means nothing was loaded, so the set keeps its current buttons.
        if (mols == null) {
            return;
        }
        // The buttons are built on the calling thread, and only the toolbar change is moved to the
        // event thread.
        final TemplateButton[] btns = createTemplateButtons(mols, isEditable(group), group, font);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setButtons(group, btns, sketchButtons);
            }
        });
    }

    /**
     * Tells the listeners, as the indexed property "templates", the molecules of a changed set.
     */
    void notifyTemplateChanged(int group, TemplateButton[] btns, PropertyChangeSupport pcs) {
        Molecule[] mols = new Molecule[btns.length];
        for (int i = 0; i < mols.length; i++) {
            mols[i] = btns[i].getMol();
        }
        // The old value is null, so listeners are notified even when the molecules equal the
        // previous ones.
        pcs.fireIndexedPropertyChange("templates", group, null, mols);
    }

    protected TemplateButton[] createTemplateButtons(Molecule[] mols, boolean isEditable, int group, Font font) {
        TemplateButton[] btns = new TemplateButton[mols.length];
        for (int i = 0; i < mols.length; ++i) {
            btns[i] = createTemplateButton(mols[i], isEditable, group, font);
        }
        return btns;
    }

    /**
     * A button that draws the molecule at most at the painter's scale, within 28 x 28 pixels.
     */
    TemplateButton createTemplateButton(Molecule mol, boolean isEditable, int group, Font font) {
        Molecule m = fixMolecule(mol);
        MolPainter mp = createTemplatePainter(m);
        TemplateButton btn = createTemplateButton(m, mp, isEditable, group, font);
        btn.setReqSize(REQ_SIZE);
        // The scale is only lowered, never raised. A large template is shrunk to fit 28 x 28,
        // which is 4 pixels less than the 32 x 32 the button asks for, while a small one keeps the
        // painter's scale.
        mp.setScale(Math.min(mp.getScale(), mp.maxScale(PAINT_SIZE)));
        return btn;
    }

    void setDownWedgeFlag(int wedgeval) {
        // The superclass stores the flag, and this loop pushes it to every molecule button already
        // on the toolbar.
        super.setDownWedgeFlag(wedgeval);
        for (Component c : toolBar.getComponents()) {
            if (c instanceof MolButton) {
                ((MolButton) c).setDispopts(downWedge, DOWN_WEDGE_WIDE_AT_FIRST);
            }
        }
    }
}
