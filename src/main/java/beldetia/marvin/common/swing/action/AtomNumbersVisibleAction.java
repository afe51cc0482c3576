/*
 * A toggle action that passes its selected state to the molecule panel to show or hide atom
 * indices. Its label comes from the atomNumbersVisibleLabel key.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action for showing atoms' indices.
 */

public class AtomNumbersVisibleAction extends ToggleButtonAction {
    private MolPanel molPanel;

    public AtomNumbersVisibleAction(ResourceBundle resources,MolPanel molPanel) {
        super("atomNumbersVisible",resources.getString("atomNumbersVisibleLabel"));
        this.molPanel= molPanel;
    }

    /**
     * Sends isSelected, so the panel receives true while the toggle is on and false when it is
     * off.
     */
    protected void doAction(ActionEvent e) {
        molPanel.doSetAtomNumbersVisible(isSelected());
    }
}
