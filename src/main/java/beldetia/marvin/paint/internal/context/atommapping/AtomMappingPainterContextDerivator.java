/*
 * Builds the painting context for one atom's index and mapping label. It picks the label text from
 * the display settings, collects screen-space ring outlines for the atom's molecule, converts the
 * atom's position to screen coordinates and measures the label, then hands all of it to a builder.
 * Ring outlines are kept in a static cache keyed by molecule and ring set, so repeated calls for
 * atoms of the same molecule can reuse them. Settings and the screen transform come from the
 * global painter context given at construction, and their getters are called again on each derive
 * call.
 */
package beldetia.marvin.paint.internal.context.atommapping;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.AtomLabelArea;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.IndexAndMapLabelProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.IndexLabelProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.sketch.swing.CalculationPromoter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AtomMappingPainterContextDerivator {
    /**
     * Passed to each built context as the label sanitizer; it is a different object from the area
     * passed into derive.
     */
    private final AtomLabelArea atomLabelArea;
    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;

    public AtomMappingPainterContextDerivator(GlobalPainterContext globalPainterContext) {
        this.common = globalPainterContext.getCommon();
        this.transformations = globalPainterContext.getTransformations();
        this.atomLabelArea = new AtomLabelArea();
    }

    /**
     * Shared by every instance and keyed by molecule plus ring set. Only the entry put last is
     * kept, so molecules painted earlier are not held. The stored areas keep the screen transform
     * that was in effect when they were computed.
     */
    private static HashMap<ObjectGroup, List<Area>> cached = new HashMap<ObjectGroup, List<Area>>();

    /**
     * Cache key: two keys are equal when the molecules are equal and the ring arrays match element
     * by element, so a newly returned SSSR array with the same rings still finds the stored entry.
     */
    private class ObjectGroup {
        private final MoleculeGraph moleculeGraph;
        private final int[][] sssr;

        ObjectGroup(MoleculeGraph moleculeGraph, int[][] sssr) {
            this.moleculeGraph = moleculeGraph;
            this.sssr = sssr;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ObjectGroup that = (ObjectGroup) o;

            if (moleculeGraph != null ? !moleculeGraph.equals(that.moleculeGraph) : that.moleculeGraph != null) {
                return false;
            }
            return Arrays.deepEquals(sssr, that.sssr);

        }

        @Override
        public int hashCode() {
            int result = moleculeGraph != null ? moleculeGraph.hashCode() : 0;
            result = 31 * result + Arrays.deepHashCode(sssr);
            return result;
        }
    }

    /**
     * The atomLabelArea parameter shadows the field: the parameter is stored as the context's
     * label area, while the field is set as its sanitizer.
     */
    public AtomMappingPainterContext derive(FontSettings fontSettings, MoleculeGraph moleculeGraph, MolAtom atom, Area atomLabelArea) {
        IndexLabelProvider indexLabelProvider = new IndexLabelProvider(moleculeGraph, atom, common);
        AtomMappingStateChecker mapStateChecker = new AtomMappingStateChecker(common.isAtomMappingVisible());
        AtomIndexStateChecker indexStateChecker = new AtomIndexStateChecker(common.getAtomNumberingType());
        IndexAndMapLabelProvider indexAndMapLabelProvider = new IndexAndMapLabelProvider(mapStateChecker, indexStateChecker, indexLabelProvider);

        String label = indexAndMapLabelProvider.getLabelFor(atom);

        // Ring areas are cached per molecule and ring set; recomputed when the hover changes outside a mouse drag
        ObjectGroup objectGroup = new ObjectGroup(atom.getParent(), atom.getParent().getSSSR());
        List<Area> cachedValue = cached.get(objectGroup);
        List<Area> areasForRingSet;
        // Precedence groups this as (not pressing and hover changed) or no cached entry, so during
        // a mouse drag a cache hit is reused even when the hover has changed.
        if (!CalculationPromoter.isMousePressing() && CalculationPromoter.isHoverChanged() || cachedValue == null) {
                MoleculeGraph parent = atom.getParent();
                int[][] sssr = parent.getSSSR();
                areasForRingSet = getAreasForRingSet(parent, sssr);
                // Clearing before the put leaves at most one entry in the map.
                cached.clear();
                cached.put(objectGroup, areasForRingSet);
        } else {
            areasForRingSet = cachedValue;

        }


        boolean shouldShowImplicitHydrogen = shouldShowImplicitHydrogen(atom);
        // A copy is passed so the atom's own location object is not given to transform; the screen
        // coordinate is read back from this copy because the return value is not used.
        DPoint3 screenCoordinate = new DPoint3(atom.getLocation());
        transformations.transform(screenCoordinate);
        // Bounds of the bare atom symbol at the small font, kept next to the full label's bounds
        // set below.
        Rectangle2D withoutHBounds = fontSettings.getBounds(atom.getSymbol(), FontType.Small);

        DefaultAtomMappingPainterContextBuilder builder = DefaultAtomMappingPainterContext.builder();
        builder.setAtomIndexStateChecker(indexStateChecker);
        builder.setAtomMappingStateChecker(mapStateChecker);
        builder.setAtomLabelArea(atomLabelArea);
        builder.setRingAreas(areasForRingSet);
        builder.setFont(fontSettings.getSmallFont());
        builder.setLabel(label);
        builder.setAtomLocation(screenCoordinate);
        builder.setScale(transformations.getTransformScale());
        builder.setTransformMatrix(transformations.getTransformMatrix());
        builder.setShouldShowImplicitHydrogen(shouldShowImplicitHydrogen);
        builder.setLabelWithoutHBounds(withoutHBounds);
        builder.setAtomLabelSanitizer(this.atomLabelArea);
        builder.setBoldBondWidth(common.getBoldBondWidth());
        builder.setLabelBounds(fontSettings.getBounds(label, FontType.Small));
        builder.setTransformations(transformations);
        return builder.createDefaultAtomMappingPainterContext();
    }

    /**
     * Maps the implicit-H setting to a decision. With "hetero", a nitrogen with two implicit H
     * gives true and a carbon gives false. "heteroterm" also accepts a terminal carbon that has
     * implicit H. "all" gives true even when the count is zero. Any other value, including null,
     * gives false.
     */
    private boolean shouldShowImplicitHydrogen(MolAtom atom) {
        boolean shouldShowImplicitHydrogen = false;
        boolean atomHasAtLeastOneImplicitHydrogen = atom.getImplicitHcount() > 0;
        boolean isHetero = isHetero(atom);

        String implicitH = common.getImplicitH();
        if ("off".equals(implicitH)) {
            shouldShowImplicitHydrogen = false;
        } else if ("hetero".equals(implicitH)) {
            shouldShowImplicitHydrogen = atomHasAtLeastOneImplicitHydrogen && isHetero;
        } else if ("heteroterm".equals(implicitH)) {
            boolean isHeteroOrIsTerminalAtom = isHetero || atom.isTerminalAtom();
            shouldShowImplicitHydrogen = atomHasAtLeastOneImplicitHydrogen && isHeteroOrIsTerminalAtom;
        } else if ("all".equals(implicitH)) {
            shouldShowImplicitHydrogen = true;
        }
        return shouldShowImplicitHydrogen;
    }

    private boolean isHetero(MolAtom atom) {
        // Compared lower-cased, so "C" and "c" both count as carbon, while "Cl" becomes "cl" and
        // counts as hetero.
        String atomSymbol = atom.getSymbol().toLowerCase();
        boolean isNotCarbon = !"c".equals(atomSymbol);
        boolean isNotHydrogen = !"h".equals(atomSymbol);
        return isNotCarbon && isNotHydrogen;
    }


    /**
     * Returns one Area per ring, in ring-set order, each outlined through the ring's atom
     * positions in screen coordinates.
     */
    private List<Area> getAreasForRingSet(MoleculeGraph moleculeGraph, int[][] ringSet) {
        List<Area> areas = new ArrayList<Area>();

        for (int[] ring : ringSet) {
            Path2D path = new GeneralPath();
            for (int atomIdx : ring) {

                DPoint3 graphicalLocation = new DPoint3(moleculeGraph.getAtom(atomIdx).getLocation());
                Point2D transformedLocation = transformations.transform(graphicalLocation);
                // The first atom starts the subpath, since no current point exists yet, and later
                // atoms add edges. The path is left open and Area treats it as closed, so a
                // three-atom ring gives one moveTo, two lineTo and a triangle; an empty ring
                // yields an empty Area.
                if (path.getCurrentPoint() != null) {
                    path.lineTo(transformedLocation.getX(), transformedLocation.getY());
                } else {
                    path.moveTo(transformedLocation.getX(), transformedLocation.getY());
                }
            }
            areas.add(new Area(path));
        }
        return areas;
    }
}
