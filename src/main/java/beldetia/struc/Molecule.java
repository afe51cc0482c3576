package beldetia.struc;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * A molecule: the graph with a name, properties, S-groups and the chemistry on them
 * (aromaticity, hydrogens, valence, stereo, mass, formula).
 */
public class Molecule extends MoleculeGraph {
    /** Chirality values of {@link #getChirality(int)}. */
    public static final int CHIRALITY_R = 128, CHIRALITY_S = 256;
    /** Double bond stereo values of {@link #getStereo2(MolBond)}. */
    public static final int STEREO_E = 64, STEREO_Z = 128;

    private String name = "";
    private MPropertyContainer properties = new MPropertyContainer();
    ArrayList<Sgroup> sgroups = new ArrayList<Sgroup>();
    private String inputFormat;

    public Molecule() {
    }

    /**
     * Creates a one-atom molecule.
     * @param parent not used (a null parent gives a stand-alone molecule)
     * @param atom the atom
     */
    public Molecule(Molecule parent, MolAtom atom) {
        add(atom);
    }

    public Molecule cloneMolecule() {
        return (Molecule) clone();
    }

    @Override
    Map<MolAtom, MolAtom> copyInto(MoleculeGraph g) {
        Map<MolAtom, MolAtom> map = super.copyInto(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            m.name = name;
            m.properties = (MPropertyContainer) properties.clone();
            m.inputFormat = inputFormat;
            for (Sgroup s : sgroups) {
                m.sgroups.add(s.cloneSgroup(m, map));
            }
        }
        return map;
    }

    /**
     * Moves the atoms, bonds and S-groups of another graph into this molecule; the objects stay
     * the same.
     */
    @Override
    public void fuse(MoleculeGraph g) {
        if (g instanceof Molecule) {
            for (Sgroup s : ((Molecule) g).sgroups) {
                s.parent = this;
                sgroups.add(s);
            }
            ((Molecule) g).sgroups.clear();
        }
        super.fuse(g);
    }

    @Override
    public void removeNode(MolAtom a) {
        super.removeNode(a);
        for (Sgroup s : new ArrayList<Sgroup>(sgroups)) {
            s.atoms.remove(a);
            if (s.atoms.isEmpty()) {
                sgroups.remove(s);
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        sgroups.clear();
    }

    /**
     * Splits the molecule into its connected fragments. The fragments hold the same atom and
     * bond objects; this molecule is left empty.
     */
    public Molecule[] convertToFrags() {
        int[] ids = getFragIds();
        int nf = 0;
        for (int id : ids) {
            nf = Math.max(nf, id + 1);
        }
        Molecule[] frags = new Molecule[nf];
        for (int f = 0; f < nf; ++f) {
            frags[f] = new Molecule();
            frags[f].setDim(getDim());
            for (MolAtom a : atomsOf(ids, f)) {
                frags[f].add(a);
            }
        }
        Map<MolAtom, Integer> index = indexMap();
        for (MolBond b : bonds) {
            frags[ids[index.get(b.atom1)]].bonds.add(b);
        }
        for (Sgroup s : sgroups) {
            Molecule m = frags[ids[index.get(s.atoms.get(0))]];
            s.parent = m;
            m.sgroups.add(s);
        }
        atoms.clear();
        bonds.clear();
        sgroups.clear();
        return frags;
    }

    /**
     * True for exactly one atom and no bond.
     */
    public boolean isAtom() {
        return atoms.size() == 1 && bonds.isEmpty();
    }

    /**
     * True for exactly one bond between two atoms.
     */
    public boolean isBond() {
        return atoms.size() == 2 && bonds.size() == 1;
    }

    /**
     * True if the molecule is a single ring.
     */
    public boolean isRing() {
        if (atoms.size() < 3 || bonds.size() != atoms.size()) {
            return false;
        }
        for (MolAtom a : atoms) {
            if (a.bonds.size() != 2) {
                return false;
            }
        }
        for (int id : getFragIds()) {
            if (id != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if the molecule is a ring whose atoms are all alike and whose bond types repeat
     * after one or two bonds, so it looks the same fused at any atom or bond.
     */
    public boolean isSymmetric() {
        if (!isRing()) {
            return false;
        }
        int[] ring = getSSSR()[0];
        int n = ring.length;
        int[][] btab = getBtab();
        int[] types = new int[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = atoms.get(ring[i]);
            if (a.getAtno() != atoms.get(0).getAtno() || a.getCharge() != atoms.get(0).getCharge()) {
                return false;
            }
            types[i] = bonds.get(btab[ring[i]][ring[(i + 1) % n]]).getType();
        }
        boolean period1 = true, period2 = n % 2 == 0;
        for (int i = 0; i < n; ++i) {
            period1 &= types[i] == types[(i + 1) % n];
            period2 &= types[i] == types[(i + 2) % n];
        }
        return period1 || period2;
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public void addSgroup(Sgroup s) {
        s.parent = this;
        sgroups.add(s);
    }

    /**
     * Atoms outside the S-groups bonded to their atoms, or null if there are none.
     */
    public MolAtom[] getSgroupLigands() {
        ArrayList<MolAtom> l = new ArrayList<MolAtom>();
        for (Sgroup s : sgroups) {
            for (MolAtom a : s.getLigands()) {
                if (!l.contains(a) && findSmallestSgroupContaining(a) == null) {
                    l.add(a);
                }
            }
        }
        return l.isEmpty() ? null : l.toArray(new MolAtom[l.size()]);
    }

    /**
     * Shows every S-group by its label.
     */
    public void contractSgroups() {
        for (Sgroup s : sgroups) {
            s.setExpanded(false);
        }
    }

    /**
     * Shows every atom of the S-groups.
     */
    public void expandSgroups() {
        for (Sgroup s : sgroups) {
            s.setExpanded(true);
        }
    }

    /**
     * Dissolves the S-groups; their atoms stay as plain atoms.
     */
    public void ungroupSgroups() {
        sgroups.clear();
    }

    /**
     * Gets the S-group with the fewest atoms that holds the atom, or null.
     */
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        Sgroup found = null;
        for (Sgroup s : sgroups) {
            if (s.contains(a) && (found == null || s.atoms.size() < found.atoms.size())) {
                found = s;
            }
        }
        return found;
    }

    /**
     * Gets the name, "" if unnamed.
     */
    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s != null ? s : "";
    }

    public String getProperty(String key) {
        return properties.getString(key);
    }

    /**
     * Sets a string property; null removes it.
     */
    public void setProperty(String key, String value) {
        properties.setObject(key, value);
    }

    public MPropertyContainer properties() {
        return properties;
    }

    /**
     * Gets the format the molecule was read from, or null.
     */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    public boolean isReaction() {
        return false;
    }

    /**
     * Molecular formula in Hill order (C, H, then the others alphabetically; without carbon all
     * alphabetically), implicit hydrogens included, followed by the charge.
     */
    public String getFormula() {
        TreeMap<String, Integer> count = new TreeMap<String, Integer>();
        int charge = 0;
        for (MolAtom a : atoms) {
            int z = a.getAtno();
            if (z > 0 && z <= PeriodicSystem.getElementCount()) {
                count.merge(a.getSymbol(), 1, Integer::sum);
            }
            if (a.getImplicitHcount() > 0) {
                count.merge("H", a.getImplicitHcount(), Integer::sum);
            }
            charge += a.getCharge();
        }
        StringBuilder sb = new StringBuilder();
        if (count.containsKey("C")) {
            appendCount(sb, "C", count.remove("C"));
            if (count.containsKey("H")) {
                appendCount(sb, "H", count.remove("H"));
            }
        }
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            appendCount(sb, e.getKey(), e.getValue());
        }
        if (charge != 0) {
            sb.append(Math.abs(charge) > 1 ? Integer.toString(Math.abs(charge)) : "");
            sb.append(charge > 0 ? '+' : '-');
        }
        return sb.toString();
    }

    private static void appendCount(StringBuilder sb, String sym, int n) {
        sb.append(sym);
        if (n > 1) {
            sb.append(n);
        }
    }

    /**
     * Molecular mass, implicit hydrogens included.
     */
    public double getMass() {
        double m = 0;
        for (MolAtom a : atoms) {
            m += PeriodicSystem.getMass(a.getAtno()) + a.getImplicitHcount() * PeriodicSystem.getMass(1);
        }
        return m;
    }

    /**
     * Lets the implicit hydrogen count of every atom follow its valence again, which also
     * brings the valence errors up to date.
     */
    public void valenceCheck() {
        for (MolAtom a : atoms) {
            a.resetImplicitHcount();
        }
    }

    public boolean hasValenceError() {
        for (MolAtom a : atoms) {
            if (a.hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts aromatic rings (Daylight model) to aromatic bonds (type 4). Hydrogen counts stay.
     */
    public void aromatize() {
        IAtomContainer ac = CDKConverter.toCDK(this);
        try {
            Kekulization.kekulize(ac);
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)))
                    .apply(ac);
        } catch (CDKException e) {
            return;
        }
        int[] h = fixHydrogens();
        for (int i = 0; i < bonds.size(); ++i) {
            if (ac.getBond(i).isAromatic()) {
                bonds.get(i).setFlags(MolBond.AROMATIC, MolBond.TYPE_MASK);
            }
        }
        restoreHydrogens(h);
    }

    /**
     * Converts aromatic bonds to alternating single and double bonds. Hydrogen counts stay.
     * @return false if no Kekule structure was found (the molecule is unchanged)
     */
    public boolean dearomatize() {
        IAtomContainer ac = CDKConverter.toCDK(this);
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return false;
        }
        int[] h = fixHydrogens();
        for (int i = 0; i < bonds.size(); ++i) {
            MolBond b = bonds.get(i);
            if (b.getType() == MolBond.AROMATIC) {
                b.setFlags(ac.getBond(i).getOrder().numeric(), MolBond.TYPE_MASK);
            }
        }
        restoreHydrogens(h);
        return true;
    }

    private int[] fixHydrogens() {
        int[] h = new int[atoms.size()];
        for (int i = 0; i < h.length; ++i) {
            h[i] = atoms.get(i).getImplicitHcount();
        }
        return h;
    }

    private void restoreHydrogens(int[] h) {
        for (int i = 0; i < h.length; ++i) {
            atoms.get(i).setImplicitHcount(h[i]);
        }
    }

    /**
     * Converts the implicit hydrogens of every atom into hydrogen atoms.
     * @param f options; 0 for all atoms
     */
    public void addExplicitHydrogens(int f) {
        for (MolAtom a : new ArrayList<MolAtom>(atoms)) {
            int n = a.getImplicitHcount();
            if (n <= 0) {
                continue;
            }
            double[] w = new double[3];
            a.bondweights(w, null);
            double r = Math.hypot(w[0], w[1]);
            double base = r > 1e-6 ? Math.atan2(-w[1], -w[0]) : 0;
            for (int i = 0; i < n; ++i) {
                double ang = base + (i - (n - 1) / 2.0) * (a.getBondCount() == 0 ? 2 * Math.PI / n
                        : Math.PI / 3);
                MolAtom h = new MolAtom(1);
                if (getDim() > 0) {
                    h.x = a.x + 1.09 * Math.cos(ang);
                    h.y = a.y + 1.09 * Math.sin(ang);
                    h.z = a.z;
                }
                add(h);
                add(new MolBond(a, h));
                h.setImplicitHcount(0);
            }
            a.setImplicitHcount(0);
        }
    }

    /**
     * Gets the chirality of an atom: {@link #CHIRALITY_R} (128), {@link #CHIRALITY_S} (256) or 0.
     */
    public int getChirality(int i) {
        return atoms.get(i).getFlags() & MolAtom.CHIRALITY_MASK;
    }

    /**
     * Sets the chirality of an atom (R 128, S 256, 0 none). An atom that is not a stereo center
     * keeps 0.
     */
    public void setChirality(int i, int c) {
        if (c != 0 && !Stereocenters.of(CDKConverter.toCDK(this)).isStereocenter(i)) {
            c = 0;
        }
        atoms.get(i).setFlags(c, MolAtom.CHIRALITY_MASK);
    }

    /**
     * Tells whether the bond between two atoms can be cis or trans: a double bond whose ends both
     * carry two different substituents.
     */
    public boolean canBeCT(int i1, int i2) {
        MolBond b = atoms.get(i1).getEdgeTo(atoms.get(i2));
        if (b == null || b.getType() != MolBond.DOUBLE) {
            return false;
        }
        Stereocenters sc = Stereocenters.of(CDKConverter.toCDK(this));
        return sc.isStereocenter(i1) && sc.isStereocenter(i2);
    }

    /**
     * Gets the CIP stereo of a double bond from its cis/trans flags: {@link #STEREO_E} (64),
     * {@link #STEREO_Z} (128) or 0.
     */
    public int getStereo2(MolBond b) {
        IAtomContainer ac = CDKConverter.toCDK(this);
        IBond cb = ac.getBond(bonds.indexOf(b));
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof IDoubleBondStereochemistry && se.getFocus() == cb) {
                switch (CIPTool.getCIPChirality(ac, (IDoubleBondStereochemistry) se)) {
                case E:
                    return STEREO_E;
                case Z:
                    return STEREO_Z;
                default:
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Gets the smallest set of smallest rings split into aromatic (Daylight model) and aliphatic
     * rings.
     * @param aromMethod aromatization method (the Daylight model is used)
     * @param sortBySize order the rings of each group by size
     * @param sortAtoms give the atom indexes of each ring in ascending order instead of ring order
     * @param minSize smallest ring size kept, 0 for any
     * @param maxSize largest ring size kept, 0 for any
     * @return [0] aromatic rings, [1] aliphatic rings, as atom index arrays
     */
    public int[][][] getAromaticAndAliphaticRings(int aromMethod, boolean sortBySize,
            boolean sortAtoms, int minSize, int maxSize) {
        Molecule m = cloneMolecule();
        m.aromatize();
        int[][] btab = m.getBtab();
        ArrayList<int[]> arom = new ArrayList<int[]>(), aliph = new ArrayList<int[]>();
        for (int[] ring : m.getSSSR()) {
            int n = ring.length;
            if (n < minSize || (maxSize > 0 && n > maxSize)) {
                continue;
            }
            boolean aromatic = true;
            for (int i = 0; i < n; ++i) {
                aromatic &= m.bonds.get(btab[ring[i]][ring[(i + 1) % n]]).getType()
                        == MolBond.AROMATIC;
            }
            if (sortAtoms) {
                Arrays.sort(ring);
            }
            (aromatic ? arom : aliph).add(ring);
        }
        if (sortBySize) {
            arom.sort((a, b) -> a.length - b.length);
            aliph.sort((a, b) -> a.length - b.length);
        }
        return new int[][][] {arom.toArray(new int[0][]), aliph.toArray(new int[0][])};
    }

    /**
     * Writes the molecule in a format.
     * @param fmt "format" or "format:options"
     * @throws IllegalArgumentException if the molecule cannot be written in the format
     */
    public String toFormat(String fmt) {
        try {
            return exportToFormat(fmt);
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Writes the molecule in a binary or text format; text comes as UTF-8 bytes.
     * @throws IllegalArgumentException if the molecule cannot be written in the format
     */
    public byte[] toBinFormat(String fmt) {
        try {
            Object o = export(fmt);
            return o instanceof byte[] ? (byte[]) o : ((String) o).getBytes(Encoding.DEFAULT);
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Writes the molecule in a format. A one-line format (SMILES) comes without line end.
     * @param fmt "format" or "format:options"
     */
    public String exportToFormat(String fmt) throws MolExportException {
        Object o = export(fmt);
        return o instanceof byte[] ? new String((byte[]) o, Encoding.DEFAULT) : (String) o;
    }

    private Object export(String fmt) throws MolExportException {
        MolExportModule m = MFileFormatUtil.createExportModule(fmt);
        if (m == null) {
            throw new MolExportException("Cannot export in " + fmt + " format");
        }
        Object head = m.open(fmt), rec = m.convert(this), foot = m.close();
        if (rec instanceof byte[]) {
            return rec;
        }
        String s = (head != null ? head.toString() : "") + rec + (foot != null ? foot : "");
        return s.indexOf('\n') == s.length() - 1 ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Computes new coordinates: a 2D layout (CDK structure diagram generator) or a 3D model
     * (CDK model builder). A 2D layout draws the stereo centers with wedges.
     * @param dim 2 or 3
     * @param opts not used
     * @throws IllegalArgumentException if no coordinates can be made
     */
    public void clean(int dim, String opts) {
        RxnMolecule rxn = RxnMolecule.getReaction(this);
        try {
            if (rxn != null) {
                for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.PRODUCTS; ++type) {
                    for (int i = 0; i < rxn.getComponentCount(type); ++i) {
                        rxn.getComponent(type, i).clean(dim, opts);
                    }
                }
                rxn.setReactionArrow(null);
                if (dim == 2) {
                    // reactants, the arrow with the agents above it, products: in one row
                    double a0 = placeRow(rxn, RxnMolecule.REACTANTS, 0, 0);
                    double a1 = Math.max(a0 + 3, placeRow(rxn, RxnMolecule.AGENTS, a0 + 0.5, 1.5));
                    placeRow(rxn, RxnMolecule.PRODUCTS, a1 + 1, 0);
                }
                rxn.getReactionArrow(true);
                rxn.setDim(dim);
                setDim(dim);
                return;
            }
            IAtomContainer ac = CDKConverter.toCDK(this);
            if (dim == 3) {
                // the force field knows no special atoms (pseudo atoms, lists): carbons stand in
                for (IAtom ca : ac.atoms()) {
                    if (ca instanceof IPseudoAtom) {
                        IAtom c = ac.getBuilder().newInstance(IAtom.class, "C");
                        c.setImplicitHydrogenCount(Math.max(0, 4 - (int) ac.getBondOrderSum(ca)));
                        AtomContainerManipulator.replaceAtomByAtom(ac, ca, c);
                    }
                }
                // the model builder takes one connected structure: the fragments go side by side
                double x = 0;
                for (IAtomContainer f : ConnectivityChecker.partitionIntoMolecules(ac).atomContainers()) {
                    ModelBuilder3D.getInstance(f.getBuilder()).generate3DCoordinates(f, false);
                    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                    for (IAtom ca : f.atoms()) {
                        min = Math.min(min, ca.getPoint3d().x);
                        max = Math.max(max, ca.getPoint3d().x);
                    }
                    for (IAtom ca : f.atoms()) {
                        ca.getPoint3d().x += x - min;
                    }
                    x += max - min + 2;
                }
            } else {
                new StructureDiagramGenerator().generateCoordinates(ac);
            }
            setCoordinates(ac, dim);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot clean in " + dim + "D: " + e.getMessage(), e);
        }
    }

    /**
     * Moves the reaction components of a type into a row from x, centered on y.
     * @return the x where the row ends
     */
    private static double placeRow(RxnMolecule rxn, int type, double x, double y) {
        for (int i = 0; i < rxn.getComponentCount(type); ++i) {
            Molecule m = rxn.getComponent(type, i);
            double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE,
                maxy = -Double.MAX_VALUE;
            for (MolAtom a : m.atoms) {
                minx = Math.min(minx, a.x);
                maxx = Math.max(maxx, a.x);
                miny = Math.min(miny, a.y);
                maxy = Math.max(maxy, a.y);
            }
            CTransform3D t = new CTransform3D();
            t.setTranslation(x - minx, y - (miny + maxy) / 2, 0);
            m.transform(t);
            x += maxx - minx + 1;
        }
        return x;
    }

    /** Takes the coordinates and wedges of a CDK copy of this molecule. */
    private void setCoordinates(IAtomContainer ac, int dim) {
        for (int i = 0; i < atoms.size(); ++i) {
            IAtom ca = ac.getAtom(i);
            atoms.get(i).setLocation(dim == 3
                ? new DPoint3(ca.getPoint3d().x, ca.getPoint3d().y, ca.getPoint3d().z)
                : new DPoint3(ca.getPoint2d().x, ca.getPoint2d().y, 0));
        }
        for (int i = 0; i < bonds.size() && dim == 2; ++i) {
            IBond cb = ac.getBond(i);
            MolBond b = bonds.get(i);
            int w = cb.getStereo() == IBond.Stereo.UP ? MolBond.UP
                : cb.getStereo() == IBond.Stereo.DOWN ? MolBond.DOWN : 0;
            if (w != 0 && cb.getBegin() != ac.getAtom(atoms.indexOf(b.getAtom1()))) {
                removeEdge(b);
                b = new MolBond(b.getAtom2(), b.getAtom1(), b.getFlags());
                add(b);
            }
            b.setFlags(w, MolBond.STEREO1_MASK);
        }
        setDim(dim);
    }

    @Override
    public String toString() {
        return getFormula();
    }
}
