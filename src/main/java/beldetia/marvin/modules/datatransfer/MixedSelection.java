package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * A class which implements a MixedSelection of the Transferable interface to be
 * used in transferring data using data transfer mechanism.
 */
public class MixedSelection implements Transferable {

  /**
   * Insertion order decides which transferable answers a flavor that several of them support.
   */
  private Vector transferables = new Vector();

  /**
   * Duplicates are judged by equals; an object already present is not added again.
   */
  public void addTransferable(Transferable t) {
    if (!transferables.contains(t)) {
      transferables.add(t);
    }
  }

  public void removeTransferable(Transferable t) {
    transferables.remove(t);
  }

  public void clearTransferables() {
    transferables.clear();
  }

  /**
   * Returns an array of flavors in which this Transferable can provide the data.
   *
   * @return an array of DataFlavor objects
   */
  public DataFlavor[] getTransferDataFlavors() {
    // Flavors are concatenated without removing duplicates, so a flavor shared by two
    // transferables appears twice.
    Vector flavors = new Vector();
    for (int i=0; i<transferables.size(); i++) {
      DataFlavor[] lflavors = ((Transferable)transferables.get(i)).getTransferDataFlavors();
      for (int j=0; j<lflavors.length; j++) {
        flavors.add(lflavors[j]);
      }
    }
    return (DataFlavor[])flavors.toArray(new DataFlavor[flavors.size()]);
  }

  /**
   * Returns <code>true</code> if the data corresponding to the specified <code>flavor</code>
   * is supported. <code>false</code> otherwise.
   *
   * @param <code>flavor</code> the {@link java.awt.datatransfer.DataFlavor DataFlavor}.
   * @return <code>true</code> if the <code>flavor</code> is supported, <code>false</code> otherwise
   */
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    for (int i=0; i<transferables.size(); i++) {
      if (((Transferable)transferables.get(i)).isDataFlavorSupported(flavor)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns an object which represents the data to be transferred.
   * The class of this object is represented by the
   * {@link java.awt.datatransfer.DataFlavor DataFlavor} of the selected flavor.
   * If no contained transferable supports the requested flavor, null is returned.
   *
   * @param <code>flavor</code> the {@link java.awt.datatransfer.DataFlavor DataFlavor}
   *  of the data to be returned
   * @return the object representing the data to be transferred
   * @exception IOException              if the data is no longer available in the requested
   *   flavor.
   * @exception UnsupportedFlavorException   if the requested flavor is not
   *   supported.
   * @see java.awt.datatransfer.DataFlavor
   */
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    for (int i=0; i<transferables.size(); i++) {
      Transferable t = (Transferable)transferables.get(i);
      if (t.isDataFlavorSupported(flavor)) {
        return t.getTransferData(flavor);
      }
    }
    return null;
  }
}
