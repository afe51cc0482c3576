package beldetia.struc;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.TetrahedralChirality;

/**
 * Converts molecule graphs to and from CDK atom containers, atom for atom and bond for bond
 * (same indexes): element, charge, coordinates, implicit hydrogens, atom maps, pseudo atom
 * labels, bond orders, aromatic and wedge bonds, R/S chirality and cis/trans stereo.
 */
public class CDKConverter {
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private CDKConverter() {
    }

    /**
     * Creates a CDK container from a molecule graph. Special atoms (atomic number 0 or from 110
     * up) become pseudo atoms labelled with their symbol.
     */
    public static IAtomContainer toCDK(MoleculeGraph g) {
        IAtomContainer ac = BUILDER.newAtomContainer();
        for (int i = 0; i < g.getAtomCount(); ++i) {
            MolAtom a = g.getAtom(i);
            int z = a.getAtno();
            IAtom ca = z > 0 && z <= PeriodicSystem.getElementCount()
                    ? BUILDER.newInstance(IAtom.class, PeriodicSystem.getSymbol(z))
                    : BUILDER.newInstance(IPseudoAtom.class, a.getSymbol());
            ca.setFormalCharge(a.getCharge());
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            ca.setMapIdx(a.getAtomMap());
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
            if (t == MolBond.AROMATIC) {
                cb.setOrder(IBond.Order.UNSET);
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            } else {
                cb.setOrder(t == 2 ? IBond.Order.DOUBLE : t == 3 ? IBond.Order.TRIPLE
                        : IBond.Order.SINGLE);
            }
            int w = b.getFlags() & MolBond.STEREO1_MASK;
            cb.setStereo(w == MolBond.UP ? IBond.Stereo.UP : w == MolBond.DOWN
                    ? IBond.Stereo.DOWN : w != 0 ? IBond.Stereo.UP_OR_DOWN : IBond.Stereo.NONE);
            ac.addBond(cb);
        }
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
            if (f != 0 && r1 >= 0 && r2 >= 0 && cb.getOrder() == IBond.Order.DOUBLE) {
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
     * Adds a tetrahedral center with the given CIP label (R 128, S 256) if the atom has one.
     */
    private static void addChirality(IAtomContainer ac, int i, int c) {
        IAtom focus = ac.getAtom(i);
        List<IAtom> nbrs = ac.getConnectedAtomsList(focus);
        if (nbrs.size() == 3 && focus.getImplicitHydrogenCount() == 1) {
            nbrs.add(focus);
        }
        if (nbrs.size() != 4) {
            return;
        }
        IAtom[] ligands = nbrs.toArray(new IAtom[4]);
        TetrahedralChirality tc = new TetrahedralChirality(focus, ligands,
                ITetrahedralChirality.Stereo.CLOCKWISE);
        CIPTool.CIP_CHIRALITY label = CIPTool.getCIPChirality(ac, tc);
        if (label == CIPTool.CIP_CHIRALITY.NONE) {
            return;
        }
        if ((label == CIPTool.CIP_CHIRALITY.R) != (c == Molecule.CHIRALITY_R)) {
            tc.setStereo(ITetrahedralChirality.Stereo.ANTI_CLOCKWISE);
        }
        ac.addStereoElement(tc);
    }

    /**
     * Adds the atoms and bonds of a CDK container to a molecule. Pseudo atoms become
     * {@link MolAtom#PSEUDO} atoms with their label as alias; the dimension comes from the
     * coordinates found.
     */
    public static void fromCDK(IAtomContainer ac, Molecule mol) {
        int n0 = mol.getAtomCount();
        int dim = 0;
        for (IAtom ca : ac.atoms()) {
            MolAtom a;
            if (ca instanceof IPseudoAtom || ca.getAtomicNumber() == null
                    || ca.getAtomicNumber() == 0) {
                a = new MolAtom(MolAtom.PSEUDO);
                a.setAliasstr(ca instanceof IPseudoAtom ? ((IPseudoAtom) ca).getLabel() : "*");
            } else {
                a = new MolAtom(ca.getAtomicNumber());
            }
            a.setCharge(ca.getFormalCharge() != null ? ca.getFormalCharge() : 0);
            a.setAtomMap(ca.getMapIdx());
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
            if (h != null) {
                mol.getAtom(n0 + i).setImplicitHcount(h);
            }
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                CIPTool.CIP_CHIRALITY label = CIPTool.getCIPChirality(ac, (ITetrahedralChirality) se);
                MolAtom a = mol.getAtom(n0 + ac.indexOf(((ITetrahedralChirality) se).getChiralAtom()));
                if (label != CIPTool.CIP_CHIRALITY.NONE) {
                    a.setFlags(label == CIPTool.CIP_CHIRALITY.R ? 128 : 256, MolAtom.CHIRALITY_MASK);
                }
            } else if (se instanceof IDoubleBondStereochemistry) {
                IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                IBond[] l = db.getBonds();
                IBond cb = db.getStereoBond();
                MolBond b = mol.getBond(mol.getBondCount() - ac.getBondCount() + ac.indexOf(cb));
                MolAtom a1 = mol.getAtom(n0 + ac.indexOf(l[0].getOther(cb.getBegin())));
                MolAtom a2 = mol.getAtom(n0 + ac.indexOf(l[1].getOther(cb.getEnd())));
                if (!l[0].contains(cb.getBegin())) {
                    a1 = mol.getAtom(n0 + ac.indexOf(l[0].getOther(cb.getEnd())));
                    a2 = mol.getAtom(n0 + ac.indexOf(l[1].getOther(cb.getBegin())));
                }
                b.setStereo2Flags(a1, a2, db.getStereo() == IDoubleBondStereochemistry.Conformation
                        .OPPOSITE ? MolBond.TRANS : MolBond.CIS);
            }
        }
        if (dim > mol.getDim()) {
            mol.setDim(dim);
        }
    }
}
