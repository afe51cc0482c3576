package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.IdentityHashMap;
import java.util.Map;

import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Gives the index label of an atom: its position in the molecule, counted from 1, or its graph
 * invariant (see {@link MolPainterCommon#getAtomNumberingType()}).
 */
public class IndexLabelProvider {
    /** Graph invariants of the graphs of the current painting. */
    private static final Map<MoleculeGraph, long[]> GRINVS = new IdentityHashMap<MoleculeGraph, long[]>();

    private final MoleculeGraph graph;
    private final MolAtom atom;
    private final MolPainterCommon common;

    public IndexLabelProvider(MoleculeGraph graph, MolAtom atom, MolPainterCommon common) {
        this.graph = graph;
        this.atom = atom;
        this.common = common;
    }

    /**
     * Forgets the graph invariants; called when a painting starts.
     */
    public static void clearCache() {
        GRINVS.clear();
    }

    /**
     * The index, the graph invariant, or both as "index/invariant".
     */
    public String getLabel() {
        int i = graph.indexOf(atom);
        String index = Integer.toString(i + 1);
        int type = common.getAtomNumberingType();
        if ((type & 2) == 0) {
            return index;
        }
        long[] grinv = GRINVS.get(graph);
        if (grinv == null) {
            IAtomContainer ac = CDKConverter.toCDK(graph);
            grinv = Canon.symmetry(ac, GraphUtil.toAdjList(ac));
            GRINVS.put(graph, grinv);
        }
        return (type & 1) != 0 ? index + "/" + grinv[i] : Long.toString(grinv[i]);
    }
}
