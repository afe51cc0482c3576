package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JPopupMenu;

/**
 * Close: sends windowClosing for the window to the listener, which decides what closing means.
 * Without a window set, the window is the one holding the component that fired the action (for a
 * menu item, the window of its menu bar).
 */
public class WindowCloseAction extends MAction {
	private Window window;
	private WindowListener listener;

	public WindowCloseAction(Window window, WindowListener listener) {
		super("close", BasicActions.RESOURCES.getString("close"));
		this.window = window;
		this.listener = listener;
	}

	public void setWindow(Window window) {
		this.window = window;
	}

	protected void doAction(ActionEvent e) {
		Window w = window != null ? window : findWindow(e.getSource());
		if(w != null) {
			listener.windowClosing(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
		}
	}

	private static Window findWindow(Object c) {
		while(c instanceof Component && !(c instanceof Window)) {
			c = c instanceof JPopupMenu ? ((JPopupMenu)c).getInvoker() : ((Component)c).getParent();
		}
		return c instanceof Window ? (Window)c : null;
	}
}
