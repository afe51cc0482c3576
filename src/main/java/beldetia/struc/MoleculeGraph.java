package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.graph.MinimumCycleBasis;

/**
 * A molecule graph: atoms, bonds, coordinates and the graph algorithms on them.
 */
public class MoleculeGraph extends CGraph implements Cloneable {
    ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    ArrayList<MolBond> bonds = new ArrayList<MolBond>();
    private int dim;
    /** Reference position, or null for the center. */
    private DPoint3 location;
    MDocument document;

    public int getAtomCount() {
        return atoms.size();
    }

    /**
     * Gets an atom, or null for an index past the last atom.
     */
    public MolAtom getAtom(int i) {
        return i < atoms.size() ? atoms.get(i) : null;
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[atoms.size()]);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[bonds.size()]);
    }

    public int getNodeCount() {
        return atoms.size();
    }

    public int getEdgeCount() {
        return bonds.size();
    }

    /**
     * Adds an atom; the atom's parent becomes this graph.
     */
    public void add(MolAtom a) {
        atoms.add(a);
        a.parent = this;
    }

    /**
     * Adds a bond between atoms of this graph; the implicit hydrogens of its ends follow the
     * standard valence again.
     */
    public void add(MolBond b) {
        bonds.add(b);
        b.atom1.bonds.add(b);
        b.atom2.bonds.add(b);
        b.atom1.resetImplicitHcount();
        b.atom2.resetImplicitHcount();
    }

    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    public int indexOf(MolBond b) {
        return bonds.indexOf(b);
    }

    public boolean contains(MolAtom a) {
        return atoms.contains(a);
    }

    /**
     * Removes an atom with its bonds.
     */
    public void removeNode(MolAtom a) {
        if (!atoms.remove(a)) {
            return;
        }
        for (MolBond b : new ArrayList<MolBond>(a.bonds)) {
            removeEdge(b);
        }
        if (a.parent == this) {
            a.parent = null;
        }
    }

    public void removeNode(int i) {
        removeNode(atoms.get(i));
    }

    /**
     * Removes a bond; the implicit hydrogens of its ends follow the standard valence again.
     */
    public void removeEdge(MolBond b) {
        if (bonds.remove(b)) {
            b.atom1.bonds.remove(b);
            b.atom2.bonds.remove(b);
            b.atom1.resetImplicitHcount();
            b.atom2.resetImplicitHcount();
        }
    }

    /**
     * Removes all atoms and bonds.
     */
    public void clear() {
        for (MolAtom a : atoms) {
            a.bonds.clear();
            if (a.parent == this) {
                a.parent = null;
            }
        }
        atoms.clear();
        bonds.clear();
    }

    public boolean isEmpty() {
        return atoms.isEmpty();
    }

    /**
     * Moves the atoms and bonds of another graph into this one. The objects stay the same; the
     * other graph keeps its lists, so its atoms can still be read after the fuse.
     */
    public void fuse(MoleculeGraph g) {
        for (MolAtom a : g.atoms) {
            add(a);
        }
        bonds.addAll(g.bonds);
    }

    /**
     * Connection table: ctab[i] holds the indexes of the neighbours of atom i.
     */
    public int[][] getCtab() {
        Map<MolAtom, Integer> index = indexMap();
        int[][] ctab = new int[atoms.size()][];
        for (int i = 0; i < ctab.length; ++i) {
            ctab[i] = new int[0];
        }
        for (MolBond b : bonds) {
            Integer i = index.get(b.atom1), j = index.get(b.atom2);
            if (i != null && j != null) {
                ctab[i] = Arrays.copyOf(ctab[i], ctab[i].length + 1);
                ctab[i][ctab[i].length - 1] = j;
                ctab[j] = Arrays.copyOf(ctab[j], ctab[j].length + 1);
                ctab[j][ctab[j].length - 1] = i;
            }
        }
        return ctab;
    }

    /**
     * Bond table: btab[i][j] is the index of the bond between atoms i and j, or -1.
     */
    public int[][] getBtab() {
        Map<MolAtom, Integer> index = indexMap();
        int n = atoms.size();
        int[][] btab = new int[n][n];
        for (int[] row : btab) {
            Arrays.fill(row, -1);
        }
        for (int k = 0; k < bonds.size(); ++k) {
            Integer i = index.get(bonds.get(k).atom1), j = index.get(bonds.get(k).atom2);
            if (i != null && j != null) {
                btab[i][j] = btab[j][i] = k;
            }
        }
        return btab;
    }

    Map<MolAtom, Integer> indexMap() {
        Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < atoms.size(); ++i) {
            index.put(atoms.get(i), i);
        }
        return index;
    }

    /**
     * Smallest set of smallest rings: the atom indexes of each ring in ring order.
     */
    public int[][] getSSSR() {
        // chains are pruned first: the cycle basis costs a search from every atom
        int[][] ctab = getCtab();
        int n = ctab.length;
        int[] deg = new int[n];
        int[] queue = new int[n];
        int qn = 0;
        for (int i = 0; i < n; ++i) {
            deg[i] = ctab[i].length;
            if (deg[i] <= 1) {
                queue[qn++] = i;
            }
        }
        for (int q = 0; q < qn; ++q) {
            for (int j : ctab[queue[q]]) {
                if (deg[j]-- == 2) {
                    queue[qn++] = j;
                }
            }
        }
        int[] sub = new int[n];
        int[] core = new int[n];
        int nc = 0;
        for (int i = 0; i < n; ++i) {
            sub[i] = deg[i] > 1 ? nc : -1;
            if (deg[i] > 1) {
                core[nc++] = i;
            }
        }
        int[][] g = new int[nc][];
        for (int k = 0; k < nc; ++k) {
            g[k] = Arrays.stream(ctab[core[k]]).filter(j -> sub[j] >= 0).map(j -> sub[j]).toArray();
        }
        int[][] paths = new MinimumCycleBasis(g).paths();
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; ++i) {
            rings[i] = new int[paths[i].length - 1];
            for (int k = 0; k < rings[i].length; ++k) {
                rings[i][k] = core[paths[i][k]];
            }
        }
        return rings;
    }

    /**
     * Fragment index of each atom; fragments are numbered in the order of their first atoms.
     */
    int[] getFragIds() {
        int[][] ctab = getCtab();
        int[] ids = new int[ctab.length];
        Arrays.fill(ids, -1);
        int nf = 0;
        int[] stack = new int[ctab.length];
        for (int i = 0; i < ctab.length; ++i) {
            if (ids[i] >= 0) {
                continue;
            }
            int sp = 0;
            stack[sp++] = i;
            ids[i] = nf;
            while (sp > 0) {
                int v = stack[--sp];
                for (int w : ctab[v]) {
                    if (ids[w] < 0) {
                        ids[w] = nf;
                        stack[sp++] = w;
                    }
                }
            }
            ++nf;
        }
        return ids;
    }

    /**
     * Finds the connected fragments. Each fragment is a new instance of the given class holding
     * the same atom and bond objects, whose parent stays unchanged.
     */
    public CGraph[] findFrags(Class<?> cls) {
        int[] ids = getFragIds();
        int nf = 0;
        for (int id : ids) {
            nf = Math.max(nf, id + 1);
        }
        CGraph[] frags = (CGraph[]) java.lang.reflect.Array.newInstance(cls, nf);
        try {
            for (int i = 0; i < nf; ++i) {
                frags[i] = (CGraph) cls.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
        for (int i = 0; i < ids.length; ++i) {
            ((MoleculeGraph) frags[ids[i]]).atoms.add(atoms.get(i));
        }
        Map<MolAtom, Integer> index = indexMap();
        for (MolBond b : bonds) {
            ((MoleculeGraph) frags[ids[index.get(b.atom1)]]).bonds.add(b);
        }
        return frags;
    }

    /**
     * The union of the graphs that belong together (for a plain molecule, itself).
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * Gets the dimension of the coordinates: 0, 2 or 3.
     */
    public int getDim() {
        return dim;
    }

    public void setDim(int d) {
        dim = d;
    }

    /**
     * Gets the reference position: the one set, or else the geometric center.
     */
    public DPoint3 getLocation() {
        return location != null ? new DPoint3(location) : calcCenter();
    }

    public void setLocation(DPoint3 p) {
        location = p != null ? new DPoint3(p) : null;
    }

    /**
     * Translates the graph so that its location lands on the given point.
     */
    public void moveTo(DPoint3 p) {
        DPoint3 loc = getLocation();
        CTransform3D t = new CTransform3D();
        t.setTranslation(p.x - loc.x, p.y - loc.y, p.z - loc.z);
        transform(t);
    }

    /**
     * Applies a transformation to the atom coordinates and the location.
     */
    public void transform(CTransform3D t) {
        for (MolAtom a : atoms) {
            DPoint3 p = a.getLocation();
            t.transform(p);
            a.setLocation(p);
        }
        if (location != null) {
            t.transform(location);
        }
    }

    /**
     * Geometric center of the atoms (the origin for an empty graph).
     */
    public DPoint3 calcCenter() {
        DPoint3 c = new DPoint3();
        calcCenter(c);
        return c;
    }

    public void calcCenter(DPoint3 c) {
        c.x = c.y = c.z = 0;
        for (MolAtom a : atoms) {
            c.x += a.x;
            c.y += a.y;
            c.z += a.z;
        }
        int n = Math.max(1, atoms.size());
        c.x /= n;
        c.y /= n;
        c.z /= n;
    }

    /**
     * Gets the document holding this graph, or null.
     */
    public MDocument getDocument() {
        return document;
    }

    /**
     * Gets the monitor to hold while editing: the document, or this graph.
     */
    public Object getLock() {
        return document != null ? document : this;
    }

    /**
     * Copies the atoms and bonds of this graph into an empty graph.
     * @return the copy of each atom, keyed by the original
     */
    Map<MolAtom, MolAtom> copyInto(MoleculeGraph g) {
        Map<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        for (MolAtom a : atoms) {
            MolAtom c = (MolAtom) a.clone();
            map.put(a, c);
            g.add(c);
        }
        for (MolBond b : bonds) {
            MolBond c = new MolBond(map.get(b.atom1), map.get(b.atom2), b.getFlags());
            c.setStereo2Flags(map.get(b.getStereo2Ref(1)), map.get(b.getStereo2Ref(2)),
                    b.getFlags());
            g.bonds.add(c);
            c.atom1.bonds.add(c);
            c.atom2.bonds.add(c);
        }
        g.dim = dim;
        g.location = location != null ? new DPoint3(location) : null;
        return map;
    }

    /**
     * Deep copy, outside any document.
     */
    @Override
    public Object clone() {
        try {
            MoleculeGraph g = getClass().getDeclaredConstructor().newInstance();
            copyInto(g);
            return g;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Atoms of the given fragment ids.
     */
    List<MolAtom> atomsOf(int[] ids, int id) {
        List<MolAtom> l = new ArrayList<MolAtom>();
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == id) {
                l.add(atoms.get(i));
            }
        }
        return l;
    }
}
