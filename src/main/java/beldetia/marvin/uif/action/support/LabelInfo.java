package beldetia.marvin.uif.action.support;

/**
 * A label whose mnemonic is marked by an "&amp;" before its character, as in "&amp;Open" or
 * "Save &amp;As". An "&amp;" that is not followed by a letter or digit is kept as text.
 */
public class LabelInfo {
	private String name;
	private int mnemonicIndex;

	private LabelInfo(String name, int mnemonicIndex) {
		this.name = name;
		this.mnemonicIndex = mnemonicIndex;
	}

	/**
	 * Parses an encoded label. A null label gives a null name.
	 */
	public static LabelInfo parse(String label) {
		if (label != null) {
			for (int i = label.indexOf('&'); i >= 0 && i + 1 < label.length(); i = label.indexOf('&', i + 1)) {
				if (Character.isLetterOrDigit(label.charAt(i + 1))) {
					return new LabelInfo(label.substring(0, i) + label.substring(i + 1), i);
				}
			}
		}
		return new LabelInfo(label, -1);
	}

	/**
	 * Returns the label without its mnemonic marker.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the index of the mnemonic character in the name, or -1 if there is none.
	 */
	public int getMnemonicIndex() {
		return mnemonicIndex;
	}

	/**
	 * Returns the key code of the mnemonic character, or 0 if there is none.
	 */
	public int getMnemonic() {
		return mnemonicIndex < 0 ? 0 : Character.toUpperCase(name.charAt(mnemonicIndex));
	}
}
