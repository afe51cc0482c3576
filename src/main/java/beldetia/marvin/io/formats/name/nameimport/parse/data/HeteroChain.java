package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * holds information about a atom chain
 * Structures like deca-
 */
public class HeteroChain extends Structure {
    /**
     * atom in chain
     */
    protected String atom;
    /**
     * optional atom in chain (needed for vanadi for example:atom>>atom2,
     * atom2>>atom)
     */
    protected String atom2 = null;
    /**
     * number of atoms pairs
     */
    protected int multiplicity;

    /**
     * create a new heteroChain
     *
     * @param atom         atom in chain
     * @param multiplicity number of atoms in chain
     */
    public HeteroChain(String atom, int multiplicity) {
        this.atom = atom;
        this.multiplicity = multiplicity;
    }

    /**
     * create a new heteroChain
     *
     * @param atom         atom in chain
     * @param atom2        alternating second atom in chain
     * @param multiplicity number of atom pairs in chain
     */
    public HeteroChain(String atom, String atom2, int multiplicity) {
        this.atom = atom;
        this.atom2 = atom2;

        this.multiplicity = multiplicity;
    }

    /**
     * returns the atom
     *
     * @return the atom
     */
    public String getAtom() {
        return atom;
    }

    public void setAtom(String atom) {
        this.atom = atom;
    }

    /**
     * returns the second atom
     *
     * @return the second atom
     */
    public String getAtom2() {
        return atom2;
    }

    /**
     * set the second atom
     *
     * @param atom2 second atom
     */
    public void setAtom2(String atom2) {
        this.atom2 = atom2;
    }

    /**
     * get the number of repeated atoms
     *
     * @return the multiplicity
     */
    public int getMultiplicity() {
        return multiplicity;
    }

    /**
     * set the multiplicity
     *
     * @param multiplicity The multiplicity to set.
     */
    public void setMultiplicity(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    protected String printValue() {
        // Yields "atom multiplicity" in quotes, or "atom atom2 multiplicity" when a second atom is
        // set.
        String s = (atom2 == null) ? "" : (" " + atom2);
        return '"' + atom + s + " " + multiplicity + '"';

    }

    public boolean checkSyntax(ArrayList paths) {
        return true;
    }

    public Structure cloneStructure() {
        Structure s = new HeteroChain(atom, atom2, multiplicity);
        cloneProperties(s);
        return s;
    }

    protected Molecule getMol() throws IOException {
        Molecule m = new Molecule();
        readMol(toSmiles(), m);
        return m;
    }

    /**
     * Builds a linear chain. Without atom2, multiplicity 3 and atom "C" give "CCC". With atom2,
     * the chain starts with atom2 and adds multiplicity-1 pairs: "O", "Si", 2 give "SiOSi", so
     * 2*multiplicity-1 atoms that begin and end with atom2. A multiplicity of 0 or 1 gives a
     * single atom.
     */
    protected String toSmiles() {
        // The stripped forms are stored back into the fields, so later calls and the getters see
        // them too.
        atom = removeHydrogens(atom);
        atom2 = removeHydrogens(atom2);
        String s = (atom2 == null) ? atom : atom2;
        for (int i = 0; i < multiplicity - 1; i++) {
            if (atom2 != null) {
                s += atom + atom2;
            } else {
                s += atom;
            }
        }

        return s;
    }

    protected Structure getStructure(int index) {
        return this;
    }

    /**
     * Gives a default position to suffixes that need one before the base class connects them.
     */
    protected void connectSuffixes(boolean saltEnding) throws IOException {

        for (int i = 0; i < suffixList.size(); i++) {
            Suffix suffix = (Suffix) suffixList.get(i);
            // Only suffixes whose value starts with "|" and that have no locant yet get a default;
            // all others keep their own.
            if (!(suffix.getValue().startsWith("|")) || suffix.getLocant().hasLocant()) {
                continue;
            }
            // The default locant is the number Util.atomCount returns for the chain SMILES. It is
            // computed again for each suffix.
            int atomCount = Util.atomCount(toSmiles());
            suffix.addLocant(new SimpleLocant(atomCount, 0));
        }
        // Runs after the defaults are set, so every "|" suffix reaches the base class with a
        // locant.
        super.connectSuffixes(saltEnding);
    }
}
