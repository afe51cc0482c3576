// Stand-in for a scene component of the MarvinSpace 3D viewer, which is not rebuilt here (see README).
package beldetia.marvin.space;

/**
 * One item of the scene, listed by its description in the viewer's side panel.
 */
public class SpaceComponent {

	boolean visible = true;
	private String name;

	SpaceComponent(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toString() {
		return visible ? name : name + " (hidden)";
	}
}
