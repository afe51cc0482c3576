package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item that takes its label, mnemonic, accelerator and command from an action.
 */
public class ActionMenuItem extends JMenuItem {
	public ActionMenuItem(Action a) {
		super(a);
	}
}
