package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Acetate functional group type
 */
public class AcetateGroup extends SimpleStructure {
    int chargedAtom = 1;

    public AcetateGroup(String s) {
        super(s, "acetate");
    }

    /**
     * After suffixes attach, an atom at a suffix locant that now has more than one bond loses its
     * charge.
     */
    protected void connectSuffixes(boolean saltEnding) throws IOException {
        super.connectSuffixes(saltEnding);
        for (int i = 0; i < suffixList.size(); i++) {
            Suffix suffix = (Suffix) suffixList.get(i);
            setAtomCharge(suffix.getLocant());
        }
    }

    /**
     * Connects the ligands to this structure.
     * @param spaceSep
     * @param justOxOrThio
     * @param hydroAtoms
     */
    protected void connectLigands(boolean spaceSep, boolean justOxOrThio, ArrayList hydroAtoms) {
        super.connectLigands(spaceSep, justOxOrThio, hydroAtoms);
        for (int i = 0; i < substituentCount(); i++) {
            Structure subst = (Structure) substituentList.get(i);
            setAtomCharge(subst.getLocantInParent());
        }
    }

    /**
     * Only the first simple locant whose parent is 0 is handled, then the method returns. The
     * charge is cleared only if that atom has more than one bond.
     */
    private void setAtomCharge(LocantList ll) {
        if (ll == null)
            return;
        for (int i = 0; i < ll.size(); i++) {
            Locant l = ll.getLocant(i);
            if (l instanceof SimpleLocant) {
                if (((SimpleLocant) l).getParent() == 0) {
                    MolAtom atom = getMolecule().getAtom(getAtomIndex(((SimpleLocant) l).getValue()));
                    if (atom.getBondCount() > 1)
                        atom.setCharge(0);
                    return;
                }
            }
        }
    }

    /**
     * Clones the structure tree with all of its children, and returns the root.
     *
     * @return beldetia.marvin.io.formats.name.nameimport.parse.data.Structure clone of the structure
     */
    public Structure cloneStructure() {
        AcetateGroup s = new AcetateGroup(value);
        cloneProperties(s);
        s.chargedAtom = chargedAtom;
        return s;
    }

    /**
     * Returns whether a bond between two atoms is needed.
     * @param s   the unlinked structure that should be connected to this
     * @param as  the atom from the unlinked structure
     * @param mol should be the molecule of the connector.
     * @return whether bond is needed between the two atoms
     */
    protected boolean bondNeeded(Structure s, int as, Molecule mol, int atomIx) {
        // Another acetate, an acid, a space-separated cation or the "[Ce]" structure is never
        // bonded to this group.
        return super.bondNeeded(s, as, mol, atomIx) && (!(s instanceof AcetateGroup) && !isAcid(s) && !isCatIon(s) &&
                !isCerium(s));
    }

    private boolean isCerium(Structure s) {
        return s instanceof SimpleStructure && ((SimpleStructure) s).getValue().equals("[Ce]");
    }

    private boolean isAcid(Structure unlinked) {
        for (int i = 0; i < unlinked.suffixCount(); i++) {
            // suffix type 0: acid
            if (unlinked.getSuffix(i).getType() == Suffix.ACID)
                return true;
        }
        return false;
    }

    /**
     * Counts only for space-separated structures with a suffix value containing "+".
     */
    private boolean isCatIon(Structure unlinked) {
        if (unlinked.spaceSeparated) {
            for (int i = 0; i < unlinked.suffixCount(); i++) {
                if (((Suffix) unlinked.suffixList.get(i)).getValue().indexOf("+") > -1)
                    return true;
            }
        }
        return false;
    }
}
