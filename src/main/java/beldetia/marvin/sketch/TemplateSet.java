package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Class describing a template set.<br>
 * A template set consists of:
 * <ul>
 *	<li>a unique key</li>
 *	<li>a human readable name</li>
 *  <li>a path which identifies the template source</li>
 *  <li>a list of structures (objects)</li>
 * </ul>
 * The type of the structureList (template source file) is described by the suffix of the path.
 */
public class TemplateSet implements Serializable {

	/**
	 * Instances are equal when name and path match; key, structures and frame are not compared.
	 */
	private static final long serialVersionUID = 7959504138951090889L;
	private ArrayList structures;
	private String key;
	private String name;
	private String path;
	private CallbackIface frame;

	/**
	 * Creates an empty template set.
	 * 
	 * @param key unique key of the template set
	 * @param name (human readable) name of the template set
	 * @param path path to the template specification file
	 */
    public TemplateSet(String key, String name, String path) {
    	this.key	   = key;
        this.name     = name;
        this.path     = path;
        // The list starts empty and is never null, so the structure accessors need no null check.
        this.structures = new ArrayList();
    }

    /**
     * gives back the nth structure 
     * @param n index of the wanted object
     * @return the object
     */
    public Object getStructure(int n) {
    	// Throws IndexOutOfBoundsException unless 0 <= n < number of structures.
    	return this.structures.get(n);
    }

    /**
     * gives back an Iterator which can be used to iterate through all the structures in the template set 
     * @return the iterator
     */
    public Iterator getStructureIterator() {
    	// The iterator runs over the live list. Adding or removing structures while iterating
    	// makes it throw ConcurrentModificationException.
    	return this.structures.iterator();
    }

    /**
     * appends a new object at the end of the template set
     * @param newStructure the new object
     */
    public void addStructure(Object newStructure) {
    	this.structures.add(newStructure);
    }    

    /**
     * removes a structure from the set
     * @param n index of the structure to be removed
     */
    public void removeStructure(int n){
    	// Later structures shift down by one, so stored indexes past n become stale.
    	this.structures.remove(n);
    }

    /**
     * @return returns the key
     */
    public String getKey() {
		return this.key;
	}

    /**
     * sets the key to the provided value
     * @param key the new key
     */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return returns the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * sets the name to the provided value
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return returns the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * sets the path to the provided value
	 * @param path the new path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return Returns the frame.
	 */
	public CallbackIface getFrameCBI() {
		return frame;
	}

	/**
	 * @param frame The frame to set.
	 */
	public void setFrameCBI(CallbackIface frame) {
		this.frame = frame;
	}
	
	public boolean equals(Object o){
		if(o instanceof TemplateSet){
			TemplateSet ts = (TemplateSet)o;
			// A null name or path on the argument throws NullPointerException. A null on this set
			// alone just gives false.
			return (ts.name.equals(name) && ts.path.equals(path));
		}else{
			return false;
		}
	}

	public int hashCode(){
		return Objects.hash(name, path);
	}
}
