package beldetia.marvin.sketch.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * S-group helpers of the sketcher.
 */
public class SgroupUtil {

    /**
     * Gets the attachment points of an atom that no bond uses yet. Each bond from the atom out of
     * its smallest S-group uses one attachment point, the lowest numbers first.
     * @return the attachment point numbers (1, 2, ...), or null if none is free
     */
    public static List<Integer> getFreeAttachmentPoints(MolAtom atom) {
        int attach = atom.getAttach();
        if (attach == 0) {
            return null;
        }
        MoleculeGraph parent = atom.getParent();
        Sgroup sg = parent instanceof Molecule ? ((Molecule) parent).findSmallestSgroupContaining(atom) : null;
        int used = 0;
        for (int i = 0; sg != null && i < atom.getBondCount(); i++) {
            if (!sg.contains(atom.getBond(i).getOtherAtom(atom))) {
                used++;
            }
        }
        List<Integer> free = new ArrayList<Integer>();
        for (int n = 1; attach >> (n - 1) != 0; n++) {
            if ((attach & (1 << (n - 1))) != 0 && used-- <= 0) {
                free.add(n);
            }
        }
        return free.isEmpty() ? null : free;
    }
}
