package beldetia.marvin.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.uif.action.support.CustomMenuHandler;
import beldetia.marvin.util.SwingUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class SwingActionsTest
{
	@Test
	void labelsCarryMnemonics()
	{
		JMenuItem item = new JMenuItem();
		SwingUtil.initButton(item, ResourceBundle.getBundle("beldetia.marvin.Sketch"), "clearDesk");
		assertEquals("Clear Desk", item.getText());
		assertEquals(KeyEvent.VK_C, item.getMnemonic());

		MAction save = new MAction("save", BasicActions.RESOURCES.getString("saveAs"));
		assertEquals("Save As...", save.getValue(MAction.NAME));
		assertEquals(5, save.getValue(MAction.DISPLAYED_MNEMONIC_INDEX_KEY));

		JMenuItem custom = new JMenuItem("Open");
		new CustomMenuHandler(custom);
		custom.putClientProperty("showMnemonics", Boolean.TRUE);
		custom.putClientProperty("customName", "Open &Recent");
		assertEquals("Open Recent", custom.getText());
		assertEquals(5, custom.getDisplayedMnemonicIndex());
	}

	@Test
	void listenersGetTheCommand()
	{
		List commands = new ArrayList();
		MAction a = new MAction("refresh", "Refresh", SwingUtil.getCommandKeyStroke(KeyEvent.VK_R));
		a.addActionListener(e -> commands.add(e.getActionCommand()));
		JMenu menu = new JMenu();
		a.addTo(menu);
		menu.getItem(0).doClick(0);
		assertEquals(List.of("refresh"), commands);
	}

	@Test
	void toggleFollowsCheckBoxOrFlips()
	{
		List states = new ArrayList();
		ToggleButtonAction t = new ToggleButtonAction("grinv", "Graph invariants") {
			protected void doAction(ActionEvent e) { states.add(isSelected()); }
		};
		JMenu menu = new JMenu();
		t.addTo(menu, 0, null);
		JCheckBoxMenuItem box = (JCheckBoxMenuItem)menu.getItem(0);
		box.doClick(0);
		assertTrue(box.isSelected());
		t.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "grinv"));
		assertFalse(box.isSelected());
		assertEquals(List.of(true, false), states);
	}

	@Test
	void closeFindsTheWindowOfItsMenu()
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		List closing = new ArrayList();
		BasicActions actions = new BasicActions();
		actions.addWindowCloseAction(null, new WindowAdapter() {
			public void windowClosing(WindowEvent e) { closing.add(e.getWindow()); }
		});
		JDialog dialog = new JDialog();
		JMenuBar bar = new JMenuBar();
		JMenu file = BasicActions.createFileMenu();
		bar.add(file);
		dialog.setJMenuBar(bar);
		actions.getWindowCloseAction().addTo(file);
		file.getItem(0).doClick(0);
		dialog.dispose();
		assertEquals(1, closing.size());
		assertSame(dialog, (Window)closing.get(0));
	}
}
