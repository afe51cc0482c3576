/*
 * Calls the naming thread's static generateName with a molecule, a time limit and a flag, and
 * checks a returned name, the "NO NAME: " text plus SMILES when the flag is false, and the errors
 * it throws. Options is static, so it is reset after each test.
 */
package beldetia.marvin.io.formats.name.nameexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The naming thread, behind the licence check of IUPACNamer. */
class IUPACNamerThreadTest {

    @AfterEach
    void reset() {
        Options.resetToDefault();
    }

    @Test
    void namesAMolecule() throws Exception {
        assertEquals("propan-2-ol", IUPACNamerThread.generateName(MolImporter.importMol("CC(C)O", "smiles"), 10, true));
    }

    @Test
    void aMoleculeWithoutNameGivesNoNameOrFails() throws Exception {
        Molecule mol = MolImporter.importMol("CC(C)C", "smiles");
        // With the flag false a failed naming gives "NO NAME: " and the molecule's SMILES instead
        // of an error.
        assertEquals("NO NAME: " + mol.toFormat("smiles"), IUPACNamerThread.generateName(mol, 10, false));
        // With a limit of 0 and the flag true, the call throws IUPACNamer.Error.
        assertThrows(IUPACNamer.Error.class, () -> IUPACNamerThread.generateName(mol, 0, true));
    }

    @Test
    void namingPastTheTimeLimitFails() throws Exception {
        Molecule mol = MolImporter.importMol("CCO", "smiles");
        // Switches the static options to traditional names; the @AfterEach reset undoes it.
        Options.traditional();
        // the naming thread waits for the dictionary lock held here until the limit is over
        synchronized (NamingCentral.class) {
            assertThrows(IUPACNamer.TimeoutError.class, () -> IUPACNamerThread.generateName(mol, 1, true));
        }
    }
}
