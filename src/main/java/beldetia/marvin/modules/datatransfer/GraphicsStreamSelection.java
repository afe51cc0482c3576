/*
 * Offers the copied structure as an EMF picture. The clipboard first checks the single EMF flavor,
 * and the picture is rendered only when getTransferData asks the CopyControl for it.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A Transferable offering the structure as an EMF picture. The picture is drawn only when the
 * clipboard asks for it.
 */
public class GraphicsStreamSelection implements Transferable {

  /**
   * Renders the picture on request; it is kept for the lifetime of the selection.
   */
  private CopyControl copyControl;

  public GraphicsStreamSelection(CopyControl copyControl) {
    this.copyControl = copyControl;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {DataFlavorFactory.emfFormatFlavor};
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return DataFlavorFactory.emfFormatFlavor.equals(flavor);
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (!isDataFlavorSupported(flavor)) {
      throw new UnsupportedFlavorException(flavor);
    }
    // Each request renders again. A null stream from the CopyControl becomes an IOException, so
    // the clipboard gets an error instead of null data.
    ByteArrayInputStream in = copyControl.createGraphicsStream("emf");
    if (in == null) {
      throw new IOException("Cannot create the EMF picture");
    }
    return in;
  }
}
