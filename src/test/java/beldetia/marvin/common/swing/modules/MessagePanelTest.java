package beldetia.marvin.common.swing.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagePanelTest {
    @Test
    void selectedChoiceGivesItsIndex() {
        String[] labels = {"Replace", "Save to another file", "Append"};
        assertEquals(1, new MessagePanel(labels, labels[1]).getSelectedIndex());
        // an initial label that is not among the choices selects nothing, which means cancel
        assertEquals(-1, new MessagePanel(labels, "Overwrite").getSelectedIndex());
    }
}
