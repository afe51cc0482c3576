/*
 * Keeps the ordered list of template sets (key, name, path) and coordinates the toolbar handler
 * and the large template panel handler that display them. Sets come from resource entries tmpls0,
 * tmpls1, ..., then from panel parameters tmpls0 through tmpls128, and a "My templates" set is
 * appended if none was given. Loading goes through the sketch panel's loader with index 65792 plus
 * the set index. When loading finishes, templateLoadingFinished passes the molecules to both
 * handlers and turns sets at or after myTemplatesIndex into user abbreviation groups. The shared
 * sketchButtons vector is kept in line with the template buttons that sit inside their containers.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class TemplateHandler {
    /**
     * Font given to template buttons that this handler creates.
     */
    private Font bsfont = new Font("SansSerif", Font.BOLD, 10);
    /* private codes */
    private ArrayList templateSets = new ArrayList();
    /**
     * Index of the user's "My templates" set; -1 only until initTemplateSets, which always gives
     * it a value.
     */
    private int myTemplatesIndex = -1;
    /**
     * One molecule array per user template group; gr must lie from 0 to 127.
     */
    private Molecule[][] usrTemplates = new Molecule[128][];
    private TemplatePanelHandler largeTmplHandler;
    private TemplateToolBarHandler templateToolBarHandler;
    private SketchPanel sketchPanel;
    private Vector sketchButtons;
    /**
     * Becomes true on the first "ttmpls" parameter. startTemplateLoad then reapplies the stored
     * visibilities instead of showing the defaults.
     */
    private boolean manualVisibilitySetting = false;

    public TemplateHandler(SketchPanel sketchPanel, Vector sketchButtons, ResourceBundle properties) {
        this.sketchPanel = sketchPanel;
        this.sketchButtons = sketchButtons;
        // Needs sketchPanel already assigned, because initTemplateSets reads panel parameters.
        initTemplateSets(getDefs(properties, "tmpls"));
        largeTmplHandler = new TemplatePanelHandler(sketchPanel);        
        templateToolBarHandler = new TemplateToolBarHandler(sketchPanel);
        //prepare templateHandler
        templateToolBarHandler.updateOnNextLoad();
        // The "My templates" set is the one the user can edit.
        if (myTemplatesIndex >= 0) {
            templateToolBarHandler.setEditable(myTemplatesIndex, true);
        }
    }
    /**
     * Joins key0, key1, ... with newlines and stops at the first missing index. With tmpls0 and
     * tmpls1 present and tmpls2 missing, the result is "v0\nv1\n" and later entries are never
     * read.
     */
    static String getDefs(ResourceBundle properties, String key) {
        StringBuffer buf = new StringBuffer();
        int i = 0;
        try {
            for (;; i++) {
                buf.append(properties.getString(key + i));
                buf.append('\n');
            }
        } catch (MissingResourceException ex) {
            // first missing index ends the list
        }
        return buf.toString();
    }
    

    /* public codes */
    public int getTemplateSetCount() {
        return templateSets.size();
    }

    public TemplateSet getTemplateSet(int index) {
        return (TemplateSet) templateSets.get(index);
    }

    public ArrayList getTemplateSetNames() {
        ArrayList ret = new ArrayList();
        for (int i = 0; i < templateSets.size(); i++) {
            ret.add(getTemplateSet(i).getName());
        }
        return ret;
    }

    
    public boolean isTemplateWindowVisible(int group) {     
        // True only when the frame is showing and that group is the visible one.
        return isTemplateWindowVisible() && largeTmplHandler.isVisibleGroup(group) ;
    }
    
    public void setTemplateWindowVisible(int group, boolean visible) {
        TemplateSet ts = getTemplateSet(group);
        if (visible) {        
            // An absent or empty panel means the set was never loaded, so loading is started;
            // otherwise the already loaded panel is switched to.
            if (largeTmplHandler.getTemplatePanel(group) == null ||
               largeTmplHandler.getTemplatePanel(group).getComponentCount() == 0)
                sketchPanel.startLoader(ts.getPath() ,null, getLoaderIndex(group), false);
            else {
                sketchPanel.changeTmplPanel(group, false);
            }
        }
        else
            largeTmplHandler.hideTemplateFrame();
    }
    
    public void setTemplateFrameVisible(boolean visible) {
        if (visible) largeTmplHandler.showTemplateFrame();
        else largeTmplHandler.hideTemplateFrame();
    }

    public boolean isTemplateWindowVisible() { 
        return largeTmplHandler != null && largeTmplHandler.isTemplateFrameVisible();        
    }

    public void reloadMyTemplates() {
        if (myTemplatesIndex < 0) {
            return;
        }
        // Rereads the user settings and replaces the set's name and path. updateOnNextLoad makes
        // the coming load refresh the panel.
        sketchPanel.getUserSettings().tryToLoadTemplates();
        setTemplates(myTemplatesIndex, sketchPanel.getUserSettings().getMyTemplatesValue());
        TemplateSet ts = getTemplateSet(myTemplatesIndex);
        String path = ts != null ? ts.getPath() : null;
        if (path != null) {
            largeTmplHandler.updateOnNextLoad();
            sketchPanel.startLoader(path, null, getLoaderIndex(myTemplatesIndex), false);
        }
    }

    public int getTemplateSetIndex(int visualIndex) {
        // Inverse of getLoaderIndex: loader index 65795 maps back to set 3.
        return visualIndex - 65792;
    }

    public int getTemplateSetIndex(long index) {
        // Keeps the low eight bits. The low byte of 65792 is zero, so 65795 gives 3; this inverse
        // only holds for set indices below 256.
        return (int) (index & 255);
    }

    public int getLoaderIndex(int tsindex) {
        return 65792 + tsindex;
    }

    public void setTemplateSetEditable(int gr, boolean editable) {
        templateToolBarHandler.setEditable(gr, editable);
    }

    public boolean isEditableTemplateSet(int gr) {
        return templateToolBarHandler.isEditable(gr);
    }

    /**
     * The button is added to sketchButtons when cont contains it and removed when it does not,
     * which keeps that vector matched to what is shown. Its group is then refreshed, and
     * abbreviations count as affected when the molecule has Sgroups.
     */
    public void templateChanged(TemplateButton tb, Container cont) {

        if (cont.isAncestorOf(tb)) {
            if (!sketchButtons.contains(tb))
                sketchButtons.addElement(tb);
        } else {
            sketchButtons.removeElement(tb);
        }

        Molecule mol = tb.getMol();
        templateChanged(tb.getGroup(), cont, mol != null && mol.getSgroupCount() != 0);                
        updateAbbreviationGroups(tb.getGroup());
    }

    public void templateChanged(int group, Container cont, boolean hasAutoAbbrs) {
        TemplateButton[] buttons = null;
        // A change in the toolbar takes its buttons from the toolbar; otherwise they come from the
        // large panel and the toolbar is brought up to date. In both cases the large panel is
        // updated and listeners are notified.
        if (templateToolBarHandler.templateChanged(cont)) {
            buttons = templateToolBarHandler.getMoleculeSet(group, cont);
        } else { 
            buttons = largeTmplHandler.getMoleculeSet(group, cont);
            templateToolBarHandler.updateTemplateGroup(group, buttons, sketchButtons);
        }
        largeTmplHandler.updateTemplateGroup(group, buttons, sketchButtons);
        templateToolBarHandler.notifyTemplateChanged(myTemplatesIndex, buttons, sketchPanel.changeListeners);
        if (hasAutoAbbrs)
            updateAbbreviationGroups(group, buttons);
    }

    public void addToMyTemplates(Molecule mol) {
        // Sgroups are expanded before the molecule becomes a template.
        mol.expandSgroups();
        TemplateButton newTemplateButton = templateToolBarHandler.createTemplateButton(mol, true, myTemplatesIndex, bsfont);
        templateToolBarHandler.setVisible(myTemplatesIndex, true);
        templateToolBarHandler.addToMyTemplates(newTemplateButton, myTemplatesIndex);
        if (!sketchButtons.contains(newTemplateButton))
            sketchButtons.addElement(newTemplateButton);
        // Always refreshed with abbreviation groups, since the new template may define one.
        templateChanged(myTemplatesIndex, templateToolBarHandler.getTemplateToolBar(), true);
    }

    private void updateAbbreviationGroups(int group) {
        updateAbbreviationGroups(group, 
                largeTmplHandler.getMoleculeSet(group, largeTmplHandler.getTemplatePanel(group)));
    }

    private void updateAbbreviationGroups(int group, TemplateButton[] buttons) {
        Molecule[] mols = new Molecule[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            mols[i] = buttons[i].getMol();            
        }
        // Only groups from myTemplatesIndex on become user abbreviation groups, numbered from that
        // index. With myTemplatesIndex 5, group 7 fills slot 2. The update runs under the molecule
        // panel lock.
        if (group >= myTemplatesIndex) {
            synchronized (sketchPanel.getMolPanelLock()) {
                sketchPanel.setUsrAbbrevGroups(group - myTemplatesIndex, mols);
            }
        }
    }

    
    public JToolBar getTemplateToolBar() {
        return templateToolBarHandler.getTemplateToolBar();
    }

    public void closeWindows() {
        largeTmplHandler.hideTemplateFrame();
    }

    public void templateLoadingFinished(Molecule[] mols, long index, Font bsfont) {
        // The long loader index is reduced to the set index with the low eight bits.
        templateToolBarHandler.templateLoadingFinished(mols, getTemplateSetIndex(index), bsfont, sketchButtons);
        largeTmplHandler.templateLoadingFinished(mols, getTemplateSetIndex(index), bsfont, sketchButtons);
        synchronized (sketchPanel.getMolPanelLock()) {
            if (getTemplateSetIndex(index) >= myTemplatesIndex) {
                sketchPanel.setUsrAbbrevGroups(getTemplateSetIndex(index) - myTemplatesIndex, mols);
            }
        }
    }

    public void setDownWedgeFlag(int wedgeval) {
        templateToolBarHandler.setDownWedgeFlag(wedgeval);
        largeTmplHandler.setDownWedgeFlag(wedgeval);
    }

    public void showTemplateFrame(int index, boolean ev) {
        // Nothing is shown when ev is true.
        if (!ev) {
            largeTmplHandler.showTemplateFrame(index);
        }
    }

    public TemplateButton createTemplateButton(boolean editable, int group) {
        return largeTmplHandler.createTemplateButton(editable, group, bsfont);
    }

    public void setTemplateParameter(String key, String value) {
        String xkey = key;
        // A "ttmpls" key loses its leading 't', so "ttmpls3" replaces the set keyed "tmpls3".
        // "xtmpls" keys stay as they are and make a separate set.
        if (key.startsWith("ttmpls")) {
            xkey = key.substring(1);
        }
        TemplateSet ts = createTemplateSet(xkey, value);
        int index = indexOf(ts.getKey());
        // The "My templates" index is taken from a parameter only while it is still unset.
        if (myTemplatesIndex < 0 &&
                (key.equals(UserSettings.getMyTemplatesKey()) ||
                 key.equals("ttmpls128"))) {
            myTemplatesIndex = index;
        }
        // indexOf returns the list size for an unknown key, so a new set is appended and starts
        // hidden; a known key is replaced in place.
        if (index == templateSets.size()) {
            templateSets.add(ts);
            setGroupVisibleOnToolBar(index, false);
        } else {
            templateSets.set(index, ts);
        }
        
        // A "ttmpls" set is made visible. The first one also hides group 0 and the "My templates"
        // group unless it is one of them, and switches startTemplateLoad to manual visibility.
        if (key.startsWith("ttmpls")) {
            setGroupVisibleOnToolBar(index, true);
            if (!manualVisibilitySetting) {
                manualVisibilitySetting = true;
                if (index != 0)
                    setGroupVisibleOnToolBar(0, false);
                if (index !=  myTemplatesIndex)
                    setGroupVisibleOnToolBar(myTemplatesIndex, false);    
            }

        }
        
        if (key.startsWith("xtmpls")) {
            setGroupVisibleOnToolBar(index, true);
        }
    }


    public void setTemplateParameter(Properties params, String key, PropertyChangeSupport pcs) {
        // Delegates with the value stored under key in params.
        setTemplateParameter(key, params.getProperty(key));
    }

    private void initTemplateSets(String templateDefs) {
        StringTokenizer st = new StringTokenizer(templateDefs, "\n");
        int i = 0;
        while (st.hasMoreTokens()) {

            // Resource definitions receive the keys tmpls0, tmpls1, ... in the order they were
            // read.
            templateSets.add(createTemplateSet("tmpls" + i, st.nextToken()));
            i++;
        }
        // Parameters tmpls0 through tmpls128 are read. A parameter is added only when no set
        // already has its key, so a resource set with the same key stays in place. Parameter 128
        // marks the "My templates" position.
        for (i = 0; i <= 128; i++) {
            String value = sketchPanel.getParameter("tmpls" + i);
            if (value != null) {
                if (i == 128) {
                    myTemplatesIndex = templateSets.size();
                }
                TemplateSet tset = createTemplateSet("tmpls" + i, value);
                if (indexOf(tset.getKey()) == templateSets.size()) {
                    templateSets.add(tset);
                }
            }
        }
        // Makes sure a "My templates" set exists, appended last with the default value.
        if (myTemplatesIndex < 0) {
            TemplateSet ts = createTemplateSet(UserSettings.getMyTemplatesKey(), UserSettings.getDefaultMyTemplatesValue());
            myTemplatesIndex = templateSets.size();
            templateSets.add(ts);
        }
    }

    private TemplateSet createTemplateSet(String key, String param) {
        // The first two tokens of param are the set's display name and path.
        MStringTokenizer mst = new MStringTokenizer(param);
        String name = mst.nextToken();
        String path = mst.nextToken();
        return new TemplateSet(key, name, path);
    }

    /**
     * Returns the list size when no set has the key, which callers use to mean "append".
     */
    private int indexOf(String key) {
        int i;
        for (i = 0; i < templateSets.size(); i++) {
            if (((TemplateSet) templateSets.get(i)).getKey().equals(key)) {
                return i;
            }
        }
        return i;
    }

    public void setTemplates(int index, String strRM) {
        setTemplates(index, strRM, sketchPanel.changeListeners);
    }
    
    void setTemplates(int index, String strRM, PropertyChangeSupport pcs) {
        // The first character of strRM is the separator, so an empty string throws. For "|A|b.mrv"
        // the name is "A" and the path is "b.mrv". Without a second separator the whole string,
        // including the leading separator, becomes the path with the name "noname".
        char sep = strRM.charAt(0);
        String s = String.valueOf(sep);
        TemplateSet oldTemplateSet = getTemplateSet(index);
        String oldVal = (oldTemplateSet == null)
                ? null
                : s + oldTemplateSet.getName() +
                  s + oldTemplateSet.getPath();
        int firstSep = strRM.indexOf(sep, 1);
        String name;
        String path;
        if (firstSep >= 0) {
            // A missing closing separator makes the path run to the end of the string.
            int secondSep = strRM.indexOf(sep, firstSep + 1);
            if (secondSep < 0) {
                secondSep = strRM.length();
            }
            name = strRM.substring(1, firstSep);
            path = strRM.substring(firstSep + 1, secondSep);
            templateSets.set(index, new TemplateSet("tmpls" + index, name, path));
        } else {
            templateSets.set(index, new TemplateSet("tmpls" + index, "noname", strRM));
        }
       
        // Old and new values use the same separator-joined form, so listeners can compare them.
        String newVal = s + getTemplateSet(index).getName() +
                s + getTemplateSet(index).getPath();
        if(pcs != null) {
            pcs.firePropertyChange("tmpls" + index, oldVal, newVal);
        }
        // store user template sets in the user settings
        if (index >= 128
                && index <= 255) {
            sketchPanel.getUserSettings().put("tmpls" + index, newVal);
                     
  
        }
    }        
    /**
     * Adds one check item per set, ticked when that set is visible on the toolbar; toggling it
     * shows or hides the set.
     */
    void makeTemplatePopup(JPopupMenu popup) {
        int tsCount = getTemplateSetCount();
        for (int i = 0; i < tsCount; i++) {
            TemplateSet ts = getTemplateSet(i);
            if (ts != null) {

                String tsname = ts.getName();
                JCheckBoxMenuItem jcbmi = new JCheckBoxMenuItem(tsname);
                jcbmi.setSelected(templateToolBarHandler.isVisible(i));
                final int finalGroup = i;
                jcbmi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        setGroupVisibleOnToolBar(finalGroup, ((JCheckBoxMenuItem) evt.getSource()).isSelected());
                    }
                });
                popup.add(jcbmi);
            }
        }
        popup.addSeparator();
    }

    void setGroupVisibleOnToolBar(int index, boolean visible) {

        // A negative index, such as an unset "My templates" index, is ignored.
        if (index < 0) {
            return;
        }
        TemplateSet ts = getTemplateSet(index);
        if (templateToolBarHandler.isLoaded(index)) {
            templateToolBarHandler.setVisible(index, visible);
        } else {
            templateToolBarHandler.setVisible(index, visible);
            String path = ts.getPath();
            // The file type is the text after the last '.'. A path ending in ".t", or whose
            // remainder holds a newline past its first character, is loaded as "csmol".
            String type = path.substring(path.lastIndexOf(".") + 1, path.length());
            if (type.equals("t") || type.lastIndexOf("\n") > 0) {
                type = "csmol";
            }
            sketchPanel.startLoader(path, type, getLoaderIndex(index), false);
        }
    }    
    
    void startTemplateLoad() {
        // if any visibility settings have been set manually
        if (manualVisibilitySetting) {
            for(int i = 0; i < getTemplateSetCount(); i++) {
                Boolean visibleB = templateToolBarHandler.templateVisible.get(i);
                if(visibleB != null)
                    setGroupVisibleOnToolBar(i, visibleB);
            }
        } else {
            // By default only group 0 and the "My templates" group are shown.
            if (getTemplateSetCount() > 0) {
                setGroupVisibleOnToolBar(0, true);
                setGroupVisibleOnToolBar(myTemplatesIndex, true);
            }
        }
    }    
    
    void setUsrTemplates(int gr, Molecule[] mols) {
        usrTemplates[gr] = mols;
    }

    Molecule[] initUsrTemplates() {
        Vector v = new Vector();
        // Flattens the groups from the highest slot down, keeping molecule order within a group
        // and skipping empty slots.
        for (int i = usrTemplates.length - 1; i >= 0; i--) {
            Molecule[] mols = usrTemplates[i];
            if (mols != null) {
                for (int j = 0; j < mols.length; j++) {
                    v.addElement(mols[j]);
                }
            }
        }
        Molecule[] mols = new Molecule[v.size()];
        v.copyInto(mols);
        return mols;
    }
    
    
    
    
}
