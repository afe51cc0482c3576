package beldetia.struc;

/**
 * A bond between two atoms. The flag word holds the type in its low four bits, the wedge
 * stereo bits and the cis/trans stereo bits.
 */
public class MolBond implements Cloneable, java.io.Serializable {
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    /** Type bits of the flags. */
    public static final int TYPE_MASK = 15;
    /** Wedge from atom 1: narrow end at atom 1, pointing up. */
    public static final int UP = 16;
    /** Hashed wedge from atom 1. */
    public static final int DOWN = 32;
    /** Wedge stereo bits (both set: either). */
    public static final int STEREO1_MASK = UP | DOWN;
    /** Reference atoms on opposite sides (E if they rank first by CIP). */
    public static final int TRANS = 64;
    /** Reference atoms on the same side. */
    public static final int CIS = 128;
    /** Cis/trans bits. */
    public static final int STEREO2_MASK = TRANS | CIS;

    MolAtom atom1, atom2;
    private int flags;
    /** Reference atoms of the cis/trans flags, or null. */
    private MolAtom ref1, ref2;

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    /**
     * @param f bond type (1, 2, 3, 4) or a whole flag word
     */
    public MolBond(MolAtom a1, MolAtom a2, int f) {
        atom1 = a1;
        atom2 = a2;
        flags = f;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : a == atom2 ? atom1 : null;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    /**
     * Sets the type; the end atoms' implicit hydrogens follow the standard valence again.
     */
    public void setType(int t) {
        flags = (flags & ~TYPE_MASK) | (t & TYPE_MASK);
        atom1.resetImplicitHcount();
        atom2.resetImplicitHcount();
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Sets the flag bits selected by mask.
     */
    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    /**
     * Sets cis/trans stereo: the relation of two reference atoms, one on each end.
     * @param a1 neighbour of one end
     * @param a2 neighbour of the other end
     * @param f {@link #TRANS} (64), {@link #CIS} (128) or 0
     */
    public void setStereo2Flags(MolAtom a1, MolAtom a2, int f) {
        boolean swap = a1 != null && a1.isBoundTo(atom2) && !a1.isBoundTo(atom1);
        ref1 = swap ? a2 : a1;
        ref2 = swap ? a1 : a2;
        flags = (flags & ~STEREO2_MASK) | (f & STEREO2_MASK);
    }

    /**
     * Gets the cis/trans reference atom on the given end (1 or 2), or null.
     */
    public MolAtom getStereo2Ref(int end) {
        return end == 1 ? ref1 : ref2;
    }

    /**
     * Bond length in the xy plane for 2D and in space for 3D molecules.
     */
    public double getLength() {
        DPoint3 p1 = atom1.getLocation(), p2 = atom2.getLocation();
        return p1.distance(p2);
    }
}
