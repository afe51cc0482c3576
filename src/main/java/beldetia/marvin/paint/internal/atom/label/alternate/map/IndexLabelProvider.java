package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Gives the index label of an atom: its position in the molecule, counted from 1.
 */
public class IndexLabelProvider {
    private final MoleculeGraph graph;
    private final MolAtom atom;

    public IndexLabelProvider(MoleculeGraph graph, MolAtom atom, MolPainterCommon common) {
        this.graph = graph;
        this.atom = atom;
    }

    public String getLabel() {
        return Integer.toString(graph.indexOf(atom) + 1);
    }
}
