package beldetia.marvin.swing;

import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * Actions and menus that every window of the program shares, with their labels.
 */
public class BasicActions {
	public static final ResourceBundle RESOURCES = ResourceBundle.getBundle("beldetia.marvin.swing.BasicActions");

	private MAction windowCloseAction;

	/**
	 * Creates the Close action. It tells the listener that the window is closing; the window may
	 * be given later, or is found from the component that fires the action.
	 */
	public void addWindowCloseAction(Window window, WindowListener listener) {
		windowCloseAction = new WindowCloseAction(window, listener);
	}

	public MAction getWindowCloseAction() {
		return windowCloseAction;
	}

	public static JMenu createFileMenu() {
		return createMenu("file");
	}

	public static JMenu createNewMenu() {
		return createMenu("new");
	}

	private static JMenu createMenu(String key) {
		JMenu menu = new JMenu();
		SwingUtil.initButton(menu, RESOURCES, key);
		return menu;
	}
}
