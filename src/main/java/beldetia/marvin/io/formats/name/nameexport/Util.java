package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Molecule helpers of the name converters.
 */
public class Util {

    /**
     * Reads a (CX)SMILES string into a new molecule. Text that is not SMILES throws
     * IllegalArgumentException.
     */
    public static Molecule moleculeFromSmiles(String cxsmiles) {
        Molecule mol = new Molecule();
        try {
            beldetia.marvin.io.formats.name.nameimport.Util.readMol(cxsmiles, mol);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a SMILES: " + cxsmiles, e);
        }
        return mol;
    }

    /**
     * True when both molecules have the same structure, that is the same unique SMILES.
     */
    public static boolean equal(Molecule m1, Molecule m2) {
        return uniqueSmiles(m1).equals(uniqueSmiles(m2));
    }

    static String uniqueSmiles(Molecule mol) {
        return mol.toFormat("smiles:u");
    }
}
