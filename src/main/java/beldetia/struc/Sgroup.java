package beldetia.struc;

import java.util.ArrayList;

/**
 * A group of atoms of a molecule, such as an abbreviation (superatom) or a repeating unit. The
 * group is shown expanded (all atoms) or contracted (one label); the atoms stay in the molecule
 * either way.
 */
public class Sgroup implements java.io.Serializable {
    Molecule parent;
    ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    private String subscript;
    private boolean expanded = true;
    private String type = "SUP";

    /**
     * Creates an empty group of the given molecule (not added to it).
     */
    public Sgroup(Molecule parent) {
        this.parent = parent;
    }

    public void add(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[atoms.size()]);
    }

    public boolean contains(MolAtom a) {
        return atoms.contains(a);
    }

    /**
     * Gets the label (abbreviation or repeat count), or null.
     */
    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    /**
     * Gets the kind, as the molfile names it: SUP superatom, MUL multiple group, SRU, COM, MIX,
     * FOR, ANY, COP, CRO, GEN, GRA, MER, MOD, MON; ALT, BLO and RAN are the alternating, block
     * and random copolymers.
     */
    public String getType() {
        return type;
    }

    public void setType(String t) {
        type = t;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Shows all atoms of the group (true) or the group label alone (false).
     */
    public void setExpanded(boolean b) {
        expanded = b;
    }

    /**
     * Atoms outside the group bonded to its atoms.
     */
    public ArrayList<MolAtom> getLigands() {
        ArrayList<MolAtom> l = new ArrayList<MolAtom>();
        for (MolAtom a : atoms) {
            for (MolBond b : a.bonds) {
                MolAtom o = b.getOtherAtom(a);
                if (!atoms.contains(o) && !l.contains(o)) {
                    l.add(o);
                }
            }
        }
        return l;
    }

    /**
     * Copies the group onto the atom copies of another molecule.
     */
    protected Sgroup cloneSgroup(Molecule m, java.util.Map<MolAtom, MolAtom> map) {
        Sgroup s;
        try {
            s = getClass().getConstructor(Molecule.class).newInstance(m);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (MolAtom a : atoms) {
            s.atoms.add(map.get(a));
        }
        s.subscript = subscript;
        s.expanded = expanded;
        s.type = type;
        return s;
    }
}
