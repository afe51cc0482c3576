package beldetia.struc;

import java.util.ArrayList;
import java.util.Map;

/**
 * An R-group query: a root structure and R-group definitions, each a list of member molecules
 * for one R-group number. The root is this molecule itself unless another one (such as a
 * reaction) is set.
 */
public class RgMolecule extends Molecule {
    private Molecule root;
    private ArrayList<Integer> rgroupIds = new ArrayList<Integer>();
    private ArrayList<ArrayList<Molecule>> members = new ArrayList<ArrayList<Molecule>>();

    /**
     * Gets the root structure.
     */
    public Molecule getRoot() {
        return root != null ? root : this;
    }

    public void setRoot(Molecule m) {
        root = m == this ? null : m;
    }

    /**
     * Adds a member to the definition of an R-group, creating the definition if needed.
     */
    public void addRgroupMember(int rgroupId, Molecule m) {
        int i = rgroupIds.indexOf(rgroupId);
        if (i < 0) {
            i = rgroupIds.size();
            rgroupIds.add(rgroupId);
            members.add(new ArrayList<Molecule>());
        }
        members.get(i).add(m);
    }

    public int getRgroupCount() {
        return rgroupIds.size();
    }

    /**
     * Gets the R-group number of a definition.
     */
    public int getRgroupId(int i) {
        return rgroupIds.get(i);
    }

    public Molecule[] getRgroupMembers(int i) {
        return members.get(i).toArray(new Molecule[0]);
    }

    /**
     * Gets the index of the R-group definition with a member holding the atom, or -1.
     */
    public int rgroupIndexOf(MolAtom a) {
        for (int i = 0; i < members.size(); ++i) {
            for (Molecule m : members.get(i)) {
                if (m.contains(a)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * All atoms and bonds of the root and the R-group members, as a selection.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule u = new SelectionMolecule();
        addAll(u, root != null ? root.getGraphUnion() : this);
        for (ArrayList<Molecule> l : members) {
            for (Molecule m : l) {
                addAll(u, m.getGraphUnion());
            }
        }
        return u;
    }

    static void addAll(SelectionMolecule u, MoleculeGraph g) {
        u.atoms.addAll(g.atoms);
        u.bonds.addAll(g.bonds);
        u.setDim(Math.max(u.getDim(), g.getDim()));
    }

    @Override
    public boolean isEmpty() {
        return getGraphUnion().isEmpty();
    }

    @Override
    public boolean isReaction() {
        return root != null && root.isReaction();
    }

    @Override
    public void transform(CTransform3D t) {
        super.transform(t);
        if (root != null) {
            root.transform(t);
        }
        for (ArrayList<Molecule> l : members) {
            for (Molecule m : l) {
                m.transform(t);
            }
        }
    }

    @Override
    Map<MolAtom, MolAtom> copyInto(MoleculeGraph g) {
        Map<MolAtom, MolAtom> map = super.copyInto(g);
        if (g instanceof RgMolecule) {
            RgMolecule r = (RgMolecule) g;
            r.root = root != null ? root.cloneMolecule() : null;
            for (int i = 0; i < rgroupIds.size(); ++i) {
                for (Molecule m : members.get(i)) {
                    r.addRgroupMember(rgroupIds.get(i), m.cloneMolecule());
                }
            }
        }
        return map;
    }
}
