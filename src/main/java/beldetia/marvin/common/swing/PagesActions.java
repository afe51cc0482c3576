/*
 * Builds one set of page-fit and page-navigation actions that all report to a single Listener,
 * then exposes them as a Pages menu, toolbar buttons, a page label and a page-number field. The
 * constructor creates each action with the shared resource bundle and listener and registers it
 * through the inherited add. The menu and button factories reuse those stored instances, so a menu
 * item and a button for the same step share one action object. Strings come from RESOURCES, which
 * is loaded once when the class initializes, and icons are looked up as classpath resources, with
 * text used when an icon is missing.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.FirstPageAction;
import beldetia.marvin.common.swing.action.FitPageAction;
import beldetia.marvin.common.swing.action.FitPageHeightAction;
import beldetia.marvin.common.swing.action.FitPageWidthAction;
import beldetia.marvin.common.swing.action.GoToPageAction;
import beldetia.marvin.common.swing.action.GoToPageFromMenuAction;
import beldetia.marvin.common.swing.action.LastPageAction;
import beldetia.marvin.common.swing.action.NextPageAction;
import beldetia.marvin.common.swing.action.PreviousPageAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Utility class for constructing the Pages menu and for providing Pages
 * actions for menus and toolbars.
 */
public class PagesActions extends Collaction {

    /**
     * Runs during static initialization and already calls getPagesActionsClass. pagesActionsClass
     * has no initializer, so the Class cached here is not reset when the later static declarations
     * run.
     */
    private static final ResourceBundle RESOURCES = BasicActions.getResourceBundle(getPagesActionsClass().getName());

    /**
     * Each action is kept in a field so that createMenu and the button and field factories can
     * attach the very instances the constructor registered.
     */
    private MAction fitPageAction;
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction nextPageAction;
    private MAction previousPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;
    private MAction goToPageAction;

    /**
     * Every action receives the same bundle and listener. The registration order here differs from
     * the order of the menu items built in createMenu.
     */
    public PagesActions(Listener listener) {
        this.add(this.fitPageAction = new FitPageAction(RESOURCES, listener));
        this.add(this.fitPageWidthAction = new FitPageWidthAction(RESOURCES, listener));
        this.add(this.fitPageHeightAction = new FitPageHeightAction(RESOURCES, listener));
        this.add(this.nextPageAction = new NextPageAction(RESOURCES, listener));
        this.add(this.previousPageAction = new PreviousPageAction(RESOURCES, listener));
        this.add(this.firstPageAction = new FirstPageAction(RESOURCES, listener));
        this.add(this.lastPageAction = new LastPageAction(RESOURCES, listener));
        // Two go-to-page actions exist: the menu gets goToPageFromMenuAction, and the page field
        // gets goToPageAction.
        this.add(this.goToPageFromMenuAction = new GoToPageFromMenuAction(RESOURCES, listener));
        this.add(this.goToPageAction = new GoToPageAction(RESOURCES, listener));
    }

    /**
     * Same as createMenu(false), the menu-bar form.
     */
    public JMenu createMenu() {
        return createMenu(false);
    }

    public JMenu createMenu(boolean isForToolbar) {
        // The toolbar flag reaches SwingUtil.createMenu only as its negation.
        JMenu menu = SwingUtil.createMenu(RESOURCES, "pages", !isForToolbar);
        // One flag value is chosen per call and passed unchanged to every addTo call below, each
        // with a null last argument.
        int flags = isForToolbar ? 44 : 0;

        this.fitPageHeightAction.addTo(menu, flags, null);
        this.fitPageWidthAction.addTo(menu, flags, null);
        this.fitPageAction.addTo(menu, flags, null);
        // Separates the three fit actions above from the navigation actions below.
        menu.addSeparator();
        this.nextPageAction.addTo(menu, flags, null);
        this.previousPageAction.addTo(menu, flags, null);
        this.firstPageAction.addTo(menu, flags, null);
        this.lastPageAction.addTo(menu, flags, null);
        this.goToPageFromMenuAction.addTo(menu, flags, null);
        return menu;
    }

    /**
     * Shows an error message dialog.
     */
    public static void showErrorMessageDialog(Component parent) {
        // Static because it needs only the static RESOURCES, so callers can use it without an
        // instance. Message and title are read from the errorMessage and errorTitle keys.
        JOptionPane.showMessageDialog(parent,
                RESOURCES.getString("errorMessage"),
                RESOURCES.getString("errorTitle"),
                JOptionPane.ERROR_MESSAGE);
    }

    public JButton createFirstPageButton() {
        return makeNavigationButton(RESOURCES.getString("firstToolTipText"),
                RESOURCES.getString("first"), "first16.png", this.firstPageAction);
    }

    public JButton createPreviousPageButton() {
        return makeNavigationButton(RESOURCES.getString("backToolTipText"),
                RESOURCES.getString("back"), "previous16.png", this.previousPageAction);
    }

    public JButton createNextPageButton() {
        return makeNavigationButton(RESOURCES.getString("forwardToolTipText"),
                RESOURCES.getString("next"), "next16.png", this.nextPageAction);
    }

    public JButton createLastPageButton() {
        return makeNavigationButton(RESOURCES.getString("lastToolTipText"),
                RESOURCES.getString("last"), "last16.png", this.lastPageAction);
    }

    public JLabel createPagesLabel() {
        return new JLabel(RESOURCES.getString("page") + ":  ");
    }

    /**
     * Shared by the four navigation-button factories. The button takes its behaviour from the
     * action, and only its look is set here.
     */
    private JButton makeNavigationButton(String toolTipText, String alt,
            String filename, MAction action) {
        String realPath = "/beldetia/icons/marvin/pages/" + filename;
        // A leading slash makes the path absolute on the classpath, so the lookup does not depend
        // on this class's package.
        URL url = getPagesActionsClass().getResource(realPath);
        JButton button = new JButton(action);

        if (url != null) {
            button.setIcon(new ImageIcon(url, alt));
            // JButton(Action) takes its text from the action. Clearing it leaves only the icon,
            // and alt becomes the icon's description.
            button.setText("");
        } else {
            // With no icon resource found, the button still shows the alt label from the bundle.
            button.setText(alt);
        }
        button.setToolTipText(toolTipText);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.setRolloverEnabled(true);
        button.setMaximumSize(new Dimension(25, 20));
        return button;
    }

    /**
     * A JTextField with an action fires it when Enter is pressed, so typing a number and pressing
     * Enter runs goToPageAction.
     */
    public JTextField createPageField() {
        JTextField pageField = new JTextField(5);
        pageField.setAction(this.goToPageAction);
        // The field starts with five blank characters rather than empty. setColumns below repeats
        // the width of 5 given to the constructor.
        pageField.setText("     ");
        pageField.setColumns(5);
        pageField.setMaximumSize(new Dimension(50, 25));
        return pageField;
    }

    /**
     * The single callback target passed to every action the constructor builds, with one method
     * per menu or button step.
     */
    public interface Listener {
        public void doFitPageWidth();

        public void doFitPageHeight();

        public void doFitPage();

        public void doNextPage();

        public void doPreviousPage();

        public void doFirstPage();

        public void doLastPage();

        public void doGoToPageFromMenu();

        public void doGoToPage();
    }

    static Class pagesActionsClass;
    /**
     * Resolves the class by its literal name on first use and caches it in pagesActionsClass.
     */
    static Class getPagesActionsClass() {
        return pagesActionsClass == null
               ? (pagesActionsClass = classForName("beldetia.marvin.common.swing.PagesActions"))
               : pagesActionsClass;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so this can
     * be called from a static initializer such as RESOURCES.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
