package beldetia.struc;

/**
 * A selection: a set of atoms and bonds of another graph. The atoms and bonds are shared, not
 * owned: adding them here changes neither their parent nor their bond lists.
 */
public class SelectionMolecule extends MoleculeGraph {

    @Override
    public void add(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    @Override
    public void add(MolBond b) {
        if (!bonds.contains(b)) {
            bonds.add(b);
        }
    }

    @Override
    public void removeNode(MolAtom a) {
        atoms.remove(a);
        bonds.removeIf(b -> b.atom1 == a || b.atom2 == a);
    }

    @Override
    public void removeEdge(MolBond b) {
        bonds.remove(b);
    }

    @Override
    public void clear() {
        atoms.clear();
        bonds.clear();
    }
}
