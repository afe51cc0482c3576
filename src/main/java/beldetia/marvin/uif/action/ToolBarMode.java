package beldetia.marvin.uif.action;

/**
 * Type-safe enumeration: the private constructor limits instances to the three constants below, so
 * modes can be compared with ==.
 */
public final class ToolBarMode {
	/**
	 * Indicates that <CODE>ToolButton</code>s only show their icon.
	 */

	public static final ToolBarMode SHOW_ICON_ONLY = new ToolBarMode("showIconOnly");

	/**
	 * Indicates that <CODE>ToolButton</CODE>s show both their icon and their label.
	 */

	public static final ToolBarMode SHOW_ICON_AND_LABEL = new ToolBarMode("showIconAndLabel");

	/**
	 * Indicates that <CODE>ToolButton</CODE>s only show their label.
	 */

	public static final ToolBarMode SHOW_LABEL_ONLY = new ToolBarMode("showLabelOnly");

	private String name;

	private ToolBarMode(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
