package beldetia.marvin.common.swing.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Answers the modal dialogs that the code under test opens, one step per dialog in the order
 * they appear, as a user would.
 */
final class DialogAnswers extends Thread {
    private final List<Consumer<Container>> steps;
    private final Map<Window, Boolean> answered = new IdentityHashMap<>();

    @SafeVarargs
    DialogAnswers(Consumer<Container>... steps) {
        this.steps = Arrays.asList(steps);
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            for (Consumer<Container> step : steps) {
                JDialog d;
                while ((d = nextDialog()) == null) {
                    Thread.sleep(50);
                }
                answered.put(d, Boolean.TRUE);
                // JOptionPane resets its value when its shown event comes: answer after that
                Thread.sleep(100);
                JDialog dialog = d;
                SwingUtilities.invokeAndWait(() -> step.accept(dialog.getContentPane()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JDialog nextDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && !answered.containsKey(w)) {
                return (JDialog) w;
            }
        }
        return null;
    }

    static <T> T find(Container c, Class<T> cls) {
        for (Component child : c.getComponents()) {
            if (cls.isInstance(child)) {
                return cls.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Picks the choice with this index in a MessagePanel and presses OK. */
    static Consumer<Container> choose(int index) {
        return c -> {
            ((JRadioButton) find(c, MessagePanel.class).getComponent(index)).setSelected(true);
            find(c, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
        };
    }

    /** Types the text into an input dialog and presses OK. */
    static Consumer<Container> type(String text) {
        return c -> {
            JOptionPane p = find(c, JOptionPane.class);
            p.setInputValue(text);
            p.setValue(JOptionPane.OK_OPTION);
        };
    }

    /** Accepts the filter that a file chooser proposes, with this file or (null) the one proposed. */
    static Consumer<Container> approve(File f) {
        return c -> {
            JFileChooser fc = find(c, JFileChooser.class);
            if (f != null) {
                fc.setSelectedFile(f);
            }
            fc.approveSelection();
        };
    }
}
