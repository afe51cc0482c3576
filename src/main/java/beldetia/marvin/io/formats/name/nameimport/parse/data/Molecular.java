/*
 * Builds a two-unit molecule from a wrapped structure. The wrapped molecule is copied, the
 * original is fused into the copy, and the two first atoms are joined by one bond. Printing goes
 * to the wrapped structure, and the SMILES come from the built molecule.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents the molecular form of a structure: two bonded copies of it
 */
public class Molecular extends Structure {
    Structure atom;

    public Molecular(Structure atom) {
        this.atom = atom;
    }

    public boolean checkSyntax(ArrayList paths) {
        return true;
    }

    public Structure cloneStructure() {

        Structure s = new Molecular(atom.cloneStructure());
        cloneProperties(s);
        return s;
    }

    protected Molecule getMol() throws IOException {
        Molecule first = atom.getMolecule();
        // The bond order follows atom 0's implicit hydrogen count: 2 gives a double bond, 3 gives
        // a triple bond, and any other count, such as 1 or 4, gives a single bond.
        int valence = 1;
        if (first.getAtom(0).getImplicitHcount() == 2) {
            valence = 2;
        } else if (first.getAtom(0).getImplicitHcount() == 3) {
            valence = 3;
        }
        Molecule m1 = first.cloneMolecule();
        m1.fuse(first);
        m1.add(new MolBond(m1.getAtom(0), first.getAtom(0), valence));
        return m1;
    }

    protected Structure getStructure(int index) {
        return this;
    }

    protected String printValue() {
        return atom.printValue();
    }

    protected String toSmiles() {

        return getMolecule().toFormat("smiles");
    }

}
