package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;

/**
 * Represents a suffix in the chemical name.
 *
 */
public class Suffix
{
	/** Invalid type */
	public static final int NOT_SET = -1;
	
	/** Acid type */
	public static final int ACID = 0;

	/** Amine type */
	public static final int AMINE = 1;

	/** Radical type */
	public static final int RADICAL = 2;
	
	/** Salt type */
	public static final int SALT = 3;

	/** Acetate type */
	public static final int ACETATE = 4;
	
	/** Amide type */
	public static final int AMIDE = 5;
	
	public static final int POLYCANE = 6;
	
	/** The type of the suffix. Contains information needed for the proper handling 
	 * of the suffix's special properties. */
	protected int type;
	
	/** Suffix's value */
	protected String value;
	
	/** Suffix's locant list */
	protected LocantList locant;
	
	/** Suffix's multiplicity */
	protected int multiplicity;
	
	/** Number of tokens of the suffix's name */
	protected int tokenCount;

	
	/**
	 * Constructs a {@code Suffix} instance with the specified parameters.
	 * @param value Initial value
	 * @param locant Suffix's locant list
	 * @param multiplicity Suffix's multiplicity
	 * @param type Suffix type
	 * @param tokenCount Number of tokens of the suffix name
	 */
	public Suffix(String value, LocantList locant, int multiplicity, int type, int tokenCount){
		// Always starts with a fresh list, so getLocant() is non-null even for a null argument.
		// The caller's list object is never stored.
		this.locant = new LocantList();
		this.value = value;
		if(locant != null){
			this.locant.tryAddLocant(locant);
		}
		this.multiplicity = multiplicity;
		this.type = type;
		this.tokenCount = tokenCount;
	}
	
	
	/**
	 * Returns the type of the suffix.
	 * @return the type of the suffix
	 */
	public int getType(){
		return type;
	}
	
	/**
	 * Sets the type of the suffix.
	 * @param type New type
	 */
	public void setType(int type){
		this.type = type;
	}
	
	/**
	 * Returns the value of the suffix.
	 * @return the value of the suffix
	 */
	public String getValue(){
		return value;
	}
	
	/**
	 * Sets the value of the suffix.
	 * @param value new value
	 */
	public void setValue(String value){
		this.value = value;
	}
	
	/**
	 * Returns the locant of the suffix.
	 * @return the locant of the suffix
	 */
	public LocantList getLocant(){
		return locant;
	}
	
	/**
	 * Sets the locant of the suffix.
	 * @param locant new locant list
	 */
	public void setLocant(LocantList locant){
		// Stores the reference as given, so the list is shared with the caller and may become
		// null. addLocant() needs it to be non-null.
		this.locant = locant;
	}
	
	/**
	 * Adds the locant to the list of suffix's locants.
	 * @param locant locant to be added
	 */
	public void addLocant(Locant locant){
		this.locant.tryAddLocant(locant);
	}
	
	/**
	 * Returns the multiplicity of the suffix.
	 * @return the multiplicity of the suffix
	 */
	public int getMultiplicity(){
		return multiplicity;
	}
	
	/**
	 * Sets the multiplicity of the suffix.
	 * @param multiplicity new multiplicity
	 */
	public void setMultiplicity(int multiplicity){
		this.multiplicity = multiplicity;
	}


	/**
	 * @return the tokenCount
	 */
	public int tokenCount() {
		return tokenCount;
	}
	
	
}
