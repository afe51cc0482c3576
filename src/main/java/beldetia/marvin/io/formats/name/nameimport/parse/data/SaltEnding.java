/*
 * Salt suffix with type SALT and no locants, which additionally holds a counter-atom string and a
 * hydro flag that callers can read and replace.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

/**
 * Represents a salt in the chemical name.
 *
 */
public class SaltEnding extends Suffix
{
	private String atom = null;
	private boolean hydro = false;
	
	/**
	 * With this constructor, hydro stays false.
	 */
	public SaltEnding(String value, int multiplicity, String atom, int tokenCount){
		super(value, null, multiplicity, Suffix.SALT, tokenCount);
		this.atom = atom;
	}
	
	/**
	 * Constructor for salts which also carry the hydro flag.
	 */
	public SaltEnding( String value, int multiplicity, String atom, int tokenCount, boolean hydro )
	{
		super(value, null, multiplicity, Suffix.SALT, tokenCount);
		this.atom = atom;
		this.hydro = hydro;
	}
	
	public String getAtom() {
		return atom;
	}
	
	public void setAtom(String atom) {
		this.atom = atom;
	}

	public boolean hasHydro() {
		return hydro;
	}

	public void setHydro(boolean hydrogen) {
		this.hydro = hydrogen;
	}
	
	
}
