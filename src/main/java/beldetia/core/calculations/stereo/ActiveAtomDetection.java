package beldetia.core.calculations.stereo;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.BitSet;

/**
 * Classifies atoms for stereo by comparing the graph invariants of their ligands. An atom with any
 * bond other than single or double is never reported.
 */
public final class ActiveAtomDetection {

    /**
     * Returns a BitSet array with the BitSet of those atoms which can be stereo and the BitSet of those atoms which are
     * tetrahedral stereo.
     * @param molecule input molecule
     * @return BitSet array with active atoms and tetrahedral stereo atoms.
     */
    public static BitSet[] getActiveAtoms(MoleculeGraph molecule) {
        int atomCount = molecule.getAtomCount();
        int[] grinvs = new int[atomCount];
        BitSet activeAtoms = new BitSet(atomCount);
        BitSet thAtoms = new BitSet(atomCount);
        int[][] ctab = molecule.getCtab();
        // These arrays are reused for every atom. Only slots at or beyond the current bond count
        // are reset below; the rest are overwritten in the bond loop.
        int[] ligandGrinvs = new int[4];
        int[] ligandGrinvsTH = new int[4];

        molecule.getGrinv(grinvs, 3);

        for (int i = 0; i < atomCount; ++i) {
            MolAtom atom = molecule.getAtom(i);
            int bondCount = atom.getBondCount();
            // Atoms with fewer than two or more than four bonds are skipped and appear in neither
            // set.
            if (2 <= bondCount && bondCount <= 4) {
                for (int j = bondCount; j < 4; ++j){//fill unused grinvs with -1
                    ligandGrinvs[j] = -1;
                    ligandGrinvsTH[j] = -1;
                }
                int[] connections = ctab[i];
                int sgConnectedNum = 0;
                int stConnectedNum = 0;
                boolean notStAtom = false;
                MolBond bond;
                for (int j = 0; j < bondCount; ++j) {
                    bond = atom.getBond(j);
                    int type = bond.getType();
                    if (type == MolBond.DOUBLE) {
                        sgConnectedNum += 1;
                        // A double-bonded ligand goes only into the tetrahedral array, at its
                        // bond's position. A single-bonded ligand also goes into ligandGrinvs,
                        // packed from index 0.
                        ligandGrinvsTH[j] = grinvs[connections[j]];
                    } else if (type == MolBond.SINGLE) {
                        ligandGrinvs[stConnectedNum++] = grinvs[connections[j]];
                        ligandGrinvsTH[j] = grinvs[connections[j]];
                    } else {
                        notStAtom = true;
                        break;
                    }
                }
                if (!notStAtom) {
                    // With two bonds, the two -1 fillers are equal, so such an atom never becomes
                    // tetrahedral here.
                    if (fourGrinvDiff(ligandGrinvsTH)) {
                        thAtoms.set(i);
                        // A tetrahedral atom with two or more double bonds is reported only in
                        // thAtoms.
                        if(sgConnectedNum<2){
                            activeAtoms.set(i);
                        }
                    } else if (isActiveAtom(ligandGrinvs, sgConnectedNum, stConnectedNum)) {
                        activeAtoms.set(i);
                    }
                }
            }

        }
        return new BitSet[]{activeAtoms, thAtoms};
    }

    /**
     *
     * @param ligandGrinvs ligand GRINVs in single bonds only, -1 if no such ligand exist
     * @param sgNum  number of double bonds
     * @param stNum number of single bonds
     * @return true if sgNum==0, stNum is 3 (with no -1 among the first three ligandGrinvs) or 4, and
     *  at most two ligandGrinvs are equal; or sgNum==1 and either stNum==1 with an existing ligand
     *  or stNum==2 with two different ligandGrinvs
     */
    private static boolean isActiveAtom(int[] ligandGrinvs, int sgNum, int stNum) {
        //sg=0  /-   st=3
        //     <-
        if (sgNum == 0) {
            if (stNum == 3 && ligandGrinvs[0] != -1 && ligandGrinvs[1] != -1 && ligandGrinvs[2] != -1) {
                if (threeDifferent(ligandGrinvs)) {
                    return true;
                }
            } else if (stNum == 4) {//all is connected
                if (threeDifferent(ligandGrinvs)) {
                    return true;
                }
            }
        } else if (sgNum == 1) {
            // sg=1 =/   st=1
            if (stNum == 1 && ligandGrinvs[0] != -1) {
                return true;
            }
            //sg=1 =/   st=2
            //     \-
            if (stNum == 2 && (ligandGrinvs[0] != ligandGrinvs[1])) {
                return true;
            }
        }
        // Any other combination, including two or more double bonds, is not active.
        return false;
    }

    /**
     * Call differentGrinv check for 4 element array.
     * @see #differentGrinv(int[], boolean)
     * @param ligandGrinvs grinv array with 4 elements
     * @return true if all elements are different
     */
     static boolean fourGrinvDiff(int[] ligandGrinvs) {
        return differentGrinv(ligandGrinvs, false);
    }

    /**
     * Calls {@link #differentGrinv(int[], boolean)} with the last parameter true
     * to check three element of the given array different.
     */
    static boolean threeDifferent(int[] ligandGrinvs) {
        return differentGrinv(ligandGrinvs, true);
    }

    /**
     * Checks if the input grinv array have different values.
     * @param ligandGrinvs grinv array
     * @param at3 if true, one pair of equal values is tolerated
     * @return true if all values are different, or, when at3 is set, at most one pair of values is equal
     */
    static boolean differentGrinv(int[] ligandGrinvs, boolean at3) {
        int len = ligandGrinvs.length;
        int sameNum;
        int gr;
        sameNum = 1;
        for (int i = 0; i < len; i++) {
            gr = ligandGrinvs[i];
            for (int j = i + 1; j < len; j++) {
                if (gr == ligandGrinvs[j]) {
                    if (!at3) {
                        return false;
                    }
                    sameNum++;
                    // This counts equal pairs, not equal values. Three equal values form three
                    // pairs, and two separate pairs also push sameNum to 3. Example with at3:
                    // {5,5,7,-1} passes, while {5,5,7,7} and {5,5,5,-1} fail.
                    if (sameNum > 2) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
