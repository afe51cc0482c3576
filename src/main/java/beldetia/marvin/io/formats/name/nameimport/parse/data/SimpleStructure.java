package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a simple structure, which contains one single atom and may have some properties like
 * charge, bond order, radical.  
 *
 */
public class SimpleStructure extends Structure
{
	/** Invalid type */
	public static final int NOT_SET = 0;

	/** Carboxy type */
	public static final int CARBOXY = 1;
	
	/** Sulfinyl type */
	public static final int SULFINYL = 2;
	
	/** Atom name */
	protected String name;
	
	/** Atom specification in the dictionary file */
	protected String value;
	
	/** The type of the atom. Contains information needed for the proper handling 
	 * of the atom's special properties. */
	protected int type = NOT_SET;

	
	
	/**
	 * Constructs an empty {@code SimpleStructure}.
	 */
	protected SimpleStructure(){}
	
	/**
	 * Constructs a {@code SimpleStructure} instance with the given data.
	 * @param value Atom data
	 * @param name 
	 * @param locantList 
	 */
	public SimpleStructure(String value, String name, LocantList locantList){
		// Flags are applied in this call. Only they can have filled substituentList or suffixList
		// before the locant handling below.
		this(value, name, SimpleStructure.NOT_SET);
		//locantList can be null
		if(locantList != null) {
			if(!substituentList.isEmpty()) {
				// Only the first substituent is used as a template. It is cloned once per locant,
				// and the list is replaced, so any further substituents are dropped.
				Structure subst = getSubstituent(0);
				if(subst != null){
					substituentList = new ArrayList<Structure>();
					
					for(int i = 0; i < locantList.size(); i++){
						Structure cloneSubst = subst.cloneStructure();
						Locant currentLocant = locantList.getLocant(i);
						// Non-standard valence locants are recorded in nonStdValence. The clone
						// gets a plain SimpleLocant with the same value and parent.
						if( currentLocant instanceof NonStdValenceLocant ){
							nonStdValence.tryAddLocant( currentLocant );
							currentLocant = new SimpleLocant(currentLocant.getValue(), ((NonStdValenceLocant) currentLocant).getParent());
						}
						cloneSubst.setLocantInParent(currentLocant);
						addSubstituent(cloneSubst);
					}
				}
			}
			//If the substituent structure has suffixes, locantList supplants their old locant list
			else if(!suffixList.isEmpty()) {
				this.getSuffix(0).setLocant(locantList);
			}
		}
	}
	/**
	 * Constructs a {@code SimpleStructure} instance with the given data.
	 * @param value The composition of the {@code SimpleStructure}
	 * @param name The name of the {@code SimpleStructure}
	 */
	public SimpleStructure(String value, String name){
		this(value, name, SimpleStructure.NOT_SET);
	}
	/**
	 * Constructs a {@code SimpleStructure} instance with the given data.
	 * @param value The composition of the {@code SimpleStructure}
	 * @param name The name of the {@code SimpleStructure}
	 * @param type Indicates the type of the {@code SimpleStructure}
	 */
	public SimpleStructure(String value, String name, int type){
		this.name = name;
		handleValue(value, type);
	}
	
	/**
	 *  Handles flags and sets the value of the structure.
	 * @param sourceValue raw value of the structure
	 * @param type 
	 */	
	protected void handleValue(String sourceValue, int type){
		String[] flags = getFlags(sourceValue);
		// Flags are the text between the first '{' and the first '}', split on ';'. A '{' without
		// a later '}' throws. The value is the text before '{'.
		String handledValue = flags == null ? sourceValue : sourceValue.substring(0, sourceValue.indexOf('{'));
		// Runs before this.type is assigned, so the flags see the previous type, which is NOT_SET
		// on construction.
		handleFlags(this, flags);
		
		String multStr = null;
		this.type = type;
		if(handledValue.startsWith("=")){ //to handle ex: methanylidene
			multStr = "|=";
			handledValue = handledValue.substring(1);
		}
		else if(handledValue.startsWith("#")){ //ex: propylidyne
			multStr = "|#";
			handledValue = handledValue.substring(1);
		}
		else if(handledValue.startsWith("&")){ //the '&' marker is dropped from the value
			handledValue = handledValue.substring(1);
		}
		//if the structure (ex: [H+]) is assigned to an atom in which no substitution happens
		if(handledValue.endsWith("|") && handledValue.indexOf(' ') < 0){
			handledValue = handledValue.substring(0, handledValue.length() - 1);
		}
		value = handledValue;
		if(multStr != null){
			addSuffix(SuffixFactory.createSuffix(multStr, null, 1, Suffix.RADICAL));
		}
	}


	public int getType()
	{
		return( type );
	}


	public void setType( int type )
	{
		this.type = type;
	}
	
	
	/**
	 * Returns the flags after parsing the atom's/bond's value.
	 * @return array of flags
	 */
	private String[] getFlags(String sourceValue){
		if(sourceValue.indexOf('{') < 0){
			return null;
		}
		return sourceValue.substring(sourceValue.indexOf('{') + 1, sourceValue.indexOf('}')).split(";");
	}


	/**
	 * Returns the value.
	 * @return value
	 */
	public String getValue(){
		return value;
	}
	
	/**
	 * Sets the value to the given {@code value}.
	 * @param value The new value of the {@code SimpleStructure}
	 */
	public void setValue(String value){
		this.value = value;
	}
	
	/**
	 * Returns the string representation of the value.
	 * @return string representation of the value
	 */
	protected String printValue(){
		return(value);
	}
	
	
	
	/**
	 * Checks the syntax of the {@code SimpleStructure}.
	 * @param suffixList The list of the suffixes
	 * @return always true
	 */
	public boolean checkSyntax(ArrayList suffixList){
		return true;
	}

	
	/**
	 * Returns a clone of the structure.
	 * @return a clone of the structure
	 */
	public Structure cloneStructure(){
		// The clone reruns handleValue on the already processed value with type NOT_SET, so a
		// stripped '=' or '#' is not seen again.
		SimpleStructure newSS = new SimpleStructure(value, name);
		cloneProperties(newSS);
		return newSS;
	}
	
	/**
	 * Returns the molecule of the structure.
	 * @return molecule of the structure
	 */
	protected Molecule getMol() throws IOException{
		Molecule mol = new Molecule();
		readMol(toSmiles(), mol);
		return mol;
	}
	
	/**
	 * Returns the SMILES representation of the {@code SimpleStructure}'s value.
	 * @return SMILES representation of the {@code SimpleStructure}'s value.
	 */
	protected String toSmiles(){
		String smiles = RingUtil.dictFormatToSmiles(value);
		setAtomMap(smiles);
		return smiles;
	}
	
	/**
	 * Returns the structure with the given parent.
	 * @param parent identifies the structure
	 * @return structure with the given parent
	 */
	protected Structure getStructure(int parent){
		return this;
	}
	
	protected void getAtomNumbers(IntVector nums) {
		super.getAtomNumbers(nums);
		
		//if there is some missing valence, the additional atoms has to be 
		//removed from the atom list
		if( type == CARBOXY && nums.size() > 1 ){
			nums.remove(nums.size() - 1);
		}
		else if( type == SULFINYL && nums.size() > 2 ){
			nums.remove(nums.size() - 1);
			nums.remove(nums.size() - 1);
		}
	}
	
	protected int getMaxLocant() {		 
		int len = super.getMaxLocant();
		
		// Subtracts the same atom counts as getAtomNumbers(), but without the size check.
		if(type == CARBOXY){
			len--;
		}
		else if(type == SULFINYL){
			len -= 2;
		}
		
		return len;
	}
	
	/**
	 * Returns the name of the {@code SimpleStructure}.
	 * @return name of the {@code SimpleStructure}
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the name of the {@code SimpleStructure}.
	 * @return name of the {@code SimpleStructure}
	 */
	@Override
	public String toString() {
		// Gives the name, which is null after the empty constructor.
		return name;
	}
}
