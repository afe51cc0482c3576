package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads the "name" format: one chemical name a line, or several joined by ';'. The names go
 * through {@link IUPACNameReader#importName(String)}, so the import needs the licence of the
 * IUPAC Naming Plugin; without it a record is text in no known structure format.
 */
public class NameImport extends MolImportModule {

    protected Molecule read(String record, Molecule mol) throws IOException {
        try {
            mol.fuse(IUPACNameReader.importName(record));
        } catch (LicenseException e) {
            throw new MolFormatException("Not in a known structure format: " + record, e);
        }
        return mol;
    }
}
