/*
 * Keeps one Swing panel per template group, indexed by group number, and fills each with template
 * buttons arranged in a grid. When a group loads or is updated, buttons are built from molecules
 * and the old panel's buttons are dropped from the shared sketchButtons vector with the sketch
 * panel's mouse listener detached. The new buttons are then laid out on the event dispatch thread.
 * A template frame, loaded on demand, is driven through string-named callbacks; selecting an
 * unloaded group there starts a loader and sets updateOnNextLoad, so the frame is refreshed once
 * loading finishes. Down-wedge display changes are pushed to existing buttons under the sketch
 * panel lock.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TemplatePanelHandler extends TemplateSetHandler {
	/**
	 * REQ_SIZE is the requested size of every button; PAINT_SIZE is the area that non-linear
	 * molecules are scaled to fit in createTemplateButton.
	 */
	static final Dimension REQ_SIZE = new Dimension(60, 60);
	static final Dimension PAINT_SIZE = new Dimension(48, 48);
	/**
	 * Indexed by group number, and a null slot means the group has no panel yet. The capacity of
	 * 256 is only the starting size, since Vector grows.
	 */
	private Vector templatePanelCards =
            new Vector(256);
	/**
	 * Null until createTemplateFrame runs, and stays null if the module cannot be loaded, so most
	 * frame methods check it first.
	 */
	private CallbackIface templateFrame;	
	/**
	 * Gives a 3-pixel gap on every side of each button in the grid.
	 */
	static Insets inset = new Insets(3, 3, 3, 3);
	/**
	 * This one instance is shared: layoutTemplateButtons rewrites gridx and gridy before every
	 * add, which works because GridBagLayout stores a copy of the constraints for each component.
	 */
	static GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, inset, 0, 0);

        public TemplatePanelHandler(SketchPanel sketchPanel) {
            super(sketchPanel);
        }

        /**
         * Because this returns false, buttons built here are created as not appearing in the
         * toolbar; the flag also reaches setBoundsFor in createTemplatePainter.
         */
        protected boolean appearInToolbar() {
            return false;
        }

        /**
         * Returns null both for an index past the end and for a group slot that holds no panel
         * yet.
         */
        JPanel getTemplatePanel(int i) {
            if (i >= templatePanelCards.size()) return null;
            return (JPanel)templatePanelCards.get(i);
        }

        /**
         * The slot must already exist, so addNewGroup(i) has to run first; otherwise Vector.set
         * throws ArrayIndexOutOfBoundsException.
         */
        void setTemplatePanel(int i, JPanel pan) {
            templatePanelCards.set(i, pan);
        }

        /**
         * Pads with nulls until index groupIndex exists: with size 2 and groupIndex 4, three nulls
         * are added, giving size 5. Existing slots and their panels are left alone.
         */
        private void addNewGroup(int groupIndex) {
            for (int counter=templatePanelCards.size(); counter < groupIndex + 1; counter++) {
                templatePanelCards.add(null);                
            }
        }

        /**
         * True only when the slot exists and already holds a panel.
         */
        public boolean isLoaded(int groupIndex) {
            if (templatePanelCards.size() <= groupIndex) {
                return false;
            }
            return (templatePanelCards.get(groupIndex) != null);
        }

        /**
         * Compares by identity, so only the exact panel objects stored in the vector match.
         */
        boolean templateChanged(Container c) {
            for (int i = 0; i < templatePanelCards.size(); ++i) {
                if (c == templatePanelCards.get(i)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Every child of the panel must be a TemplateButton for the casts to succeed; the array
         * keeps the panel's child order.
         */
        TemplateButton [] getMoleculeSet(int group, Container panel) {
            TemplateButton[] btns = new TemplateButton[panel.getComponentCount()];
            for (int i = 0; i < btns.length; ++i) {
                    btns[i] = (TemplateButton)panel.getComponent(i);
            }
            return btns;
        }

        /**
         * Throws NullPointerException when the button's group has no panel.
         */
        void removeTemplate(TemplateButton tb) {
            Container panel = getTemplatePanel(tb.getGroup());
            panel.remove(tb);
        }

        /**
         * The passed buttons are not added themselves. New buttons are built from each one's
         * molecule, editability and font, so listeners and drag and drop are set up afresh.
         */
        void updateTemplateGroup(final int groupIndex, TemplateButton [] newbtns,
            final Vector sketchButtons)
        {
            // IMPORTANT: the following two calls should be done in the event
            // dispatcing thread, because otherwise some other thread might be
            // using the Swing components before they are added/removed!

            SwingUtilities.invokeLater(new Runnable() {
                // Runs later on the event dispatch thread, so the caller returns before the panel
                // changes.
                public void run() {

                    JPanel panel = getTemplatePanel(groupIndex);

                    // The first update of a group with no panel creates and registers an empty
                    // one.
                    if (panel == null) {
                        addNewGroup(groupIndex);
                        panel = new JPanel();
                        setTemplatePanel(groupIndex, panel);
                    }

                    // Must come before removeAll, because clearTemplatePanel walks the panel's
                    // current children to detach the listener and drop them from sketchButtons;
                    // after removeAll it would find none.
                    clearTemplatePanel(groupIndex, sketchButtons);
                    panel.removeAll();

                    TemplateButton[] btns = new TemplateButton[newbtns.length];

                    for (int i = 0; i < newbtns.length; ++i) {
                        btns[i] = createTemplateButton(newbtns[i].getMol(), newbtns[i].isEditable(),
                                    groupIndex, newbtns[i].getFont());
                        sketchButtons.add(btns[i]);
                    }
                    layoutTemplateButtons(btns, panel, sketchButtons);            
                }
            });

        }

	
        /**
         * Fewer than 4 molecules give one row. Otherwise the result is the square root rounded up,
         * capped at 4: 9 gives 3, 10 gives 3 then 4, and 30 gives 6 capped to 4.
         */
        private static int calcBestColumns(int molCount) {
            if (molCount < 4) {
                    return molCount;
            }
            else {
                int bestColCount = (int)Math.sqrt(molCount);
                if (bestColCount * bestColCount != molCount) {
                        ++bestColCount;
                }
                return bestColCount > 4 ? 4 : bestColCount;
            }
        }

        /**
         * Null molecules are ignored. Buttons are built and old buttons cleared on the calling
         * thread; only the layout and the panel swap run on the event dispatch thread.
         */
        void templateLoadingFinished(Molecule[] mols, final int group,
            Font font, final Vector sketchButtons)
        {
            if (mols == null) {
                return;
            }

            final TemplateButton[] btns = createTemplateButtons(mols,
                            sketchPanel.getTemplateHandler().isEditableTemplateSet(group), group, font);

            // Makes sure the slot exists for the later setTemplatePanel call.
            addNewGroup(group);
            // The old panel stays in its slot until the Runnable replaces it with newpan.
            clearTemplatePanel(group, sketchButtons);
            final JPanel newpan = new JPanel();

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    layoutTemplateButtons(btns, newpan, sketchButtons);
                    setTemplatePanel(group, newpan);
                    // Cleared before the frame is updated, so one selected load triggers exactly
                    // one refresh.
                    if (TemplatePanelHandler.this.updateOnNextLoad) {
                        TemplatePanelHandler.this.updateOnNextLoad = false;
                        updateTemplateFrame(group, getTemplatePanel(group));
                    }
                }
            });
	}

        /**
         * Only detaches the children from the sketch panel and sketchButtons; the children stay
         * inside the panel.
         */
        private void clearTemplatePanel(int group, Vector sketchButtons) {
            JPanel tpanel = getTemplatePanel(group);
            if (tpanel != null) {
                    for (int count = tpanel.getComponentCount()-1; count >= 0; --count) {
                            Component c = tpanel.getComponent(count);
                            c.removeMouseListener(sketchPanel);
                            sketchButtons.removeElement(c);
                    }
            }            
        }

        private void layoutTemplateButtons(TemplateButton[] btns, JPanel panel, Vector sketchButtons) {

            int ncols = calcBestColumns(btns.length);
            // A column count set in the Template Library window marks the end of each row.
            for (int i = btns.length - 1; i >= 0; --i) {
                // Because the scan runs backwards, the lowest marked index decides: marks on
                // indices 2 and 5 give 3 columns.
                if ("E".equals(btns[i].getMol().getProperty("endrow"))) ncols = i + 1;
            }
            // With 10 buttons and 4 columns this gives 3 rows, the last holding 2. With no buttons
            // ncols is 0, 0.0/0 is NaN, and the cast yields 0 rows, so nothing is added.
            int nrows = (int)Math.ceil(1.0*btns.length/ncols);

            GridBagLayout gbl = new GridBagLayout();
            panel.setLayout(gbl);
            initLayout(gbl, ncols, nrows);
            int totalCounter = 0;
            for (int i = 0; i < nrows; ++i) {
                gbc.gridy = i;
                for (int j = 0; j < ncols; ++j) {
                    // Stops filling the last, partial row.
                    if (totalCounter == btns.length) {
                        break;
                    }
                    gbc.gridx = j;
                    panel.add(btns[totalCounter], gbc);
                    if (!sketchButtons.contains(btns[totalCounter])) {
                        sketchButtons.addElement(btns[totalCounter]);
                    }
                    ++totalCounter;
                }
            }
            // The children changed after the panel may already be shown, so layout and painting
            // must be redone.
            panel.revalidate();
            panel.repaint();
        }

        /**
         * Weights of 1 share spare space evenly across all rows and columns. Sizes of 0 leave
         * minimum sizes to the components.
         */
        private void initLayout(GridBagLayout gbl, int ncols, int nrows) {
            gbl.columnWidths = new int[ncols];
            gbl.rowHeights = new int[nrows];               
            
            gbl.columnWeights = new double[ncols];

            gbl.rowWeights = new double[nrows];

            for (int i = 0; i < ncols; ++i) {
                gbl.columnWidths[i] = 0;
                gbl.columnWeights[i] = 1;
            }
            for (int i = 0; i < nrows; ++i) {
                gbl.rowHeights[i] = 0;
                gbl.rowWeights[i] = 1;
            }
        }

        /**
         * Sends the group index and panel, which may be null, then asks the frame to show. Nothing
         * happens before the frame exists.
         */
        private void updateTemplateFrame(int group, JPanel panel) {
            if (templateFrame != null) {
                Object[] args = new Object[2];
                args[0] = new Integer(group);
                args[1] = panel;
                templateFrame.callback("updateGroup", args);
                templateFrame.callback("show", null);
            }
        }

        void showTemplateFrame() {
            if (templateFrame == null) {
                createTemplateFrame();
            }
            // Checked again because creation leaves the field null when loading fails.
            if (templateFrame != null) {
                templateFrame.callback("update", null);
            }
        }

        /**
         * Each template set is registered with the frame under its index, with an empty
         * placeholder panel; the real panel arrives later through updateGroup.
         */
        void createTemplateFrame() {
            // Load Template frame
            templateFrame = (CallbackIface)MarvinModule.load(
                            "sketch.swing.TemplateFrame",
                            sketchPanel);
            if (templateFrame == null) {
                    return;
            }
            templateFrame.callback("create", sketchPanel);

            TemplateHandler handler = sketchPanel.getTemplateHandler();
            for (int i = 0; i < handler.getTemplateSetCount(); ++i) {
                    Object[] params = new Object[3];
                    params[0] = new Integer(i);
                    params[1] = handler.getTemplateSet(i);
                    params[2] = new JPanel();
                    templateFrame.callback("setGroup", params);
            }
            
            // The frame may offer no property component, in which case group selection is not
            // tracked.
            JComponent comp = (JComponent)templateFrame.callback("getPropertyComponent", null);
            if (comp != null) {
                    comp.addPropertyChangeListener(new PropertyChangeListener() {
                            public void propertyChange(PropertyChangeEvent evt) {
                                    if (!evt.getPropertyName().equals("groupSelected")) {
                                            return;
                                    }
                                    // The new value is read through toString, so any value whose
                                    // text is an integer works; anything else throws
                                    // NumberFormatException.
                                    int idx = Integer.parseInt(evt.getNewValue().toString());
                                    JPanel panel = getTemplatePanel(idx);
                                    // For an unloaded group, this starts its loader and flags
                                    // updateOnNextLoad, so templateLoadingFinished pushes the
                                    // panel to the frame when it is ready.
                                    if (panel == null) {
                                            sketchPanel.startLoader(
                                                    handler.getTemplateSet(idx).getPath(),
                                                    null, handler.getLoaderIndex(idx), false);
                                            updateOnNextLoad();
                                    }
                                    else {
                                            TemplatePanelHandler.this.updateTemplateFrame(idx, panel);
                                    }
                            }

                    });
            }
        }

        void showTemplateFrame(int idx) {
            if (templateFrame == null) {
                createTemplateFrame();
            }
            updateTemplateFrame(idx, getTemplatePanel(idx));
        }

        /**
         * Requires the frame to exist, and the callback must return a Boolean.
         */
        boolean isVisibleGroup(int idx) {
            return ((Boolean)templateFrame.callback("isVisibleGroup",
                            new Integer(idx))).booleanValue();
        }

        void hideTemplateFrame() {
                if (templateFrame!=null)
                    templateFrame.callback("hide", null);
        }

        boolean isTemplateFrameVisible() {
            if (templateFrame == null) {
                return false;
            }
            // The callback must return a Window; the frame is only queried, never created, here.
            Window frame = (Window)templateFrame.callback("getWindow", null);
            return frame.isVisible();
        }

        /**
         * Builds one button per molecule, in the same order.
         */
        protected TemplateButton[] createTemplateButtons(Molecule[] mols, boolean isEditable, int group, Font defaultFont) {
            TemplateButton[] btns = new TemplateButton[mols.length];

            for (int i = 0; i < mols.length; ++i) {
                btns[i] = createTemplateButton(mols[i], isEditable, group, defaultFont);
            }
            return btns;
        }

        /**
         * fixMolecule changes the passed molecule in place. Non-linear molecules are rescaled to
         * fit 48 by 48, and a single atom is then rescaled again to 20 by 20, overriding that.
         * Linear molecules keep scale 18 from createTemplatePainter.
         */
        protected TemplateButton createTemplateButton(Molecule altmol, boolean isEditable, int group, Font defaultFont) {
            Molecule mol = fixMolecule(altmol);
            MolPainter mp = createTemplatePainter(mol);
            TemplateButton tmpBtn = createTemplateButton(mol, mp, isEditable, group, defaultFont);
            tmpBtn.setReqSize(REQ_SIZE);
            if (!isLinear(mol)) {
                tmpBtn.getPainter().setScale(Math.round(mp.maxScale(PAINT_SIZE)));
            }
            if (mol.isAtom()) {
                tmpBtn.getPainter().setScale(Math.round(mp.maxScale(
                                new Dimension(20, 20))));
            }
            return tmpBtn;
        }


        void setDownWedgeFlag(int wedgeval) {
            // The stored value comes first so that buttons created later also pick it up.
            super.setDownWedgeFlag(wedgeval);
            // Existing buttons are updated under the panel lock. DOWN_WEDGE_WIDE_AT_FIRST is the bit
            // createTemplatePainter copies from the sketch panel's display options.
            synchronized (sketchPanel.getMolPanelLock()) {
                for (int i = 0; i < templatePanelCards.size(); ++i) {
                    JPanel pan = getTemplatePanel(i);
                    if (pan != null) {
			for (int j = 0;j < pan.getComponentCount(); ++j) {
                            Component comp = pan.getComponent(j);
                            // Only MolButton children are changed; any other component in a panel
                            // is skipped.
                            if (comp instanceof MolButton) {
				MolButton tb = (MolButton)comp;
                                tb.setDispopts(downWedge,
                                                DOWN_WEDGE_WIDE_AT_FIRST);
                            }
                        }
                    }
                }
            }
	}

}
