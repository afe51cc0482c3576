package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An atom of a molecule graph: element, charge, coordinates, hydrogens, labels and query
 * properties. Atomic numbers from 110 up are special (query or pseudo) atoms.
 */
public class MolAtom implements Cloneable, java.io.Serializable {
    /** Atom list; {@link #getList()} holds the members. */
    public static final int LIST = 110;
    /** Lone pair. */
    public static final int LP = 111;
    /** Any atom except hydrogen ("A"). */
    public static final int ANY = 112;
    /** Hetero atom ("Q"). */
    public static final int HETERO = 113;
    /** R-group atom; {@link #setRgroup(int)} tells which. */
    public static final int RGROUP = 115;
    /** Pseudo atom; its alias is the label. */
    public static final int PSEUDO = 117;
    /** NOT list: none of the atoms in {@link #getList()}. */
    public static final int NOTLIST = LIST + 128;

    /** Chirality bits of the flags: R = 128, S = 256. */
    public static final int CHIRALITY_MASK = 128 | 256;
    private static final int CHARGE_SHIFT = 16;
    private static final int CHARGE_MASK = 0xff << CHARGE_SHIFT;

    private int atno;
    /** Chirality, charge and free bits. */
    private int flags;
    double x, y, z;
    /** Implicit H count set from outside, or -1 when it follows the standard valence. */
    private int implicitH = -1;
    private int valenceProp = -1;
    private String aliasstr;
    private int atomMap;
    private int[] list;
    private Map<String, Integer> qprops;
    private int queryAromaticity;
    private int rgroup;
    private String querystr;
    private String extraLabel;
    private int attach;
    List<MolBond> bonds = new ArrayList<MolBond>();
    MoleculeGraph parent;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Gets the atomic number of an element symbol, or 0 if unknown.
     */
    public static int numOf(String symbol) {
        return PeriodicSystem.findAtomicNumber(symbol);
    }

    /**
     * Electronegativity (Pauling) in tenths.
     */
    public static int electronegOf(int atno) {
        return PeriodicSystem.getElectronegativity(atno);
    }

    public static int numoxstatesOf(int atno) {
        return PeriodicSystem.getOxidationStates(atno).length;
    }

    public static int oxstateOf(int atno, int i) {
        return PeriodicSystem.getOxidationStates(atno)[i];
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    /**
     * Gets the label: the element symbol, the alias of a pseudo atom, or the symbol of a special
     * atom (L, LP, A, Q, R).
     */
    public String getSymbol() {
        switch (atno) {
        case LIST:
        case NOTLIST:
            return "L";
        case LP:
            return "LP";
        case ANY:
            return "A";
        case HETERO:
            return "Q";
        case RGROUP:
            return "R" + (rgroup > 0 ? Integer.toString(rgroup) : "");
        case PSEUDO:
            return aliasstr != null ? aliasstr : "*";
        default:
            return atno > 0 && atno <= PeriodicSystem.getElementCount()
                    ? PeriodicSystem.getSymbol(atno) : "*";
        }
    }

    public int getCharge() {
        return (byte) ((flags & CHARGE_MASK) >> CHARGE_SHIFT);
    }

    public void setCharge(int c) {
        flags = (flags & ~CHARGE_MASK) | ((c & 0xff) << CHARGE_SHIFT);
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Sets the flag word (charge and chirality included).
     */
    public void setFlags(int f) {
        flags = f;
    }

    /**
     * Sets the flag bits selected by mask.
     */
    public void setFlags(int value, int mask) {
        flags = (flags & ~mask) | (value & mask);
    }

    /**
     * Gets the implicit hydrogen count: the value set, or else none for a query atom (its query
     * string says the hydrogens), or else what the standard valence leaves.
     */
    public int getImplicitHcount() {
        if (implicitH >= 0) {
            return implicitH;
        } else if (querystr != null && querystr.length() > 0) {
            return 0;
        }
        int[] valences = PeriodicSystem.getValences(atno, getCharge());
        int used = getBondOrderSum();
        if (valenceProp >= 0) {
            return Math.max(0, valenceProp - used);
        }
        for (int v : valences) {
            if (v >= used) {
                return v - used;
            }
        }
        return 0;
    }

    public void setImplicitHcount(int n) {
        implicitH = n;
    }

    /**
     * Lets the implicit hydrogen count follow the standard valence again.
     */
    void resetImplicitHcount() {
        implicitH = -1;
    }

    /**
     * Number of hydrogen atoms bonded to this atom.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this).atno == 1) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Sum of bond orders (aromatic bonds count one more than their number, as one of them is
     * double in a Kekule structure).
     */
    private int getBondOrderSum() {
        int sum = 0, arom = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == MolBond.AROMATIC) {
                ++arom;
            } else if (t >= MolBond.SINGLE && t <= MolBond.TRIPLE) {
                sum += t;
            } else {
                ++sum;
            }
        }
        return sum + arom + (arom > 0 ? 1 : 0);
    }

    /**
     * Valence: sum of bond orders plus implicit hydrogens.
     */
    public int getValence() {
        return getBondOrderSum() + getImplicitHcount();
    }

    public int getValenceProp() {
        return valenceProp;
    }

    /**
     * Sets the valence (-1 for the standard one).
     */
    public void setValenceProp(int v) {
        valenceProp = v;
    }

    /**
     * Tells whether the valence exceeds the allowed one (the valence property or the largest
     * standard valence of the element at its charge). An atom with aromatic bonds may have them
     * all single, as the nitrogen of pyrrole does.
     */
    public boolean hasValenceError() {
        int[] valences = PeriodicSystem.getValences(atno, getCharge());
        if (valenceProp < 0 && valences.length == 0) {
            return false;
        }
        int max = valenceProp >= 0 ? valenceProp : valences[valences.length - 1];
        return getValence() - (hasAromaticBond() ? 1 : 0) > max;
    }

    public boolean hasAromaticBond() {
        for (MolBond b : bonds) {
            if (b.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public boolean isBoundTo(MolAtom a) {
        return getEdgeTo(a) != null;
    }

    /**
     * Gets the bond to the given atom, or null.
     */
    public MolBond getEdgeTo(MolAtom a) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == a) {
                return b;
            }
        }
        return null;
    }

    public boolean isTerminalAtom() {
        return bonds.size() == 1;
    }

    /**
     * Resets charge, flags, hydrogens, labels and query data; keeps the atomic number, the
     * coordinates and the bonds.
     */
    public void clear() {
        flags = 0;
        implicitH = -1;
        valenceProp = -1;
        aliasstr = null;
        atomMap = 0;
        list = null;
        qprops = null;
        queryAromaticity = 0;
        rgroup = 0;
        querystr = null;
        extraLabel = null;
        attach = 0;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    /**
     * Gets the atomic numbers of an atom list or NOT list.
     */
    public int[] getList() {
        return list;
    }

    public void setList(int[] l) {
        list = l;
    }

    /**
     * Sets a query property (H, X, R, r, rb, s, h, D, u); 0 removes it.
     */
    public void setQProp(String key, int value) {
        if (qprops == null) {
            qprops = new LinkedHashMap<String, Integer>();
        }
        if (value == 0) {
            qprops.remove(key);
        } else {
            qprops.put(key, value);
        }
    }

    public int getQProp(String key) {
        Integer v = qprops != null ? qprops.get(key) : null;
        return v != null ? v : 0;
    }

    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    /**
     * Gets the S-group attachment points on this atom: bit 1 the first, bit 2 the second.
     */
    public int getAttach() {
        return attach;
    }

    public void setAttach(int a) {
        attach = a;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    public void setLocation(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    /**
     * Shifts the corners of the atom label. Labels are laid out from the atom location each time
     * they are painted, so no corner is stored and there is nothing to shift.
     */
    public void moveCorners(double dx, double dy) {
    }

    /**
     * Gets the molecule graph holding this atom.
     */
    public MoleculeGraph getParent() {
        return parent;
    }

    /**
     * Sums the vectors from this atom to its neighbours as transformed by t (the translation
     * cancels out) into out[0..2].
     */
    public void bondweights(double[] out, CTransform3D t) {
        Arrays.fill(out, 0, 3, 0.0);
        DPoint3 p0 = getLocation();
        if (t != null) {
            t.transform(p0);
        }
        for (MolBond b : bonds) {
            DPoint3 p = b.getOtherAtom(this).getLocation();
            if (t != null) {
                t.transform(p);
            }
            out[0] += p.x - p0.x;
            out[1] += p.y - p0.y;
            out[2] += p.z - p0.z;
        }
    }

    /**
     * Copies the atom without its bonds and parent.
     */
    @Override
    public Object clone() {
        try {
            MolAtom a = (MolAtom) super.clone();
            a.bonds = new ArrayList<MolBond>();
            a.parent = null;
            if (qprops != null) {
                a.qprops = new LinkedHashMap<String, Integer>(qprops);
            }
            return a;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return getSymbol();
    }
}
