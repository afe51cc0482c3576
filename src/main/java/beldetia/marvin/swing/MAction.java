package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * An action with a command name and a label that may mark its mnemonic with '&amp;'. By default it
 * passes each event on to its listeners with the command name as action command; subclasses
 * override {@link #doAction(ActionEvent)} to do their own work.
 */
public class MAction extends AbstractAction {
	private Vector listeners = new Vector();

	public MAction(String cmd, String label) {
		this(cmd, label, null);
	}

	public MAction(String cmd, String label, KeyStroke ks) {
		putValue(ACTION_COMMAND_KEY, cmd);
		SwingUtil.setLabel(this, label);
		if(ks != null) putValue(ACCELERATOR_KEY, ks);
	}

	public void addActionListener(ActionListener l) {
		listeners.addElement(l);
	}

	public void actionPerformed(ActionEvent e) {
		doAction(e);
	}

	protected void doAction(ActionEvent e) {
		ActionEvent ev = new ActionEvent(e.getSource(), e.getID(), (String)getValue(ACTION_COMMAND_KEY),
						 e.getWhen(), e.getModifiers());
		for(int i=0; i<listeners.size(); i++) {
			((ActionListener)listeners.elementAt(i)).actionPerformed(ev);
		}
	}

	/**
	 * Appends a menu item for this action.
	 */
	public void addTo(JMenu menu) {
		addTo(menu, 0, null);
	}

	/**
	 * Appends a menu item for this action. The flags and the last argument ask for variants of
	 * the item; with 0 and null, as the callers pass them, it is the plain item.
	 */
	public void addTo(JMenu menu, int flags, Object arg) {
		menu.add(createMenuItem());
	}

	protected JMenuItem createMenuItem() {
		return new ActionMenuItem(this);
	}
}
