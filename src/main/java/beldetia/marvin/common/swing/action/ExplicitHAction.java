/*
 * A toggle action that passes its selected state to the molecule panel to switch explicit display
 * of implicit hydrogens.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action to display implicit Hydrogens as explicit.
 */

public class ExplicitHAction extends ToggleButtonAction {
    private MolPanel molPanel;

    public ExplicitHAction(ResourceBundle resources,MolPanel molPanel) {
        super("explicitH",resources.getString("explicitHLabel"));
        this.molPanel = molPanel;
    }

    /**
     * Forwards isSelected, so the panel's explicit-H setting follows the toggle on each
     * activation.
     */
    protected void doAction(ActionEvent e) {
        molPanel.doSetExplicitH(isSelected());
    }
}
