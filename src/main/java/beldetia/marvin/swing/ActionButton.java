package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button that takes its label, mnemonic and command from an action.
 */
public class ActionButton extends JButton {
	public ActionButton(Action a) {
		super(a);
	}
}
