package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads a PDB entry from a structure stream through the format layer's PDB reader. Only a paste
 * that asks for PDB (moleculeFromTransferable with pdbForced) comes here.
 */
public class PDBReader {
    private MolInputStream in;
    private int hydrogenize;

    public void setInput(MolInputStream in) {
        this.in = in;
    }

    /**
     * Does nothing: the format layer's reader makes each bond of the CONECT records single and
     * fixes no bond orders (no residue dictionary); without CONECT records there are no bonds.
     */
    public void setFixBondTypes(boolean b) {
    }

    /**
     * Non-zero adds the missing hydrogens as explicit atoms.
     */
    public void setHydrogenize(int h) {
        hydrogenize = h;
    }

    public Molecule read() throws IOException {
        Molecule mol = MolLoader.createImporter(in, null).readMol((String) null);
        if (mol != null && hydrogenize != 0) {
            mol.addExplicitHydrogens(0);
        }
        return mol;
    }
}
