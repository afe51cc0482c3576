/*
 * Checks the clipboard paths of the sketch panel: converting a molfile to and from the
 * length-prefixed MDLCT byte form, copying a molecule and pasting it back, rebuilding a molecule
 * from a transferable that offers only the molfile flavor, copying as SMILES, and writing an EMF
 * picture. The nested panel returns its own Clipboard, so the copy-and-paste round trip can run
 * through the panel without a display. The two tests that need a screen are skipped in headless
 * runs.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class DataTransferTest {

    /** A panel with a clipboard of its own, as where there is no system clipboard. */
    static class Panel extends SketchPanel {
        final Clipboard clipboard = new Clipboard("test");

        Panel() {
            super(new UserSettings());
        }

        /**
         * Returns this instance's clipboard; the copy and paste callbacks below are handed this
         * panel.
         */
        public Clipboard getMClipboard() {
            return clipboard;
        }
    }

    @Test
    void mdlctConversionBothWays() throws Exception {
        // a CR LF pair ends one line; two LFs end two lines; the last line needs no line end
        String molfile = "ab\r\nc\n\nxyz";
        // Each line becomes a length byte followed by its characters, with no terminator: "ab"
        // gives 2,'a','b', "c" gives 1,'c', the empty line between the two LFs gives 0, and "xyz"
        // gives 3,'x','y','z'.
        byte[] mdlct = {2, 'a', 'b', 1, 'c', 0, 3, 'x', 'y', 'z'};
        assertArrayEquals(mdlct, MolSelection.convertMolfileToMDLCT(molfile));
        // The two converters must produce identical bytes from the same molfile.
        assertArrayEquals(mdlct, CopyControl.convertMolfileToMDLCT(molfile));
        // Converting back ends every line with a single LF, the last line included, so the CR of
        // the first line end is not restored and the text differs from the input.
        assertEquals("ab\nc\n\nxyz\n", new String(
            MolSelection.convertMDLCTtoMolfile(new ByteArrayInputStream(mdlct)), StandardCharsets.UTF_8));
    }

    @Test
    void copyThenPaste() throws Exception {
        Panel panel = new Panel();
        Molecule mol = MolImporter.importMol("c1ccccc1C(=O)O");
        mol.clean(2, null);
        MolSelection ms = new MolSelection();
        // The copy arguments are the molecule, a 0, the panel, a painter built on the panel's
        // shared painter state, and a null; paste gets the same 0 and the panel, and so reads the
        // clipboard that copy wrote to.
        ms.callback("copy", new Object[] {mol, 0, panel, new MolPainter(panel.painterCommon), null});
        Molecule pasted = (Molecule) ms.callback("paste", new Object[] {0, panel});
        // Benzoic acid, C7H6O2, must come back unchanged.
        assertEquals("C7H6O2", pasted.getFormula());

        // copied as structure, the molfile comes back from its MDLCT flavor alone
        StructureSelection copied = new StructureSelection(new CopyControl(mol, panel, null));
        // Exposes only the molfile flavor, so moleculeFromTransferable has to build the molecule
        // from that flavor alone; a request for any other flavor throws, as the Transferable
        // contract requires.
        Transferable molfileOnly = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavorFactory.molFormatFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return DataFlavorFactory.molFormatFlavor.equals(f);
            }

            public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException {
                if (!isDataFlavorSupported(f)) {
                    throw new UnsupportedFlavorException(f);
                }
                return copied.getTransferData(f);
            }
        };
        assertEquals("C7H6O2", MolSelection.moleculeFromTransferable(molfileOnly, 0, null).getFormula());
    }

    @Test
    void copyAsSmilesOfAMolfile() throws Exception {
        // copyAsSmiles goes through the static clipboard, not the panel's own, and that needs a
        // display.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "copies to the system clipboard");
        Molecule mol = MolImporter.importMol("CO", "smiles");
        // Methanol is passed through molfile text, so the molecule being copied comes from a
        // molfile and must still come out as the SMILES "CO".
        mol = MolImporter.importMol(mol.toFormat("mol"));
        new CopyControl(mol, new Panel(), null).copyAsSmiles();
        assertEquals("CO", CopyControl.getMClipboard().getData(DataFlavor.stringFlavor).toString().trim());
    }

    @Test
    void copyAsEmfPicture() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the EMF writer asks for the screen size");
        Panel panel = new Panel();
        Molecule mol = MolImporter.importMol("c1ccccc1C(=O)O");
        mol.clean(2, null);
        CopyControl cc = new CopyControl(mol, panel, new MolPainter(panel.painterCommon));
        InputStream emf = (InputStream) new GraphicsStreamSelection(cc)
            .getTransferData(DataFlavorFactory.emfFormatFlavor);
        // Bytes 40 to 43 hold the signature field of an enhanced metafile header, which reads "
        // EMF".
        assertEquals(" EMF", new String(emf.readAllBytes(), 40, 4, StandardCharsets.US_ASCII));
    }
}
