package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

/**
 * Makes a component a drop target whose drops a module, loaded by name, handles. The module gets
 * callback("init", this) once, then ("dragOver", DropTargetDragEvent) while something is dragged
 * over the component, and ("drop", DropTargetDropEvent) when it is dropped. Without a display
 * there is nothing to drop, and nothing is set up.
 */
public class DnD implements DropTargetListener {
    private final Component component;
    private final MolPanel molPanel;
    private final int debug;
    private CallbackIface module;

    /**
     * @param moduleName the module, e.g. "sketch.swing.TemplateButtonDnD"
     * @param comp the drop target
     * @param molPanel the panel the component belongs to
     * @param owner shows the hourglass while the module loads
     * @param actions the accepted drop actions (DnDConstants)
     * @param arg not used
     * @param debug the debug level
     */
    public DnD(String moduleName, Component comp, MolPanel molPanel, HourglassHandler owner,
               int actions, Object arg, int debug) {
        this.component = comp;
        this.molPanel = molPanel;
        this.debug = debug;
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        module = (CallbackIface) MarvinModule.load(moduleName, owner);
        if (module != null) {
            module.callback("init", this);
            new DropTarget(comp, actions, this, true);
        }
    }

    public int getDebug() {
        return debug;
    }

    public Component getComponent() {
        return component;
    }

    public MolPanel getMolPanel() {
        return molPanel;
    }

    public void dragEnter(DropTargetDragEvent e) {
        module.callback("dragOver", e);
    }

    public void dragOver(DropTargetDragEvent e) {
        module.callback("dragOver", e);
    }

    public void dropActionChanged(DropTargetDragEvent e) {
    }

    public void dragExit(DropTargetEvent e) {
    }

    public void drop(DropTargetDropEvent e) {
        module.callback("drop", e);
    }
}
