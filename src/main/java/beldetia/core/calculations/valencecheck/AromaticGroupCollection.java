/*
 * Splits aromatic atoms into groups that form a small graph, then searches for ambiguous atoms
 * that can each give one electron. Callers feed atoms in order: addAtomToCurrentUnambiguousGroup
 * grows one carbon-like group until startNewUnambiguousGroup is called, and each boron-like or
 * nitrogen-like atom gets a group of its own. A bond to an ambiguous atom that is already
 * registered becomes a two-way group connection. findAmbiguousAtomsGivingOneElectron enumerates
 * candidate selections by ranked combinations and hands each one to isValidConfiguration, which
 * temporarily retypes the selected groups as carbon-like, checks atom-count parity per connected
 * run, and restores the types.
 */
package beldetia.core.calculations.valencecheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class AromaticGroupCollection<AtomReference> {

    private List<GroupInAromaticSystem> groups;
    /**
     * Starts true so that the first unambiguous atom opens a group; it is cleared once that group
     * exists.
     */
    private boolean startNewUnambiguous = true;
    private GroupInAromaticSystem currentUnambiguous = null;
    /**
     * Holds one group per ambiguous atom and also serves as the lookup that turns a ligand into a
     * connection, so only atoms registered before a given call get linked.
     */
    private HashMap<AtomReference, GroupInAromaticSystem> ambiguousMap;
    private MoleculeWithValence<AtomReference> molecule;

    public AromaticGroupCollection(MoleculeWithValence<AtomReference> molecule) {
        this.groups = new ArrayList<GroupInAromaticSystem>();
        this.ambiguousMap = new HashMap<AtomReference, GroupInAromaticSystem>();
        this.molecule = molecule;
    }

    public void startNewUnambiguousGroup() {
        startNewUnambiguous = true;
    }

    public void createBoronLikeAmbiguousGroup(AtomReference ambiguousAtom, boolean isCurrentUnambiguousConnected) {
        createAmbiguousGroup(ambiguousAtom, isCurrentUnambiguousConnected, GroupInAromaticSystem.AromaticGroupType.BORON_LIKE);
    }

    public void createNitrogenLikeAmbiguousGroup(AtomReference ambiguousAtom, boolean isCurrentUnambiguousConnected) {
        createAmbiguousGroup(ambiguousAtom, isCurrentUnambiguousConnected, GroupInAromaticSystem.AromaticGroupType.NITROGEN_LIKE);
    }

    /**
     * When isCurrentUnambiguousConnected is true, an unambiguous group must already exist, because
     * currentUnambiguous starts as null.
     */
    private void createAmbiguousGroup(AtomReference ambiguousAtom, boolean isCurrentUnambiguousConnected, GroupInAromaticSystem.AromaticGroupType type) {
        GroupInAromaticSystem ambigGroup = new GroupInAromaticSystem(type);
        ambiguousMap.put(ambiguousAtom, ambigGroup);
        groups.add(ambigGroup);
        if (isCurrentUnambiguousConnected) {
            ambigGroup.addConnection(currentUnambiguous);
            currentUnambiguous.addConnection(ambigGroup);
        }
        GroupInAromaticSystem neighborGroup;
        // Only ligands already in ambiguousMap are linked here; an ambiguous ligand registered
        // later makes the link itself when its own group is created.
        for (int i = 0; i < molecule.getLigandCount(ambiguousAtom); i++) {
            if ((neighborGroup = ambiguousMap.get(molecule.getLigand(ambiguousAtom, i))) != null) {
                ambigGroup.addConnection(neighborGroup);
                neighborGroup.addConnection(ambigGroup);
            }
        }
    }

    public void addAtomToCurrentUnambiguousGroup(AtomReference atom) {
        // The atom that opens a group is not passed to addAtom; every later atom of the same group
        // is.
        if (startNewUnambiguous) {
            currentUnambiguous = new GroupInAromaticSystem(GroupInAromaticSystem.AromaticGroupType.CARBON_LIKE);
            groups.add(currentUnambiguous);
            startNewUnambiguous = false;
        } else {
            currentUnambiguous.addAtom();
        }
        GroupInAromaticSystem neighborGroup;
        // addConnection is called again for every bond between this group and an ambiguous
        // neighbour, so one pair of groups can receive it more than once.
        for (int i = 0; i < molecule.getLigandCount(atom); i++) {
            if ((neighborGroup = ambiguousMap.get(molecule.getLigand(atom, i))) != null) {
                currentUnambiguous.addConnection(neighborGroup);
                neighborGroup.addConnection(currentUnambiguous);
            }
        }
    }

    /**
     * Finds a list of ambiguous atoms resulting in giving one electron to the
     * aromatic system instead of two electrons they usually provide.
     *
     * @param needed number of electrons needed, used to bound how many
     * boron-like and nitrogen-like atoms are selected.
     * @return the first valid selection, or null if none is found
     */
    public List<AtomReference> findAmbiguousAtomsGivingOneElectron(int needed) {
        List<AtomReference> ambiguousNitrogenLikeAtoms = new ArrayList<AtomReference>();
        List<AtomReference> ambiguousBoronLikeAtoms = new ArrayList<AtomReference>();
        // Atoms are collected in HashMap iteration order, so when several selections are valid,
        // that order decides which one is returned.
        for (AtomReference atom : ambiguousMap.keySet()) {
            switch (ambiguousMap.get(atom).getType()) {
                case BORON_LIKE:
                    ambiguousBoronLikeAtoms.add(atom);
                    break;
                case NITROGEN_LIKE:
                    ambiguousNitrogenLikeAtoms.add(atom);
                    break;
            }
        }
        int numOfNitrogenLikeAtoms = ambiguousNitrogenLikeAtoms.size();
        int numOfBoronLikeAtoms = ambiguousBoronLikeAtoms.size();
        int[] nitrogenLikeIndices = new int[numOfNitrogenLikeAtoms];
        int[] boronLikeIndices = new int[numOfBoronLikeAtoms];
        // These bounds keep selectedNitrogens, derived below, within 0..numOfNitrogenLikeAtoms.
        // Example: 2 nitrogen-like atoms, 1 boron-like atom and needed 3 give min 0 and max 1. One
        // boron then pairs with 2 nitrogens, and zero borons pair with 1 nitrogen. If max is below
        // min, no selection is tried and null is returned.
        int min = Math.max(0, needed - (numOfNitrogenLikeAtoms << 1));
        int max = Math.min(numOfBoronLikeAtoms, needed - numOfNitrogenLikeAtoms);
        // Larger boron selections are tried first.
        for (int selectedBorons = max; selectedBorons >= min; selectedBorons--) {
            int selectedNitrogens = (numOfNitrogenLikeAtoms << 1) - needed + selectedBorons;
            // Ranks run from 1 to choose(n, k); combination writes the rank-th selection into the
            // first k entries of the index array, and later entries are ignored.
            for (int i = 1; i <= choose(numOfBoronLikeAtoms, selectedBorons); i++) {
                combination(boronLikeIndices, numOfBoronLikeAtoms, selectedBorons, i);
                for (int j = 1; j <= choose(numOfNitrogenLikeAtoms, selectedNitrogens); j++) {
                    List<AtomReference> ambiguousAtomsGivingOneElectron = new ArrayList<AtomReference>();
                    combination(nitrogenLikeIndices, numOfNitrogenLikeAtoms, selectedNitrogens, j);
                    for (int k = 0; k < selectedBorons; k++) {
                        ambiguousAtomsGivingOneElectron.add(ambiguousBoronLikeAtoms.get(boronLikeIndices[k]));
                    }
                    for (int k = 0; k < selectedNitrogens; k++) {
                        ambiguousAtomsGivingOneElectron.add(ambiguousNitrogenLikeAtoms.get(nitrogenLikeIndices[k]));
                    }
                    if (isValidConfiguration(ambiguousAtomsGivingOneElectron)) {
                        return ambiguousAtomsGivingOneElectron;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Decides if a possible configuration of ambiguous atoms giving one
     * electron instead of their two is valid by the rules of aromaticity. The
     * check considers the given ambiguous atoms as carbon-like and verifies
     * that all connected groups formed only by carbon-like groups have an even
     * number of atoms.
     *
     * @param ambiguousAtomsGivingOneElectron the selected ambiguous atoms
     * @return true if the configuration is valid
     */
    public boolean isValidConfiguration(List<AtomReference> ambiguousAtomsGivingOneElectron) {
        HashMap<GroupInAromaticSystem, Boolean> visited = new HashMap<GroupInAromaticSystem, Boolean>(groups.size());
        HashMap<GroupInAromaticSystem, Boolean> inStack = new HashMap<GroupInAromaticSystem, Boolean>(groups.size());
        // offer and poll on a LinkedList work first-in first-out, so the traversal is
        // breadth-first despite the variable's name.
        LinkedList<GroupInAromaticSystem> stack = new LinkedList<GroupInAromaticSystem>();
        boolean returnVal = true;
        int count = 0;
        GroupInAromaticSystem.AromaticGroupType[] savedTypes = new GroupInAromaticSystem.AromaticGroupType[ambiguousAtomsGivingOneElectron.size()];
        // The types are saved because the same groups are reused for every candidate tried by
        // findAmbiguousAtomsGivingOneElectron.
        for (AtomReference atom : ambiguousAtomsGivingOneElectron) {
            savedTypes[count++] = ambiguousMap.get(atom).getType();
            ambiguousMap.get(atom).setType(GroupInAromaticSystem.AromaticGroupType.CARBON_LIKE);
        }
        // Each pass starts from the first unvisited group. If that group is ambiguous, it is only
        // marked visited, so count stays 0 and the parity check passes.
        while (visited.size() != groups.size()) {
            for (GroupInAromaticSystem g : groups) {
                if (!visited.containsKey(g)) {
                    if (g.isAmbiguous()) {
                        visited.put(g, true);
                    } else {
                        stack.offer(g);
                        inStack.put(g, true);
                    }
                    break;
                }
            }
            count = 0;
            while (!stack.isEmpty()) {
                GroupInAromaticSystem current = stack.poll();
                visited.put(current, true);
                count += current.getAtomCount();
                // Ambiguous neighbours are marked visited but not expanded, so they separate
                // carbon-like runs from one another.
                for (GroupInAromaticSystem g : current.getConnections()) {
                    if (!visited.containsKey(g) && !inStack.containsKey(g)) {
                        if (g.isAmbiguous()) {
                            visited.put(g, true);
                        } else {
                            stack.offer(g);
                            inStack.put(g, true);
                        }
                    }
                }
            }
            // The break still reaches the restoring loop below, so the types are reset whether the
            // result is true or false.
            if (count % 2 != 0) {
                returnVal = false;
                break;
            }
        }
        count = 0;
        for (AtomReference atom : ambiguousAtomsGivingOneElectron) {
            ambiguousMap.get(atom).setType(savedTypes[count++]);
        }
        return returnVal;
    }

    /**
     * Computes binomial coefficients.
     *
     * @param n integer value.
     * @param k integer value.
     */
    private static int choose(final int n, final int k) {
        // n equal to k, or k equal to 0, gives 1.
        if (n == k || n == 0 || k == 0) {
            return 1;
        }
        // d is the larger of k and n-k, so the loop runs over the smaller one. After step i, ret
        // equals C(d+i, i), which keeps each division exact. Example C(5,2): d is 3 and ret starts
        // at 4; step 2 gives 4*5/2 = 10.
        final int d = k < n - k ? n - k : k;
        final int max = n - d;
        int ret = d + 1;
        for (int i = 2; i <= max; i++) {
            ret = (ret * (i + d)) / i;
        }
        return ret;
    }

    /**
     * Generates the rank'th combination of k elements out of n elements.
     *
     * @param indices The indices which the combination will be written into.
     * @param n Total number of elements.
     * @param k Number of elements in the combination.
     * @param rank Number of the combination of interest.
     *
     */
    private static void combination(final int[] indices, final int n, final int k, int rank) {
        // Combinations are ranked from 1 in lexicographic order. The indices are built 1-based and
        // decremented at the end.
        int sum = 0;
        int term;
        switch (k) {
            case 0:
                return;
            case 1:
                indices[0] = rank - 1;
                return;
        }
        // For each position, the index is advanced while the combinations starting with the
        // smaller values do not yet reach rank; sum counts the ones skipped, and the last term is
        // removed once it overshoots.
        for (int i = 0; i < k - 1; i++) {
            indices[i] = (i == 0 ? 0 : indices[i - 1]);
            do {
                indices[i]++;
                sum += (term = choose(n - indices[i], k - i - 1));
            } while (sum < rank);
            sum -= term;
        }
        // The last index is placed directly from the remaining rank. Example: n 4, k 2, rank 3.
        // Position 0 becomes 1 with sum 3, which reaches rank, so sum drops back to 0. The last
        // index is 1+3-0 = 4, and after decrementing the result is {0,3}, the third combination
        // after {0,1} and {0,2}.
        indices[k - 1] = indices[k - 2] + rank - sum;
        for (int i = 0; i < k; i++) {
            indices[i]--;
        }
    }
}
