/*
 * Builds its defaults from the item's text, icon and mnemonic at construction, then registers
 * itself as the item's property listener. Each relevant client property change recomputes one of
 * the item's text, icon or mnemonic from the current client properties. Nothing is applied at
 * construction, so the item keeps its own values until one of these properties changes.
 */
package beldetia.marvin.uif.action.support;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Applies the "showMnemonics", "showIcons", "customIcon" and "customName" client properties to a
 * menu item. The item's text, icon and mnemonic read at construction serve as defaults when no
 * custom value is set.
 */
public class CustomMenuHandler implements PropertyChangeListener {
    private JMenuItem menuItem;
    private String defaultName;
    private Icon defaultIcon;
    private int defaultMnemonic;
    private Integer defaultMnemonicIndex;

    public CustomMenuHandler(JMenuItem menuItem) {
        this.menuItem = menuItem;

        defaultName = menuItem.getText();
        defaultIcon = menuItem.getIcon();
        defaultMnemonic = menuItem.getMnemonic();
        // The displayed index is read here, before the handler starts listening, so it reflects
        // the item as it was built.
        defaultMnemonicIndex = getDisplayedMnemonicIndex();

        menuItem.addPropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent event) {
        if ("showMnemonics".equals(event.getPropertyName())) {
            updateMnemonic();
        } else if ("showIcons".equals(event.getPropertyName())) {
            updateIcon();
        } else if ("customIcon".equals(event.getPropertyName())) {
            updateIcon();
        } else if ("customName".equals(event.getPropertyName())) {
            updateName();
        }
    }

    private void updateName() {
        // A name change also changes the mnemonic, so the mnemonic is recomputed right after the
        // text.
        menuItem.setText(hasCustomName() ? getCustomName() : defaultName);
        updateMnemonic();
    }

    private void updateIcon() {
        // Icons show only when "showIcons" is Boolean.TRUE; a missing property hides them just as
        // false does.
        if (disableIcon()) {
            menuItem.setIcon(null);
        } else {
            menuItem.setIcon(hasCustomIcon() ? getCustomIcon() : defaultIcon);
        }
    }

    private void updateMnemonic() {
        if (disableMnemonic()) {
            // The zero character clears the mnemonic. As with icons, a missing "showMnemonics"
            // counts as disabled.
            menuItem.setMnemonic('\0');
        } else {
            // With a custom name, the key and its displayed index both come from the same parsed
            // encoded name, so they match the text set in updateName.
            menuItem.setMnemonic(hasCustomName() ? getCustomMnemonic() : defaultMnemonic);

            int index = hasCustomName()
                ? getCustomMnemonicIndex()
                : defaultMnemonicIndex.intValue();

            menuItem.setDisplayedMnemonicIndex(index);
        }
    }

    private boolean hasCustomIcon() {
        return getCustomIcon() != null;
    }

    private boolean disableIcon() {
        return !Boolean.TRUE.equals(getShowIcons());
    }

    private boolean disableMnemonic() {
        return !Boolean.TRUE.equals(getShowMnemonics());
    }

    private boolean hasCustomName() {
        return getCustomName() != null;
    }

    private Boolean getShowMnemonics() {
        return (Boolean) menuItem.getClientProperty("showMnemonics");
    }

    private Boolean getShowIcons() {
        return (Boolean) menuItem.getClientProperty("showIcons");
    }

    private String getCustomName() {
        // Each getter parses the encoded "customName" string again rather than caching it, so the
        // result always matches the current property.
        return LabelInfo.parse(getEncodedName()).getName();
    }

    private int getCustomMnemonicIndex() {
        return LabelInfo.parse(getEncodedName()).getMnemonicIndex();
    }

    private int getCustomMnemonic() {
        return LabelInfo.parse(getEncodedName()).getMnemonic();
    }

    private String getEncodedName() {
        return (String) menuItem.getClientProperty("customName");
    }

    private Icon getCustomIcon() {
        return (Icon) menuItem.getClientProperty("customIcon");
    }

    private Integer getDisplayedMnemonicIndex() {
        return new Integer(menuItem.getDisplayedMnemonicIndex());
    }
}
