/*
 * A toggle action that passes its selected state to the molecule panel to show or hide grinv, with
 * its label from grinvLabel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action for toggling the visibility of grinv.
 */

public class GrinvVisibleAction extends ToggleButtonAction {
    private MolPanel molPanel;

    public GrinvVisibleAction(ResourceBundle resources,MolPanel molPanel) {
        super("grinv",resources.getString("grinvLabel"));
        this.molPanel= molPanel;
    }

    /**
     * Forwards isSelected, so the panel's grinv visibility follows the toggle on each activation.
     */
    protected void doAction(ActionEvent e) {
        molPanel.doSetGrinvVisible(isSelected());
    }
}
