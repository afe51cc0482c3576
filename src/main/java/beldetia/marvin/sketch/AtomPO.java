package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.RgroupPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * This is a representation of an <code>MolAtom</code> for
 * <code>MarvinSketch</code>'s internal use in hit detection.
 */
public class AtomPO implements PointedObject {
    private final transient MolAtom atom;

    /**
     * Constructs an object referencing a given <code>MolAtom</code>.
     * 
     * @param atom <code>MolAtom</code> referenced by this object.
     */
    public AtomPO(MolAtom atom) {
        this.atom = atom;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public MolAtom getContainedObject() {
        return atom;
    }

    @Override
    public MPoint getContainedObjectMPointerPos() {
        return new MAtomSetPoint(new MolAtom[] {atom});
    }

    /**
     * {@inheritDoc}
     * <p>
     * <code>AtomPO</code>'s marker coordinates are obtained from the referenced
     * atom's location. The marker is a circle whose radius is scaled with the
     * current transform scale of the molecule. Drawing the marker itself
     * should be a routine fill operation. If the referenced atom is part of an
     * s-group then the s-group's marker is also painted using the same
     * color.<br>
     * Please read <code>PointedObject.paintMarker</code>'s documentation for
     * further info.
     */
    @Override
    public void paintMarker(Graphics2D g, MolPainterCommon common,
            MolPainterTransformations transform, MDocument doc) {
        
        // The R-group highlight is painted first so the atom circle lands on top of it.
        highlightRgroupMolecule(g, common, transform, doc);
        
        // The radius grows linearly with scale. For example, a scale of 20 gives r = 0.5 * 0.616 *
        // 20 = 6.16, a circle 12.32 wide.
        double r = 0.5 * 0.616 * transform.getTransformScale();
        Point2D tp = transform.transform(atom.getLocation());

        g.fill(new Ellipse2D.Double(tp.getX() - r, tp.getY() - r, 2 * r, 2 * r));

        // The cast fails with ClassCastException if the atom's parent is not a Molecule.
        Sgroup sgr = ((Molecule) atom.getParent()).findSmallestSgroupContaining(atom);
        if (sgr != null) {
            SgroupPO sgp = new SgroupPO(sgr);
            sgp.paintMarker(g, common, transform, doc);
        }
    }
    
    
    /**
     * gets the RgMolecule containing the Atom
     * @return RgMolecule
     */
    public RgMolecule getRgMolecule(){
        RgMolecule rgMolecule = null;
        MDocument mDocument = atom.getParent().getDocument();
        // An atom with no document yields null, and no R-group highlight is drawn.
        if(mDocument != null) {
            MoleculeGraph mainMoleculeGraph = mDocument.getMainMoleculeGraph();
            if(mainMoleculeGraph instanceof RgMolecule) {
                rgMolecule = (RgMolecule) mainMoleculeGraph;
            }
        }
        return rgMolecule;
    }
    
    
    /**
     * highlight the RgroupMolecule containing the atom
     * @param g
     * @param common
     * @param transform 
     */
    void highlightRgroupMolecule(Graphics2D g, MolPainterCommon common, MolPainterTransformations transform, MDocument doc){
        RgMolecule rgMolecule = getRgMolecule();
        
        if (rgMolecule != null) {
            int rgroupIndexOfAtom = rgMolecule.rgroupIndexOf(atom);
            
            // Only a non-negative index is highlighted; otherwise nothing is painted.
            if (rgroupIndexOfAtom >= 0) {
                List<Molecule> pointedRgroupMolecule = RgroupPainter.getRgroupMoleculeList(rgMolecule, rgroupIndexOfAtom);
                
                if (!pointedRgroupMolecule.isEmpty()) {
                    RgroupPO rgroupPO = createRgroupPO(pointedRgroupMolecule);
                    rgroupPO.paintMarker(g, common, transform, doc);
                }
            }
        }
    }
    
    /**
     * RgroupPO creator
     * @param pointedRgroupMolecule
     * @return RgroupPO
     */
    RgroupPO createRgroupPO(List<Molecule> pointedRgroupMolecule){
        return new RgroupPO(pointedRgroupMolecule);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        AtomPO atomPO = (AtomPO) obj;

        // Equality follows the wrapped atom, so two wrappers of the same atom compare equal,
        // consistent with hashCode.
        return atom != null ? atom.equals(atomPO.atom) : atomPO.atom == null;
    }

    @Override
    public int hashCode() {
        return atom != null ? atom.hashCode() : 0;
    }
}
