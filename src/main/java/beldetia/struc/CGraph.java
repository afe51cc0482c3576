package beldetia.struc;

/**
 * Base type of graphs: the element type of the fragments that
 * {@link MoleculeGraph#findFrags(Class)} returns.
 */
public abstract class CGraph implements java.io.Serializable {
}
