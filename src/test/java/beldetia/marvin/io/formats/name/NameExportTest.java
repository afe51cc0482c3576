/*
 * Checks the name export's option parsing and its licence refusal. The options are static fields
 * of Options set by open, so the @AfterEach reset is needed to keep one test's flags out of the
 * next.
 */
package beldetia.marvin.io.formats.name;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.NameLicenser;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.name.nameexport.Options;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NameExportTest {

    @AfterEach
    void reset() {
        Options.resetToDefault();
    }

    @Test
    void readsItsOptions() throws Exception {
        NameExport export = new NameExport();
        export.open("name:t,u");
        assertTrue(Options.traditionalFullNames);
        assertTrue(Options.unicode);
        // A later open overwrites the flags set by the earlier one: i and a turn both off again.
        export.open("name:i,a");
        assertFalse(Options.traditionalFullNames);
        assertFalse(Options.unicode);
        // "timeout=" reads the number up to the next comma
        assertEquals(10, export.parseOption("timeout=30,u", 0));
        // A timeout that is not a number fails the whole open.
        assertThrows(MolExportException.class, () -> export.open("name:timeout=x"));
    }

    @Test
    void refusesWithoutLicence() throws Exception {
        Molecule mol = MolImporter.importMol("CCO", "smiles");
        NameExport export = new NameExport();
        // Under this licence environment the export is not licensed, so converting a real molecule
        // throws.
        export.setLicenseEnvironment("SingleModeLicenseEnvironment");
        assertFalse(export.isLicensed());
        assertThrows(MolExportException.class, () -> export.convert(mol));
        // An empty molecule still converts, giving only a newline.
        assertEquals("\n", export.convert(new Molecule()));
        // The same environment makes the licenser's own getName refuse.
        assertThrows(MolExportException.class, () -> NameLicenser.getName(mol, "name", "SingleModeLicenseEnvironment"));
    }
}
