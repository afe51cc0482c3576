// Stand-in for the molecular surface of the MarvinSpace 3D viewer, which is not rebuilt here (see README).
package beldetia.marvin.space;

/**
 * A computed molecular surface, with the property grid mapped onto it, if any.
 */
public class MolecularSurfaceComponent extends SpaceComponent {

	private String mapping = "";

	MolecularSurfaceComponent(String type, int atoms, String resolution) {
		super(type + " surface of " + atoms + " atoms, resolution " + resolution);
	}

	void map(String description) {
		mapping = ", mapped " + description;
	}

	public String toString() {
		return super.toString() + mapping;
	}
}
