package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * A point at the center of a set of atoms; it follows the atoms when they move, and moving it
 * moves them.
 */
public class MAtomSetPoint extends MPoint {
    private final MolAtom[] atoms;

    public MAtomSetPoint(MolAtom[] atoms) {
        super(new DPoint3());
        this.atoms = atoms.clone();
    }

    public MolAtom[] getAtoms() {
        return atoms.clone();
    }

    @Override
    public DPoint3 getLocation() {
        DPoint3 c = new DPoint3();
        for (MolAtom a : atoms) {
            DPoint3 p = a.getLocation();
            c.x += p.x / atoms.length;
            c.y += p.y / atoms.length;
            c.z += p.z / atoms.length;
        }
        return c;
    }

    @Override
    public void setLocation(DPoint3 p) {
        DPoint3 c = getLocation();
        for (MolAtom a : atoms) {
            DPoint3 q = a.getLocation();
            q.x += p.x - c.x;
            q.y += p.y - c.y;
            q.z += p.z - c.z;
            a.setLocation(q);
        }
    }
}
