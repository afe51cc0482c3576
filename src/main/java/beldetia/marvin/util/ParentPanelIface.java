package beldetia.marvin.util;

import java.awt.Window;

/**
 * A program's top panel that owns the windows it opens and tells its name and version.
 */
public interface ParentPanelIface {

	void showWindow(Window w);

	void hideWindow(Window w);

	/**
	 * Releases a window that the panel no longer shows.
	 */
	void unregWindow(Window w);

	String getProgName();

	String getVersion();
}
