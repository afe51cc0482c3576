/*
 * Converts between the program's molecule graphs and CDK atom containers, keeping atom i and bond
 * i at the same index on both sides. toCDK adds atoms, then bonds that look up their ends by that
 * index, then stereo elements, which need the finished bonds and neighbour lists. toCDKCtab starts
 * from toCDK, swaps list atoms for query atoms at the same index and attaches the S-groups as a
 * container property. fromCDK goes the other way and appends to an existing molecule, offsetting
 * every container index by the molecule's earlier atom count. All four paths create CDK objects
 * through the one shared builder.
 */
package beldetia.struc;

import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.sgroup.SgroupKey;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.TetrahedralChirality;

/**
 * Converts molecule graphs to and from CDK atom containers, atom for atom and bond for bond
 * (same indexes): element, charge, coordinates, implicit hydrogens, atom maps, pseudo atom
 * labels, bond orders, aromatic and wedge bonds, R/S chirality and cis/trans stereo; for
 * molfiles also atom lists (as query atoms) and S-groups.
 */
public class CDKConverter {
    /**
     * CDK's silent builder creates chemistry objects that send no change notifications; every
     * conversion uses this one instance.
     */
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CDKConverter() {
    }

    /**
     * Creates a CDK container from a molecule graph. Special atoms (atomic number 0 or from 110
     * up) become pseudo atoms labelled with their symbol.
     */
    public static IAtomContainer toCDK(MoleculeGraph g) {
        // Atoms are added in graph order, so container atom i is graph atom i; the bond and stereo
        // loops below rely on this.
        IAtomContainer ac = BUILDER.newAtomContainer();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            int z = a.getAtno();
            // Atomic numbers from 1 up to the periodic system's element count become element atoms
            // by symbol; any other number, such as 0, becomes a pseudo atom labelled with the
            // program's symbol.
            IAtom ca = z > 0 && z <= PeriodicSystem.getElementCount()
                    ? BUILDER.newInstance(IAtom.class, PeriodicSystem.getSymbol(z))
                    : BUILDER.newInstance(IPseudoAtom.class, a.getSymbol());
            ca.setFormalCharge(a.getCharge());
            // addChirality later reads this count to decide whether an implicit hydrogen fills the
            // fourth ligand place.
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            ca.setMapIdx(a.getAtomMap());
            // Only dimensions 3 and 2 set coordinates; a graph with any other dimension gives
            // atoms with no points.
            if (g.getDim() == 3) {
                ca.setPoint3d(new Point3d(a.x, a.y, a.z));
            } else if (g.getDim() == 2) {
                ca.setPoint2d(new Point2d(a.x, a.y));
            }
            ac.addAtom(ca);
        }
        for (int i = 0; i < g.getBondCount(); ++i) {
            MolBond b = g.getBond(i);
            IBond cb = BUILDER.newInstance(IBond.class, ac.getAtom(g.indexOf(b.getAtom1())),
                    ac.getAtom(g.indexOf(b.getAtom2())));
            int t = b.getType();
            // Aromatic bonds get no order and the aromatic flag, and both end atoms are flagged
            // aromatic too.
            if (t == MolBond.AROMATIC) {
                cb.setOrder(IBond.Order.UNSET);
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            } else {
                // Bond types other than aromatic, double and triple are written as single.
                cb.setOrder(t == MolBond.DOUBLE ? IBond.Order.DOUBLE : t == MolBond.TRIPLE ? IBond.Order.TRIPLE
                        : IBond.Order.SINGLE);
            }
            int w = b.getFlags() & MolBond.STEREO1_MASK;
            // Any nonzero wedge bits that are neither UP nor DOWN become UP_OR_DOWN; fromCDK turns
            // that back into the full mask.
            cb.setStereo(w == MolBond.UP ? IBond.Stereo.UP : w == MolBond.DOWN
                    ? IBond.Stereo.DOWN : w != 0 ? IBond.Stereo.UP_OR_DOWN : IBond.Stereo.NONE);
            ac.addBond(cb);
        }
        // Chirality is added only after all bonds exist, because addChirality takes the neighbours
        // from the container.
        for (int i = 0; i < g.getAtomCount(); ++i) {
            int c = g.getAtom(i).getFlags() & MolAtom.CHIRALITY_MASK;
            if (c != 0) {
                addChirality(ac, i, c);
            }
        }
        for (int i = 0; i < g.getBondCount(); ++i) {
            MolBond b = g.getBond(i);
            int f = b.getFlags() & MolBond.STEREO2_MASK;
            int r1 = g.indexOf(b.getStereo2Ref(1)), r2 = g.indexOf(b.getStereo2Ref(2));
            IBond cb = ac.getBond(i);
            // Needs a cis/trans flag, both reference atoms found in the graph and a double order;
            // aromatic bonds have no order set, so they are skipped.
            if (f != 0 && r1 >= 0 && r2 >= 0 && cb.getOrder() == IBond.Order.DOUBLE) {
                // Reference atom 1 must be bonded to the begin atom and reference 2 to the end
                // atom; otherwise getBond gives null and no element is added.
                IBond l1 = ac.getBond(cb.getBegin(), ac.getAtom(r1));
                IBond l2 = ac.getBond(cb.getEnd(), ac.getAtom(r2));
                if (l1 != null && l2 != null) {
                    ac.addStereoElement(new DoubleBondStereochemistry(cb, new IBond[] {l1, l2},
                            f == MolBond.TRANS ? IDoubleBondStereochemistry.Conformation.OPPOSITE
                                    : IDoubleBondStereochemistry.Conformation.TOGETHER));
                }
            }
        }
        return ac;
    }

    /**
     * Creates a CDK container for the molfile writer: as {@link #toCDK}, with atom lists and NOT
     * lists as query atoms and with the S-groups of a molecule.
     */
    public static IAtomContainer toCDKCtab(MoleculeGraph g) {
        IAtomContainer ac = toCDK(g);
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            if ((a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST) && a.getList() != null) {
                // The list's atomic numbers are joined by OR, e.g. {7, 8} gives ELEMENT 7 OR
                // ELEMENT 8; the list must hold at least one number, since element 0 is read
                // first.
                Expr e = new Expr(Expr.Type.ELEMENT, a.getList()[0]);
                for (int k = 1; k < a.getList().length; ++k) {
                    e = e.or(new Expr(Expr.Type.ELEMENT, a.getList()[k]));
                }
                QueryAtom q = new QueryAtom(BUILDER);
                q.setExpression(a.getAtno() == MolAtom.NOTLIST ? e.negate() : e);
                q.setAtomicNumber(0); // for the kekulization
                q.setFormalCharge(0);
                q.setImplicitHydrogenCount(0);
                // The query atom replaces the one toCDK made at the same index, so it copies that
                // atom's coordinates.
                q.setPoint2d(ac.getAtom(i).getPoint2d());
                q.setPoint3d(ac.getAtom(i).getPoint3d());
                ac.setAtom(i, q);
            }
        }
        List<org.openscience.cdk.sgroup.Sgroup> sgroups = new ArrayList<>();
        // Only a Molecule has S-groups; for any other graph the property below is set to an empty
        // list.
        for (int i = 0; g instanceof Molecule && i < ((Molecule) g).getSgroupCount(); ++i) {
            Sgroup s = ((Molecule) g).getSgroup(i);
            org.openscience.cdk.sgroup.Sgroup cs = new org.openscience.cdk.sgroup.Sgroup();
            // The full type must be ALT, BLO or RAN; it is written as COP with the original type
            // kept as subtype.
            boolean copolymer = s.getType().matches("ALT|BLO|RAN");
            cs.setType(SgroupType.parseCtabKey(copolymer ? "COP" : s.getType()));
            if (copolymer) {
                cs.putValue(SgroupKey.CtabSubType, s.getType());
            }
            cs.setSubscript(s.getSubscript());
            for (MolAtom a : s.getAtomArray()) {
                cs.addAtom(ac.getAtom(g.indexOf(a)));
            }
            for (IBond b : ac.bonds()) { // the crossing bonds
                // A bond counts as crossing when exactly one of its ends is in the S-group.
                if (cs.getAtoms().contains(b.getBegin()) != cs.getAtoms().contains(b.getEnd())) {
                    cs.addBond(b);
                }
            }
            String conn = s instanceof RepeatingUnitSgroup ? ((RepeatingUnitSgroup) s).getConnectivity() : null;
            if (conn != null) { // ht, hh or eu; the molfile has no flip
                // Only the first two letters are written, upper case, e.g. "hh..." gives "HH"; the
                // connectivity needs at least two characters.
                cs.putValue(SgroupKey.CtabConnectivity, conn.substring(0, 2).toUpperCase());
            }
            // The expansion flag is true only for an expanded superatom group.
            cs.putValue(SgroupKey.CtabExpansion, s.isExpanded() && s.getType().equals("SUP"));
            sgroups.add(cs);
        }
        ac.setProperty(CDKConstants.CTAB_SGROUPS, sgroups);
        return ac;
    }

    /** The elements of an atom list expression (elements joined by OR), or null. */
    private static List<Integer> listOf(Expr e) {
        // A single element gives a mutable one-item list, so the OR case can append the right side
        // to it.
        if (e.type() == Expr.Type.ELEMENT) {
            return new ArrayList<>(List.of(e.value()));
        }
        // An OR node joins the left and right lists, e.g. OR(ELEMENT 7, OR(ELEMENT 8, ELEMENT 16))
        // gives [7, 8, 16]; any other node type, or a failing side, gives null, and the right side
        // is read only when the left succeeded.
        List<Integer> l = e.type() == Expr.Type.OR ? listOf(e.left()) : null;
        List<Integer> r = l != null ? listOf(e.right()) : null;
        if (r != null) {
            l.addAll(r);
        }
        return r != null ? l : null;
    }

    /**
     * Adds a tetrahedral center with the given CIP label (R 128, S 256) if the atom has one.
     */
    private static void addChirality(IAtomContainer ac, int i, int c) {
        IAtom focus = ac.getAtom(i);
        List<IAtom> nbrs = ac.getConnectedAtomsList(focus);
        // With three neighbours and one implicit hydrogen, the focus atom itself stands in as the
        // fourth ligand, as CDK does for an implicit hydrogen.
        if (nbrs.size() == 3 && focus.getImplicitHydrogenCount() == 1) {
            nbrs.add(focus);
        }
        if (nbrs.size() != 4) {
            return;
        }
        IAtom[] ligands = nbrs.toArray(new IAtom[4]);
        // The centre starts as clockwise and CIP labels it; if the label is not the requested one,
        // the order is reversed. For example, R requested and S found gives anticlockwise. Any
        // value other than CHIRALITY_R is treated as S.
        TetrahedralChirality tc = new TetrahedralChirality(focus, ligands,
                ITetrahedralChirality.Stereo.CLOCKWISE);
        CIPTool.CIP_CHIRALITY label = CIPTool.getCIPChirality(ac, tc);
        // NONE means CIP finds no stereocentre here, so no element is added.
        if (label == CIPTool.CIP_CHIRALITY.NONE) {
            return;
        }
        if ((label == CIPTool.CIP_CHIRALITY.R) != (c == Molecule.CHIRALITY_R)) {
            tc.setStereo(ITetrahedralChirality.Stereo.ANTI_CLOCKWISE);
        }
        ac.addStereoElement(tc);
    }

    /**
     * Adds the atoms, bonds and S-groups of a CDK container to a molecule. Pseudo atoms become
     * {@link MolAtom#PSEUDO} atoms with their label as alias, query atoms of elements joined by
     * OR (or its negation) atom lists (NOT lists); the dimension comes from the coordinates found.
     */
    public static void fromCDK(IAtomContainer ac, Molecule mol) {
        // New atoms go after the molecule's existing n0 atoms, so container index i maps to
        // molecule atom n0 + i.
        int n0 = mol.getAtomCount();
        int dim = 0;
        for (IAtom ca : ac.atoms()) {
            MolAtom a;
            // The reference is dereferenced before the cast to QueryAtom to reach the expression.
            Expr e = ca instanceof IQueryAtom ? ((QueryAtom) AtomRef.deref(ca)).getExpression() : null;
            boolean not = e != null && e.type() == Expr.Type.NOT;
            // For a negated expression the list comes from its operand; when listOf gives null,
            // the atom falls through to the pseudo or element cases.
            List<Integer> list = e != null ? listOf(not ? e.left() : e) : null;
            if (list != null) {
                a = new MolAtom(not ? MolAtom.NOTLIST : MolAtom.LIST);
                a.setList(list.stream().mapToInt(Integer::intValue).toArray());
            } else if (ca instanceof IPseudoAtom || ca.getAtomicNumber() == null
                    || ca.getAtomicNumber() == 0) {
                a = new MolAtom(MolAtom.PSEUDO);
                // A plain atom with no atomic number, or number 0, gets "*" as alias.
                a.setAliasstr(ca instanceof IPseudoAtom ? ((IPseudoAtom) ca).getLabel() : "*");
            } else {
                a = new MolAtom(ca.getAtomicNumber());
            }
            // A missing formal charge counts as 0.
            a.setCharge(ca.getFormalCharge() != null ? ca.getFormalCharge() : 0);
            a.setAtomMap(ca.getMapIdx());
            // Any atom with 3D points makes the dimension 3; 2D points raise it to at most 2.
            if (ca.getPoint3d() != null) {
                a.setLocation(new DPoint3(ca.getPoint3d().x, ca.getPoint3d().y, ca.getPoint3d().z));
                dim = 3;
            } else if (ca.getPoint2d() != null) {
                a.setLocation(new DPoint3(ca.getPoint2d().x, ca.getPoint2d().y, 0));
                dim = Math.max(dim, 2);
            }
            mol.add(a);
        }
        for (IBond cb : ac.bonds()) {
            // No order or UNSET gives aromatic when the bond is flagged, else single; otherwise
            // the numeric order is used directly as the type and ORed with the wedge bits.
            int t = cb.getOrder() == null || cb.getOrder() == IBond.Order.UNSET
                    ? (cb.isAromatic() ? MolBond.AROMATIC : MolBond.SINGLE)
                    : cb.getOrder().numeric();
            IBond.Stereo s = cb.getStereo();
            int w = s == IBond.Stereo.UP ? MolBond.UP : s == IBond.Stereo.DOWN ? MolBond.DOWN
                    : s == IBond.Stereo.UP_OR_DOWN ? MolBond.STEREO1_MASK : 0;
            mol.add(new MolBond(mol.getAtom(n0 + ac.indexOf(cb.getBegin())),
                    mol.getAtom(n0 + ac.indexOf(cb.getEnd())), t | w));
        }
        for (int i = 0; i < ac.getAtomCount(); ++i) {
            Integer h = ac.getAtom(i).getImplicitHydrogenCount();
            // A missing count leaves the atom's own implicit hydrogen setting unchanged.
            if (h != null) {
                mol.getAtom(n0 + i).setImplicitHcount(h);
            }
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                CIPTool.CIP_CHIRALITY label = CIPTool.getCIPChirality(ac, (ITetrahedralChirality) se);
                MolAtom a = mol.getAtom(n0 + ac.indexOf(((ITetrahedralChirality) se).getChiralAtom()));
                // A NONE label leaves the atom's chirality bits untouched; otherwise only the bits
                // under the chirality mask are replaced.
                if (label != CIPTool.CIP_CHIRALITY.NONE) {
                    a.setFlags(label == CIPTool.CIP_CHIRALITY.R ? Molecule.CHIRALITY_R : Molecule.CHIRALITY_S,
                            MolAtom.CHIRALITY_MASK);
                }
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond[] l = db.getBonds();
                IBond cb = db.getStereoBond();
                // The container's bonds were appended last, so bond k is the molecule's bond count
                // minus the container's plus k, e.g. 8 - 3 + 1 = 6.
                MolBond b = mol.getBond(mol.getBondCount() - ac.getBondCount() + ac.indexOf(cb));
                MolAtom a1 = mol.getAtom(n0 + ac.indexOf(l[0].getOther(cb.getBegin())));
                MolAtom a2 = mol.getAtom(n0 + ac.indexOf(l[1].getOther(cb.getEnd())));
                // The first ligand bond is assumed to sit on the begin atom; if it does not, the
                // reference atoms are taken from the opposite ends.
                if (!l[0].contains(cb.getBegin())) {
                    a1 = mol.getAtom(n0 + ac.indexOf(l[0].getOther(cb.getEnd())));
                    a2 = mol.getAtom(n0 + ac.indexOf(l[1].getOther(cb.getBegin())));
                }
                b.setStereo2Flags(a1, a2, db.getStereo() == IDoubleBondStereochemistry.Conformation
                        .OPPOSITE ? MolBond.TRANS : MolBond.CIS);
            }
        }
        // A container without the property is treated as having no S-groups.
        List<org.openscience.cdk.sgroup.Sgroup> sgroups = ac.getProperty(CDKConstants.CTAB_SGROUPS);
        for (org.openscience.cdk.sgroup.Sgroup cs : sgroups != null ? sgroups
                : new ArrayList<org.openscience.cdk.sgroup.Sgroup>()) {
            // The subtype, such as ALT for a copolymer, is used in place of the type when present.
            String type = cs.getValue(SgroupKey.CtabSubType) != null ? cs.getValue(SgroupKey.CtabSubType)
                    : cs.getType().getKey();
            if (type.equals("DAT")) {
                continue; // data fields: no kind of the program's
            }
            // Superatom groups become plain S-groups; every other type becomes a repeating unit.
            Sgroup s = type.equals("SUP") ? new Sgroup(mol) : new RepeatingUnitSgroup(mol);
            s.setType(type);
            for (IAtom ca : cs.getAtoms()) {
                s.add(mol.getAtom(n0 + ac.indexOf(ca)));
            }
            s.setSubscript(cs.getSubscript());
            // The two-letter code is lower-cased with "n" appended, e.g. "HH" gives "hhn".
            String conn = cs.getValue(SgroupKey.CtabConnectivity);
            if (conn != null && s instanceof RepeatingUnitSgroup) {
                ((RepeatingUnitSgroup) s).setConnectivity(conn.toLowerCase() + "n");
            }
            // Groups other than superatoms are always expanded; a superatom only when the
            // expansion value is TRUE.
            s.setExpanded(!type.equals("SUP") || Boolean.TRUE.equals(cs.getValue(SgroupKey.CtabExpansion)));
            mol.addSgroup(s);
        }
        // The dimension is only raised, never lowered: a 3D molecule given 2D atoms stays 3D.
        if (dim > mol.getDim()) {
            mol.setDim(dim);
        }
    }
}
