package beldetia.marvin.common.swing;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.Serializable;

import javax.swing.JOptionPane;

/**
 * Reports the errors of a panel: the stack trace goes to standard error and
 * the message to a dialog over the panel (only to standard error when there
 * is no display).
 */
public class ErrorDisplay implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Component parent;

	public ErrorDisplay(Component parent) {
		this.parent = parent;
	}

	public void error(String message, Throwable t) {
		if (t != null) {
			t.printStackTrace();
			if (t.getMessage() != null && !message.contains(t.getMessage())) {
				message += "\n" + t.getMessage();
			}
		}
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(message);
		} else {
			JOptionPane.showMessageDialog(parent, message, "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public void error(Throwable t) {
		error(t.toString(), t);
	}

	/**
	 * An action that the security manager forbade, e.g. reading a file.
	 *
	 * @param what what was accessed (<code>"file"</code>) or null
	 */
	public void firewallError(SecurityException e, String what) {
		error("Access denied" + (what != null ? " (" + what + ")" : ""), e);
	}
}
