package beldetia.marvin.common.swing.modules;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A column of choices of which one is selected, shown below a message.
 */
public class MessagePanel extends JPanel {
    private JRadioButton[] buttons;

    MessagePanel(String[] labels, String initial) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        ButtonGroup group = new ButtonGroup();
        buttons = new JRadioButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            buttons[i] = new JRadioButton(labels[i], labels[i].equals(initial));
            group.add(buttons[i]);
            add(buttons[i]);
        }
    }

    /**
     * Index of the selected choice, or -1 if none is selected.
     */
    int getSelectedIndex() {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks the user to pick one of the labels, the initial one selected first. Returns the index
     * of the chosen label, or -1 if the dialog is cancelled or closed.
     */
    public static int showOptionDialog(Component parent, String title, String message,
                                       String[] labels, String initial) {
        MessagePanel panel = new MessagePanel(labels, initial);
        int answer = JOptionPane.showConfirmDialog(parent, new Object[] {message, panel}, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? panel.getSelectedIndex() : -1;
    }
}
