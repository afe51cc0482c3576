/*
 * A menu action that asks the molecule panel to clean the selected conformers in 3D, with a
 * command-key shortcut and a label from the bundle.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Action for cleaning the selected conformers in 3D.
 */

public class Clean3dSelConfAction extends MAction {
    private MolPanel molPanel;

    public Clean3dSelConfAction(ResourceBundle resources,MolPanel molPanel) {
        // The shortcut is the platform command-key stroke that SwingUtil builds from F.
        super("clean3dSelConf",resources.getString("clean3dSelConfLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_F));
        this.molPanel = molPanel;
    }

    /**
     * Does no work itself and leaves the cleaning entirely to MolPanel.doClean3dSelConf.
     */
    protected void doAction(ActionEvent e) {
        molPanel.doClean3dSelConf();
    }
}
