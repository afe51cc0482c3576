package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.util.CopyOptConstants;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An implementation of the Transferable class.
 * This holds structure in MRV, MOL, RXN or SMILES format.
 */
public class StructureSelection implements Transferable, CopyOptConstants {

  /**
   * Shared by all instances; lookups use equals against these factory flavors.
   */
  private static Vector flavors = new Vector();

  static {
    flavors.add(DataFlavorFactory.mrvFormatFlavor);
    flavors.add(DataFlavorFactory.molFormatFlavor);
    flavors.add(DataFlavorFactory.rxnFormatFlavor);
    flavors.add(DataFlavorFactory.smilesFormatFlavor);
  }

  private CopyControl copycontrol = null;
  private int debug = 0;

  public StructureSelection(CopyControl copycontrol) {
    this.copycontrol = copycontrol;
  }

  /**
   * Returns an object which represents the data to be transferred.
   * The class of this object is represented by the
   * {@link java.awt.datatransfer.DataFlavor DataFlavor} of the selected flavor.
   * If the requested flavor is not supported, UnsupportedFlavorException is thrown.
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
    if (debug>0) {
      System.err.println("Clipboard request:"+flavor);
    }
    byte[] bytes = null;
    // Conversion happens here, on request, so the clipboard gets the molecule held at request
    // time.
    int index = flavors.indexOf(flavor);
    if (index>-1) {
      String fmt = ((FormatDataFlavor)flavors.get(index)).getFormat();
      if (fmt == null || copycontrol == null) {
        return null;
      }
      String molStr = copycontrol.getMolStr(fmt);
      // A failed conversion gives null rather than an exception.
      if (molStr == null) {
        return null;
      }
      // Molfiles and rxnfiles go out as length-prefixed MDLCT records; other formats go out as
      // bytes in the platform default charset.
      if (fmt.equals("mol") || fmt.equals("rxn")) {
        bytes = CopyControl.convertMolfileToMDLCT(molStr);
      } else {
        bytes = molStr.getBytes();
      }
    } else {
      if (debug>0) {
        System.err.println("Unsupported flavor");
      }
      throw new UnsupportedFlavorException(flavor);
    }

    if (bytes != null) {
      return new ByteArrayInputStream(bytes);
    }
    return null;
  }

  /**
   * Returns an array of flavors in which this Transferable can provide the data.
   *
   * @return an array of DataFlavor objects
   */
  public DataFlavor[] getTransferDataFlavors() {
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
    return flavors.contains(flavor);
  }
}
