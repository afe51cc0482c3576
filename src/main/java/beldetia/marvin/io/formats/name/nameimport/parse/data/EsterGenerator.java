package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns a parsed "alkyl ...ate" name ("ethyl acetate") into an ester: each space-separated alkyl
 * group of an acetate-type parent that names no attachment point of its own is given the locant of
 * the next free anionic oxygen of the parent, so it bonds there.
 */
public class EsterGenerator {

    /**
     * True for an acetate-type parent without space attachment points that holds unlocated
     * space-separated alkyl groups.
     */
    public static boolean isEster(Structure root) {
        return root instanceof AcetateGroup && root.getSpaceAttachPoints().isEmpty() && !alkylGroups(root).isEmpty();
    }

    /**
     * Sets the locants of the alkyl groups to the anionic oxygens of the parent, in order; alkyl
     * groups beyond the number of those oxygens keep no locant. Returns the root.
     */
    public static Structure createEster(Structure root) {
        SimpleStructure bare = new SimpleStructure(((SimpleStructure) root).getValue(), ((SimpleStructure) root).getName());
        Molecule mol = bare.getMolecule();
        Iterator alkyls = alkylGroups(root).iterator();
        for (int i = 0; i < mol.getAtomCount() && alkyls.hasNext(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getSymbol().equals("O") && atom.getCharge() < 0) {
                ((Structure) alkyls.next()).setLocantInParent(locantOf(bare, i));
            }
        }
        return root;
    }

    /** The locant of atom index i: its key in the atom map, or i + 1 without a map. */
    private static int locantOf(Structure s, int i) {
        for (Iterator it = s.atomMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            if (((Integer) e.getValue()).intValue() == i) {
                return ((Integer) e.getKey()).intValue();
            }
        }
        return i + 1;
    }

    /** Space-separated substituents without a locant that carry a radical ("yl") suffix. */
    private static ArrayList alkylGroups(Structure root) {
        ArrayList alkyls = new ArrayList();
        for (int i = 0; i < root.substituentCount(); i++) {
            Structure s = root.getSubstituent(i);
            if (s.isSpaceSeparated() && s.getLocantInParent() == null) {
                for (int j = 0; j < s.suffixCount(); j++) {
                    if (s.getSuffix(j).getValue().startsWith("|")) {
                        alkyls.add(s);
                        break;
                    }
                }
            }
        }
        return alkyls;
    }
}
