/*
 * Handles drag-and-drop onto a template button by dispatching on the string key passed to
 * callback. The "init" key must arrive first, because it stores the DnD helper that the later
 * steps use to reach the button and the sketch panel. On a drop, the transferred molecule is added
 * to the button's templates and saved, and an unreadable drop is rejected with a dialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

import javax.swing.JOptionPane;

public class TemplateButtonDnD implements CallbackIface {

  private DnD theDnD;

  public Object callback(String key, Object value){
    if(key.equals("init")){
      theDnD = (DnD) value;
    }else if(key.equals("dragOver")){
      DropTargetDragEvent e = (DropTargetDragEvent) value;
      // Every drag is accepted as copy or move without looking at its data, which is only checked
      // once it is dropped.
      e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }else if(key.equals("drop")){
      DropTargetDropEvent e = (DropTargetDropEvent) value;
      DropTargetContext dtc = e.getDropTargetContext();
      // The drop is accepted before its data is read, so success or failure is reported afterwards
      // through dropComplete.
      e.acceptDrop(e.getSourceActions());

      Molecule mol = MolSelection.moleculeFromTransferable(e.getTransferable(), theDnD.getDebug(), null);
      if(mol != null){
        mol.valenceCheck();
        if(mol.getDim() < 2){ // a SMILES text has no coordinates
          mol.clean(2, null);
        }
        getDropTargetButton().addToMyTemplates(mol);
        try{
          getSketchPanel().saveMyTemplates();
        }catch(IOException ex){
          // A save failure is only shown to the user, and the drop still completes as successful
          // because the template was already added.
          getSketchPanel().getErrorDisplay().error("Cannot save My Templates", ex);
        }
        dtc.dropComplete(true);
      }else{
        JOptionPane.showMessageDialog(getSketchPanel(),
                                      "Cannot import molecule from this object.",
                                      "Cannot drop",
                                      JOptionPane.ERROR_MESSAGE);
        dtc.dropComplete(false);
      }
    
    }
    // Every key, including an unknown one, returns null.
    return null;
  }

  private TemplateButton getDropTargetButton() {
    return (TemplateButton)theDnD.getComponent();
  }

  private SketchPanel getSketchPanel() {
    return (SketchPanel)theDnD.getMolPanel();
  }

  
}
