package beldetia.core.calculations.valencecheck;

import beldetia.struc.BondType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * This utility class calculates the free valence for aromatic atoms.
 */
class AromaticValenceCalculator {

    /**
     * Calculates the free valence of an aromatic atom. Special atoms have
     * zero free valence. If 'ignoreAmbiguous' is set, an atom with a single
     * possible delocalised electron count gets its corrected basic valence and
     * an atom with several possible counts gets an 'ambiguous' valence.
     * Otherwise the whole aromatic system containing the atom is evaluated
     * and the atom's valence is taken from that result, which may be an
     * 'aromatic error' if no satisfactory electron distribution is found.
     */
    public static <AtomReference> Valence freeValenceElectronCountForAtom(MoleculeWithValence<AtomReference> molecule, AtomReference atom,
            boolean ignoreAmbiguous, int referenceSize)
            throws ValenceColumnException
    {
        if(ValenceCalculatorUtil.isSpecialAtom(molecule, atom))
            // these elements have no free valence by definition
            return Valence.createExactValence(0);
        ValenceCalculatorUtil.AromaticValenceInfo basicValenceInfo = ValenceCalculatorUtil.getBasicValence(molecule,atom);
        int[] electronCounts = basicValenceInfo.getValenceValue();
        // Both system calls below pass stopIfUndeterminable as true, so a special or erroneous
        // atom elsewhere ends the search without walking the rest of the system. The starting atom
        // is popped first, so its value is always in the result.
        switch(electronCounts.length){
            case 0:
                // valence error
                return Valence.createValenceError();
            case 1:
                if(ignoreAmbiguous){
                    // correct the basic valence to reflect the electron count found for the atom
                    int correction = (electronCounts[0] == 1) ? 0 : 1;
                    // An atom giving exactly one electron keeps its basic valence; any other
                    // single count adds one, the same rule setResultFromAmbiguousSetting applies.
                    return correctedValence(basicValenceInfo.getValence(),correction);
                }else{
                    // calculate over the whole system
                    return freeValenceElectronCountForSystem(molecule,atom,true,referenceSize).getValence(atom);
                }
            default:
                if(ignoreAmbiguous){
                    // ambiguous, and no calculation is needed.
                    return Valence.createAmbiguousValence();
                }else{
                    // ambiguity, calculation is needed over the whole system,
                    // because this atom's delocalised electron count can change
                    return freeValenceElectronCountForSystem(molecule,atom,true,referenceSize).getValence(atom);
                }
        }
    }

    /**
     * This method calculates the free valence for the whole aromatic system
     * that contains the given atom.
     */
    public static <AtomReference> HashMapValenceCollection<AtomReference> freeValenceElectronCountForSystem(MoleculeWithValence<AtomReference> molecule,
            AtomReference startingAtom,
            int referenceSize) throws ValenceColumnException {
        // Unlike the single-atom path, this keeps going past special or erroneous atoms and
        // evaluates the remaining atoms one by one.
        return freeValenceElectronCountForSystem(molecule,startingAtom,false,referenceSize);
    }

    /**
     * Gives back the free valences for the atoms of the aromatic system that
     * contains the given atom. The system is traversed along aromatic bonds.
     * Special atoms get zero free valence and atoms with an unexpected number
     * of possible electron counts get a valence error; in these cases the
     * calculation stops, and unless 'stopIfUndeterminable' is set the rest of
     * the system is evaluated atom by atom. Atoms with a fixed delocalised
     * electron count are summed up, while ambiguous atoms are collected.
     * Afterwards an assignment of the ambiguous atoms is searched so that the
     * total delocalised electron count is a Huckel number (4n + 2). If none
     * is found the whole system gets an aromatic error.
     */
    private static <AtomReference> HashMapValenceCollection<AtomReference> freeValenceElectronCountForSystem(MoleculeWithValence<AtomReference> molecule,
            AtomReference startingAtom,
            boolean stopIfUndeterminable ,
            int referenceSize) throws ValenceColumnException
    {
        // The groups built here are what isValidConfiguration and
        // findAmbiguousAtomsGivingOneElectron check after the loop.
        AromaticGroupCollection<AtomReference> groups = new AromaticGroupCollection<AtomReference>(molecule);

        // in this map we are gonna hold the values for the atoms
        HashMapValenceCollection<AtomReference> result = new HashMapValenceCollection<AtomReference>(referenceSize,1.0F);
        // hashmap of already touched atoms, the boolean value will not be used, the keys are the atoms
        HashMap<AtomReference,Boolean> touchedAtoms = new HashMap<AtomReference,Boolean>();
        // atomStack holds the atoms to be processed next, untouchedStack holds aromatic ligands
        // that were not marked as touched and are processed when atomStack runs empty
        Stack<AtomReference> atomStack = new Stack<AtomReference>(), untouchedStack = new Stack<AtomReference>();
        // fixedDelocElectronCount is the electron sum of the unambiguous atoms,
        // ambiguousMinCount and ambiguousMaxCount are the minimal and maximal electron sums
        // of the ambiguous atoms, ambiguousCount is the electron sum of the ambiguous atoms
        // derived from their implicit hydrogen counts
        int fixedDelocElectronCount = 0, ambiguousMinCount = 0, ambiguousMaxCount = 0, ambiguousCount = 0;
        // whether the current unambiguous group already contains an atom giving one fixed electron
        boolean comingFromFixedOne = false;
        // dynamic array of the ambiguous atoms and their valence
        List<AtomReference> ambiguousAtoms = new ArrayList<AtomReference>();
        List<Valence> ambiguousValences = new ArrayList<Valence>();
        // this will hold the ambiguous atoms that give ONE delocalised electron according to
        // their implicit hydrogen counts
        List<AtomReference> ambigWithOneElectron = new ArrayList<AtomReference>();
        // whether the implicit hydrogen counts of the ambiguous atoms can determine their electron donation
        boolean implicitHSettingCanBeOk = true;

        // we start with the first item
        atomStack.push(startingAtom);
        // The start is marked before the loop so no ligand can push it again. Every atom is marked
        // when it enters atomStack, so each is processed at most once.
        touchedAtoms.put(startingAtom,true);
        // we start a group
        groups.startNewUnambiguousGroup();

        // we go through on all atoms
        Valence basicValence = null;
        // Atoms giving one electron push their aromatic ligands to atomStack, so connected
        // one-electron atoms share a group. Other atoms park their ligands in untouchedStack, and
        // those start a new group only once atomStack is empty.
        while(!atomStack.isEmpty()){
            AtomReference actAtom = atomStack.pop();
            // see if the actatom is a special element.
            if(ValenceCalculatorUtil.isSpecialAtom(molecule,actAtom)){
                // we set the actual valence to 0 for the actual atom
                result.addValence(actAtom,Valence.createExactValence(0));
                // The rest of the system is still evaluated atom by atom. Atoms processed earlier
                // keep the values written so far, so ambiguous ones stay ambiguous, and the Huckel
                // search below is skipped in both cases.
                if(!stopIfUndeterminable){
                    // now dont forget to add all the untouched ligands lying in an aromatic bond, to the atom stack,
                    // and set them to touched.
                    addLigandsToStackAndTouched(molecule,actAtom,touchedAtoms,atomStack);
                    // we don't need to continue with the calculation of free valence so we handle the rest of the aromatic system
                    // and return.
                    handleRestOfAromaticSystem(molecule,result,touchedAtoms,atomStack,untouchedStack,referenceSize);
                }
                return result;
            }

            ValenceCalculatorUtil.AromaticValenceInfo basicValenceInfo = ValenceCalculatorUtil.getBasicValence(molecule,actAtom);
            int[] electronCounts = basicValenceInfo.getValenceValue();
            basicValence = basicValenceInfo.getValence();
            // A length of 0 falls to the default branch and is a valence error here.
            switch(electronCounts.length){
                case 1:
                    // the atom has a fixed delocalised electron count
                    Valence valence;
                    if(electronCounts[0] == 1){
                        valence = basicValence;
                        comingFromFixedOne = true;
                        // we add this atom to the current unambiguous group
                        groups.addAtomToCurrentUnambiguousGroup(actAtom);
                        // now dont forget to add all the untouched ligands lying in an aromatic bond, to the atom stack,
                        // and set them to touched.
                        addLigandsToStackAndTouched(molecule,actAtom,touchedAtoms,atomStack);
                    }else{
                        // A fixed count other than one raises the free valence by one, e.g. count
                        // 2 turns a basic valence of 1 into 2.
                        valence = correctedValence(basicValence,1);
                        // the ligands are kept for later without marking them touched
                        addLigandsToStack(molecule,actAtom,touchedAtoms,untouchedStack);
                    }
                    fixedDelocElectronCount += electronCounts[0];
                    result.addValence(actAtom,valence);
                    break;
                case 2:
                    // ambiguous atom: save it and its basic valence for later
                    ambiguousAtoms.add(actAtom);
                    ambiguousValences.add(basicValence);
                    int min = Math.min(electronCounts[0],electronCounts[1]);
                    int max = Math.max(electronCounts[0],electronCounts[1]);
                    // sum the possible electron counts
                    ambiguousMinCount += min;
                    ambiguousMaxCount += max;
                    // the electron count given when the atom does not give exactly one
                    int heteroDelocElectronCount = (min == 1) ? max : min;
                    // Example: counts {1, 2} give 2 and a nitrogen-like group, while counts {0, 1}
                    // give 0 and a boron-like group.
                    if(heteroDelocElectronCount == 0){
                        // empty p orbital
                        groups.createBoronLikeAmbiguousGroup(actAtom,comingFromFixedOne);
                    }else{
                        groups.createNitrogenLikeAmbiguousGroup(actAtom,comingFromFixedOne);
                    }
                    // Once an atom has two or more implicit hydrogens the flag stays false and
                    // ambiguousCount stops being updated, so it is only used while the flag holds.
                    if(implicitHSettingCanBeOk){
                        // derive the donated electron count from the implicit hydrogen count
                        switch(molecule.getImplicitHCount(actAtom)){
                            case 0:
                                // no implicit hydrogen: the atom gives one electron
                                ambigWithOneElectron.add(actAtom);
                                ambiguousCount ++;
                                break;
                            case 1:
                                ambiguousCount += heteroDelocElectronCount;
                                break;
                            default:
                                implicitHSettingCanBeOk = false;
                                break;
                        }
                    }
                    // the ligands are kept for later without marking them touched
                    addLigandsToStack(molecule,actAtom,touchedAtoms,untouchedStack);
                    // This placeholder is replaced either by setResultFromAmbiguousSetting or by
                    // the aromatic error after the loop.
                    result.addValence(actAtom,Valence.createAmbiguousValence());
                    break;
                default:
                    // unexpected number of possible electron counts
                    result.addValence(actAtom,Valence.createValenceError());
                    if(!stopIfUndeterminable){
                        // now dont forget to add all the untouched ligands lying in an aromatic bond, to the atom stack,
                        // and set them to touched.
                        addLigandsToStackAndTouched(molecule,actAtom,touchedAtoms,atomStack);
                        // we don't need to continue with the calculation of free valence so we handle the rest of the aromatic system
                        // and return.
                        handleRestOfAromaticSystem(molecule,result,touchedAtoms,atomStack,untouchedStack,referenceSize);
                    }
                    return result;
            }
            // now if the atom stack is empty we check if there are untouched ligands
            // in other not considered aromatic parts
            if(atomStack.isEmpty()){
                // Parked ligands may have been touched since they were pushed;
                // getFromUntouchedStack skips those.
                AtomReference atom = getFromUntouchedStack(untouchedStack,touchedAtoms);
                if(atom != null){
                    atomStack.push(atom);
                    touchedAtoms.put(atom,true);
                    // we start a new group
                    groups.startNewUnambiguousGroup();
                    // The new group has no one-electron atom yet.
                    comingFromFixedOne = false;
                }
            }
        } // end of main while loop
        // first try the setting given by the implicit hydrogen counts
        if(implicitHSettingCanBeOk && isHuckelNumber(fixedDelocElectronCount+ambiguousCount)
                && groups.isValidConfiguration(ambigWithOneElectron)){
            // The implicit-hydrogen setting wins when it gives a Huckel total and a valid group
            // configuration; otherwise the search below ignores the hydrogens.
            setResultFromAmbiguousSetting(basicValence,result,ambiguousAtoms,ambiguousValences,ambigWithOneElectron);
            return result;
        }else{
            // search for another possibility
            int neededFromAmbiguousCount = getNeededFromAmbiguousCount(fixedDelocElectronCount,ambiguousMinCount);
            // Each step moves the target to the next Huckel total, four electrons further. With a
            // fixed sum of 4 and a minimum of 0 the targets are 2, 6, 10, until they exceed
            // ambiguousMaxCount.
            while(neededFromAmbiguousCount <= ambiguousMaxCount){
                List<AtomReference> calculatedAmbigWithOneElectron = groups.findAmbiguousAtomsGivingOneElectron(neededFromAmbiguousCount);
                if(calculatedAmbigWithOneElectron != null){
                    setResultFromAmbiguousSetting(basicValence,result,ambiguousAtoms,ambiguousValences,calculatedAmbigWithOneElectron);
                    return result;
                }else{
                    neededFromAmbiguousCount = getNeededFromAmbiguousCount(fixedDelocElectronCount,neededFromAmbiguousCount+1);
                }
            }
            // if we are here: no proper ambiguity setting returned so the whole thing is 'not an aromatic system'
            // we set the valences accordingly
            addAromaticErrorToWholeSystem(result);
            return result;
        }
    }

    /**
     * Ligands are pushed without being marked, so the same ligand can be pushed several times and
     * another path may still claim it first.
     */
    private static <AtomReference> void addLigandsToStack(MoleculeWithValence<AtomReference> molecule,
            AtomReference atom,
            HashMap<AtomReference,Boolean> touchedAtoms,
            Stack<AtomReference> atomStack)
    {
        AtomReference[] ligands = molecule.getLigands(atom);
        for(int i = 0;i < ligands.length;i++){
            // only the untouched ligands lying in an aromatic bond
            if(molecule.getLigandBondType(atom,i) == BondType.AROMATIC && !touchedAtoms.containsKey(ligands[i])){
                atomStack.push(ligands[i]);
            }
        }
    }

    /**
     * Marking ligands as they are pushed keeps each atom from entering atomStack twice.
     */
    private static <AtomReference> void addLigandsToStackAndTouched(MoleculeWithValence<AtomReference> molecule,
            AtomReference atom,
            HashMap<AtomReference,Boolean> touchedAtoms,
            Stack<AtomReference> atomStack)
    {
        AtomReference[] ligands = molecule.getLigands(atom);
        for(int i = 0;i < ligands.length;i++){
            // only the untouched ligands lying in an aromatic bond
            if(molecule.getLigandBondType(atom,i) == BondType.AROMATIC && !touchedAtoms.containsKey(ligands[i])){
                atomStack.push(ligands[i]);
                touchedAtoms.put(ligands[i],true);
            }
        }
    }

    /**
     * Each remaining atom is evaluated on its own. freeValenceElectronCountForAtom uses
     * stopIfUndeterminable true, so it never comes back here and the recursion stays one level
     * deep.
     */
    private static <AtomReference> void handleRestOfAromaticSystem(MoleculeWithValence<AtomReference> molecule,
            HashMapValenceCollection<AtomReference> result,
            HashMap<AtomReference,Boolean> touchedAtoms,
            Stack<AtomReference> atomStack,
            Stack<AtomReference> untouchedStack,
            int referenceSize)
            throws ValenceColumnException {
        while(!atomStack.isEmpty()){
            AtomReference atom = atomStack.pop();
            result.addValence(atom, freeValenceElectronCountForAtom(molecule,atom,false,referenceSize));
            // now dont forget to add all the untouched ligands lying in an aromatic bond, to the atom stack,
            // and set them to touched.
            addLigandsToStackAndTouched(molecule,atom,touchedAtoms,atomStack);
            // the ligands parked by earlier atoms are evaluated too
            if(atomStack.isEmpty()){
                AtomReference parked = getFromUntouchedStack(untouchedStack,touchedAtoms);
                if(parked != null){
                    atomStack.push(parked);
                    touchedAtoms.put(parked,true);
                }
            }
        }
    }

    /**
     * Order matters: every ambiguous atom first gets basic valence plus one, then the one-electron
     * atoms read that value back and drop by one, ending at their basic valence.
     */
    private static <AtomReference> void setResultFromAmbiguousSetting(Valence basicValence,
            HashMapValenceCollection<AtomReference> result,
            List<AtomReference> ambiguousAtoms,
            List<Valence> ambiguousValences,
            List<AtomReference> ambigWithOneElectron)
            throws ValenceColumnException {
        // ambiguousAtoms and ambiguousValences are parallel lists filled together.
        for(int i = 0;i < ambiguousAtoms.size();i++){
            AtomReference atom = ambiguousAtoms.get(i);
            Valence valence = ambiguousValences.get(i);
            // increase the free valence electron count by one
            result.addValence(atom,correctedValence(valence,1));
        }
        // the atoms giving one electron get this correction taken back
        for(AtomReference atom : ambigWithOneElectron){
            Valence valenceToCorrect = result.getValence(atom);
            result.addValence(atom,correctedValence(valenceToCorrect,-1));
        }
    }

    /**
     * Returns what the ambiguous atoms must give so that the total reaches the next Huckel number
     * at or above fixed plus ambiguousMinCount.
     */
    private static int getNeededFromAmbiguousCount(int fixedDelocElectronCount,int ambiguousMinCount){
        int minElectronCount =  fixedDelocElectronCount + ambiguousMinCount;
        // number of additional delocalised electrons needed to reach the next Huckel number
        int neededExtraFromAmbiguousCount = getNextHuckelValue(minElectronCount);
        return ambiguousMinCount + neededExtraFromAmbiguousCount;
    }

    /**
     * Java's % keeps the sign, so the remainder ranges from -3 to 3, and 4 minus it taken modulo 4
     * lands in 0 to 3. Example: 0 gives -2 then 2, 5 gives 3 then 1, and 6 gives 0.
     */
    private static int getNextHuckelValue(int minValue){
        int remainder = (minValue - 2) % 4;
        // the number of extra electrons needed to reach a 4n + 2 sum
        return (4 - remainder) % 4;
    }

    /**
     * Zero is not a Huckel number here, since (0 - 2) % 4 is -2.
     */
    private static boolean isHuckelNumber(int value){
        return ((value - 2) % 4) == 0;
    }

    /**
     * Only atoms already in the result, the visited ones, are covered, and their values are
     * overwritten.
     */
    private static <AtomReference> void addAromaticErrorToWholeSystem(HashMapValenceCollection<AtomReference> result){
        Collection<AtomReference> atoms = result.getContainedAtoms();
        for(AtomReference atom : atoms){
            result.addValence(atom,Valence.createGlobalAromaticValenceError());
        }
    }

    /**
     * Returns null when every parked atom has been touched in the meantime.
     */
    private static <AtomReference> AtomReference getFromUntouchedStack(Stack<AtomReference> untouchedStack,HashMap<AtomReference,Boolean> touchedAtoms){
        while(!untouchedStack.isEmpty()){
            AtomReference atom = untouchedStack.pop();
            if(!touchedAtoms.containsKey(atom)){
                return atom;
            }
        }
        return null;
    }

    /**
     * When a ValenceTypeException is thrown, the valence is returned without the correction.
     */
    private static Valence correctedValence(Valence valence,int correction){
        try{
            return Valence.createExactValence(valence.getFreeValenceElectronCount() + correction);
        }catch(ValenceTypeException ex){
            return valence;
        }

    }
}
