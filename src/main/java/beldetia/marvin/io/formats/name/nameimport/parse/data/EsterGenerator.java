package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns a parsed "alkyl ...ate" or "alkyl ...oate" name ("ethyl acetate", "ethyl butanoate") into
 * an ester where the acid part names no attachment point for the space-separated alkyl groups:
 * they are bonded to its anionic oxygens, in order.
 */
public class EsterGenerator {

    /**
     * True when the root holds unlocated space-separated alkyl groups and an acetate-type part
     * without space attachment points: an acetate group as the root, or an "ate" suffix.
     */
    public static boolean isEster(Structure root) {
        return !alkylGroups(root).isEmpty()
            && (root instanceof AcetateGroup && root.getSpaceAttachPoints().isEmpty() || !ateSuffixes(root).isEmpty());
    }

    /**
     * An acetate group root gives its anionic oxygens' locants to the alkyl groups; an "ate"
     * suffix gets its anionic oxygen as space attachment point. Returns the root.
     */
    public static Structure createEster(Structure root) {
        if (root instanceof AcetateGroup && root.getSpaceAttachPoints().isEmpty()) {
            SimpleStructure bare = new SimpleStructure(((SimpleStructure) root).getValue(), ((SimpleStructure) root).getName());
            Iterator alkyls = alkylGroups(root).iterator();
            int[] anions = anions(bare.getMolecule());
            for (int i = 0; i < anions.length && alkyls.hasNext(); i++) {
                ((Structure) alkyls.next()).setLocantInParent(locantOf(bare, anions[i]));
            }
        }
        for (Iterator it = ateSuffixes(root).iterator(); it.hasNext(); ) {
            Suffix suffix = (Suffix) it.next();
            String value = suffix.getValue();
            int[] anions = anions(new SimpleStructure(value, "").getMolecule());
            String flag = "SpaceAttach: " + (anions[0] + 1);
            suffix.setValue(value.endsWith("}") ? value.substring(0, value.length() - 1) + ";" + flag + "}"
                : value + "{" + flag + "}");
        }
        return root;
    }

    /** Indexes of the negatively charged oxygens. */
    private static int[] anions(Molecule mol) {
        int[] found = new int[mol.getAtomCount()];
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getSymbol().equals("O") && atom.getCharge() < 0) {
                found[n++] = i;
            }
        }
        int[] anions = new int[n];
        System.arraycopy(found, 0, anions, 0, n);
        return anions;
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

    /** Acetate-type suffixes with an anionic oxygen and no space attachment point. */
    private static ArrayList ateSuffixes(Structure root) {
        ArrayList suffixes = new ArrayList();
        for (int i = 0; i < root.suffixCount(); i++) {
            Suffix s = root.getSuffix(i);
            if (s.getType() == Suffix.ACETATE && s.getValue().indexOf("[O-]") > -1 && s.getValue().indexOf("SpaceAttach") < 0) {
                suffixes.add(s);
            }
        }
        return suffixes;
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
