package beldetia.struc;

import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * A reaction: reactant, agent and product molecules and the reaction arrow. A multistep
 * reaction also maps each step arrow to the reaction of that step.
 */
public class RxnMolecule extends Molecule {
    public static final int REACTANTS = 0, AGENTS = 1, PRODUCTS = 2;

    @SuppressWarnings("unchecked")
    private ArrayList<Molecule>[] components = new ArrayList[] {new ArrayList<Molecule>(),
        new ArrayList<Molecule>(), new ArrayList<Molecule>()};
    private MRArrow arrow;
    private int arrowType;
    private Hashtable<MPolyline, RxnMolecule> msLogic = new Hashtable<MPolyline, RxnMolecule>();

    /**
     * Gets the reaction a molecule is, or is the root of (for an R-group query), or null.
     */
    public static RxnMolecule getReaction(Molecule m) {
        if (m instanceof RgMolecule) {
            m = ((RgMolecule) m).getRoot();
        }
        return m instanceof RxnMolecule ? (RxnMolecule) m : null;
    }

    /**
     * Adds a component.
     * @param type {@link #REACTANTS}, {@link #AGENTS} or {@link #PRODUCTS}
     */
    public void addComponent(Molecule m, int type) {
        components[type].add(m);
    }

    public int getComponentCount(int type) {
        return components[type].size();
    }

    public Molecule getComponent(int type, int i) {
        return components[type].get(i);
    }

    /**
     * Gets the reaction arrow, or null.
     */
    public MObject getItsArrow() {
        return arrow;
    }

    /**
     * Gets the reaction arrow.
     * @param create create an arrow if there is none: with a head, from the right of the
     *               reactants to the left of the products, at their middle height
     */
    public MObject getReactionArrow(boolean create) {
        if (arrow == null && create) {
            double[] r = bounds(REACTANTS), p = bounds(PRODUCTS), all = bounds(REACTANTS, PRODUCTS);
            double x0 = !Double.isNaN(r[1]) ? r[1] + 1 : !Double.isNaN(p[0]) ? p[0] - 4 : 0;
            double x1 = p[0] - 1 >= x0 + 1 ? p[0] - 1 : x0 + 3;
            double y = !Double.isNaN(all[2]) ? (all[2] + all[3]) / 2 : 0;
            MRArrow a = new MRArrow(new MPoint(new DPoint3(x0, y, 0)),
                new MPoint(new DPoint3(x1, y, 0)));
            a.setArrowWidth(MRArrow.HEAD, 0.3);
            a.setArrowLength(MRArrow.HEAD, 0.5);
            setReactionArrow(a);
        }
        return arrow;
    }

    /** The least and greatest x and y of the atoms of the types; NaN if there are none. */
    private double[] bounds(int... types) {
        double[] b = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        for (int type : types) {
            for (Molecule m : components[type]) {
                MoleculeGraph u = m.getGraphUnion();
                for (int i = 0; i < u.getAtomCount(); ++i) {
                    MolAtom at = u.getAtom(i);
                    b[0] = b[0] <= at.x ? b[0] : at.x;
                    b[1] = b[1] >= at.x ? b[1] : at.x;
                    b[2] = b[2] <= at.y ? b[2] : at.y;
                    b[3] = b[3] >= at.y ? b[3] : at.y;
                }
            }
        }
        return b;
    }

    public void setReactionArrow(MRArrow a) {
        arrow = a;
        if (a != null) {
            a.setType(arrowType);
        }
    }

    /**
     * Gets the arrow type: 0 regular, 1 two-headed, 2 double, 3 two-headed double.
     */
    public int getReactionArrowType() {
        return arrowType;
    }

    public void setReactionArrowType(int t) {
        arrowType = t;
        if (arrow != null) {
            arrow.setType(t);
        }
    }

    /**
     * Gets the steps of a multistep reaction: each step arrow mapped to its reaction.
     */
    public Hashtable<MPolyline, RxnMolecule> getMSLogic() {
        return msLogic;
    }

    public boolean isSingleStepReaction() {
        return msLogic.isEmpty();
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    /**
     * All atoms and bonds of the components, as a selection.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule u = new SelectionMolecule();
        RgMolecule.addAll(u, this);
        for (ArrayList<Molecule> l : components) {
            for (Molecule m : l) {
                RgMolecule.addAll(u, m.getGraphUnion());
            }
        }
        return u;
    }

    @Override
    public boolean isEmpty() {
        return getGraphUnion().isEmpty();
    }

    @Override
    public void transform(CTransform3D t) {
        super.transform(t);
        for (ArrayList<Molecule> l : components) {
            for (Molecule m : l) {
                m.transform(t);
            }
        }
        if (arrow != null) {
            arrow.transform(t, 0, null);
        }
    }

    @Override
    Map<MolAtom, MolAtom> copyInto(MoleculeGraph g) {
        Map<MolAtom, MolAtom> map = super.copyInto(g);
        if (g instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) g;
            for (int k = 0; k < 3; ++k) {
                for (Molecule m : components[k]) {
                    r.components[k].add(m.cloneMolecule());
                }
            }
            r.arrowType = arrowType;
            r.arrow = arrow != null ? (MRArrow) arrow.clone() : null;
            for (Map.Entry<MPolyline, RxnMolecule> e : msLogic.entrySet()) {
                r.msLogic.put((MPolyline) e.getKey().clone(), (RxnMolecule) e.getValue().clone());
            }
        }
        return map;
    }
}
