package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

/**
 * Told when a pane replaces its menu bar.
 */
public interface MenuBarChangeListener {
    void menuBarChanged(JMenuBar menuBar);
}
