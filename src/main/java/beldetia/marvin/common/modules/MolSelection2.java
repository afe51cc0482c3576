package beldetia.marvin.common.modules;

import beldetia.marvin.util.MarvinModule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * Paste and drop fallback of the structure clipboard module: a transferable
 * holding files (copied or dragged from a file manager) gives the content of
 * its first file.
 */
public class MolSelection2 extends MarvinModule {

    /**
     * @param arg the Transferable
     * @return an InputStream of the first file, or null if there is none
     */
    public Object modfunc(Object arg) {
        Transferable t = (Transferable) arg;
        try {
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
                if (!files.isEmpty()) {
                    return new FileInputStream((File) files.get(0));
                }
            }
        } catch (Exception e) {
            System.err.println("Cannot read the dropped file: " + e.getMessage());
        }
        return null;
    }
}
