package beldetia.marvin.uif.action.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class CustomMenuHandlerTest
{
	@Test
	void customNameSetsTextAndMnemonicFromItsMarker()
	{
		JMenuItem item = new JMenuItem("Default");
		item.setName("saveAsItem");
		new CustomMenuHandler(item);
		item.putClientProperty("showMnemonics", Boolean.TRUE);

		item.putClientProperty("customName", "Save &As");
		assertEquals("Save As", item.getText());
		assertEquals(5, item.getDisplayedMnemonicIndex());
		assertEquals(KeyEvent.VK_A, item.getMnemonic());

		// no marker, or one before no letter: no mnemonic, the "&" stays
		item.putClientProperty("customName", "Drag & Drop");
		assertEquals("Drag & Drop", item.getText());
		assertEquals(-1, item.getDisplayedMnemonicIndex());
		assertEquals(0, item.getMnemonic());

		// cleared, the item shows its own label again, not its component name
		item.putClientProperty("customName", null);
		assertEquals("Default", item.getText());
	}
}
