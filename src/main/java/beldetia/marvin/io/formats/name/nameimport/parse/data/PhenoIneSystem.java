package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * holds information about phenoine 1st hetero atom at position 5 2nd hetero atom at
 * postion 10
 */
public class PhenoIneSystem extends Structure {

    /**
     * first hetero atom
     */
    private HeteroAtom atom1 = null;
    /**
     * second hetero atom
     */
    private HeteroAtom atom2 = null;
    /**
     * base molecule
     */
    private static String BASICSMILES = "C1c2ccccc2Cc3ccccc13 |$10;1001;1;2;3;4;401;5;501;6;7;8;9;901$|";
    /**
     * Every instance builds its own base structure, so the substituents added in the constructors
     * are not shared.
     */
    private SimpleStructure mainStruc = new SimpleStructure(BASICSMILES, "phenoine");

    /**
     * constructor
     *
     * @param hetero1 the first hetero atom, we copy that
     * @param hetero2 the second hetero atom, we copy that
     */
    public PhenoIneSystem(HeteroAtom hetero1, HeteroAtom hetero2) {
        //set atom locatn
        atom1 = (HeteroAtom) hetero1.cloneStructure();
        // The locants 5 and 10 are set on the clones, not on the arguments.
        atom1.setLocantInParent(5);
        atom2 = (HeteroAtom) hetero2.cloneStructure();
        atom2.setLocantInParent(10);
        mainStruc.addSubstituent(atom1);
        mainStruc.addSubstituent(atom2);
        // The atom map comes from the base SMILES labels, not from the hetero atoms.
        setAtomMap(BASICSMILES);
    }

    /**
     * onstructor we copy the hetero atom, we add to position 5 and 10
     *
     * @param hetero the hetero atom
     */
    public PhenoIneSystem(HeteroAtom hetero) {
        //set atom locatn
        atom1 = (HeteroAtom) hetero.cloneStructure();
        // Both positions come from the same hetero atom, through two separate clones.
        atom1.setLocantInParent(5);
        atom2 = (HeteroAtom) hetero.cloneStructure();
        atom2.setLocantInParent(10);
        mainStruc.addSubstituent(atom1);
        mainStruc.addSubstituent(atom2);
        setAtomMap(BASICSMILES);
    }

    protected String printValue() {

        return atom1.getValue() + " " + atom2.getValue();
    }

    public boolean checkSyntax(ArrayList paths) {
        return true;
    }

    public Structure cloneStructure() {
        // The stored atoms are passed in and cloned again by the constructor, which sets locants 5
        // and 10 once more.
        Structure s = new PhenoIneSystem(atom1, atom2);
        cloneProperties(s);
        return s;
    }

    protected Molecule getMol() throws IOException {
        Molecule mol = mainStruc.getMolecule();
        //for these hetero atom combinations set bond type 4 on the given bonds
        if ((atom2.getValue().equalsIgnoreCase("N") && atom1.getValue().equalsIgnoreCase("[AsH3]")) ||
                atom1.getValue().equalsIgnoreCase("P")) {
            // Runs when atom1 is P, whatever atom2 is, or when atom1 is [AsH3] and atom2 is N.
            setBondsType(mol, 0, MolBond.AROMATIC);
            setBondsType(mol, 7, MolBond.AROMATIC);
        }
        return mol;
    }

    protected String toSmiles() {
        // Uses "cxsmiles", so the atom map written with the SMILES is kept.
        return getMolecule().toFormat("cxsmiles");
    }

    protected Structure getStructure(int index) {
        return this;
    }

}
