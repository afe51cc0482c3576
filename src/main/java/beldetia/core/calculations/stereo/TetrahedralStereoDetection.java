package beldetia.core.calculations.stereo;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoActivePart;
import beldetia.struc.TetrahedralStereoDescriptor;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;

public class TetrahedralStereoDetection {

    /**
     * Both arguments are changed in place. Each atom of possibleTHAtomSet accepted here gets a
     * descriptor added to stereos and is cleared from activeAtomSet. possibleTHAtomSet itself is
     * only read.
     */
    public void calculateTetrahedralDescriptors(BitSet activeAtomSet, BitSet possibleTHAtomSet, MoleculeGraph molecule, HashSet<CIPStereoDescriptorIface> stereos) {
        int[][] ctab = molecule.getCtab();
        for (int i = possibleTHAtomSet.nextSetBit(0); i >= 0; i = possibleTHAtomSet.nextSetBit(i + 1)) {
            if (isTHStereo(i, molecule)) {
                // The ctab row is copied so the descriptor does not share the molecule's
                // connection table array.
                stereos.add(new TetrahedralStereoDescriptor(getLocalParity(molecule.getLocalParity(i)), new StereoActivePart(i, Arrays.copyOf(ctab[i], ctab[i].length))));
                activeAtomSet.clear(i);
            }
        }
    }
    /**
     * Checks if the atom fragment can be handled as tetrahedral stereo. Bonds of
     * the active atom may be single or double; double bonds are only allowed on
     * P, S or N, at most two of them, and each double bonded ligand must be
     * terminal or charged.
     *
     * @param atomIndex index of the atom
     * @param molecule the molecule
     * @return true if the atom fragment is able to handle as tetrahedral stereo
     */
    static boolean isTHStereo(int atomIndex, MoleculeGraph molecule) {
        MolAtom activeAtom = molecule.getAtom(atomIndex);
        int dbNum = 0;
        for (int k = 0; k < activeAtom.getBondCount(); k++) {
            if (activeAtom.getBond(k).getType() == 2) {
                dbNum++;
                // Atomic numbers 16, 15 and 7 are S, P and N.
                if (activeAtom.getAtno() == 16 || activeAtom.getAtno() == 15 || activeAtom.getAtno() == 7) {
                    // getLigand(k) is taken as the ligand across bond k. A non-terminal ligand is
                    // accepted if it is charged.
                    if (dbNum > 2 || (activeAtom.getLigand(k).getBondCount() != 1 && activeAtom.getLigand(k).getCharge() == 0)) {
                        // more than 2 double bonds, or a neutral non-terminal double bonded ligand
                        return false;
                    }
                } else {
                    //not allowed atom for TH stereo
                    return false;
                }
            } else if (activeAtom.getBond(k).getType() > 2) {
                //not allowed bond in active TH stereo
                return false;
            }
        }
        // This is reached only if every bond has type 2 or lower, and each double bond passed the
        // checks above.
        return true;
    }

    /*
     * Converts the local parity value to CIPValue object.
     */
    private CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue getLocalParity(int localParity) {
        switch (localParity) {
            case 0:
                return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN;

            case 1:
                return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.ODD;

            case 2:
                return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.EVEN;

            case 3:
                return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.WIGGLY;
            // Parity values outside 0..3 map to UNKNOWN, the same as 0.
            default:
                return CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue.UNKNOWN;
        }
    }
}
