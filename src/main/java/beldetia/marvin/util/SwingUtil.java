package beldetia.marvin.util;

import beldetia.marvin.uif.action.support.LabelInfo;

import java.awt.event.InputEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Swing helpers. Labels in resource bundles may mark their mnemonic with '&amp;' (see
 * {@link LabelInfo}).
 */
public class SwingUtil {
	private static final int COMMAND_MASK =
		System.getProperty("os.name").startsWith("Mac") ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

	/**
	 * The key with the platform's menu shortcut modifier: Cmd on a Mac, Ctrl elsewhere.
	 */
	public static KeyStroke getCommandKeyStroke(int vk) {
		return KeyStroke.getKeyStroke(vk, COMMAND_MASK);
	}

	/**
	 * Sets the button's text and mnemonic from the bundle's label under key.
	 */
	public static void initButton(AbstractButton button, ResourceBundle res, String key) {
		LabelInfo info = LabelInfo.parse(res.getString(key));
		button.setText(info.getName());
		int i = info.getMnemonicIndex();
		if(i >= 0) {
			button.setMnemonic(Character.toUpperCase(info.getName().charAt(i)));
			button.setDisplayedMnemonicIndex(i);
		}
	}

	/**
	 * Sets the action's name and mnemonic from the bundle's label under key, and its accelerator.
	 */
	public static void initAction(Action action, ResourceBundle res, String key, KeyStroke ks) {
		setLabel(action, res.getString(key));
		action.putValue(Action.ACCELERATOR_KEY, ks);
	}

	/**
	 * Sets the action's name and mnemonic from a label that may mark its mnemonic.
	 */
	public static void setLabel(Action action, String label) {
		LabelInfo info = LabelInfo.parse(label);
		action.putValue(Action.NAME, info.getName());
		int i = info.getMnemonicIndex();
		if(i >= 0) {
			action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(info.getName().charAt(i))));
			action.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, Integer.valueOf(i));
		}
	}
}
