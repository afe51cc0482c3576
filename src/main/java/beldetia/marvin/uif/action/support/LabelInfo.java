package beldetia.marvin.uif.action.support;

/**
 * A label with an optional mnemonic marker: the character after the first '&amp;' is the
 * mnemonic, and the marker is not part of the name. "Save &amp;As" gives the name "Save As" with
 * mnemonic index 5. A null label gives a null name.
 */
public class LabelInfo {
    private String name;
    private int mnemonicIndex;

    private LabelInfo(String name, int mnemonicIndex) {
        this.name = name;
        this.mnemonicIndex = mnemonicIndex;
    }

    public static LabelInfo parse(String label) {
        int i = label == null ? -1 : label.indexOf('&');
        if (i < 0 || i == label.length() - 1) {
            return new LabelInfo(label, -1);
        }
        return new LabelInfo(label.substring(0, i) + label.substring(i + 1), i);
    }

    public String getName() {
        return name;
    }

    /**
     * Index of the mnemonic character in the name, or -1 if there is none.
     */
    public int getMnemonicIndex() {
        return mnemonicIndex;
    }
}
