package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Ring structure built from a multiplier, as a chain of carbon atoms closed by numbered rings.
 *
 */
public class PolyCane extends Structure
{
	int multiplier;
	boolean isAromatic = false;
	
	/**
	 * Creates a new PolyCane with the given multiplier and aromaticity.
	 */
	public PolyCane(int multiplier, boolean isAromatic){
		this.multiplier = multiplier;
		this.isAromatic = isAromatic;
	}
	
	/**
	 * Calls build() again, so the printed string always matches the current fields.
	 */
	protected String printValue(){
		return multiplier + " " + this.isAromatic + " " + build();
	}
	
	public boolean checkSyntax(ArrayList errors) {
		return false;
	}

	public Structure cloneStructure() {
		PolyCane newCane = new PolyCane(multiplier, isAromatic);
		cloneProperties(newCane);
		return newCane;
	}
	
	protected Molecule getMol() throws IOException {
		Molecule mol = new Molecule();
		readMol(toSmiles(), mol);
		return mol;
	}
	
	protected String toSmiles(){
		String formula = build();
		// The atom map is registered from the same string that is returned for parsing, so the two
		// stay in step.
		setAtomMap(formula);
		return formula;
	}
	
	protected Structure getStructure(int index){
		return this;
	}
	
	/**
	 * Builds a SMILES string followed by its atom map. For example, multiplier 1 gives "C1CCCCC1
	 * |$1;2;3;4;5;6$|". Each step above 1 adds four atoms, so multiplier 2 gives ten atoms with
	 * map 1;2;3;4;401;5;6;7;8;801.
	 */
	protected String build(){
		// Aromaticity only changes the atom letter between lowercase and uppercase carbon.
		int baseAtom = isAromatic ? 'c' : 'C';
		int counter = 1; //the atoms in the atomMap must be numbered, starting from 1		
		int ringCounter = 2; //first ring number, which is 2
		StringBuffer sb = new StringBuffer();
		StringBuffer atomMap = new StringBuffer("|$");
		sb.append(((char)baseAtom)+"1"); //first atom, opens ring 1
		atomMap.append(counter);
		for(int i=0; i<3; i++){
			sb.append((char)baseAtom);
			atomMap.append(";" + ++counter);
		}
		for(int i=0; i<multiplier-1; i++){ //remaining atoms in the chain
			sb.append((char)baseAtom + "" + (ringCounter++));
			atomMap.append(";" + (counter) + "01");
			sb.append((char)baseAtom);
			atomMap.append(";" + ++counter);
		}
		for(int i=0; i<2; i++){
			sb.append((char)baseAtom);
			atomMap.append(";" + ++counter);
		}
		for(int i=0; i<multiplier-1; i++){
			sb.append((char)baseAtom);
			atomMap.append(";" + ++counter);
			//number is decremented first to close the rings in reverse order
			sb.append((char)baseAtom + "" + (--ringCounter));
			atomMap.append(";" + (counter) + "01");
		}	
		sb.append("1 ");
		atomMap.append("$|");
		return sb.toString() + atomMap.toString();
	}
}
