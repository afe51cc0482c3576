/*
 * Each test gets a fresh LoadSave wired to a SketchPanel and set to run commands on the calling
 * thread. Files are built from SMILES cleaned to 2D and tagged with an input format. Results are
 * checked by reading back every record's formula. Dialog answers are queued before the call that
 * opens the dialogs, since that call does not return until they are answered.
 */
package beldetia.marvin.common.swing.modules;

import static beldetia.marvin.common.swing.modules.DialogAnswers.approve;
import static beldetia.marvin.common.swing.modules.DialogAnswers.choose;
import static beldetia.marvin.common.swing.modules.DialogAnswers.find;
import static beldetia.marvin.common.swing.modules.DialogAnswers.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saves through the load/save module as File > Save and Save As do, the dialogs answered by
 * {@link DialogAnswers}.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LoadSaveTest {
    @TempDir
    File dir;
    private LoadSave ls;

    @BeforeEach
    void createModule() {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the save dialogs need a display");
        ls = new LoadSave();
        ls.callback("setMolPanel", new SketchPanel(new UserSettings()));
        // False makes setCommand run on the caller's thread, so the asserts see the finished file.
        ls.callback("setInNewThread", Boolean.FALSE);
    }

    private static Molecule mol(String smiles, String inputFormat) throws IOException {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(2, null);
        m.setInputFormat(inputFormat);
        return m;
    }

    private void save(File f, String cmd, Molecule m) {
        ls.callback("setFile", f);
        ls.callback("setCommand", new Object[] {f, null, cmd, m});
    }

    private static List<String> formulas(File f) throws IOException {
        List<String> l = new ArrayList<>();
        MolImporter mi = new MolImporter(f.getPath());
        // Reads records until read() returns null, giving one formula per record in file order.
        for (Molecule m; (m = mi.read()) != null;) {
            l.add(m.getFormula());
        }
        mi.close();
        return l;
    }

    @Test
    void overwriteOneRecordThenAppend() throws Exception {
        File sdf = new File(dir, "three.sdf");
        StringBuilder text = new StringBuilder();
        for (String s : new String[] {"CCO", "c1ccccc1O", "CC(=O)N"}) {
            text.append(mol(s, "sdf").toFormat("sdf"));
        }
        // Writes CRLF line ends, so the append check below can tell whether the file's own endings
        // are kept.
        Files.write(sdf.toPath(), text.toString().replace("\n", "\r\n").getBytes());

        // record 2 of 3 is replaced in place, the others keep their bytes
        new DialogAnswers(choose(1), type("2"));
        // The two dialogs are answered in order: the second radio choice, then the text 2.
        save(sdf, "save", mol("N#N", "sdf"));
        assertEquals(List.of("C2H6O", "N2", "C2H5NO"), formulas(sdf));

        // an appended record takes the file's own line ends
        new DialogAnswers(choose(3));
        // choose(3), the fourth radio choice, must append the record at the end.
        save(sdf, "save", mol("C", "sdf"));
        assertEquals(List.of("C2H6O", "N2", "C2H5NO", "CH4"), formulas(sdf));
        String written = new String(Files.readAllBytes(sdf.toPath()));
        // Equal piece counts mean every \n is part of a \r\n. For example, "a\r\nb\r\n" splits
        // into 3 pieces either way.
        assertEquals(written.split("\n", -1).length, written.split("\r\n", -1).length);
    }

    @Test
    void appendInsideTheRootOfAnMrvFile() throws Exception {
        File mrv = new File(dir, "a.mrv");
        // The first save makes the file and opens no dialog, as none is queued.
        save(mrv, "save", mol("CCO", "mrv"));
        // a one-record file offers Replace, Save to another file and Append
        new DialogAnswers(choose(2));
        save(mrv, "save", mol("CCN", "mrv"));
        assertEquals(List.of("C2H6O", "C2H7N"), formulas(mrv));
        String xml = new String(Files.readAllBytes(mrv.toPath())).trim();
        // A single closing </cml>, at the very end, means the new molecule went inside the
        // existing root.
        assertTrue(xml.endsWith("</cml>") && xml.indexOf("</cml>") == xml.lastIndexOf("</cml>"), xml);
    }

    @Test
    void openKeepsTheRecordsReadBeforeAReadError() throws Exception {
        // a gzip SMILES file cut short after its first records (stored blocks, so the cut lands
        // in the data, past what format detection reads)
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // The anonymous subclass sets the protected deflater to store without compression. The
        // gzip keeps the text's size, 8 + 200000 bytes, and the cut at 150000 lands in the data.
        try (GZIPOutputStream out = new GZIPOutputStream(gz) {{ def.setLevel(Deflater.NO_COMPRESSION); }}) {
            out.write(("CCO\nCCN\n" + "C\n".repeat(100000)).getBytes());
        }
        File cut = new File(dir, "cut.smi.gz");
        Files.write(cut.toPath(), Arrays.copyOf(gz.toByteArray(), 150000));

        // the read error is shown, then the record is chosen among those read
        new DialogAnswers(c -> find(c, JOptionPane.class).setValue(JOptionPane.OK_OPTION), type("2"));
        // The open runs on another thread here, so its dialogs and the loop below do not block
        // each other. The loop waits up to 200 x 50 ms = 10 s for a molecule.
        ls.callback("setInNewThread", Boolean.TRUE);
        ls.callback("setCommand", new Object[] {cut, null, "open", null});
        for (int i = 0; i < 200 && ls.callback("getMol", null) == null; i++) {
            Thread.sleep(50);
        }
        // Record 2 is CCN, C2H7N, one of the records read before the cut.
        assertEquals("C2H7N", ((Molecule) ls.callback("getMol", null)).getFormula());
    }

    @Test
    void openChooserPreselectsAllStructureFilesListedOnce() {
        JFileChooser fc = ls.makeChooser(false, 1);
        // The all-formats filter must be the selected one and appear only once among the choices.
        assertEquals("All structure files", fc.getFileFilter().getDescription());
        assertEquals(1, Arrays.stream(fc.getChoosableFileFilters())
            .filter(ff -> ff.getDescription().equals("All structure files")).count());
    }

    @Test
    void saveAsProposals() throws Exception {
        // A first save to x.mol gives the module a current file for the chooser.
        save(new File(dir, "x.mol"), "save", mol("CC", "mol"));
        JFileChooser fc = ls.makeChooser(true, 1);
        // only formats that can be written are offered
        assertFalse(Arrays.stream(fc.getChoosableFileFilters())
            .anyMatch(ff -> ((MolFileFilter) ff).getFormat().equals("pdb")));
        // another filter takes its extension, whatever the case of the old one
        fc.setSelectedFile(new File(dir, "X.MOL"));
        for (FileFilter ff : fc.getChoosableFileFilters()) {
            if (((MolFileFilter) ff).getFormat().equals("sdf")) {
                fc.setFileFilter(ff);
            }
        }
        // X.MOL under the sdf filter becomes X.sdf: the old extension goes whatever its case, and
        // the filter's own is added.
        assertEquals("X.sdf", fc.getSelectedFile().getName());

        // a reaction saved from a molfile is proposed as an rxnfile, also when there is no file
        new DialogAnswers(approve(new File(dir, "y")));
        // With no current file, the chooser is given y without an extension, and the reaction is
        // written as y.rxn.
        save(null, "saveAs", mol("CC=O.O>>CC(O)O", null));
        assertTrue(new String(Files.readAllBytes(new File(dir, "y.rxn").toPath())).startsWith("$RXN"));
        // A fresh module, so the second case starts again from a plain save to x.mol.
        createModule();
        save(new File(dir, "x.mol"), "save", mol("CC", "mol"));
        new DialogAnswers(approve(null));
        save(new File(dir, "x.mol"), "saveAs", mol("CC=O.O>>CC(O)O", null));
        // approve(null) keeps the proposed name, x.mol turned into x.rxn.
        assertTrue(new String(Files.readAllBytes(new File(dir, "x.rxn").toPath())).startsWith("$RXN"));
    }
}
