package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Methods helping the manipulation of rings.
 *
 */
public class RingUtil
{
	/**
	 * Helper method to build a smiles molecule.
	 * @param smiles String buffer containing the smiles representation of the molecule
	 * @param atomMap String buffer containing the atom mapping
	 * @param newAtom symbol of the new atom
	 * @param newAtomIdx atomNumber of the new atom
	 */
	protected static void appendAtom(StringBuffer smiles, StringBuffer atomMap, String newAtom, int newAtomIdx){
		smiles.append(newAtom);
		atomMap.append(Integer.toString(newAtomIdx) + ";");
	}
	
	/**
	 * Inserts a bridge between two atoms of the molecule.
	 * @param atomMolecule molecular SMILES
	 * @param atomString atom mapping
	 */
	protected static void appendBridge(StringBuffer atomMolecule, StringBuffer atomString, int atomToBridge, int connectionNumber, 
			int bridgeLength, int ringNumber, String newAtom, int nextIndex)
	{
		int atomToBridgeIdx = getIndexInString(atomMolecule.toString(), atomString.toString(), atomToBridge); //position of the atom to bridge in the smiles
		int connectionIdx = getIndexInString(atomMolecule.toString(), atomString.toString(), connectionNumber); //position of the other ring atom where the two atoms will be connected
		
		// In SMILES, ring-closure labels above 9 need a "%" prefix: 12 becomes "%12", 7 stays "7".
		String ringNumberString = (ringNumber > 9) ? "%" + ringNumber : "" + ringNumber;
		StringBuffer bridgeAtomMap = new StringBuffer();
		
		// With bridgeLength 0 the same label is placed on both atoms, closing the ring directly.
		// Otherwise a branch is added, e.g. two "C" bridge atoms with label 7 give "(CC7)". The
		// new atoms are numbered nextIndex, nextIndex+1 in the map.
		StringBuffer closing = (bridgeLength == 0) ? new StringBuffer(ringNumberString) : new StringBuffer("(");
		if(bridgeLength != 0){
			for(int i=0; i<bridgeLength; i++){
				appendAtom(closing, bridgeAtomMap, newAtom, nextIndex++);
			}
			closing.append(ringNumberString);
			closing.append(')');
		}
				
		// The label without atoms is inserted before the branch, because the branch adds atoms
		// that would shift element positions after it. The new map entries go right after the
		// bridged atom's entry, matching their SMILES order.
		insertString(atomMolecule, new StringBuffer(ringNumberString), connectionIdx);
		insertString(atomMolecule, closing, atomToBridgeIdx);
		insertString(atomString, bridgeAtomMap, atomToBridgeIdx);
	}
	
	protected static void appendBridge(StringBuffer atomMolecule, StringBuffer atomString, int atomToBridge, int connectionNumber, 
			int bridgeLength, int ringNumber, String[] newAtom, int nextIndex, int symbolIndex)
	{		
		int atomToBridgeIdx = getIndexInString(atomMolecule.toString(), atomString.toString(), atomToBridge); //position of the atom to bridge in the smiles
		int connectionIdx = getIndexInString(atomMolecule.toString(), atomString.toString(), connectionNumber); //position of the other ring atom where the two atoms will be connected
		
		String ringNumberString = (ringNumber > 9) ? "%" + ringNumber : "" + ringNumber;
		StringBuffer bridgeAtomMap = new StringBuffer();
		
		StringBuffer closing = (bridgeLength == 0) ? new StringBuffer(ringNumberString) : new StringBuffer("(");
		if(bridgeLength != 0){
			for(int i=0; i<bridgeLength; i++){
				// Symbols alternate between newAtom[0] and newAtom[1], starting at symbolIndex;
				// symbolIndex 1 with {"C","O"} gives O, C, O, and so on.
				appendAtom(closing, bridgeAtomMap, newAtom[(symbolIndex++) % 2], nextIndex++);
			}
			closing.append(ringNumberString);
			closing.append(')');
		}
		
		insertString(atomMolecule, new StringBuffer(ringNumberString), connectionIdx);
		insertString(atomMolecule, closing, atomToBridgeIdx);
		insertString(atomString, bridgeAtomMap, atomToBridgeIdx);
	}
	
	private static int getIndexInString(String atomMolecule, String atomString, int atomToBridge) {
		// The two-character map prefix is skipped. The result is the 1-based position of the atom
		// in the map, or -1 if it is absent. A non-numeric entry throws NumberFormatException.
		String[] allAtoms = atomString.substring(2).split(";"); //atom numbers are retrieved first
		for(int i=0; i<allAtoms.length; i++){
			if(new Integer(allAtoms[i]).intValue() == atomToBridge){
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Inserts a string buffer in an other string buffer at a specified position.
	 * @param mol string buffer to insert into
	 * @param insert string buffer to insert
	 * @param index position where to insert
	 */
	private static void insertString(StringBuffer mol, StringBuffer insert, int index) {
		int position = -1;
		// A buffer is treated as an atom map only if it already holds a ';', so a map buffer needs
		// at least one entry.
		if(mol.indexOf(";") > -1){ //the buffer is an atom mapping, positions are counted by ';'
			position = indexOf(mol, ';', index) + 1;
		}
		else{//the buffer is a smiles string
			position = Util.getLastIndexOfElement(mol.toString(), index) + 1;
			
			// Moves the insertion point left past any parentheses directly before it.
			while(position > 0 && (mol.charAt(position - 1) == ')' || mol.charAt(position - 1) == '(')){
				position--;
			}
		}
		mol.insert(position, insert);
	}

	/**
	 * Returns the position of the index-th occurrence of the character. An index of 0 returns 0,
	 * and too few occurrences return -1.
	 */
	private static int indexOf(StringBuffer molecule, char character, int index) {
		int counter = 0;
		for(int i=0; i<molecule.length(); i++){
			if(molecule.charAt(i) == character){
				counter++;
			}
			if(counter == index){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Converts the dictionary file format to a smiles molecule.
	 * @param sourceAtoms the dictionary format
	 * @return the smiles string
	 */
	public static String dictFormatToSmiles(String sourceAtoms){		
		// Input that already carries an atom map is returned without any conversion.
		if(sourceAtoms.indexOf("|$") > -1){
			return sourceAtoms;
		}
		StringBuffer sb = new StringBuffer(sourceAtoms);
		convertRingNumbers(sb);
		StringBuffer atoms;
		StringBuffer result = new StringBuffer();
		// Each atom gets one slot. The slot holds the atom's charge only when it is positive.
		// Empty input yields an empty string.
		StringBuffer atomMap = new StringBuffer(" |$");
		while((atoms = remFirstAtom(sb)) != null){
			StringBuffer single = new StringBuffer();
			int charge = convertAtomToSmiles(atoms, single);
			result.append(single);
			if(charge > 0){
				atomMap.append(charge); //store neutralized atoms
			}
			atomMap.append(";");
		}
		atomMap.deleteCharAt(atomMap.length() - 1); //delete the last ;
		if(atomMap.toString().replace(";", "").length() > 3){ //if there were neutralized atoms
			result.append(atomMap).append("$|");
		}		
		return result.toString();
	}
	
	/**
	 * Converts ring numbers written as &lt;n&gt; to plain numbers, or to %n if they have more than one digit.
	 */
	private static void convertRingNumbers(StringBuffer source){
		// "<3>" becomes "3" and "<12>" becomes "%12". The first '>' is assumed to close the
		// current '<'.
		int i=0;
		while((i = source.indexOf("<")) > -1){
			int k = source.indexOf(">");		
			source.deleteCharAt(i);
			source.deleteCharAt(k - 1);
			if(i + 2 < k){
				source.insert(i, '%');
			}
		}
	}
	
	/**
	 * Separates the first atom out from the first part of the dictionary format.
	 * @param source
	 * @return the atom, or null if there are no more atom to parse
	 */
	private static StringBuffer remFirstAtom(StringBuffer source){
		if(source.length() == 0){
			return null;
		}
		StringBuffer atom = new StringBuffer();
		boolean foundUCase = false; 
		// A new atom starts at '[', at an uppercase letter, or at a lowercase letter not preceded
		// by an uppercase one. So "ClC1C" splits into "Cl", "C1", "C". A leading bracket atom is
		// taken up to the first ']'.
		for(int i=0; i<source.length(); i++){
			if(source.charAt(i) == '['){
				if(foundUCase){
					atom.append(source.substring(0, i));
					source.delete(0, i);
				}
				else{
					int j = source.indexOf("]");
					atom.append(source.substring(0, j + 1));
					source.delete(0, j + 1);
				}
				return atom;
			}
			else if(Character.isUpperCase(source.charAt(i)) || (Character.isLowerCase(source.charAt(i)) && (i == 0 || !Character.isUpperCase(source.charAt(i - 1))))){				
				if(foundUCase){
					atom.append(source.substring(0, i));
					source.delete(0, i);
					return atom;
				}
				foundUCase = true;
			}
		}
		atom.append(source);
		source.delete(0, source.length());
		return atom;
	}
	
	/**
	 * Converts the atom to a SMILES string.
	 * @param atom dictionary format of the atom
	 * @param buffer to append the SMILES string to
	 * @return the charge of the atom
	 */
	private static int convertAtomToSmiles(StringBuffer atom, StringBuffer buffer){
		int charge = 0;
		String[] elements = new String[]{"B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I"};
		boolean brackets = false;
		char specialBond = ' ';
		
		// Atoms without ':' pass through unchanged with charge 0.
		if(atom.indexOf(":") < 0){
			buffer.append(atom);
		}
		else{
			int startBrackets = atom.indexOf("[");
			int endOfName = atom.indexOf(":");
			int endBrackets = atom.indexOf("]");
			String atomString = atom.substring(startBrackets + 1, endOfName);
			
			if(atomString.startsWith("=") || atomString.startsWith("#")){
				specialBond = atomString.charAt(0);
				atomString = atomString.substring(1);
			}
			
			// The text after ':' must be an integer, otherwise parseInt throws.
			charge = Integer.parseInt(atom.substring(endOfName + 1, endBrackets));
		
			// Organic-subset elements, compared ignoring case, lose their brackets: "[N:1]"
			// becomes "N" with charge 1. Other symbols keep their brackets.
			for(int i=0; i<elements.length; i++){
				if(atomString.equalsIgnoreCase(elements[i])){
					brackets = true;
				}
			}
			//ex: #C, =N
			if(specialBond != ' '){
				atomString = specialBond + atomString;
			}
			if(brackets){
				buffer.append(atom.substring(0, startBrackets)).append(atomString).append(atom.substring(endBrackets + 1, atom.length()));
			}
			else{
				buffer.append(atom.substring(0, startBrackets)).append("[").append(atomString).append("]").append(atom.substring(endBrackets + 1, atom.length()));
			}	
		}
		return charge;
	}
	
	/**
	 * Filters the highest parent number in the list of complex locants.
	 * @param complexLocants
	 * @return the highest parent number
	 */
	protected static int getMaxParent(LocantList complexLocants){
		// An empty list gives 0. Every element must be a ComplexLocant.
		int maxParent = 0;
		
		for(int i=0; i<complexLocants.size(); i++){
			ComplexLocant complexLocant = (ComplexLocant) complexLocants.getLocant(i);
			int firstMax = Math.max(complexLocant.getFirstLocant().getParent(), maxParent);
			maxParent = Math.max(complexLocant.getSecondLocant().getParent(), firstMax);
		}
		return maxParent;
	}
	
	/**
	 * Helper method to create the spiro connection between the two atoms and to build up the spiro system
	 * in the process.
	 */
	protected static void createSpiroConnection(Molecule mol, MolAtom oldAtom1, MolAtom oldAtom2){
		// The kept atom is oldAtom1 when oldAtom2 is carbon, and oldAtom2 otherwise. When both are
		// heteroatoms, oldAtom2 is kept.
		MolAtom atom1 = (oldAtom2.getSymbol().equalsIgnoreCase("C")) ? oldAtom1 : oldAtom2; //retain the second atom if it is not a carbon
		MolAtom atom2 = atom1.equals(oldAtom1) ? oldAtom2 : oldAtom1;
		// A direct bond between the two is removed first, so it is not copied onto the kept atom
		// as a bond to itself.
		if(atom1.getEdgeTo(atom2) != null){
			mol.removeEdge(atom1.getEdgeTo(atom2));
		}
		
		for(int i=0; i<atom2.getBondCount(); i++){
			Util.addBond(mol, atom1, atom2.getBond(i).getOtherAtom(atom2), atom2.getBond(i).getType());
		}
		// The other atom's bonds have been copied to the kept atom, so removing it merges the two
		// atoms into one spiro centre.
		mol.removeNode(atom2);
	}
}
