/*
 * One action class serves several help and about entries. The integer which picks the command name
 * and label from two parallel tables and is passed back to the panel when the action fires.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Help and about dialogs.
 */

public class HelpAction extends MAction {
    private MolPanel molPanel;
    private int which;

    /**
     * Parallel to LABELKEY and indexed by which. Only 0, 1, 2 and 4 have entries.
     */
    private static final String[] ACTIONCMD= {  "help",
                                                "quickHelp",
                                                "licenses",
                                                null,
                                                "aboutJVM"   };
    /**
     * Index 3 is null in both tables. With which = 3, getString(null) throws NullPointerException,
     * and values above 4 throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] LABELKEY=  { "helpContents", "helpQuick", "licenses", null, "aboutJVM"        };

    public HelpAction(ResourceBundle resources,MolPanel molPanel,int which) {
        super(ACTIONCMD[which],resources.getString(LABELKEY[which]));
        this.molPanel= molPanel;
        this.which= which;
    }

    /**
     * The panel chooses the dialog from which alone; for example, which = 4 is the aboutJVM entry.
     */
    protected void doAction(ActionEvent e) {
        molPanel.doHelp(which);
    }
}
