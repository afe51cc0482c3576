/*
 * Shows HTML help pages in one modeless dialog, built on the first "showURL" and reused for every
 * later page. Links clicked in a page open in the same pane. "setMolPanel" must come before the
 * first "showURL" for the dialog to get an owner window and a place over the panel, since both are
 * fixed when the dialog is built.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

/**
 * Help browser window: shows an HTML page and follows its links. Messages:
 * <code>"setMolPanel"</code> (the panel whose window owns the browser) and
 * <code>"showURL"</code> (the page to show).
 */
public class Help implements CallbackIface {
    private Component molPanel;
    private JDialog dialog;
    private JEditorPane pane;

    public Object callback(String msg, Object arg) {
        if (msg.equals("setMolPanel")) {
            molPanel = (Component) arg;
        } else if (msg.equals("showURL")) {
            showURL((URL) arg);
        }
        // Unknown messages are ignored, and every message returns null.
        return null;
    }

    private void showURL(URL url) {
        // The pane is built with the dialog, so setPage can rely on it once the dialog exists.
        if (dialog == null) {
            Window owner = molPanel != null ? SwingUtilities.getWindowAncestor(molPanel) : null;
            dialog = new JDialog(owner, "Help");
            pane = new JEditorPane();
            pane.setEditable(false);
            pane.addHyperlinkListener(e -> {
                // Only clicks navigate; hovering over a link fires other event types, which are
                // ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    setPage(e.getURL());
                }
            });
            JScrollPane sp = new JScrollPane(pane);
            sp.setPreferredSize(new Dimension(600, 500));
            dialog.getContentPane().add(sp);
            dialog.pack();
            dialog.setLocationRelativeTo(molPanel);
        }
        setPage(url);
        dialog.setVisible(true);
    }

    private void setPage(URL url) {
        try {
            pane.setPage(url);
        } catch (IOException | RuntimeException ex) {
            pane.setContentType("text/plain");
            pane.setText("Cannot show " + url + ": " + ex);
        }
    }
}
