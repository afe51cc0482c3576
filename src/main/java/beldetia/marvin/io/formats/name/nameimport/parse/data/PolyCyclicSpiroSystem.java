/*
 * Builds one molecule from several ring structures that are joined by sharing single atoms. getMol
 * first turns each component structure into its own molecule in moleculeList and attaches
 * hydrogens, ligands and suffixes. It then fuses every component into a new molecule and merges
 * each pair of atoms named by the locants through RingUtil.createSpiroConnection. A locant's
 * parent number picks both the component molecule and the structure that converts the locant value
 * into an atom index, so structures and moleculeList must stay index-aligned.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a spiro system which contains more than two piece. Ex: [1,1':2',1'']teroxepane. 
 *
 */
public class PolyCyclicSpiroSystem extends Structure {
	
	/** List of the structures of the spiro system */
	protected ArrayList structures;
	
	/** List of the locants attaching the structures of the spiro system to one other */
	protected LocantList locants;
	
	/**
	 * Replaced on every getMol call, so aromatizeMolecule acts on the molecules built by the most
	 * recent call.
	 */
	protected ArrayList moleculeList = new ArrayList(); //list of the molecules, which are used to assembly the one has to be returned by getMol()
	
	public PolyCyclicSpiroSystem(ArrayList structures,
			LocantList locants) {
		super();
		this.structures = structures;
		this.locants = locants;
	}
	
	/**
	 * Each complex locant is passed to tryAddLocant one at a time, so the resulting list keeps
	 * only what LocantList accepts.
	 */
	public PolyCyclicSpiroSystem(ArrayList structures,
			ArrayList complexLocants) {
		super();
		this.structures = structures;
		this.locants = new LocantList();
		Iterator iter = complexLocants.iterator();
		while(iter.hasNext()){
			this.locants.tryAddLocant((ComplexLocant) iter.next());
		}
	}

	public ArrayList getAllStructures(){
		return structures;
	}
	
	/**
	 * An index outside 0..size-1 gives null rather than an exception.
	 */
	public Structure getStructure(int structureIdx){
		if(structureIdx > structures.size()-1 || structureIdx < 0){
			return null;
		}
		return (Structure) structures.get(structureIdx);
	}
	
	public LocantList getLocants(){
		return locants;
	}
	
	protected String printValue() {
		StringBuffer sb = new StringBuffer("Spiro: ");
		for(int i=0; i<structures.size(); i++){
			sb.append(((Structure) structures.get(i)).printValue() + "\t");
		}
		return sb.toString();
	}

	
	public boolean checkSyntax(ArrayList errors) {
		return true;
	}

	public Structure cloneStructure() {
		// The clone receives the same structures list and locant list references, so changes to
		// either are seen by both objects.
		PolyCyclicSpiroSystem newSpiro = new PolyCyclicSpiroSystem(structures, locants);
		cloneProperties(newSpiro);
		return newSpiro;
	}

	protected Molecule getMol() throws IOException, MolNameFormatException {
		Molecule mol = new Molecule();
		moleculeList = new ArrayList();
		for(int i=0; i<structures.size(); i++){
			moleculeList.add(((Structure) structures.get(i)).getMolecule());
		}

		// These attachment passes run after moleculeList is filled and before the components are
		// fused, alternating ligand and suffix passes with different flag combinations.
		hydrogenizedAtoms = addHydrogens();
		connectLigands(false, true, hydrogenizedAtoms);
		connectSuffixes(true);
		connectLigands(false, false, hydrogenizedAtoms);
		connectSuffixes(false);
		connectLigands(true, false, hydrogenizedAtoms);

		// Fusing comes before the spiro links, because createSpiroConnection edits mol using atoms
		// looked up in the component molecules.
		for(int i=0; i<structures.size(); i++){
			mol.fuse((Molecule) moleculeList.get(i));
		}
		
		if(locants.getType() == LocantList.SIMPLE_LOCANTS){ //simple locants, taken in pairs
			// Simple locants form consecutive pairs; for example, four locants give the
			// connections (0,1) and (2,3).
			for(int i=0; i<locants.size(); i += 2){
				SimpleLocant first = (SimpleLocant) locants.getLocant(i);
				MolAtom oldAtom1 = ((Molecule) moleculeList.get(first.getParent())).getAtom(((Structure) structures.get(first.getParent())).getAtomIndex(first.getValue()));
				SimpleLocant second = (SimpleLocant) locants.getLocant(i + 1);
				MolAtom oldAtom2 = ((Molecule) moleculeList.get(second.getParent())).getAtom(((Structure) structures.get(second.getParent())).getAtomIndex(second.getValue()));
				RingUtil.createSpiroConnection(mol, oldAtom1, oldAtom2);
			}
		}
		else if(locants.getType() == LocantList.COMPLEX_LOCANTS){ //complex locants
			for(int i=0; i<locants.size(); i++){
				SimpleLocant first = ((ComplexLocant) locants.getLocant(i)).getFirstLocant();
				SimpleLocant second = ((ComplexLocant) locants.getLocant(i)).getSecondLocant();
				RingUtil.createSpiroConnection(mol, 
						((Molecule) moleculeList.get(first.getParent())).getAtom(((Structure) structures.get(first.getParent())).getAtomIndex(first.getValue())),
						((Molecule) moleculeList.get(second.getParent())).getAtom(((Structure) structures.get(second.getParent())).getAtomIndex(second.getValue())));
			}
		}
		else{
			// A locant list that is neither simple nor complex cannot be resolved into atom pairs.
			throw new MolNameFormatException("Invalid numbering: " + locants);
		}
		return mol;
	}
	
	protected String toSmiles(){
		try{
			// Any failure while building or converting the molecule is swallowed, and null is
			// returned.
			return getMolecule().toFormat("smiles");
		}
		catch(Exception ex){}
		return null;
	}
	
	protected void aromatizeMolecule() {
		for(int i=0; i<moleculeList.size(); i++){
			((Molecule) moleculeList.get(i)).aromatize();
		}
	}
	
	protected void repairBeforeAcetateAttached(Molecule molecule, SimpleStructure simpleStructure, SimpleLocant l) {
		super.repairBeforeAcetateAttached(molecule, simpleStructure, l);
	}
	
	/**
	 * The first component with a non-empty spaceAttach list becomes the parent; otherwise the
	 * inherited choice is used.
	 */
	protected int calcParentIndex(){
		for(int i=0; i<structures.size(); i++){
			if(!((Structure)structures.get(i)).spaceAttach.isEmpty()){
				return i;
			}
		}
		return super.calcParentIndex();		
	}
	
	/**
	 * Numbers from all components are merged and sorted, and duplicates across components are
	 * kept.
	 */
	protected void getAtomNumbers(IntVector nums) {
		for(int i=0; i<structures.size(); i++){
			Structure current = (Structure) structures.get(i);
			IntVector actual = new IntVector();
			current.getAtomNumbers(actual);
			nums.addAll(actual);
		}
		nums.sort();
	}
	
	/**
	 * Resolves the atom number inside the component chosen by the parent index.
	 */
	protected int getAtomIndex(int atomNumber, int parent) throws MolNameFormatException {
		Structure parentStr = getStructure(parent);
		return parentStr.getAtomIndex(atomNumber);
	}
}
