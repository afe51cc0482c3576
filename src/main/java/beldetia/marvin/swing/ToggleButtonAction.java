package beldetia.marvin.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * An action with an on/off state, shown as a check box item in menus. A toggle button or check
 * box item stores its new state in the action before the action runs; any other source flips it.
 */
public abstract class ToggleButtonAction extends MAction {
	public ToggleButtonAction(String cmd, String label) {
		super(cmd, label);
		putValue(SELECTED_KEY, Boolean.FALSE);
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, Boolean.valueOf(selected));
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if(!(src instanceof AbstractButton
		     && ((AbstractButton)src).getModel() instanceof JToggleButton.ToggleButtonModel)) {
			setSelected(!isSelected());
		}
		super.actionPerformed(e);
	}

	protected JMenuItem createMenuItem() {
		return new JCheckBoxMenuItem(this);
	}
}
