package beldetia.marvin.util;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Helpers to place a fragment next to a structure: a measure of crowding and
 * saved coordinates to try several placements.
 */
public class CleanUtil {
	/** Atoms closer than this are taken as one merged atom, not as a clash. */
	private static final double MERGE_DISTANCE = 0.15;

	/**
	 * Measures how crowded the moving graph is next to the fixed one: the sum
	 * of 1/d<sup>2</sup> over the atom pairs (d is the distance in the xy
	 * plane). Pairs that coincide, and so will be merged, do not count. Lower
	 * is better.
	 */
	public static double calcBadness(MoleculeGraph fixed, MoleculeGraph moving,
			Object unused1, Object unused2) {
		double badness = 0;
		for (int i = 0; i < fixed.getAtomCount(); i++) {
			DPoint3 p = fixed.getAtom(i).getLocation();
			for (int j = 0; j < moving.getAtomCount(); j++) {
				double d = p.distance2D(moving.getAtom(j).getLocation());
				if (d >= MERGE_DISTANCE) {
					badness += 1 / (d * d);
				}
			}
		}
		return badness;
	}

	public static double[] createSavedCoordsArray(MoleculeGraph g) {
		return new double[3 * g.getAtomCount()];
	}

	public static void saveCoords(MoleculeGraph g, double[] coords) {
		for (int i = 0; i < g.getAtomCount(); i++) {
			DPoint3 p = g.getAtom(i).getLocation();
			coords[3 * i] = p.x;
			coords[3 * i + 1] = p.y;
			coords[3 * i + 2] = p.z;
		}
	}

	public static void restoreCoords(MoleculeGraph g, double[] coords) {
		for (int i = 0; i < g.getAtomCount(); i++) {
			g.getAtom(i).setLocation(new DPoint3(coords[3 * i], coords[3 * i + 1], coords[3 * i + 2]));
		}
	}

	/**
	 * Rotation by the angle around the axis of the bond; by &pi; it mirrors a
	 * planar structure onto the other side of the bond.
	 */
	public static CTransform3D createRotationAboutBond(MolBond b, double angle) {
		DPoint3 p1 = b.getAtom1().getLocation();
		DPoint3 p2 = b.getAtom2().getLocation();
		CTransform3D t = new CTransform3D();
		t.setRotation(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z, angle);
		t.setRotationCenter(p1);
		return t;
	}
}
