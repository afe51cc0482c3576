/*
 * Sets stereo on double bonds and chiral centres of a molecule built from a parsed name, and
 * includes helpers that pick a reference neighbour by fragment mass. For a double bond, end atoms
 * with one bond and implicit hydrogens first get an explicit hydrogen, so each end has a neighbour
 * to reference. Then pairs of single-bonded neighbours are tried until the molecule reports the
 * requested stereo. Both public bond methods change the molecule they are given, and setBondStereo
 * also dearomatizes it. The mass-based helpers only cut atoms and bonds on cloned molecules, and
 * map atom indexes back after each removal.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class StereoCalculator {

    /**
     * STEREO_R and STEREO_Z share the value 128, so a flag alone does not say which kind it is;
     * callers must know whether it goes to an atom or a bond.
     */
    static public int STEREO_R = 128;
    static public int STEREO_S = 256;

    static public int STEREO_E = 64;
    static public int STEREO_Z = 128;

    /**
     * Sets the given double bond stereo (Z, E, cis, trans)
     * without specified locants, to the double bond. The single bonded
     * neighbour pairs are tried until the bond gets the requested stereo.
     * @param molecule
     * @param bond Double bond
     * @param flag Stereo flag of double bond
     */
    static public void setBondStereo(Molecule molecule, MolBond bond, int flag) {
        addExplicitHydrogen(molecule, bond.getAtom1());
        addExplicitHydrogen(molecule, bond.getAtom2());
        // The neighbour lists are built before dearomatize runs, so bonds that are still aromatic
        // at this point are not counted as single.
        ArrayList list1 = getAtomsForBondStereo(molecule, bond.getAtom1());
        ArrayList list2 = getAtomsForBondStereo(molecule, bond.getAtom2());
        molecule.dearomatize();
        // Pairs are tried in neighbour order, and the method returns on the first match. If no
        // pair gives the flag, the flags of the last pair tried stay set on the bond.
        for (int i = 0; i < list1.size(); i++) {
            for (int j = 0; j < list2.size(); j++) {
                bond.setStereo2Flags((MolAtom)list1.get(i), (MolAtom)list2.get(j), flag);
                if (molecule.getStereo2(bond) == flag)
                    return;
            }
        }
    }


    /**
     * Collects only single-bonded neighbours, and returns null for an atom with fewer than two
     * bonds.
     */
    private static ArrayList getAtomsForBondStereo(Molecule molecule, MolAtom atom) {
        if (atom.getBondCount() < 2)
            return null;
        ArrayList list = new ArrayList();
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == MolBond.SINGLE)
                list.add(atom.getBond(i).getOtherAtom(atom));
        }
        return list;
    }


    /**
     * Each returned array holds all neighbours of one end atom, in bond order, so each array also
     * contains the other end of the double bond. Hydrogens are added even when the method then
     * returns null because canBeCT rejects the bond.
     */
    static public MolAtom[][] getAtomsForStereoBond(Molecule molecule, MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        addExplicitHydrogen(molecule, atom1);
        addExplicitHydrogen(molecule, atom2);
        if (!molecule.canBeCT(molecule.indexOf(atom1), molecule.indexOf(atom2)))
            return null;
        MolAtom ligandsAtoms1[] = new MolAtom[atom1.getBondCount()];
        getNeigbourAtomsAndIndexes(molecule, atom1, ligandsAtoms1, new int[atom1.getBondCount()]);
        MolAtom ligandsAtoms2[] = new MolAtom[atom2.getBondCount()];
        getNeigbourAtomsAndIndexes(molecule, atom2, ligandsAtoms2, new int[atom2.getBondCount()]);
        return new MolAtom[][]{ligandsAtoms1, ligandsAtoms2};
    }


    /**
     * Only a terminal atom (exactly one bond) that still has implicit hydrogens gets a new
     * hydrogen (atomic number 1) bonded to it; otherwise nothing changes and null is returned.
     */
    private static MolAtom addExplicitHydrogen(Molecule molecule, MolAtom atom) {
        if (atom.getBondCount() != 1 || atom.getImplicitHcount() <= 0)
            return null;
        MolAtom atom2 = new MolAtom(1);
        molecule.add(atom2);
        molecule.add(new MolBond(atom2, atom));
        return atom2;
    }


    /**
     * Removes atom from a clone, splits the rest into fragments and drops the one holding the bond
     * partner. It then returns the neighbour of atom found in the heaviest remaining fragment.
     * Example: a carbon bearing the partner, a methyl and an ethyl leaves three fragments; the
     * partner's is dropped, and the ethyl carbon is returned.
     */
    private static MolAtom getRelevantAtom(Molecule molecule, MolAtom atom, MolBond bond) {
        Molecule cloneMolecule = molecule.cloneMolecule();
        MolAtom molAtom = cloneMolecule.getAtom(molecule.indexOf(atom));
        MolAtom atom3 = cloneMolecule.getAtom(molecule.indexOf(bond.getOtherAtom(atom)));
        MolAtom[] atoms = new MolAtom[molAtom.getBondCount()];
        int[] indexes = new int[molAtom.getBondCount()];
        // Indexes are read before removeNode, so they are positions from before any renumbering,
        // and are later used on the original molecule.
        getNeigbourAtomsAndIndexes(cloneMolecule, molAtom, atoms, indexes);
        cloneMolecule.removeNode(molAtom);
        Molecule[] frags = cloneMolecule.convertToFrags();
        frags = removeMolecule(frags, atom3);
        Molecule heaviestFrag = getMaxMass(frags);
        if (heaviestFrag == null)
            return null;
        IntVector atoms1 = findAtom(atoms, heaviestFrag);
        if (atoms1.isEmpty())
            return null;
        // Several neighbours in the heaviest fragment means they are joined through the rest of
        // the molecule, as in a ring, so the choice goes to the ring routine.
        if (atoms1.size() == 1) {
            return molecule.getAtom(indexes[atoms1.get(0)]);
        } else {
            IntVector atoms2 = new IntVector();
            for (int i = 0; i < atoms1.size(); i++) {
                atoms2.add(indexes[atoms1.get(i)]);
            }
            return getRelevantAtomInRing(molecule, atom, atoms2);
        }
    }

    /**
     * Appends atom's index to the caller's candidates vector. For each ring holding all candidates
     * and atom, it cuts the opposite atom or bond in the same clone, so cuts add up across rings.
     * The first cut that separates the candidates decides; otherwise the first candidate is
     * returned.
     */
    private static MolAtom getRelevantAtomInRing(Molecule molecule, MolAtom atom, IntVector candidates) {
        Molecule cloneMolecule = molecule.cloneMolecule();
        MolAtom molAtom = molecule.getAtom(candidates.get(0));
        int index = molecule.indexOf(atom);
        candidates.add(index);
        IntVector cutCandidates = (IntVector) candidates.clone();
        ArrayList rings = getPossibleRings(cloneMolecule, candidates);
        for (int i = 0; i < rings.size(); i++) {
            IntVector ring = (IntVector) rings.get(i);
            int[] indexes = getOppositeAtoms(index, ring);
            index = removeAtomOrBond(cloneMolecule, indexes, index, cutCandidates);
            int greaterMassIndex = getGreaterMassIndex(cloneMolecule, index, cutCandidates);
            if (greaterMassIndex > -1)
                return (molecule.getAtom(candidates.get(greaterMassIndex)));
        }
        return molAtom;
    }

    /**
     * Gives the position of the candidate in the heaviest fragment, or -1 while all candidates
     * still share one fragment. The cut happens on copies of the molecule and of candidates, so
     * the caller's list keeps the indexes of the molecule it passed.
     */
    private static int getGreaterMassIndex(Molecule molecule, int index, IntVector candidates) {
        Molecule cloneMolecule = molecule.cloneMolecule();
        candidates = (IntVector) candidates.clone();
        syncronizedRemove(cloneMolecule, index, candidates);
        MolAtom[] atoms = new MolAtom[candidates.size()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = cloneMolecule.getAtom(candidates.get(i));
        }
        Molecule[] frags = cloneMolecule.convertToFrags();
        frags = selectFrags(frags, atoms);
        // More than one fragment means the cut separated the candidates. The position of the first
        // candidate lying in the heaviest fragment is returned.
        if (frags.length > 1) {
            return findAtom(atoms, getMaxMass(frags)).get(0);
        }
        return -1;
    }

    /**
     * A fragment is kept once even if it holds several of the atoms, and input order is kept.
     */
    private static Molecule[] selectFrags(Molecule[] frags, MolAtom[] atoms) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < frags.length; i++) {
            boolean isNew = true;
            for (int j = 0; j < atoms.length; j++) {
                if (isNew && (frags[i].indexOf(atoms[j]) > -1)) {
                    list.add(frags[i]);
                    isNew = false;
                }
            }
        }
        Molecule[] newFrags = new Molecule[list.size()];
        for (int i = 0; i < list.size(); i++) {
            newFrags[i] = (Molecule) list.get(i);
        }
        return newFrags;
    }

    /**
     * An even ring gives the one atom halfway round; an odd ring gives the two atoms of the
     * opposite bond. Example: size 6, index at position 1 gives position (1+3)%6=4; size 5,
     * position 0 gives positions 2 and 3.
     */
    private static int[] getOppositeAtoms(int index, IntVector ring) {
        int[] ints = new int[ring.size() % 2 == 0 ? 1 : 2];
        int i = ring.indexOf(index);
        int j = (i + (ring.size() / 2)) % ring.size();
        ints[0] = ring.get(j);
        if (ring.size() % 2 == 1) {
            ints[1] = ring.get((j + 1) % ring.size());
        }
        return ints;

    }

    private static int removeAtomOrBond(Molecule molecule, int[] ints, int index, IntVector removed) {
        MolAtom relevantAtom = molecule.getAtom(index);
        if (ints.length == 1) {
            syncronizedRemove(molecule, (ints[0]), removed);
        } else {
            MolAtom atom1 = molecule.getAtom(ints[0]);
            MolAtom atom2 = molecule.getAtom(ints[1]);
            MolBond bond = atom1.getEdgeTo(atom2);
            molecule.removeEdge(bond);
        }
        // Removing a node may renumber atoms, so the relevant atom's index is looked up again
        // after the cut.
        return molecule.indexOf(relevantAtom);
    }

    /**
     * Atoms are remembered as objects before removal, then removed is refilled with their new
     * indexes. The deleted atom itself drops out of the list.
     */
    private static void syncronizedRemove(Molecule molecule, int index, IntVector removed) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < removed.size(); i++) {
            list.add(molecule.getAtom(removed.get(i)));
        }
        molecule.removeNode(index);
        removed.clear();
        MolAtom inList;
        for (int i = 0; i < list.size(); i++) {
            inList = (MolAtom) list.get(i);
            int newIndex = molecule.indexOf(inList);
            if (newIndex > -1) {
                removed.add(newIndex);
            }
        }
    }

    /**
     * Keeps only the rings from the second group returned that contain every index in indexes.
     */
    private static ArrayList getPossibleRings(Molecule molecule, IntVector indexes) {
        ArrayList rings = new ArrayList();
        int[][][] points = molecule.getAromaticAndAliphaticRings(2, false, false, 0, 0);//getting rings
        for (int i = 0; i < points[1].length; i++) {
            IntVector ring = new IntVector(points[1][i]);
            if (contains(ring, indexes)) {
                rings.add(new IntVector(points[1][i]));
            }
        }
        return rings;
    }

    /**
     * An empty smaller vector counts as contained; a null on either side gives false.
     */
    private static boolean contains(IntVector bigger, IntVector smaller) {
        if (bigger == null || smaller == null) {
            return false;
        }
        for (int i = 0; i < smaller.size(); i++) {
            int index = smaller.get(i);
            if (!bigger.contains(index)) {
                return false;
            }
        }
        return true;
    }

    private static Molecule[] removeMolecule(Molecule[] frags, MolAtom targetOfRemove) {
        // A single fragment comes back unchanged, even if it holds the target. Otherwise the
        // result is one entry shorter, and the other fragments keep their order.
        if (frags.length == 1) {
            return frags;
        }
        Molecule[] newfrags = new Molecule[frags.length - 1];
        boolean beforeTarget = true;
        for (int i = 0; i < frags.length; i++) {
            Molecule fr = frags[i];
            int index = fr.indexOf(targetOfRemove);
            if (index < 0) {
                newfrags[beforeTarget ? i : i - 1] = frags[i];
            } else {
                beforeTarget = false;
            }
        }
        return newfrags;
    }


    private static Molecule getMaxMass(Molecule[] frags) {
        if (frags.length == 0) {
            return null;
        }
        Molecule max = frags[0];
        for (int i = 1; i < frags.length; i++) {
            // The strict comparison keeps the earliest fragment when masses tie; an empty array
            // gives null.
            if (frags[i].getMass() > max.getMass()) {
                max = frags[i];
            }
        }
        return max;
    }

    /**
     * Both arrays must be at least as long as the atom's bond count. They are filled in bond
     * order, and left untouched for an atom with no bonds.
     */
    private static void getNeigbourAtomsAndIndexes(Molecule molecule, MolAtom molAtom, MolAtom[] atoms, int[] indexes) {
        if (molAtom.getBondCount() < 1) {
            return;
        }
        for (int i = 0; i < molAtom.getBondCount(); i++) {
            atoms[i] = molAtom.getBond(i).getOtherAtom(molAtom);
            indexes[i] = molecule.indexOf(atoms[i]);
        }
    }

    /**
     * Returns positions within atoms, not molecule indexes.
     */
    private static IntVector findAtom(MolAtom[] atoms, Molecule frag) {
        IntVector matches = new IntVector();
        for (int i = 0; i < atoms.length; i++) {
            MolAtom molAtom = atoms[i];
            if (frag.indexOf(molAtom) > -1) {
                matches.add(i);
            }
        }
        return matches;
    }

    static public void setAtomStereo(Molecule molecule, int index, int chirality) {
        molecule.setChirality(index, chirality);
    }
}
