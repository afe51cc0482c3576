/*
 * Turns a parsed chemical-name tree into one Molecule. Each Structure node holds child structures,
 * suffixes, hydrogen and stereo descriptors, and the locant list that places it in its parent.
 * getMolecule builds the node's own molecule through the abstract getMol. It then fuses the
 * children and the suffix fragments onto it in a fixed order, choosing any missing locants from
 * atomMap, noAttach and spaceAttach. Stereo triples, non-standard valence pairs and hydrogenized
 * atoms move up from each child to its parent, and only the root node (no parent) applies the
 * collected valence, aromaticity and stereo fixes. handleFlags fills the same state from keyword
 * strings.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Hydrogenizator;
import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.StereoCalculator;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class Structure {
    /**
     * Child structures. addSubstituent sets each child's parent to this node, which getMolecule
     * needs so that a child can pass its hydrogenized atoms up.
     */
    protected ArrayList         substituentList = new ArrayList();
    /**
     * Suffixes of this node. addSuffix(Suffix) inserts at the front, and connectSuffixes handles
     * them in two passes: salt or amine suffixes first, then the rest.
     */
    protected ArrayList         suffixList = new ArrayList();
    /**
     * Where this node attaches in its parent. Null means no position has been given yet, and the
     * parent's calcLocants will choose one.
     */
    protected LocantList        locantInParent;
    /**
     * Maps a name locant to an atom index in this node's molecule. It is filled by setAtomMap or
     * the repair methods. While it is empty, locant n means index n-1 in getAtomIndex and every
     * locant counts as attachable in canAttach.
     */
    protected HashMap           atomMap = new HashMap();
    protected Molecule          molecule = null;
    /**
     * Suffixes that mark a free valence (their value begins with "|"). addBonds uses the first one
     * to choose the atoms that bond to the parent, and a trailing "=" or "#" on its value gives a
     * double or triple bond.
     */
    protected ArrayList         radicals = new ArrayList();
    /**
     * Hydrogen descriptors given in the name. defaultHydro is copied into this list only when it
     * is empty; the Hydrogens flag fills defaultHydro.
     */
    protected ArrayList         hydroList = new ArrayList();
    protected ArrayList         defaultHydro;
    /**
     * Atom count of the molecule returned by getMol, before anything is fused onto it. getMolecule
     * sets it, and connectLigands rejects a plain locant whose index is at or beyond this count.
     */
    protected int               basicAtomCount = 0;
    /**
     * Locants excluded from default attachment. canAttach and getMinLocant skip them when atomMap
     * has entries, or when choosing the minimum locant.
     */
    protected IntVector         noAttach = new IntVector();
    /**
     * Locants reserved for space-separated parts. The SpaceAttach flag also puts each one in
     * noAttach, so default numbering skips them.
     */
    protected IntVector         spaceAttach = new IntVector();
    protected boolean           spaceSeparated = false;
    /**
     * Cache for getMoleculeCharge; it is zero until a nonzero total has been stored.
     */
    protected int               moleculeCharge = 0;
    protected Structure         parent = null;
    /**
     * Non-standard valence markers. getMolecule resolves them into atom pairs through
     * addNonStandardValence.
     */
    protected LocantList        nonStdValence = new LocantList();
    protected LocantList        stereoLocants = new LocantList();
    /**
     * Flat list of pairs: a MolAtom at each even position and its NonStdValenceLocant at the next
     * odd position. setNonStdValence reads two entries at a time, so entries must always be added
     * in pairs.
     */
    protected ArrayList         nonStdValenceAtoms = new ArrayList();
    /**
     * Source structure when this node was made by cloneProperties; isCloneOf compares against it.
     */
    protected Structure         cloneOf = null;
    /**
     * Atoms that received hydrogens from addHydrogens. setNitrogenHydrogens and
     * removeFalseAromaticBonds use it, and getMolecule appends a child's list to its parent's
     * list.
     */
    protected ArrayList         hydrogenizedAtoms = new ArrayList();
    /**
     * Flat list of triples (owning Structure, MolAtom, StereoNumber) built by recordStereoData.
     * connectLigands merges each child's triples in, so the root applies all of them at once.
     */
    ArrayList                   stereoData = new ArrayList();
    /**
     * Set only by the ConnectionPoint flag in handleFlags.
     */
    protected boolean           hasConnectionPoint = false;
    
    public Structure getParent() {
        return parent;
    }
    
    public LocantList getLocantInParent() {
        return locantInParent;
    }
    
    /**
     * A non-standard valence marker in first position is also registered in nonStdValence, so
     * addNonStandardValence can find its atom later. The list object itself is stored, not copied.
     */
    public void setLocantInParent(LocantList locant) {
        if (locant != null && locant.size()>0 && locant.getLocant(0) instanceof NonStdValenceLocant)
            nonStdValence.tryAddLocant(locant);
        locantInParent = locant;
    }
    
    /**
     * Wraps the single locant in a new list. As in the list overload, a non-standard valence
     * locant is also registered.
     */
    public void setLocantInParent(Locant locant) { 
        if (locant instanceof NonStdValenceLocant)
            nonStdValence.tryAddLocant(locant);
        locantInParent = new LocantList();
        locantInParent.tryAddLocant(locant);
    }
    
    /**
     * The number becomes a SimpleLocant with parent index 0, which is this structure's own
     * numbering.
     */
    public void setLocantInParent(int locant) {
        locantInParent = new LocantList();
        locantInParent.tryAddLocant(new SimpleLocant(locant, 0));
    }
    
    /**
     * Creates the list on first use, so a node without a locant can still receive one.
     */
    public void addLocant(Locant locant) {
        if (locantInParent == null)
            locantInParent = new LocantList();
        locantInParent.tryAddLocant(locant);
    }

    public void removeLocant(int index) {
        if (locantInParent == null)
            return;
        // The index is clamped to the last position, so an index past the end removes the final
        // locant.
        locantInParent.removeLocant(Math.min(index, locantInParent.size()-1));
    }

    public void removeLastLocant() {
        if (locantInParent == null)
            return;
        locantInParent.removeLocant(locantInParent.size()-1);
        // An emptied list becomes null, so the node reads as unlocated again and calcLocants can
        // give it a default position.
        if (locantInParent.size() == 0)
            locantInParent = null;
    }

    public ArrayList getSubstituentList() {
        return substituentList;
    }
    
    public Structure getSubstituent(int index) {
        if (substituentList.size() <= index)
            return null;
        return (Structure)substituentList.get(index);
    }
    
    /**
     * Clears the removed child's parent link; an index out of range does nothing.
     */
    public void removeSubstituent(int index) {
        if (substituentList.size() > index) {
            ((Structure)substituentList.get(index)).parent = null;
            substituentList.remove(index);
        }
    }
    
    /**
     * Removes only the first child that is equal to subst and clears its parent link.
     */
    public void removeSubstituent(Structure subst) {
        for (int i=0; i<substituentCount(); i++) {
            if (((Structure)substituentList.get(i)).equals(subst)) {
                substituentList.remove(i);
                subst.parent = null;
                break;
            }
        }
    }
    
    public void clearSubstituentList() {
        substituentList = new ArrayList();
    }
    
    public int substituentCount() {
        return substituentList.size();
    }
    
    /**
     * Records the parent on the child, so getMolecule can pass the child's hydrogenized atoms up.
     */
    public void addSubstituent(Structure substituent) {
        substituentList.add(substituent);
        substituent.parent = this;
    }

    /**
     * Appends the whole list in order and points each entry's parent at this node.
     */
    public void addSubstituent(ArrayList list) {
        substituentList.addAll(list);
        for (int i=0; i<list.size(); i++) {
            ((Structure)list.get(i)).parent = this;
        }
    }
    
    public ArrayList getSuffixList() {
        return suffixList;
    }
    
    /**
     * Returns null for an index past the end instead of throwing.
     */
    public Suffix getSuffix(int index) {
        if (suffixList.size() <= index)
            return null;
        return (Suffix)suffixList.get(index);
    }
    
    public void removeSuffix(int index) {
        if (suffixList.size() > index)
            suffixList.remove(index);
    }
    
    /**
     * Removes only the first suffix equal to suf.
     */
    public void removeSuffix(Suffix suf) {
        for (int i=0; i<suffixCount(); i++) {
            if (suffixList.get(i).equals(suf)) {
                removeSuffix(i);
                break;
            }
        }
    }

    public void addSuffix(Suffix suffix) {
        // New suffixes go to the front, so the one added last comes first in the list.
        suffixList.add(0, suffix);
    }

    /**
     * Unlike the single-suffix overload, this appends in list order.
     */
    public void addSuffix(ArrayList list) {
        suffixList.addAll(list);
    }
    
    /**
     * Replaces the current list with new Suffix objects built from each source's value, locant,
     * multiplicity, type and token count. A later setValue on the copy therefore does not change
     * the source's Suffix, while the locant objects are passed on as they are.
     */
    public void addSuffixClones(ArrayList list) {
        suffixList = new ArrayList();
        for (int i=0; i<list.size(); i++) {
            Suffix src = (Suffix)list.get(i);
            suffixList.add(new Suffix(src.value, src.locant, src.multiplicity, 
                                      src.type, src.tokenCount));
        }
    }
    
    public int suffixCount() {
        return suffixList.size();
    }
    
    public void print() {
        print(0);
    }
    
    private void printTabs(int tabs) {
        for (int i=0; i<tabs; i++)
            System.out.print("\t");
    }
    
    /**
     * Prints the node's class name, printValue, locant and space flag to standard output.
     * Suffixes, hydrogens, stereo numbers and space-attach points follow at the same indent, and
     * each substituent is printed recursively one tab deeper.
     */
    protected void print(int tabs) {
        printTabs(tabs);
        // Class.toString gives "class pkg.Name", so the text after the last dot is the simple
        // class name.
        int p = getClass().toString().lastIndexOf('.');
        String className = getClass().toString().substring(p + 1);
        String space = spaceSeparated?"\tspaceSep":"";
        System.out.println(className + " " + printValue() + "\t" + locantInParent + space);
        if (suffixList.size()>0) {
            printTabs(tabs);
            System.out.println("Suffixes:");
        }
        for (int i=0; i<suffixList.size(); i++) {
            printTabs(tabs);
            Suffix s = (Suffix)suffixList.get(i);
            System.out.println(s.getLocant()+" "+s.getMultiplicity()+" "+s.getValue());
        } 
        if (!hydroList.isEmpty()) {
            printTabs(tabs);
            System.out.print("Hydrogens: "+" ");
            for (int i=0; i<hydroCount(); i++) {
                Hydro hyd = (Hydro)hydroList.get(i);
                System.out.print(hyd+"  ");
            }
            System.out.println();
        }
        if (stereoLocants.size()>0) {
            printTabs(tabs);
            System.out.print("Stereo: "+" ");
            for (int i=0; i<stereoLocants.size(); i++) {
                StereoNumber s = (StereoNumber)stereoLocants.getLocant(i);
                System.out.print(s+"  ");
            }
            System.out.println();
        }
        if (!spaceAttach.isEmpty()) {
            printTabs(tabs);
            System.out.print("SpaceAttach: "+" ");
            for (int i=0; i<spaceAttach.size(); i++) {
                int sp = spaceAttach.get(i);
                System.out.print(sp+"  ");
            }
            System.out.println();
        }

        if (substituentList.size()>0) {
            printTabs(tabs);
            System.out.println("Substituents:");
        }        
        for (int i=0; i<substituentList.size(); i++) {
            ((Structure)substituentList.get(i)).print(tabs+1);
        }
    }
    
    protected abstract String printValue();
    
    public abstract boolean checkSyntax(ArrayList errors);
    
    public abstract Structure cloneStructure();
    
    /**
     * Copies this node's numbering-related state into ret. Substituents are cloned recursively
     * through cloneStructure and suffixes through addSuffixClones. The hydro entries and the
     * defaultHydro entries are the same objects as in this node, placed in new lists.
     */
    protected void cloneProperties(Structure ret) {
        ret.setLocantInParent(locantInParent);
        ret.addSuffixClones(suffixList);
        
        for (int i=0; i<substituentList.size(); i++) {
            ret.addSubstituent(((Structure)substituentList.get(i)).cloneStructure());
        }
        ret.hydroList.addAll(hydroList);
        if (defaultHydro != null) {
            ret.defaultHydro = new ArrayList();
            ret.defaultHydro.addAll(defaultHydro);
        }
        ret.spaceSeparated = spaceSeparated;
        ret.stereoLocants.tryAddLocant(stereoLocants);
        ret.spaceAttach.addAll(spaceAttach);
        // Lets isCloneOf recognise ret as derived from this node.
        ret.setCloneOf(this);
    }
    
    protected abstract Molecule getMol() throws IOException;
    
    /**
     * Builds the molecule once and caches it. Every later call returns the cached object.
     */
    public Molecule getMolecule() {
        if (molecule == null)
        {
            try {
                if (molecule == null) {
                    // Assigning molecule before the remaining steps means a re-entrant getMolecule
                    // call on this node during them returns the partly built molecule instead of
                    // starting again.
                    molecule = getMol();
                }
                // Records the core atom count before any ligand or suffix is fused on; numbering
                // checks and default locants depend on it.
                basicAtomCount = molecule.getAtomCount();
                addNonStandardValence();
                // Spiro systems built from several parts and lone hetero atoms skip the hydrogen,
                // ligand and suffix steps here.
                if (!(this instanceof PolyCyclicSpiroSystem) && 
                    !(this instanceof MultipliedSpiroSystem) &&
                    !(this instanceof HeteroAtom)) {
                    // Order matters. Hydrogens go first, then the hetero-atom replacements
                    // (connectLigands with its second argument true), then a reset of nitrogen
                    // hydrogens. After that come salt and amine suffixes, non-space-separated
                    // ligands, the other suffixes, and last the space-separated ligands. Each
                    // later step reads charges, hydrogens and atom counts left by the earlier
                    // ones.
                    hydrogenizedAtoms = addHydrogens();
                    connectLigands(false, true, hydrogenizedAtoms);
                    setNitrogenHydrogens(molecule, 0, hydrogenizedAtoms);
                    connectSuffixes(true);  // salt and amine suffixes first
                    connectLigands(false, false, hydrogenizedAtoms);
                    connectSuffixes(false);
                    connectLigands(true, false, hydrogenizedAtoms);
                    if (parent != null) {
                        // Hands the hydrogenized atoms to the parent, so the root's
                        // removeFalseAromaticBonds also sees atoms hydrogenized inside children.
                        parent.hydrogenizedAtoms.addAll(hydrogenizedAtoms);
                    }
                }
                // Runs again for every node type, so nitrogens brought in by the later attachments
                // also get their hydrogen counts reset.
                setNitrogenHydrogens(molecule, 0, hydrogenizedAtoms);
                recordStereoData();
                // Dearomatization runs only when the molecule has no valence error.
                if (!molecule.hasValenceError()) {
                    molecule.dearomatize();
                }
                // Only the root applies the collected non-standard valences, stereo data and
                // aromatic-bond repair, because only there are all fragments fused.
                if (parent == null) {
                    setNonStdValence();
                    if (!molecule.hasValenceError()) {
                        molecule.aromatize();
                        molecule.dearomatize();
                    }
                    applyStereoData();
                    removeFalseAromaticBonds(hydrogenizedAtoms);
                    removeHydrogens();
                }
            }
        
        
            catch (IOException ex) {
                // The checked IOException from getMol or the suffix attachment is rethrown
                // unchecked through JavaLangUtil.
                throw JavaLangUtil.newRuntimeException(ex);
            }
            // Runs on every first build, whether or not the earlier dearomatize steps were
            // skipped.
            molecule.dearomatize();
        }
        return molecule;
    }    
    
    /**
     * Each negatively charged atom that has an aromatic bond and at least one implicit hydrogen
     * loses one hydrogen, and the molecule is dearomatized after each change.
     */
    protected void removeHydrogens() {
        for (int i=0; i<molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            if (a.hasAromaticBond() && a.getCharge()<0) {
                if (a.getImplicitHcount()>0) {
                    a.setImplicitHcount(a.getImplicitHcount()-1);
                    molecule.dearomatize();
                }
            }
        }
    }

    /**
     * Repairs bond orders after hydrogenation. First, on each hydrogenized atom, while the atom
     * still has an aromatic bond, its bonds of type 1 or above 2 are made single. Then up to two
     * passes go over the atoms, setting chosen aromatic bonds to single, and stop as soon as
     * molecule.dearomatize reports success.
     */
    private void removeFalseAromaticBonds(ArrayList atoms) {
        for (int i=0; i<atoms.size(); i++) {
            MolAtom a = (MolAtom)atoms.get(i);
            for (int j=0; j<a.getBondCount(); j++){
                if (a.hasAromaticBond()) {
                    int type = a.getBond(j).getType();
                    // Type 1 is already single, so this only changes triple bonds and aromatic
                    // bonds; double bonds are kept.
                    if (type == 1 || type > 2) {
                        a.getBond(j).setType(MolBond.SINGLE);
                    }
                }
            }
        }
        // Treated as failed until dearomatize succeeds; both loops stop on the first success.
        boolean dearomatizeFailed = true;
        boolean checkValError = molecule.hasValenceError();
        // If the molecule has a valence error, the first pass looks only at atoms with a valence
        // error. checkValError is then cleared, so the second pass looks at every atom.
        for (int j=0; j<2 && dearomatizeFailed; j++) {
            for (int i=0; i<molecule.getAtomCount() && dearomatizeFailed; i++) {    //bondorder calc.
                MolAtom at = molecule.getAtom(i);
                ArrayList aromaticBonds = new ArrayList();
                boolean modified = false;
                if (at.hasValenceError() || checkValError==false) {
                    // In the bond order sum, each type 4 bond counts 1 and other bonds
                    // count their type. On an atom with a valence error, type 4 bonds are made
                    // single on the spot.
                    int bondOrderSum = 0;
                    for (int ii=0; ii<at.getBondCount(); ii++) {
                        if (at.getBond(ii).getType()==MolBond.AROMATIC) {
                            if (at.hasValenceError()){
                                at.getBond(ii).setType(MolBond.SINGLE);          //if valence error, set to single
                                bondOrderSum++;
                                modified = true;
                            }
                            else{
                                aromaticBonds.add(at.getBond(ii));
                                bondOrderSum++; 
                            }
                        }
                        else {
                            bondOrderSum = bondOrderSum + at.getBond(ii).getType();
                        }
                    }
                                                                            //if only one aromatic bond, set it to single
                    if((j > 0 || modified == true) && aromaticBonds.size() == 1){
                        MolBond bond =((MolBond) aromaticBonds.get(0));
                        bond.setType(MolBond.SINGLE);
                    }
                    else if (!(aromaticBonds.size() > 1 || at.hasValenceError()) || !at.getSymbol().equals("C") || bondOrderSum <= 3){
                        if(!(aromaticBonds.size() > 1 || at.hasValenceError()) || !at.getSymbol().equals("N") || !(at.getImplicitHcount() > 0)){
                            if(bondOrderSum == 4 && at.getCharge() == 0 && at.getSymbol().equals("N")) {
                                setAromaticBondsToSingle(at, aromaticBonds);
                            }
                            else if((aromaticBonds.size() > 1 || at.hasValenceError()) && at.getSymbol().equals("O") && bondOrderSum > 2) {
                                setAromaticBondsToSingle(at, aromaticBonds);
                            }
                        }
                        else {
                            setAromaticBondsToSingle(at, aromaticBonds);
                        }
                    }
                    else {
                        setAromaticBondsToSingle(at, aromaticBonds);
                    }
                    // Dearomatization is tried after each atom is examined, so the repair stops at
                    // the first atom that makes the molecule dearomatizable.
                    if (molecule.dearomatize()) {
                        dearomatizeFailed = false;
                    } 
                    else {
                        dearomatizeFailed = true;
                    }
                }
            }
            checkValError = false;
        }  
    }
    
    /**
     * With an empty list every bond of the atom becomes single, double bonds included. This
     * happens, for example, to a neutral N with a sum of 4 and no aromatic bonds.
     */
    private void setAromaticBondsToSingle(MolAtom at, ArrayList aromaticBonds) {
        if (aromaticBonds.isEmpty()) {
            for (int i=0; i<at.getBondCount(); i++){
                at.getBond(i).setType(MolBond.SINGLE);
            }
        }
        else {
            for (int i=0; i<aromaticBonds.size(); i++){
                ((MolBond)aromaticBonds.get(i)).setType(MolBond.SINGLE);
            }
        }
    }

    /**
     * Resolves each non-standard valence locant to its atom in the molecule of the structure named
     * by the locant's parent index. The pair is stored in nonStdValenceAtoms for setNonStdValence.
     */
    protected void addNonStandardValence() {
        for (int i=0; i<nonStdValence.size(); i++) {
            NonStdValenceLocant nsv = (NonStdValenceLocant) nonStdValence.getLocant(i);
            Molecule molec = getStructure(nsv.getParent()).getMolecule();
            nonStdValenceAtoms.add(molec.getAtom(getAtomIndex(nsv.getValue())));
            nonStdValenceAtoms.add(nsv);   
        }
    }
    
    /**
     * Applies each stored valence to its atom and gives the atom one implicit hydrogen. The pairs
     * are cleared afterwards, so a second call (addSuffix calls it for "+h-") does nothing.
     */
    protected void setNonStdValence() {
        for (int i=0; i<nonStdValenceAtoms.size(); i+=2) {
            MolAtom at = ((MolAtom)nonStdValenceAtoms.get(i));
            NonStdValenceLocant nsv = (NonStdValenceLocant) nonStdValenceAtoms.get(i+1);
            if (at.getValence() != nsv.getValence()) {
                at.setValenceProp(nsv.getValence());
            }
            at.setImplicitHcount(1);
        }
        nonStdValenceAtoms.clear();
    }
    
    /**
     * Copies every non-standard valence marker from a simple-locant parent list into
     * nonStdValence.
     */
    protected void getNonStandardValence() {
        if (locantInParent != null && locantInParent.getType() == LocantList.SIMPLE_LOCANTS) {
            for (int i=0; i<locantInParent.size(); i++) {
                if (locantInParent.getLocant(i) instanceof NonStdValenceLocant) {
                    nonStdValence.tryAddLocant(locantInParent.getLocant(i)); 
                }
            }
        }
    }
    
    /**
     * Resets hydrogens by case. An aromatic N not hydrogenized gets hCount. A non-aromatic N whose
     * valence is above 3 plus its charge gets 3 + charge − sumBonds, floored at 0. Any other atom
     * with a valence property, not hydrogenized, in a molecule of more than one atom, has that
     * property cleared unless this node is a HeteroAtom.
     */
    protected void setNitrogenHydrogens(Molecule molec, int hCount, ArrayList hydrogenized) {
        for (int i=0; i<molec.getAtomCount(); i++) {
            MolAtom at = molec.getAtom(i);
            boolean arom = at.hasAromaticBond();
            if ((at.getSymbol().equals("N")) && arom && !hydrogenized.contains(at)) {
                at.setImplicitHcount(hCount);
            } 
            
            else if((at.getSymbol().equals("N")) && (at.getValence() > 3 + at.getCharge()) && (!arom)) {
                // Example: a neutral N with one double bond and two aromatic bonds has sumBonds
                // 2+1.5+1.5=5, so it gets max(0, 3−5) = 0 hydrogens.
                at.setImplicitHcount(Math.max(0, 3 + at.getCharge() - sumBonds(at)));
            }
        
        
            else if (at.getValenceProp() > -1 && !hydrogenized.contains(at) && !(this instanceof HeteroAtom) && molec.getAtomCount()>1) {
                at.setValenceProp(-1);
            }
        }
    }

    /**
     * Types up to 3 add their value, higher types add 1.5, and the total is floored. Example: two
     * type 4 bonds and one single bond give 1.5 + 1.5 + 1 = 4.
     */
    private int sumBonds(MolAtom at) {
        float val = 0;
        for (int i=0; i<at.getBondCount(); i++) {
            int type = at.getBond(i).getType();
            if (type<=3) {
                val += type;
            }
            else {
                val += 1.5;
            }
        }
        return (int) Math.floor(val);
    }

    
    /**
     * Applies the hydrogen descriptors and returns the atoms that received hydrogens. Located
     * descriptors act on their own atom. Unlocated ones are counted, and the counts go to
     * Hydrogenizator for the whole molecule. Without descriptors and defaults, or when
     * canAddHydrogens hands the list to the parent, it returns an empty list.
     */
    protected ArrayList addHydrogens() {
    	ArrayList atoms = new ArrayList();
        if (hydroList.isEmpty()) {
            if (defaultHydro == null) {
                return atoms;
            }
            hydroList.addAll(defaultHydro); 
        }
        if (!canAddHydrogens())
            return atoms;
        
        ArrayList hydroAtoms = new ArrayList();
        ArrayList dehydroAtoms = new ArrayList();
        int hydro = 0;
        int dehydro = 0;
        // This local variable hides the parent field. After the loop it holds the parent index of
        // the last located descriptor, or 0 when none exists, and that index picks the molecule
        // for the counted hydrogens.
        int parent = 0;
        for (int i=0; i<hydroList.size(); i++) {
            Hydro hyd = (Hydro)hydroList.get(i);
            if (hyd.getLocant() != null) {
                parent = hyd.getLocant().getParent();
                
                // Type 0 marks an added hydrogen and any other type a removed one.
                int atomIndex = getAtomIndex(hyd.getLocant().getValue(), parent);
                MolAtom atom = getMolecule(parent).getAtom(atomIndex);
                if (hyd.getType() == 0) {
                    hydroAtoms.add(atom);
                }
                else {
                    dehydroAtoms.add(atom);
                }
            }
            else if (hyd.getType() == 0)
                hydro++;
            else
                dehydro++;
        }
        
        // The molecule is aromatized before hydrogens are changed. aromatizeMolecule is the
        // overridable path when this node's molecule already exists.
        if (molecule != null)
            aromatizeMolecule();
        else
            getMolecule(parent).aromatize();
        
        Hydrogenizator.addHydrogens(hydroAtoms);
        Hydrogenizator.remHydrogens(dehydroAtoms);
        
        // A failure of either count-based call stops the build with MolNameFormatException.
        if (!(Hydrogenizator.addHydrogens(getMolecule(parent), hydro, atoms) &&
              Hydrogenizator.remHydrogens(getMolecule(parent), dehydro))) {
            throw new MolNameFormatException("Hydrogenization failed.");
        }
        
        // The returned list holds the atoms filled by the count-based call followed by the located
        // atoms.
        atoms.addAll(hydroAtoms);
        
        return atoms;
    }
    
    protected void aromatizeMolecule() {
        molecule.aromatize();
    }

    /*
     * If a located hydrogen points to a missing atom, the hydrogens
     * are handed over to the parent structure.
    */
    private boolean canAddHydrogens() {
        for (int i=0; i<hydroList.size(); i++) {
            Hydro hyd = (Hydro) hydroList.get(i);
            if (hyd.getLocant() != null) {
                int parentIndex = hyd.getLocant() == null? 0 : hyd.getLocant().getParent();
                int atomIndex = getAtomIndex(hyd.getLocant() == null? 1 : hyd.getLocant().getValue());
                // Only located descriptors are checked. One atom that cannot be found sends the
                // whole list, unlocated entries included, to the parent, and nothing is added
                // here.
                if (getMolecule(parentIndex).getAtom(atomIndex) == null) {
                    parent.hydroList.addAll(hydroList);
                    return false;
                }
            }
        }
        return true;
    }
    
    protected void recordStereoData() {
        recordStereoData(this);    
    }
    
    /**
     * Appends one (structure, atom, stereo number) triple per stereo locant. A stereo number
     * without a locant refers to locant 1 of structure 0. Atoms are looked up through theParent's
     * numbering, so the atom objects stay valid after fusing.
     */
    protected void recordStereoData(Structure theParent) {
        for (int i=0; i<stereoLocants.size(); i++) {
            StereoNumber stNumb = (StereoNumber) stereoLocants.getLocant(i);
            int parent = stNumb.getLocant() == null? 0 : stNumb.getLocant().getParent();
            int atomIndex = theParent.getAtomIndex(stNumb.getLocant() == null? 1 : stNumb.getLocant().getValue());
            MolAtom at = theParent.getMolecule(parent).getAtom(atomIndex);
            stereoData.add(theParent);
            stereoData.add(at);
            stereoData.add(stNumb);
        }
    }
    
    private void applyStereoData() {
        applyStereoData(stereoData);
    }
    
    /**
     * Applies each stored triple to this molecule. Type 1 sets bond stereo on a double bond, and
     * any other type sets atom stereo. If an atom ends with chirality 0, a second pass runs over
     * all triples; otherwise the extra i++ ends the loop after the first pass.
     */
    private void applyStereoData(ArrayList stereoData) {
        for (int i=0; i<2; i++) {
            boolean stereoFailed = false;
            for (int j=0; j<stereoData.size(); j=j+3) {
                Structure theParent = (Structure) stereoData.get(j);
                MolAtom at = (MolAtom) stereoData.get(j+1);
                StereoNumber st = (StereoNumber) stereoData.get(j+2);
                if(st.getStereoType() == 1) {
                    MolBond db = getDoubleBond(at);
                    if(db != null) {
                        StereoCalculator.setBondStereo(molecule, db, st.getStereoData());
                    }
                    else if (!theParent.substituentList.isEmpty()) {
                        Structure subst = theParent.getSubstituent(theParent.substituentCount()-1);
                        MolAtom atom = subst.getMolecule().getAtom(subst.getAtomIndex(st.getValue()));
                        ArrayList stereoData2 = new ArrayList();
                        stereoData2.add(subst);
                        stereoData2.add(atom);
                        stereoData2.add(st);
                        applyStereoData(stereoData2);
                    }
                }
                else {
                    // Atom stereo needs the atom's index in the final molecule, so the index is
                    // looked up again here.
                    int atomIndex = molecule.indexOf(at);
                    StereoCalculator.setAtomStereo(molecule, atomIndex, st.getStereoData());
                    if (molecule.getChirality(atomIndex) == 0) {
                        stereoFailed = true;
                    }
                }
            }
            if(!stereoFailed){
                        i++;
            }
        }
    }

    /**
     * Returns the first double bond from the atom to a non-oxygen neighbour; a C=O bond is never
     * chosen for E/Z stereo.
     */
    private MolBond getDoubleBond(MolAtom at) {
        if (at == null) {
            return null;
        }
        for (int i=0; i<at.getBondCount(); i++) {
            if (at.getBond(i).getType()==MolBond.DOUBLE && !at.getBond(i).getOtherAtom(at).getSymbol().equals("O")) {
                return at.getBond(i);
            }
        }
        return null;
    }
    
    /**
     * Replaces the atom at index in mol1 with the element of the hetero atom's single-atom
     * molecule, keeping the alias string across clear().
     */
    protected void addHeteroAtom(ArrayList nsList, Molecule mol1, int index, HeteroAtom heteroAtom) {
        MolAtom atom1 = mol1.getAtom(index);
        MolAtom atom2 = heteroAtom.getMolecule().getAtom(0);
        atom1.setAtno(atom2.getAtno());
        // h_count is the hetero atom's implicit hydrogens minus the part of atom1's valence not
        // held by implicit hydrogens, never below zero; for example 3 − (4 − 2) = 1.
        int h_count = Math.max(atom2.getImplicitHcount() - (atom1.getValence() - atom1.getImplicitHcount()),0);
        String aliasString = atom1.getAliasstr();
        atom1.clear();
        atom1.setAliasstr(aliasString);
        atom1.setImplicitHcount(h_count);            
        // An existing charge on the target atom wins over the hetero atom's charge.
        if(atom1.getCharge() == 0)
            atom1.setCharge(atom2.getCharge());
        // A non-standard valence on the hetero atom is queued as an (atom, locant) pair. Otherwise
        // an aromatic phosphorus is left with no implicit hydrogens.
        if(heteroAtom.nonStdValence != null && heteroAtom.nonStdValence.size()>0){
            nonStdValenceAtoms.add(atom1);
            nonStdValenceAtoms.add(heteroAtom.nonStdValence.getLocant(0));
        }
        else if (atom1.hasAromaticBond() && atom1.getSymbol().equals("P")) {
            atom1.setImplicitHcount(0);
        }
    }

    /**
     * Attaches one group of substituents. With justOxOrThio true the group is the HeteroAtom
     * substituents; otherwise it is the non-HeteroAtom ones whose space flag equals spaceSep.
     * Unlocated members get default locants first, hetero atoms separately from the others. Each
     * member is then turned into an atom index and either replaces an atom, adds a charge, or is
     * fused and bonded.
     */
    protected void connectLigands(boolean spaceSep, boolean justOxOrThio, ArrayList hydroAtoms) {
        ArrayList substituents = new ArrayList();
        for (int i=0; i<substituentCount(); i++) {
            if (!justOxOrThio && ((Structure)substituentList.get(i)).spaceSeparated==spaceSep && !(substituentList.get(i) instanceof HeteroAtom)) {
                substituents.add(substituentList.get(i));
            }
            else if (justOxOrThio && (substituentList.get(i) instanceof HeteroAtom)) {
                substituents.add(substituentList.get(i));
            }
        }
        
        ArrayList noLocantAll = new ArrayList();
        ArrayList noLocantHeteroAtom = new ArrayList();
        for (int i=0; i<substituents.size(); i++) {
            Structure subst = (Structure) substituents.get(i);
            if (subst.getLocantInParent() == null) {
                if (subst instanceof HeteroAtom) {
                    noLocantHeteroAtom.add(subst);
                }
                else
                    noLocantAll.add(subst);
            }
        }
        
        // Hetero atoms and other substituents get default locants in separate calls, so each
        // call's numbering rules apply only within its own group.
        calcLocants(noLocantHeteroAtom);
        calcLocants(noLocantAll);
        for (int i=0; i<substituents.size(); i++) {
            Structure subst = (Structure) substituents.get(i);
            SimpleLocant locant = new SimpleLocant(1, 0);
            boolean nitrogene = false;
            if (subst.getLocantInParent()!=null) {
                // A plain locant is used as is; a missing locant falls back to locant 1 of
                // structure 0.
                if (subst.getLocantInParent().getLocant(0) instanceof SimpleLocant)
                    locant = (SimpleLocant) subst.getLocantInParent().getLocant(0);
                else if(subst.getLocantInParent().getLocant(0) instanceof AzaLocant) {
                    AzaLocant nl = (AzaLocant) subst.getLocantInParent().getLocant(0);
                    Structure parent = getStructure(nl.getParent());
                    Molecule mol = parent.getMolecule();
                    // A parent index of 0 becomes -1, so getNitrogeneIndex counts nitrogens in
                    // atom order instead of matching aliases.
                    int nitrogenParent = nl.getParent()>0?nl.getParent():-1;
                    boolean amide = IUPACParserCore.isAmide(this, false);
                    // An AzaLocant is resolved straight to an atom index, so the getAtomIndex
                    // lookup below is skipped for it (nitrogene is true).
                    locant = new SimpleLocant(getNitrogeneIndex(mol, nl.getValue(), nitrogenParent,  amide), locant.getParent());
                    nitrogene = true;
                    }
                else if (subst.getLocantInParent().getLocant(0) instanceof AtomLocant) {
                    // An element-symbol locant is resolved by searching structure 0's molecule; -1
                    // from that search triggers the numbering error below.
                    locant.setValue(getAtomBySymbol(getStructure(0).getMolecule(), (AtomLocant) subst.getLocantInParent().getLocant(0)));
                }
            }
            if (locant.getValue() < 0) {
                throw new MolNameFormatException("Invalid numbering.");
            }
            Molecule mol2 = getStructure(locant.getParent()).getMolecule();
            int index2 = !nitrogene?getStructure(locant.getParent()).getAtomIndex(locant.getValue()):locant.getValue();
            
            if (subst instanceof HeteroAtom) {
                addHeteroAtom(hydroAtoms, mol2, index2, (HeteroAtom) subst);
                 if(subst.nonStdValence != null && subst.nonStdValence.size() > 0){
                     NonStdValenceLocant nsl = (NonStdValenceLocant)subst.nonStdValence.getLocant(0);
                     nsl.setValue(subst.getLocantInParent().getLocant(0).getValue());
                     nonStdValence.tryAddLocant(nsl);
                 }
            }
            else if (subst instanceof SimpleStructure && ((SimpleStructure) subst).getValue().equals("[H+]")) {
                mol2.getAtom(index2).setCharge(mol2.getAtom(index2).getCharge()+1);
            }
            else {
                // A plain locant of a non-space-separated substituent must point into the core
                // atoms. An index at or beyond basicAtomCount would land on an atom attached
                // later, so it is rejected.
                if (!subst.spaceSeparated && !nitrogene && index2 >= basicAtomCount && basicAtomCount > 0) {
                    throw new MolNameFormatException("Invalid numbering.");
                }
                mol2.fuse(subst.getMolecule());
                addBonds(mol2, subst, index2, spaceSep);
            }
            // The substituent's stereo triples and non-standard valence pairs move up, so the root
            // node can apply them.
            stereoData.addAll(subst.stereoData);
            nonStdValenceAtoms.addAll(subst.nonStdValenceAtoms);
        }
    }

    /**
     * Finds the first atom whose symbol equals the locant text. Its alias, parsed as an integer,
     * is returned if present, otherwise its 1-based position; -1 means no such atom.
     */
    private int getAtomBySymbol(Molecule mol, AtomLocant atomLocant) {
        String s = atomLocant.toString();
        for (int i=0; i<mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getSymbol().equals(s)) {
                if (atom.getAliasstr()!=null) {
                    return Integer.parseInt(atom.getAliasstr());
                }
                return i+1;
            }
        }
        return -1;
    }

    /**
     * Finds a nitrogen's atom index in one of three modes, and returns -1 when no nitrogen
     * matches. In the non-amide mode with parent of at least 1, the parent-th nitrogen whose alias
     * equals index is returned, or the last match if there are fewer.
     */
    private int getNitrogeneIndex(Molecule mol, int index, int parent, boolean amide) {
        int ret = -1;
        // For an amine with a positive parent, the N whose alias equals parent is taken.
        if (this instanceof Amine && parent>0) {
            for (int i=0; i<mol.getAtomCount(); i++) {
                if (mol.getAtom(i).getSymbol().equals("N") && 
                    mol.getAtom(i).getAliasstr() != null &&
                    mol.getAtom(i).getAliasstr().equals(Integer.toString(parent)))
                {
                    return i;
                }
            }
        }
        else if (!amide && parent>=1) {
            if (parent>0) {
                for (int i=0; i<mol.getAtomCount(); i++) {
                    if (mol.getAtom(i).getSymbol().equals("N") && 
                        mol.getAtom(i).getAliasstr() != null &&
                        mol.getAtom(i).getAliasstr().equals(Integer.toString(index)))
                    {
                        parent--;
                        ret = i;
                        if (parent==0)
                            return i;
                    }
                }
            }
        }
        else {
            for (int i=0; i<mol.getAtomCount(); i++) {
                if (mol.getAtom(i).getSymbol().equals("N")) {
                    if (index==0) {
                        return i;
                    }
                    ret = i;
                    index--;
                }
            }
        }
        return ret;
    }

    /**
     * Bonds a fused substituent to atom index2 of mol1. A substituent with free valences bonds
     * each locant of its first free-valence suffix; otherwise its locant-1 atom is used with a
     * single bond. bondNeeded decides each bond, and acetate is the caller's space-separated flag.
     */
    protected void addBonds(Molecule mol1, Structure subst1, int index2, boolean acetate) {
        int bondorder = 1;
        
        int index11 = subst1.getAtomIndex(1);
        if (!subst1.radicals.isEmpty()) {
            Suffix suf = (Suffix) subst1.radicals.get(0);
            LocantList locant = suf.getLocant();
            for (int l=0; l<locant.size(); l++) {
                SimpleLocant locant1 = (SimpleLocant) locant.getLocant(l);
                int index1 = subst1.getAtomIndex(locant1.getValue());
                // Bond order comes from the suffix ending: "=" gives 2, "#" gives 3, anything else
                // 1.
                if (suf.getValue().endsWith("=")) {
                    bondorder = 2;
                }
                else if (suf.getValue().endsWith("#")) {
                    bondorder = 3; 
                }

                if (bondNeeded(subst1, index1, mol1, index2)) {
                    MolAtom atom1 = subst1.getMolecule(locant1.getParent()).getAtom(index1);
                    MolAtom atom2 = mol1.getAtom(index2);
                    Util.addBond(mol1, atom1, atom2, bondorder);
                    // Bonding a negatively charged O to a non-negative atom neutralises the O. The
                    // same happens for the space-separated pass of a node with an acetate suffix.
                    if (atom2.getCharge() == -1 && atom2.getSymbol().equals("O") && atom1.getCharge()>=0) {
                        atom2.setCharge(0);
                    }
                    else if (hasAcetateEnding() && acetate) {
                        atom2.setCharge(0);
                    }
                    else if(bondorder == 2 && atom2.getSymbol().equals("C") && atom2.hasAromaticBond()){
                        removeAromaticBondsWhenDoublebondAdded(atom2, atom1, bondorder);
                    }
                }
                // For an amine, each further free-valence locant bonds to the next atom index, so
                // several attachment points go to consecutive atoms.
                if (this instanceof Amine) {
                    index2++;
                }
            }
        }
        else {
          if (bondNeeded(subst1, index11, mol1, index2)) {
            Util.addBond(mol1, subst1.getMolecule().getAtom(index11), mol1.getAtom(index2), bondorder);
            if (mol1.getAtom(index2).getCharge() == -1 && mol1.getAtom(index2).getSymbol().equals("O") && subst1.getMolecule().getAtom(index11).getCharge()>=0){
                mol1.getAtom(index2).setCharge(0);
            }
          }
        }
    }

    private void removeAromaticBondsWhenDoublebondAdded(MolAtom atom2, MolAtom atom1, int bondOrder) {
        if(bondOrder == 2 && atom2.getSymbol().equals("C") && atom2.hasAromaticBond()){
            for (int j=0; j<atom2.getBondCount(); j++){
                int type = atom2.getBond(j).getType();
                if (type>3) {
                    atom2.getBond(j).setType(MolBond.SINGLE);
                }
            }
        }
    }
    
    private boolean hasAcetateEnding() {
        for (int i=0; i<suffixCount(); i++) {
            if (getSuffix(i).getType() == Suffix.ACETATE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a substituent atom bonds to the host atom. A free-valence substituent always
     * bonds, and an unlocated substituent with a charged atom never does. Example: an unlocated
     * neutral C on an O with charge −1 bonds, because the host is O and not both atoms are
     * charged.
     */
    protected boolean bondNeeded(Structure subst1, int index1, Molecule mol1, int index2) {
        
        boolean hasRadical = !subst1.radicals.isEmpty();
        boolean spaceSep = subst1.spaceSeparated;
        MolAtom atom2 = mol1.getAtom(index2);
        MolAtom atom1 = subst1.getMolecule().getAtom(index1);
        if (hasRadical) {
            return true;
        }
        else if (subst1.getLocantInParent()==null && atom1.getCharge() != 0) {
            return false;
        }
        else if ((atom2.getSymbol().equals("O") && atom2.getCharge()==-1) || subst1.getLocantInParent()!=null) {
            // N–O pairings bond when not space-separated: a charged N host with a charged O
            // substituent, or an O host with an N substituent.
            if ((!spaceSep) && ((atom2.getCharge() != 0 && atom1.getCharge() != 0 && atom2.getSymbol().equals("N") && atom1.getSymbol().equals("O")) || 
                  (atom2.getSymbol().equals("O") && atom1.getSymbol().equals("N")))){
                return true;
            }
            else if ((atom1.getCharge() <= 0 && atom2.getCharge() == 0) || (!spaceSep && !hasIonNeighbour(mol1, index2))
                    || atom2.getSymbol().equals("O")) {
                if (atom1.getCharge()!=0 && atom2.getCharge()!=0) {
                    return false;
                }
                return true;
            }
            else {
                return false;
            }
        }
        else
            return false;
    }

    /**
     * True when some neighbour of the atom is charged and has only one bond, like a counter-ion
     * already attached there.
     */
    private boolean hasIonNeighbour(Molecule molec, int atom) {
        MolAtom atm = molec.getAtom(atom);
        for (int i=0; i<atm.getBondCount(); i++) {
            MolAtom neigh = molec.getAtom(atom).getBond(i).getOtherAtom(atm);
            if (neigh.getCharge() != 0 && neigh.getBondCount() == 1)
                return true;
        }
        return false;
    }

    protected abstract String toSmiles();  
    
    /**
     * Unlike getAtomIndex, this does not clamp: with an empty map, locant 0 gives -1.
     */
    protected int getAtomIndex0(int locant) {
        if (atomMap.isEmpty()) {
            return locant-1;
        }
        return (Integer) atomMap.get(new Integer(locant));
    }

    public int getAtomIndex(int locant) throws MolNameFormatException {
        return getAtomIndex(locant, 0);
    }
    
    /**
     * Looks up only this structure's atomMap. With an empty map the locant minus one is used,
     * floored at 0. A locant missing from the map makes unboxing of null throw, which is reported
     * as "Invalid locant."
     */
    protected int getAtomIndex(int locant, int structureIndex) throws MolNameFormatException {
        if (atomMap.isEmpty()) {
            return Math.max(locant-1, 0);
        }
        
        try {
            return (Integer) atomMap.get(new Integer(locant));
        }
        catch (Exception e) {
            throw new MolNameFormatException("Invalid locant.");
        }

    }
    
    /**
     * Finds the atom whose alias equals locant and falls back to locant−1. Every alias met before
     * a match must parse as an integer, or new Integer throws NumberFormatException.
     */
    public int getAtomIndex(int locant, Molecule mol) {
        for (int i=0; i<mol.getAtomCount(); i++) { 
            String alias = mol.getAtom(i).getAliasstr();
            if (alias != null && (new Integer(alias)).intValue() == locant) {
                return i;
            }
        }
        return (locant-1);
    }
    
    /**
     * Fills atomMap once from a name that contains a space. The text between "|$" and the last two
     * characters is split on ";", and each non-empty entry at position s maps its locant to atom
     * index s. Example: "...|$a;;b$|" gives entries a, empty and b, so atoms 0 and 2 get locants
     * and atom 1 gets none.
     */
    protected void setAtomMap(String name) {
        if (name.indexOf(' ')<0 || !atomMap.isEmpty()) {
            return;
        }
        name = name.substring(name.indexOf("|$")+2, name.length()-2);
        String[] lat = name.split(";");
        for (int s=0; s<lat.length; s++) {
            if (lat[s].length()>0) {
                atomMap.put(new Integer(Util.stringToLocant(lat[s])), new Integer(s));
            }
        }
    }
    
    /**
     * Attaches the suffixes of one pass: those that are salt or amine when saltEnding is true, the
     * others when it is false. Suffixes without locants get default ones first, then each of the
     * first multiplicity locants is applied through addSuffix. A failed addSuffix stops with an
     * Error.
     */
    protected void connectSuffixes(boolean saltEnding) throws IOException { 
        ArrayList passSuffixes = new ArrayList();
        for (int i=0; i<suffixList.size(); i++){
            Suffix suff = (Suffix) suffixList.get(i);
            if (saltOrAmine(suff) == saltEnding)
                passSuffixes.add(suff);
        }
        for (int i=0; i<passSuffixes.size(); i++) {
            Suffix suff = (Suffix) passSuffixes.get(i);
            if (suff.getLocant()==null || suff.getLocant().size()<=0) {
                calcLocants(suff);
            }
        }
        for (int i=0; i<passSuffixes.size(); i++) {
            Suffix suff = (Suffix) passSuffixes.get(i);
            // The locant list must hold at least multiplicity entries; calcLocants(Suffix) adds
            // exactly that many.
            for (int m=0; m<suff.getMultiplicity(); m++) {
                Locant l = suff.getLocant().getLocant(m);
                SimpleLocant loc = null;
                if (l instanceof SimpleLocant) {
                    loc = (SimpleLocant) l;
                    Molecule mol = getStructure(loc.getParent()).getMolecule();
                    if (!addSuffix(mol, suff, loc, -1)) {
                        throw new Error("Invalid numbering. ("+loc+")");
                    }
                }
                else if (l instanceof BondNumber) {
                    SimpleLocant loc2 = ((BondNumber)l).getFirstLocant();
                    loc = ((BondNumber)l).getSecondLocant();
                    Molecule mol = getStructure(loc2.getParent()).getMolecule();
                    if (!addSuffix(mol, suff, loc2, loc==null?-1:loc.getValue())) {
                        throw new Error("Invalid numbering. ("+l+")");
                    }
                }
            }
        }
    }    

    /**
     * Salt means the value starts with "-" or "+" or is exactly "[SALT]"; amine means the value
     * contains an uppercase N anywhere.
     */
    private boolean saltOrAmine(Suffix suff) {
        String suffValue = suff.getValue();
        boolean salt = suffValue.startsWith("-") || suffValue.startsWith("+") || suffValue.equals("[SALT]");
        boolean amine = suffValue.indexOf('N')>-1;
        return (salt) || (amine);
    }

    /**
     * Returns the lowest locant from 1 to basicAtomCount that is mapped (or the map is empty) and
     * not in noAttach, and 1 when there is none.
     */
    protected int getMinLocant() {
        for (int i=1; i<=basicAtomCount; i++) {
            if (atomMap.isEmpty() || atomMap.containsKey(new Integer(i)))
                if (!noAttach.contains(i))
                    return i;
        }
        return 1;
    }
    
    /**
     * Gives default locants to unlocated substituents, with rules by count. Space-separated ones
     * take spaceAttach entries in order and stay unlocated when those run out. With one
     * substituent, a plain one takes getMinLocant. With two, the first takes 1 and the second
     * takes the highest usable locant. With more, they cycle through the candidate atoms.
     */
    protected void calcLocants(ArrayList noLocantSubstituents) {
        if (noLocantSubstituents.isEmpty())
            return;
        IntVector nums = new IntVector();
        getAtomNumbers(nums);
        if (noLocantSubstituents.size()==1) {
            Structure sn = (Structure) noLocantSubstituents.get(0);
            LocantList locant = new LocantList(); 
            if (sn.spaceSeparated && !spaceAttach.isEmpty()) {
                // Only the single-substituent case asks calcParentIndex for the parent index (0
                // here); the other cases always use 0.
                int parent = calcParentIndex();
                locant.tryAddLocant(new SimpleLocant(spaceAttach.get(0), parent));
            }
            else if (!sn.spaceSeparated) {
                locant.tryAddLocant(new SimpleLocant(getMinLocant(),0));
            }
            else {
                locant = null;
            }    
            sn.locantInParent = locant;
        }
        else if (noLocantSubstituents.size()==2) {
            int usedSpaceAttach = 0;
            Structure sn1 = (Structure) noLocantSubstituents.get(0);
            LocantList locant1 = new LocantList();
            if (sn1.spaceSeparated && !spaceAttach.isEmpty()) {
                locant1.tryAddLocant(new SimpleLocant(spaceAttach.get(0),0));   
                usedSpaceAttach++;
            }
            else if (!sn1.spaceSeparated) {
                locant1.tryAddLocant(new SimpleLocant(1,0));        
            }
            else {
                locant1 = null;
            }
            sn1.locantInParent = locant1;

            Structure sn2 = (Structure) noLocantSubstituents.get(1);
            LocantList locant2 = new LocantList();
            
            
            
            int index = getMaxLocant();
            // Walks down from the highest locant until it finds one that is attachable and still
            // has a hydrogen; a "[H+]" substituent skips the hydrogen test. Example: with an empty
            // map, 6 core atoms and no H on atom 6, the second substituent gets 5.
            while (index>1 && (!canAttach(index) || implicitHCount(0, index) == 0 && !isHydro((Structure) noLocantSubstituents.get(1)))) {
                index--;
            }

            if (sn2.spaceSeparated && spaceAttach.size()>usedSpaceAttach) {
                locant2.tryAddLocant(new SimpleLocant(spaceAttach.get(usedSpaceAttach),0));  
            }
            else if (!sn2.spaceSeparated) {
                locant2.tryAddLocant(new SimpleLocant(index,0));
            }
            else {
                locant2 = null;
            }
            sn2.locantInParent = locant2;
        }
        else {
            int usedNums = 0, usedSpaceAttach = 0;
            for (int i=0; i<noLocantSubstituents.size(); i++) {
                Structure s = (Structure) noLocantSubstituents.get(i);
                LocantList l = new LocantList();
                if (s.spaceSeparated && spaceAttach.size()>usedSpaceAttach) {
                    l.tryAddLocant(new SimpleLocant(spaceAttach.get(usedSpaceAttach++),0));
                }
                else if (!s.spaceSeparated) {
                    // Candidates are reused in turn. Example: candidates [2, 4] and three
                    // unlocated substituents give 2, 4, 2.
                    int x = nums.isEmpty() ? 1 : nums.get(usedNums++%nums.size());
                    l.tryAddLocant(new SimpleLocant(x, 0));
                }
                else {
                    l=null;
                }
                s.locantInParent = l;
            }
        }
    }

    protected int calcParentIndex() {
        return 0;
    }
    
    protected boolean isHydro(Structure subst) {
        if (subst instanceof SimpleStructure && ((SimpleStructure) subst).getValue().equals("[H+]")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the implicit plus explicit hydrogens at a locant, minus the bond order of every
     * free-valence suffix on that same locant and parent. Example: two hydrogens and a "=" free
     * valence there give 0. The atom index comes from this node's numbering, while the molecule
     * comes from structure parentND.
     */
    protected int implicitHCount(int parentND, int locant){
        Structure str = getStructure(parentND);
        Molecule mol = str.getMolecule();
        int h_count = mol.getAtom(getAtomIndex(locant)).getImplicitHcount() + mol.getAtom(getAtomIndex(locant)).getExplicitHcount();
        
        for (int i=0; i<radicals.size();i++){
            Suffix s = (Suffix) radicals.get(i);
            LocantList locantList = s.getLocant();
            for (int j=0; j<locantList.size(); j++) {
                Locant l;
                if ((l = locantList.getLocant(j)) instanceof SimpleLocant && ((SimpleLocant)l).getParent() == parentND && ((SimpleLocant)l).getValue() == locant) {
                    int db = 1;
                    if (s.getValue().endsWith("=")) {
                        db = 2;
                    }
                    if (s.getValue().endsWith("#")) {
                        db = 3;
                    }
                    h_count = h_count - db;
                }
            }
        }
        return h_count;
    }
    
    /**
     * Adds default locants to a suffix. Multiplicity 1 takes the first candidate atom, or the
     * locant after the maximum for a CARBOXY simple structure. Multiplicity 2 takes 1 and the
     * highest attachable locant that still has a hydrogen. Higher multiplicities cycle through the
     * candidates, so [1, 3] with multiplicity 3 gives 1, 3, 1.
     */
    protected void calcLocants(Suffix suff) {
        IntVector nums = new IntVector();
        getAtomNumbers(nums);
        
        if (suff.getMultiplicity() == 1) {
            if (this instanceof SimpleStructure && ((SimpleStructure) this).getType() == SimpleStructure.CARBOXY) {
                suff.addLocant(new SimpleLocant(getMaxLocant() + 1, 0));
            }
            else if (!nums.isEmpty()){
                suff.addLocant(new SimpleLocant(nums.get(0), 0));
            }
            else {
                suff.addLocant(new SimpleLocant(getMinLocant(),0));
            }
        }
        else if (suff.getMultiplicity() == 2) {
            suff.addLocant(new SimpleLocant(1, 0));
            int index = getMaxLocant();
            while (index>1 && (!canAttach(index) || implicitHCount(0, index) == 0)) {
                index--;
            }
            suff.addLocant(new SimpleLocant(index, 0));
        }
        else {
            for (int i=0; i<suff.getMultiplicity(); i++) {
                suff.addLocant(new SimpleLocant(nums.get(i%nums.size()), 0));
            }
        }
    }
    
    protected void getIonNumbers(IntVector v) {
        v.addAll(spaceAttach);
    }
    
    /**
     * Collects attachable locants that still have a hydrogen, sorted ascending. With a map, only
     * keys below 100 count. Without one, the core atoms of structure 0 count, and a one-atom core
     * counts even without a hydrogen. The result is never empty, since 1 is added as a fallback.
     */
    protected void getAtomNumbers(IntVector nums) {
        if (!atomMap.isEmpty()) {
            Iterator it = atomMap.keySet().iterator();
            while (it.hasNext()) {
                int i = ((Integer) it.next()).intValue();
                if (i<100 && canAttach(i) && implicitHCount(0, i)>0) {
                    nums.add(i);
                }
            }
        }
        else {
            int coreAtomCount = getStructure(0).basicAtomCount;
            for (int i=0; i<getStructure(0).basicAtomCount; i++) {
                if ((coreAtomCount == 1 || implicitHCount(0, i+1)>0) && canAttach(i+1))
                    nums.add(i+1);
            }
        }
        
        if (nums.isEmpty()) {
            nums.add(1);
        }
        
        nums.sort();
    }

    /**
     * With a map, returns the largest key below 100, and at least 1; otherwise the core atom
     * count.
     */
    protected int getMaxLocant() {
        if (!atomMap.isEmpty()) {
            int max = 1;
            Iterator it = atomMap.keySet().iterator();
            while (it.hasNext()) {
                int i = ((Integer) it.next()).intValue();
                max = i>max && i<100 ? i : max;
            }
            return max;
        }
        
        return basicAtomCount;
    }
    
    /**
     * Applies one suffix at one locant and returns false only when the locant's atom index is past
     * the end of mol. Bare "=" or "#" changes an existing bond. A value starting with "+" or "-"
     * changes the charge (and "h" forms also the valence). "[SALT]", "[ION]" and "|" are markers.
     * Any other value is built as a SimpleStructure and bonded or spiro-joined to the atom.
     */
    protected boolean addSuffix(Molecule mol, Suffix suff, SimpleLocant loc, int loc2) throws IOException {
        String value = suff.getValue();
        // Anything from "{" on is dropped for matching, and an empty result counts as success with
        // no change.
        if (value.indexOf('{')>=0) {
            value = value.substring(0, value.indexOf("{"));
        }
        if (value.length()<1)
            return true;
        int atomIndex = getStructure(loc.getParent()).getAtomIndex(loc.getValue());
        MolAtom atom = mol.getAtomCount()>atomIndex ? mol.getAtom(atomIndex) : null;
        if (atom==null)
            return false;
        
        int dbOrTpl = 1;
        // A leading "|" on a value that contains atoms marks a free valence. It is removed from
        // both the local copy and the suffix itself.
        if (value.startsWith("|") && Util.atomCount(value)>0){
            radicals.add(suff);
            value = value.substring(1);
            suff.setValue(suff.getValue().substring(1));
        }
        // A leading "=" or "#" gives bond order 2 or 3. A leading "&" gives -1, which selects a
        // spiro connection.
        if (value.startsWith("=")) {
            dbOrTpl = 2;
        }
        else if (value.startsWith("#")) {
            dbOrTpl = 3;
        }
        else if (value.startsWith("&")) {
            dbOrTpl = -1;
        }
        
        
        // Bare "=" or "#" sets the order of the existing bond to the second atom. On a one-atom
        // structure at locant 1 the suffix instead becomes a free valence ("|=" or "|#").
        if (value.equals("=") || value.equals("#")) {
            MolAtom at2 = getAtom2(loc, loc2, mol);
            MolBond b = null;
            if (at2 != null) {
                b = atom.getEdgeTo(at2);
            }
            if (basicAtomCount != 1 && b != null) {
                b.setType(dbOrTpl);
            }
            else if (loc.getValue() == 1 && basicAtomCount == 1 && dbOrTpl > 1) {
                suff.setValue("|" + value);
                radicals.add(suff);
            }
            else
                throw new MolNameFormatException("Invalid numbering for bond: "+loc+"("+loc2+")");
        }
        else if (value.startsWith("+")){
            // "+h-" first applies the pending non-standard valences and then lowers the valence by
            // one. "+h+" raises it, except on nitrogen.
            atom.setCharge(atom.getCharge()+1);
            if (value.equalsIgnoreCase("+h-")){
                setNonStdValence();
                atom.setValenceProp(atom.getValence()-1);
            }
            if (value.equalsIgnoreCase("+h+")&& !atom.getSymbol().equals("N"))
                atom.setValenceProp(atom.getValence()+1);
        }
        
        else if (!(suff instanceof SaltEnding) && value.equalsIgnoreCase("[SALT]")) {
                // A plain "[SALT]" suffix only lowers the atom's charge; SaltEnding suffixes go to
                // the fragment branch below.
                atom.setCharge(atom.getCharge()-1);    
        }
        
        else if (value.equalsIgnoreCase("[ION]")) {
            // nothing to attach for an ion ending
        }
        
        else if (value.startsWith("-")) {
            // "-h-" raises the valence by one and "-h+" lowers it, after the charge drops by one.
            atom.setCharge(atom.getCharge()-1);
            if (value.equalsIgnoreCase("-h-"))
                atom.setValenceProp(atom.getValence()+1);
            else if (value.equalsIgnoreCase("-h+"))
                atom.setValenceProp(atom.getValence()-1);    
        }
        else if (value.startsWith("|")) {
            radicals.add(suff);
        }
        
        else if (value.length() > 0) {
            // The fragment is built from the full suffix value, prefix included. For a SaltEnding
            // it is built from its atom, with the suffix value as its name.
            SimpleStructure simpleStr;
            
            if (suff instanceof SaltEnding) {
                 value = ((SaltEnding)suff).getAtom();
                 simpleStr = new SimpleStructure(value, suff.getValue());
            }
            else {
                 simpleStr = new SimpleStructure(suff.getValue(), suff.getValue());
            }
            if (dbOrTpl != 1 ) {
                value = value.substring(1);
            }
            Molecule molecule2 = simpleStr.getMolecule();
            
            // Spiro repair is skipped when the fragment's first atom ends with "|", or when that
            // atom has hydrogens and the fragment has no free valence or space-attach points.
            boolean skipSpiroRepair = dbOrTpl>0;
            if ((dbOrTpl<0) && (value.endsWith("|") || (molecule2.getAtom(0).getImplicitHcount()>0 && simpleStr.radicals.isEmpty() && simpleStr.spaceAttach.isEmpty()))) {
                skipSpiroRepair = true;
            }
            
            // A salt ending is not bonded when it has hydrogens, when the host atom is charged, or
            // when the host tree has a positive total charge. In the last two cases the fragment
            // atom is made an anion.
            boolean noBond = false;
            if (suff instanceof SaltEnding) {
                if (((SaltEnding) suff).hasHydro()) {
                    noBond = true;
                }
                else if (atom.getCharge() != 0) {
                    molecule2.getAtom(0).setCharge(-1);
                    noBond = true;
                }
                else if (getMoleculeCharge(this)>0) {
                    molecule2.getAtom(0).setCharge(-1);
                    noBond = true;
                }
            }
            // When the host molecule itself writes as the SMILES "[H+]", it is emptied, and the
            // proton's charge moves onto the fragment's first atom.
            boolean isProton = ((mol.toFormat("smiles")).equals("[H+]"));
            // A spiro suffix on an aromatic atom is attached with a single bond instead.
            if (dbOrTpl<0 && atom.hasAromaticBond()) {
                dbOrTpl = 1;
            }
            if (dbOrTpl>0) {
                if (isProton) {
                    mol.clear();
                    molecule2.getAtom(0).setCharge(molecule2.getAtom(0).getCharge() + 1);
                }
                else if (!noBond) {
                    if (suff.getType() == Suffix.ACETATE)
                        repairBeforeAcetateAttached(mol, simpleStr, loc);
                    
                    // Acetate-type "[OH2]" and "[OH-]" fragments are fused without a bond.
                    if(!(suff.getType() == Suffix.ACETATE && suff.getValue().equals("[OH2]")) &&
                       !suff.getValue().equals("[OH-]")){   
                       Util.addBond(mol, atom, molecule2.getAtom(0), dbOrTpl);
                       removeAromaticBondsWhenDoublebondAdded(atom, molecule2.getAtom(0), dbOrTpl);      
                    }

                    mol.fuse(molecule2);
                }
                else {
                    mol.fuse(molecule2);
                }
            }
            else { 
                // Before spiro joining, the repair moves this locant in atomMap onto the atom that
                // joins the fragment.
                if (!skipSpiroRepair)
                    repairBeforeSpiro(mol, simpleStr, loc);
                mol.fuse(molecule2);
                RingUtil.createSpiroConnection(mol,atom, molecule2.getAtom(0));
            }
        }
        return true;
    }
    
    /**
     * The second bond atom is loc2 when given, otherwise the locant after loc. For example, "=" at
     * 3 with no second locant joins the atoms of locants 3 and 4. An index that cannot be fetched
     * gives null.
     */
    protected MolAtom getAtom2(Locant loc, int loc2, Molecule mol) {
        int index2 = loc2>-1 ? getAtomIndex(loc2) : getAtomIndex(loc.getValue()+1);
        try {
            return mol.getAtom(index2);
        } catch (Exception e) {
            return null;
        }
    } 
    
    /**
     * Sums charges over the molecule and, recursively, its substituents. A nonzero total is cached
     * in the moleculeCharge of subs and returned from then on; a zero total is recomputed on each
     * call.
     */
    protected int getMoleculeCharge(Structure subs) {
        Molecule mol = subs.getMolecule();
        if (subs.moleculeCharge != 0)
            return subs.moleculeCharge;
        int ret = 0;
        for (int i=0; i<mol.getAtomCount(); i++) {
            ret += mol.getAtom(i).getCharge();
        }
        for (int i=0; i<subs.substituentCount(); i++) {
            ret+=getMoleculeCharge(subs.getSubstituent(i));
        }
        subs.moleculeCharge = ret;
        return ret;
    }
    
    /**
     * Before an acetate fragment is fused, the attached locant is moved in atomMap (of this
     * structure, or of the structure named by the locant's parent) onto the fragment's first
     * negatively charged atom. The locant is also added to spaceAttach. An empty map is first
     * filled with locant i to index i−1 for the core atoms.
     */
    protected void repairBeforeAcetateAttached(Molecule mol1, SimpleStructure simpleStr, SimpleLocant loc) {
        HashMap amap = atomMap;
        int baseAtc = basicAtomCount;
        IntVector sattach = spaceAttach;
        
        if (loc.getParent()>0) {
            amap = getStructure(loc.getParent()).atomMap;
            baseAtc = getStructure(loc.getParent()).basicAtomCount;
            sattach = getStructure(loc.getParent()).spaceAttach;
        }
        if (amap.isEmpty()) {
            for (int i=1; i<baseAtc+1; i++) {
                amap.put(new Integer(i), new Integer(i-1));
            }
        }
        
        for (int i=0; i<simpleStr.getMolecule().getAtomCount(); i++) {
            if (simpleStr.getMolecule().getAtom(i).getCharge()<0){
                amap.remove(new Integer(loc.getValue()));
                // The new index is the atom's position in the fragment shifted by mol1's current
                // atom count. Example: mol1 has 6 atoms and the charged atom is at 1, so the
                // locant maps to 7.
                int j = i + mol1.getAtomCount();
                amap.put(new Integer(loc.getValue()), new Integer(j));
                sattach.add(loc.getValue());
                if (loc.getParent()>0) {
                    this.spaceAttach.add(loc.getValue());
                }
                break;
            }
        }
    }
    
    /**
     * Moves the spiro locant in atomMap onto the atom chosen to join the fragment, in this order
     * of preference: the fragment's first free-valence locant, its first negatively charged atom,
     * or the highest attachable position below its core count. Here the shift is mol1's atom count
     * minus one.
     */
    protected void repairBeforeSpiro(Molecule mol1, SimpleStructure simpleStr, SimpleLocant loc) {
        HashMap amap = atomMap;
        int baseAtc = basicAtomCount;
        if (loc.getParent()>0) {
            amap = getStructure(loc.getParent()).atomMap;
            baseAtc = getStructure(loc.getParent()).basicAtomCount;
        }
        if (amap.isEmpty()) {
            for (int i=1; i<baseAtc+1; i++) {
                amap.put(new Integer(i), new Integer(i-1));
            }
        }
        
        if (!simpleStr.radicals.isEmpty()) {
            amap.remove(new Integer(loc.getValue()));
            int j = simpleStr.getAtomIndex(((Suffix) simpleStr.radicals.get(0)).locant.getLocant(0).getValue()) + (mol1.getAtomCount() - 1);
            amap.put(new Integer(loc.getValue()), new Integer(j));
        }
        else {
            boolean removed = false;
            int i=0;
            while (i<simpleStr.getMolecule().getAtomCount()) {
                if (simpleStr.getMolecule().getAtom(i).getCharge()<0){
                    amap.remove(new Integer(loc.getValue()));
                    int j = i + mol1.getAtomCount() - 1;
                    amap.put(new Integer(loc.getValue()), new Integer(j));
                    // If that charged atom is also the fragment's first space-attach point, the
                    // locant becomes a space-attach point of this node.
                    if (simpleStr.spaceAttach.size()>0 && simpleStr.getAtomIndex(simpleStr.spaceAttach.get(0))==i) {
                        spaceAttach.add(loc.getValue());
                    }
                    removed = true;
                    break;
                }
                else
                    i++;
            } 
            if (!removed) {
                i = simpleStr.basicAtomCount - 1;
                for (; i>-1; i--) {
                    if (simpleStr.canAttach(i)) {
                        amap.remove(new Integer(loc.getValue()));
                        int j = i + mol1.getAtomCount() - 1;
                        amap.put(new Integer(loc.getValue()), new Integer(j));
                        break;
                    }
                }
            }
        }
    }

    protected void readMol(String mol, Molecule molecule) throws IOException {
        Util.readMol(mol, molecule);
    }

    protected abstract Structure getStructure(int child);

    public void addHydro(Hydro p) {
        hydroList.add(p);
    }
    
    public Hydro getHydro(int index) {
        if (index >= 0 && index < hydroList.size())
            return (Hydro) hydroList.get(index);
        else
            return null;
    }
    
    public ArrayList getHydroList() {
        return hydroList;
    }
    
    public int hydroCount() {
        return hydroList.size();
    }
    
    /**
     * Gives every bond of the atom at ind the same type.
     */
    protected void setBondsType(Molecule molec, int ind, int type) {
        MolAtom atom = molec.getAtom(ind);
        for (int i=0; i<atom.getBondCount(); i++) {
            atom.getBond(i).setType(type);
        }
    }
    
    /**
     * Molecule of the structure selected by a locant's parent index.
     */
    protected Molecule getMolecule(int parentND) {
        return getStructure(parentND).getMolecule();
    }

    public void addAtomToNoAttach(int atom) {
        noAttach.add(atom);
    }
    
    public void addAllAtomToNoAttach(IntVector list) {
        noAttach.addAll(list);
    }
    
    protected IntVector getNoAttachPoints() {
        return noAttach;
    }
    
    /**
     * With an empty map every locant is attachable and noAttach is ignored. Otherwise the locant
     * must be mapped and not excluded.
     */
    protected boolean canAttach(int index) {
        if (atomMap.containsKey(new Integer(index)) && !noAttach.contains(index)) {
            return true;
        }
        if (atomMap.isEmpty()) {
            return true;
        }
        return false;
    }
    
    public void addAtomToSpaceAttach(int atom) {
        spaceAttach.add(atom);
    }
    
    public void addAllAtomToSpaceAttach(IntVector list) {
        spaceAttach.addAll(list);
    }

    protected IntVector getSpaceAttachPoints() {
        return spaceAttach;
    }

    /**
     * Reads keyword flags of the form "Key: v1 v2 ...", where the first space-separated token is
     * the key. Substituents from AtomsToReplace and Substituent, and the DoubleBonds suffix, go to
     * this node. Stereo, NoAttach, SpaceAttach and Hydrogens entries go to chain. A null array
     * does nothing.
     */
    protected void handleFlags(Structure chain, String[] flags) {
        if (flags == null) {
            return;
        }
        for (int i = 0; i<flags.length; i++) {
            if (flags[i].startsWith("ConnectionPoint:")){
                // The number after the first space becomes a "yl" free-valence suffix on chain.
                int value = Integer.parseInt(flags[i].substring(flags[i].indexOf(" ")+1));
                Util.addSuffix(chain, "yl", "|", value);
                hasConnectionPoint = true;
            }
            else if (flags[i].startsWith("NoAttach:")) {
                String[] noAttachAtoms = flags[i].split(" ");
                for (int j=1; j<noAttachAtoms.length; j++) {
                    chain.addAtomToNoAttach(Integer.parseInt(noAttachAtoms[j]));
                }
            }
            else if (flags[i].startsWith("SpaceAttach:")) {
                // Space-attach locants are also excluded from default attachment.
                String[] spaceAttachAtoms = flags[i].split(" ");
                for (int j=1; j<spaceAttachAtoms.length; j++) {
                    int locant = Integer.parseInt(spaceAttachAtoms[j]);
                    chain.addAtomToNoAttach(locant);
                    chain.addAtomToSpaceAttach(locant);
                }
            }
            else if (flags[i].startsWith("AtomsToReplace:")) {
                String[] atomsToReplace = flags[i].split(" ");
                for (int j=1; j<atomsToReplace.length; j++) {
                    // Each entry has the form "symbol:locant" and becomes a HeteroAtom substituent
                    // placed at that locant.
                    String atomToReplace = atomsToReplace[j].substring(0, atomsToReplace[j].indexOf(':'));
                    int locant = Integer.parseInt(atomsToReplace[j].substring(atomsToReplace[j].indexOf(':')+1, atomsToReplace[j].length()));
                    HeteroAtom hetero = new HeteroAtom(atomToReplace);
                    hetero.addLocant(new SimpleLocant(locant, 0));
                    addSubstituent(hetero);
                }
            }
            else if (flags[i].startsWith("Substituent:")) {
                String[] flagSubstituents = flags[i].split(" ");
                for (int j=1; j<flagSubstituents.length; j++) {
                    String name = flagSubstituents[j].substring(0, flagSubstituents[j].indexOf(':'));
                    int locant = Integer.parseInt(flagSubstituents[j].substring(flagSubstituents[j].indexOf(':')+1, flagSubstituents[j].length()));
                    SimpleStructure simple = new SimpleStructure(name, name);
                    simple.addLocant(new SimpleLocant(locant,0));
                    addSubstituent(simple);
                }
            }
            else if (flags[i].startsWith("Stereo:")) {
                String[] stereoAtoms = flags[i].split(" ");
                for (int j=1; j<stereoAtoms.length; j++) {
                    StereoNumber stNum = new StereoNumber(stereoAtoms[j]);
                    chain.stereoLocants.tryAddLocant(stNum);
                }
            }
            else if (flags[i].startsWith("Hydrogens:")) {
                // Each value v becomes a Hydro built from v + "H" in the default list, used only
                // when the name gives no hydrogens. The list is created on this node when it is
                // absent.
                String[] hydroAtoms = flags[i].split(" ");
                if (defaultHydro == null) {
                    defaultHydro = new ArrayList();
                }
                for (int j=1; j<hydroAtoms.length; j++) {
                    Hydro locHyd = new Hydro(hydroAtoms[j]+"H", hydroAtoms[j]+"H");
                    chain.defaultHydro.add(locHyd);
                }
            }
            else if (flags[i].startsWith("DoubleBonds:")) {
                String[] doubleBonds = flags[i].split(" ");
                LocantList locants = new LocantList();
                for (int j=1; j<doubleBonds.length; j++) {
                    // All listed locants go into one "=" suffix whose multiplicity is the number
                    // of locants; it is added at the front of the suffix list.
                    locants.tryAddLocant(new SimpleLocant(doubleBonds[j]));
                }
                addSuffix(new Suffix("=", locants, locants.size(), Suffix.NOT_SET, 1));
            }
            else if (flags[i].startsWith("Valence:")) {
                String[] nonStdVal = flags[i].split(" ");
                for (int j=1; j<nonStdVal.length; j++) {
                    nonStdValence.tryAddLocant(new NonStdValenceLocant(nonStdVal[j]));
                }
            }
            
        }
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean spaceSeparated) {
        this.spaceSeparated = spaceSeparated;
    }
    
    /**
     * When a digit is second to last and an "H" appears after the first character, that digit d is
     * replaced by d−2 everywhere in the string. Example: "X-4H" becomes "X-2H", and "4X-4H"
     * becomes "2X-2H".
     */
    protected String removeHydrogens(String name1) {
        if (name1 != null && name1.length()>=3) {
            if (name1.indexOf('H')>0 && Character.isDigit(name1.charAt(name1.length()-2))) {
                int hCount = Character.getNumericValue(name1.charAt(name1.length()-2));
                name1 = name1.replace((""+hCount).charAt(0), (""+(hCount-2)).charAt(0));
            }
        }
        return name1;
    }
    
    public void addStereoLocant(LocantList stereoLocant) {
        stereoLocants.tryAddLocant(stereoLocant);
    }
    
    public void addStereoLocant(StereoNumber stereoLocant) {
        stereoLocants.tryAddLocant(stereoLocant);
    }

    public LocantList getStereoLocants() {
        return stereoLocants;
    }
    
    public void clearStereoLocants() {
        stereoLocants = new LocantList();
    }
    
    
    public boolean hasConnectionPoint() {
        return hasConnectionPoint;
    }
    
    protected void setCloneOf(Structure str) {
        cloneOf = str;
    }
    
    public boolean isCloneOf(Structure str) {
        return cloneOf != null && cloneOf.equals(str);
    }

    /**
     * The symbol is searched as a substring of a simple structure's value and of each suffix
     * value, and compared by whole name, ignoring case, with hetero-atom substituents.
     */
    public boolean hasAtom(String symbol) {
        if ((this instanceof SimpleStructure && 
            ((SimpleStructure)this).getValue().indexOf(symbol)>= 0)) {
            return true;
        }
        for (int i=0; i<substituentCount(); i++) {
            Structure subs;
            if ((subs = getSubstituent(i)) instanceof HeteroAtom) {
                if (((HeteroAtom)subs).getName().equalsIgnoreCase(symbol))
                    return true;
            }
        }
        for (int i=0; i<suffixCount(); i++) {
            if (getSuffix(i).getValue().indexOf(symbol) >= 0) {
                return true;
            }
        }
        return false;
    }
}
