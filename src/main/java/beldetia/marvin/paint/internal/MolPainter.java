/*
 * Paints a molecule, or a document's main molecule with its graphic objects, as a 2D drawing. The
 * setters store rotation, scale, screen and bounds, and getTransformMatrix combines them into one
 * molecule-to-screen transformation, so these must be set before paint reads them. Each paint
 * holds the LabelRegister class lock and clears the shared label register and placement caches. A
 * GraphPainting then moves the atoms to the screen, contracts S-groups, lays out labels, draws
 * bonds clipped at the label boxes, then the labels, brackets and atom map labels. Graphic objects
 * and reaction arrows are painted last, over the atoms.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.IndexLabelProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingAngleProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingPositionCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.context.atommapping.AtomMappingPainterContextDerivator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws molecules and documents as 2D structure drawings with Java2D.
 * <p>
 * Molecule coordinates are first turned by the rotation transformation, then the centre of the
 * bounds is put on the centre of the screen (or the top left corner of the bounds on the top left
 * corner of the screen when the painter is not centralized), with the y axis pointing down and
 * the given scale in pixels per Angstrom.
 */
public class MolPainter {

    /**
     * Default half size of the bounds, also used when there is nothing to measure, so an empty
     * drawing spans 3.08 Å each way.
     */
    private static final double BOND_LENGTH = 1.54;

    /**
     * Settings read during painting: colours, line thickness, bond spacing, implicit hydrogen
     * mode, display options and atom numbering.
     */
    private final MolPainterCommon common;
    /**
     * Applied to each point before centring and scaling. calcBounds measures in this rotated
     * space, so bounds computed before a rotation change may no longer fit.
     */
    private CTransform3D rtransform = new CTransform3D();
    /**
     * Default 28 pixels per Angstrom; with the default atomSize of 0.5 the label font is 14
     * points.
     */
    private double scale = 28;
    /** Atom label font size in Angstroms. */
    private double atomSize = 0.5;
    /**
     * When false, the top left corner of the bounds goes to the screen origin and screen is not
     * read.
     */
    private boolean centralized = true;
    /** Bounds in rotated molecule space: centre and half sizes. */
    private double boundsX, boundsY;
    private double boundsRx = BOND_LENGTH, boundsRy = BOND_LENGTH;
    /**
     * Only its centre is used, and only when centralized; the default zero size puts the drawing
     * centre at (0, 0).
     */
    private Dimension screen = new Dimension();

    public MolPainter(MolPainterCommon common) {
        this.common = common;
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    /**
     * Gets a copy of the rotation transformation.
     */
    public CTransform3D getRTransform() {
        // A clone, so changing the result does not turn the drawing.
        return (CTransform3D) rtransform.clone();
    }

    /**
     * Gets the rotation transformation itself; changing it turns the drawing.
     */
    public CTransform3D getRTransformRef() {
        return rtransform;
    }

    public void setRTransform(CTransform3D t) {
        // The given object is kept, not copied, so later changes to it also turn the drawing.
        rtransform = t;
    }

    /**
     * Pixels per Angstrom.
     */
    public double getScale() {
        return scale;
    }

    public void setScale(double s) {
        // Neither bounds nor font are recomputed here; the font size follows atomSize * scale at
        // the next paint.
        scale = s;
    }

    /**
     * Sets the atom label font size in Angstroms.
     */
    public void setAtomSize(double s) {
        // Also the margin added around the bounds, which takes effect only at the next
        // setBoundsFor.
        atomSize = s;
    }

    public void setCentralized(boolean b) {
        centralized = b;
    }

    public void setScreen(Dimension d) {
        // Copied, so later changes to the caller's Dimension do not move the drawing.
        screen = new Dimension(d);
    }

    /**
     * Sets the bounds in rotated molecule space.
     * @param x  centre x
     * @param y  centre y
     * @param rx half width
     * @param ry half height
     */
    public void setBoundsXYRR(double x, double y, double rx, double ry) {
        // These are half sizes, not full ones; maxScale and the non-centralized translation double
        // them.
        boundsX = x;
        boundsY = y;
        boundsRx = rx;
        boundsRy = ry;
    }

    /**
     * Sets the bounds to the molecule's with room for the atom labels.
     * @param rotatable a circle around the centre: turning the molecule keeps it inside
     */
    public void setBoundsFor(Molecule mol, boolean rotatable) {
        // Uses the current rtransform, so set the rotation first.
        double[] b = calcBounds(new Molecule[] {mol}, rotatable);
        setBoundsXYRR(b[0], b[1], b[2], b[3]);
    }

    /**
     * Sets the bounds to the molecule's and, if asked, to its document's graphic objects.
     */
    public void setBoundsFor(Molecule mol, boolean rotatable, boolean withGraphics) {
        MDocument doc = mol.getDocument();
        // If graphics are not asked for, or the document has no objects, the bounds come from the
        // molecule and its reaction arrows only.
        if (!withGraphics || doc == null || doc.getObjectCount() == 0) {
            setBoundsFor(mol, rotatable);
            return;
        }
        double[] b = calcBounds(new Molecule[] {mol}, rotatable, doc);
        setBoundsXYRR(b[0], b[1], b[2], b[3]);
    }

    /**
     * Gets the size in pixels that the molecules need at the given scale, at (0, 0).
     */
    public Rectangle getBoundsFor(Molecule[] mols, double scale) {
        // Leaves the painter's own bounds unchanged. The full size is twice the half size with its
        // margin; for example, a half width of 3 Å at scale 28 gives ceil(168) = 168 pixels.
        double[] b = calcBounds(mols, false);
        return new Rectangle(0, 0, (int) Math.ceil(2 * b[2] * scale), (int) Math.ceil(2 * b[3] * scale));
    }

    /**
     * Gets the largest scale at which the bounds fit in the given size.
     */
    public double maxScale(Dimension d) {
        // Example: half sizes of 2 and 1 Å in a 400 x 300 area give min(400 / 4, 300 / 2) = 100
        // pixels per Angstrom.
        return Math.min(d.width / (2 * boundsRx), d.height / (2 * boundsRy));
    }

    /**
     * Gets the transformation from molecule space to the screen.
     */
    public CTransform3D getTransformMatrix() {
        // The factors are multiplied on the right in reverse order of use. A point is rotated
        // first, then moved so the bounds centre is at the origin, then flipped, scaled and
        // translated.
        CTransform3D t = new CTransform3D();
        if (centralized) {
            // Example: with a 400 x 300 screen and scale 28, a point 1 Å right of the bounds
            // centre lands at x 228, and a point 1 Å above it lands at y 122.
            t.setTranslation(screen.width / 2.0, screen.height / 2.0, 0);
        } else {
            // After centring, the left edge boundsX - boundsRx sits at -boundsRx * scale, and this
            // shift brings it to 0. The flipped top edge likewise lands at y 0.
            t.setTranslation(boundsRx * scale, boundsRy * scale, 0);
        }
        CTransform3D s = new CTransform3D();
        s.setScale(scale);
        t.mul(s);
        CTransform3D flip = new CTransform3D();
        // Half a turn about the x axis negates y (and z), so molecule y up becomes screen y down.
        flip.setRotation(1, 0, 0, Math.PI);
        t.mul(flip);
        CTransform3D c = new CTransform3D();
        c.setTranslation(-boundsX, -boundsY, 0);
        t.mul(c);
        // Last in the product, hence applied first, matching the rotated space in which the bounds
        // are measured.
        t.mul(rtransform);
        return t;
    }

    /**
     * Gets the screen transformation of the present state, with its inverse.
     */
    public MolPainterTransformations getTransformations() {
        // Built anew at each call from the current state.
        return new MolPainterTransformations(getTransformMatrix(), scale);
    }

    /**
     * Paints the molecule alone.
     */
    public void paintMolecule(Graphics2D g, Molecule mol) {
        paint(g, mol, null, null);
    }

    /**
     * Paints the main molecule of the document and its graphic objects.
     * @param selection the selected atoms (drawn in the selection colour), or null
     */
    public void paintDocument(Graphics2D g, MDocument doc, MoleculeGraph selection) {
        paint(g, doc.getMainMoleculeGraph(), doc, selection);
    }

    /**
     * Paints under the lock of the shared label register, so paintings in several threads keep
     * their labels apart.
     */
    private void paint(Graphics2D g, MoleculeGraph mol, MDocument doc, MoleculeGraph sel) {
        // A class lock shared by all painters, because the register and the two caches cleared
        // below are static.
        synchronized (LabelRegister.class) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Without clearing, rectangles left from an earlier painting would push this
            // painting's atom map labels aside.
            LabelRegister.unregisterAllShapes();
            AtomMappingPositionCalculator.clearCache();
            IndexLabelProvider.clearCache();
            // Taken once, so every part of one painting uses the same transformation.
            MolPainterTransformations tr = getTransformations();
            List<MObject> objects = new ArrayList<MObject>();
            if (doc != null) {
                for (int i = 0; i < doc.getObjectCount(); i++) {
                    objects.add(doc.getObject(i));
                }
            }
            // Without a molecule, only the document objects are painted.
            MoleculeGraph union = mol != null ? mol.getGraphUnion() : null;
            if (union != null && common.isExplicitH()) {
                // a copy with the implicit hydrogens as atoms
                Molecule m = new Molecule();
                // The hydrogens are added to a new Molecule built from a clone of the union, which
                // is painted instead; the painted document's molecule is not given the extra
                // atoms.
                m.fuse((MoleculeGraph) union.clone());
                m.setDim(Math.max(2, union.getDim()));
                m.addExplicitHydrogens(0);
                union = m;
            }
            // An empty graph skips the atom painting but not the graphic objects.
            if (union != null && union.getAtomCount() > 0) {
                new GraphPainting(g, union, sel, tr).paint();
            }
            if (mol instanceof RgMolecule) {
                // Uses the same font size as the atom labels, at least 1 point.
                RgroupPainter.paintRgroupLabels(g, (RgMolecule) mol, tr, new Font("SansSerif", Font.PLAIN, 1)
                        .deriveFont((float) Math.max(1, atomSize * scale)), common.getForeground());
            }
            if (mol instanceof Molecule) {
                for (MObject o : getReactionArrows((Molecule) mol)) {
                    // Arrows that are already document objects are not added a second time.
                    if (!objects.contains(o)) {
                        objects.add(o);
                    }
                }
            }
            for (MObject o : objects) {
                // Painted after the atoms so they lie over them, with no colour for a focused
                // object.
                o.paint(g, tr.getTransformMatrix(), 1, common.getForeground(), common.getSelectionColor(), null);
            }
        }
    }

    /**
     * The reaction arrow and the step arrows of a reaction (or of the reaction root of an
     * R-group query).
     */
    private static List<MObject> getReactionArrows(Molecule m) {
        List<MObject> l = new ArrayList<MObject>();
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        if (rxn != null) {
            if (rxn.getItsArrow() != null) {
                l.add(rxn.getItsArrow());
            }
            l.addAll(rxn.getMSLogic().keySet());
        }
        return l;
    }

    /**
     * Gets the largest gap between the bonds of an atom in the xy plane.
     * @return start angle and width of the gap in radians; {0, 2 pi} without bonds
     */
    public static double[] getLargestBondAngle2D(MolAtom atom) {
        int n = atom.getBondCount();
        if (n == 0) {
            return new double[] {0, 2 * Math.PI};
        }
        DPoint3 p = atom.getLocation();
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            DPoint3 q = atom.getBond(i).getOtherAtom(atom).getLocation();
            // atan2 gives angles in -π..π in molecule space; z is ignored.
            a[i] = Math.atan2(q.y - p.y, q.x - p.x);
        }
        Arrays.sort(a);
        // Starts from the gap that wraps past ±π, from the last angle round to the first. Example:
        // bonds at 0 and π/2 give the wrap gap {π/2, 3π/2}, which is larger than the inner gap π/2
        // and is returned. A single bond gives a full 2π gap starting at its angle.
        double[] best = {a[n - 1], a[0] + 2 * Math.PI - a[n - 1]};
        for (int i = 0; i + 1 < n; i++) {
            // Strictly larger, so on a tie the wrap gap or the earlier gap is kept.
            if (a[i + 1] - a[i] > best[1]) {
                best[0] = a[i];
                best[1] = a[i + 1] - a[i];
            }
        }
        return best;
    }

    private double[] calcBounds(Molecule[] mols, boolean rotatable) {
        return calcBounds(mols, rotatable, null);
    }

    /**
     * Bounds of the molecules (and the document's objects) in rotated space, with a margin of
     * one atom label size: centre x, y and half sizes.
     */
    private double[] calcBounds(Molecule[] mols, boolean rotatable, MDocument doc) {
        List<DPoint3> pts = new ArrayList<DPoint3>();
        List<MObject> objects = new ArrayList<MObject>();
        // Collects the atoms of each molecule's graph union plus the points of its reaction
        // arrows.
        for (Molecule m : mols) {
            MoleculeGraph u = m.getGraphUnion();
            for (int i = 0; i < u.getAtomCount(); i++) {
                pts.add(u.getAtom(i).getLocation());
            }
            objects.addAll(getReactionArrows(m));
        }
        if (doc != null) {
            for (int i = 0; i < doc.getObjectCount(); i++) {
                objects.add(doc.getObject(i));
            }
        }
        for (MObject o : objects) {
            for (int j = 0; j < o.getPointCount(); j++) {
                pts.add(o.getPoint(j).getLocation());
            }
        }
        // With no atoms and no object points, the centre is 0 and the half sizes are the defaults,
        // without the atomSize margin.
        if (pts.isEmpty()) {
            return new double[] {0, 0, BOND_LENGTH, BOND_LENGTH};
        }
        // -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive value.
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
        for (DPoint3 p : pts) {
            // Turns the point in place into rotated space before the extremes are taken.
            rtransform.transform(p);
            min[0] = Math.min(min[0], p.x);
            min[1] = Math.min(min[1], p.y);
            max[0] = Math.max(max[0], p.x);
            max[1] = Math.max(max[1], p.y);
        }
        double x = (min[0] + max[0]) / 2;
        double y = (min[1] + max[1]) / 2;
        double rx = (max[0] - min[0]) / 2;
        double ry = (max[1] - min[1]) / 2;
        // Uses the circle around the box centre through the farthest point, so a turn in the
        // screen plane about the centre keeps every point inside. Example: points (0,0), (4,0) and
        // (0,2) give centre (2,1) and half sizes 2 and 1; the radius is hypot(2,1) ≈ 2.24, or
        // about 2.74 both ways after the 0.5 margin.
        if (rotatable) {
            double r = 0;
            for (DPoint3 p : pts) {
                r = Math.max(r, Math.hypot(p.x - x, p.y - y));
            }
            rx = ry = r;
        }
        // The atomSize margin keeps the labels of the outermost atoms inside the bounds.
        return new double[] {x, y, rx + atomSize, ry + atomSize};
    }

    /**
     * Layout of one atom label in screen coordinates.
     */
    private static final class Label {
        /**
         * Text drawn at x: an element symbol, an alias, a query string, a list such as "[C,N]", or
         * an S-group subscript.
         */
        String symbol;
        /** Implicit hydrogen count shown (0: none). */
        int hcount;
        /**
         * When true, the hydrogens are written before the symbol ("HO") instead of after it.
         */
        boolean hLeft;
        /**
         * Charge text such as "2+" or "-", or null when there is no charge.
         */
        String charge;
        Color color;
        /**
         * Left edge of the symbol text.
         */
        double x;
        /**
         * Screen y of the text baseline.
         */
        double baseline;
        /** Box of the symbol; the bonds stop at its border. */
        Rectangle2D box;
        /**
         * The box plus the hydrogen and charge rectangles. It is filled with the background before
         * the text is drawn and is registered for atom map placement.
         */
        Area area;
    }

    /**
     * An atom seen by the atom-map label placement.
     */
    private static final class AtomSubject implements LabelingSubject {
        private final MolAtom atom;
        private final DPoint3 location;
        /**
         * Screen locations of the bonded atoms, in bond order, parallel to width.
         */
        private final DPoint3[] ligands;
        /** Per bond: 0 a plain line, 1 a multiple bond, 2 a wedge. */
        private final int[] width;

        AtomSubject(MolAtom atom, DPoint3 location, DPoint3[] ligands, int[] width) {
            this.atom = atom;
            this.location = location;
            this.ligands = ligands;
            this.width = width;
        }

        @Override
        public DPoint3[] getLigands() {
            return ligands;
        }

        @Override
        public DPoint3 getLocation() {
            // Returned as a copy, so callers cannot move the stored point.
            return new DPoint3(location);
        }

        @Override
        public boolean hasOnlyBoldLigandsAround() {
            // True only if every bond is a wedge; false for an atom without bonds.
            for (int w : width) {
                if (w < 2) {
                    return false;
                }
            }
            return width.length > 0;
        }

        @Override
        public boolean hasWiderLigandAround(double angleDeg) {
            for (int i = 0; i < ligands.length; i++) {
                double a = Math.toDegrees(Angles.angleBetweenTwoPointsWithFixedPoint(ligands[i].x, ligands[i].y,
                        location.x, location.y, location.x, location.y));
                // Only multiple bonds and wedges count. IEEEremainder brings the difference into
                // -180..180, so 350 and 10 degrees are 20 apart and match.
                if (width[i] > 0 && Math.abs(Math.IEEEremainder(a - angleDeg, 360)) < 30) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            // Subjects are equal when they hold the same atom object. hashCode uses the identity
            // hash so that it agrees with this.
            return o instanceof AtomSubject && ((AtomSubject) o).atom == atom;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(atom);
        }
    }

    /**
     * The painting of one molecule graph.
     */
    private final class GraphPainting {
        private final Graphics2D g;
        private final MoleculeGraph mol;
        private final MoleculeGraph sel;
        private final MolPainterTransformations tr;
        private final FontSettings fonts;
        /**
         * Height of "H" in the normal font. It sets the label box height, the bracket margins and
         * the shifts of hydrogen counts and charges.
         */
        private final double capHeight;
        /**
         * Positions in this array index sc, labels and group, and doubleBondSide compares the SSSR
         * ring entries with them.
         */
        private final MolAtom[] atoms;
        private final MolBond[] bonds;
        /** Screen location of each atom (atoms of a contracted S-group: its centre). */
        private final DPoint3[] sc;
        /**
         * One per atom; null where no label is drawn and for the non-head atoms of a contracted
         * group.
         */
        private final Label[] labels;
        /** For the atoms of a contracted S-group the index of the atom holding its label, else -1. */
        private final int[] group;
        /**
         * Maps each atom to its position in atoms. Atoms of other graphs are absent and go through
         * screenOf.
         */
        private final Map<MolAtom, Integer> index = new HashMap<MolAtom, Integer>();
        /**
         * Computed at the first double or aromatic bond and reused for the rest of the painting.
         */
        private int[][] rings;

        GraphPainting(Graphics2D g, MoleculeGraph mol, MoleculeGraph sel, MolPainterTransformations tr) {
            this.g = g;
            this.mol = mol;
            this.sel = sel;
            this.tr = tr;
            // For example, 0.5 Å at 28 pixels per Å gives 14 points; the size is never below 1.
            Font font = new Font("SansSerif", Font.PLAIN, 1).deriveFont((float) Math.max(1, atomSize * scale));
            fonts = new FontSettings(font, g.getFontRenderContext());
            capHeight = fonts.getBounds("H", FontType.Normal).getHeight();
            atoms = mol.getAtomArray();
            bonds = mol.getBondArray();
            sc = new DPoint3[atoms.length];
            labels = new Label[atoms.length];
            group = new int[atoms.length];
            Arrays.fill(group, -1);
            for (int i = 0; i < atoms.length; i++) {
                index.put(atoms[i], i);
                sc[i] = atoms[i].getLocation();
                // sc now holds screen coordinates, transformed in place.
                tr.transform(sc[i]);
            }
            // Must come before paint, because it fills group and the head labels that paint keeps
            // instead of calling makeLabel.
            contractSgroups();
        }

        /**
         * Puts the atoms of each contracted S-group of the painted molecules on their centre under
         * one label.
         */
        private void contractSgroups() {
            for (Sgroup sg : sgroups()) {
                MolAtom[] ga = sg.getAtomArray();
                // Expanded groups, empty groups and groups whose first atom is not painted are
                // left as they are.
                if (sg.isExpanded() || ga.length == 0 || !index.containsKey(ga[0])) {
                    continue;
                }
                int head = index.get(ga[0]);
                DPoint3 c = new DPoint3();
                for (MolAtom a : ga) {
                    DPoint3 p = sc[index.get(a)];
                    // Centroid of the members' screen positions; for example, atoms at x 10 and 30
                    // give x 20.
                    c.x += p.x / ga.length;
                    c.y += p.y / ga.length;
                }
                for (MolAtom a : ga) {
                    int i = index.get(a);
                    // All members share one point object. paintBond skips bonds between members,
                    // and bonds to outside atoms end at the group label.
                    sc[i] = c;
                    // The head is marked too, so paint does not replace its group label with an
                    // atom label.
                    group[i] = head;
                }
                String s = sg.getSubscript();
                // No hydrogens and no charge are shown; "?" stands in when the group has no
                // subscript.
                labels[head] = layout(s != null ? s : "?", 0, false, 0, c, common.getForeground());
            }
        }

        /**
         * The S-groups of the molecules whose atoms are painted.
         */
        private List<Sgroup> sgroups() {
            List<Sgroup> l = new ArrayList<Sgroup>();
            // Takes each parent molecule once, since a graph union can hold atoms of several
            // molecules. Groups follow the order in which their parents' atoms first appear.
            Set<MoleculeGraph> done = new HashSet<MoleculeGraph>();
            for (MolAtom atom : atoms) {
                MoleculeGraph parent = atom.getParent();
                if (parent instanceof Molecule && done.add(parent)) {
                    for (int k = 0; k < ((Molecule) parent).getSgroupCount(); k++) {
                        l.add(((Molecule) parent).getSgroup(k));
                    }
                }
            }
            return l;
        }

        void paint() {
            // Labels are laid out before any bond is drawn, because clip ends bond lines at the
            // label boxes.
            for (int i = 0; i < atoms.length; i++) {
                if (group[i] < 0) {
                    labels[i] = makeLabel(i);
                }
            }
            // Bonds go first and labels over them, so each label's background fill hides the line
            // ends beneath it.
            for (MolBond b : bonds) {
                paintBond(b);
            }
            for (Label l : labels) {
                if (l != null) {
                    paintLabel(l);
                }
            }
            // Brackets use the label boxes. Atom maps come last because they must avoid every
            // label rectangle registered before them.
            paintBrackets();
            paintAtomMaps();
            if (common.isAttachmentPointsVisible()) {
                new SgroupAttachmentPainter(g, common.getForeground(), fonts.getSmallFont(),
                        g.getFontMetrics(fonts.getSmallFont()), rtransform, scale, sc, mol)
                        .paintSgroupAttachmentPoints();
            }
        }

        /**
         * Square brackets around each expanded {@link RepeatingUnitSgroup}, with its label at the
         * lower right and a connectivity other than head-to-tail at the upper right.
         */
        private void paintBrackets() {
            for (Sgroup sg : sgroups()) {
                if (!(sg instanceof RepeatingUnitSgroup) || !sg.isExpanded()) {
                    continue;
                }
                // Union of the members' label boxes, or of their points when they have no label.
                // getBounds2D gives a new rectangle, so growing it leaves the first label box
                // unchanged.
                Rectangle2D r = null;
                for (MolAtom a : sg.getAtomArray()) {
                    Integer i = index.get(a);
                    if (i != null) {
                        Rectangle2D b = labels[i] != null ? labels[i].box
                                : new Rectangle2D.Double(sc[i].x, sc[i].y, 0, 0);
                        if (r == null) {
                            r = b.getBounds2D();
                        } else {
                            r.add(b);
                        }
                    }
                }
                if (r == null) {
                    continue;
                }
                // Example: a capHeight of 10 places the brackets 10 pixels outside the box, with 5
                // pixel ticks.
                double t = capHeight / 2;
                double x0 = r.getMinX() - capHeight, x1 = r.getMaxX() + capHeight;
                double y0 = r.getMinY() - capHeight, y1 = r.getMaxY() + capHeight;
                Path2D p = new Path2D.Double();
                p.moveTo(x0 + t, y0);
                p.lineTo(x0, y0);
                p.lineTo(x0, y1);
                p.lineTo(x0 + t, y1);
                p.moveTo(x1 - t, y0);
                p.lineTo(x1, y0);
                p.lineTo(x1, y1);
                p.lineTo(x1 - t, y1);
                g.setColor(common.getForeground());
                g.setStroke(new BasicStroke((float) Math.max(1, common.getLineThickness() * scale)));
                g.draw(p);
                g.setFont(fonts.getFont(FontType.Small));
                String s = sg.getSubscript();
                if (s != null) {
                    g.drawString(s, (float) (x1 + t / 2), (float) (y1 + t));
                }
                String c = ((RepeatingUnitSgroup) sg).getConnectivity();
                // A connectivity other than head-to-tail (starting "ht") is shown by its first two
                // letters at the upper right.
                if (c != null && !c.startsWith("ht")) {
                    g.drawString(c.substring(0, 2), (float) (x1 + t / 2), (float) y0);
                }
            }
        }

        /**
         * Screen location of an atom, also of one outside the painted graph.
         */
        private DPoint3 screenOf(MolAtom a) {
            // Atoms outside the graph are transformed on demand and are never moved to a
            // contracted group centre.
            Integer i = index.get(a);
            if (i != null) {
                return sc[i];
            }
            DPoint3 p = a.getLocation();
            tr.transform(p);
            return p;
        }

        private boolean isSelected(MolAtom a) {
            // A null selection selects nothing.
            return sel != null && sel.indexOf(a) >= 0;
        }

        /**
         * Decides the label of an atom: hetero atoms, charged or lone carbons, aliases, and the
         * atoms whose implicit hydrogens are shown (see {@link MolPainterCommon#getImplicitH()}).
         */
        private Label makeLabel(int i) {
            MolAtom a = atoms[i];
            // An alias is preferred to the query string; either one replaces the symbol and hides
            // the hydrogens.
            String alias = a.getAliasstr();
            if (alias == null || alias.length() == 0) {
                alias = a.getQuerystr(); // a query atom shows its SMARTS expression
            }
            boolean aliased = alias != null && alias.length() > 0;
            int atno = a.getAtno();
            boolean hetero = atno != 6 && atno != 1;
            String mode = common.getImplicitH();
            // Atom numbers from MolAtom.LIST upward never show hydrogens.
            int h = aliased || atno >= MolAtom.LIST ? 0 : a.getImplicitHcount();
            // Unless the mode is "off", an atom without bonds always shows its hydrogens. "all"
            // shows them everywhere and "hetero" on any atom but C and H. "heteroterm" shows them
            // on those atoms and on terminal atoms, carbons included, so a terminal CH3 is
            // labelled.
            boolean showH = h > 0 && !"off".equals(mode) && (a.getBondCount() == 0 || "all".equals(mode)
                    || hetero && ("hetero".equals(mode) || "heteroterm".equals(mode))
                    || "heteroterm".equals(mode) && a.isTerminalAtom());
            // Only bonded, uncharged, unaliased carbons that show no hydrogens go unlabelled, and
            // none go unlabelled in "all" mode.
            if (!aliased && atno == 6 && a.getBondCount() > 0 && a.getCharge() == 0 && !showH && !"all".equals(mode)) {
                return null;
            }
            // the hydrogens go to the side away from the bonds
            double dx = 0;
            for (int k = 0; k < a.getBondCount(); k++) {
                dx += screenOf(a.getBond(k).getOtherAtom(a)).x - sc[i].x;
            }
            // The selection colour comes first, then the CPK colour when enabled (carbon falls
            // back to the foreground), then the foreground.
            Color c = isSelected(a) ? common.getSelectionColor()
                    : common.isCpkColoring() ? ColorCollection.getCpkColor(atno, common.getForeground())
                    : common.getForeground();
            String symbol = aliased ? alias : a.getSymbol();
            if ((atno == MolAtom.LIST || atno == MolAtom.NOTLIST) && a.getList() != null) {
                // the elements of an atom list: [C,N], or ![C,N] for a NOT list
                StringBuilder sb = new StringBuilder(atno == MolAtom.LIST ? "[" : "![");
                int start = sb.length();
                for (int z : a.getList()) {
                    // For example, a list of 6 and 7 gives "[C,N]".
                    sb.append(sb.length() > start ? "," : "").append(new MolAtom(z).getSymbol());
                }
                symbol = sb.append(']').toString();
            }
            // dx > 0.1 means the neighbours lie mostly to the right, which puts the hydrogens on
            // the left; an O bonded to the right becomes "HO".
            return layout(symbol, showH ? h : 0, dx > 0.1, a.getCharge(), sc[i], c);
        }

        private Label layout(String symbol, int h, boolean hLeft, int charge, DPoint3 p, Color color) {
            Label l = new Label();
            l.symbol = symbol;
            l.hcount = h;
            l.hLeft = hLeft;
            l.color = color;
            double w = fonts.getBounds(symbol, FontType.Normal).getWidth();
            double w1 = fonts.getBounds(symbol.substring(0, 1), FontType.Normal).getWidth();
            // Example: a capHeight of 10 gives 1.5 pixels of padding and a box 13 pixels high.
            double pad = 0.15 * capHeight;
            // Centres the first character on the atom, so "Cl" or an alias stays anchored on its
            // first letter.
            l.x = p.x - w1 / 2;
            // Half the cap height below the point centres capital letters vertically on the atom.
            l.baseline = p.y + capHeight / 2;
            double top = p.y - capHeight / 2 - pad;
            double height = capHeight + 2 * pad;
            l.box = new Rectangle2D.Double(l.x - pad, top, w + 2 * pad, height);
            l.area = new Area(l.box);
            double right = l.x + w;
            if (h > 0) {
                double hw = hydrogenWidth(h);
                // The hydrogen block grows the area but not the box, so bonds are clipped at the
                // symbol only.
                double hx = hLeft ? l.x - hw : right;
                l.area.add(new Area(new Rectangle2D.Double(hx, top, hw, height)));
                // right moves past the hydrogens only when they follow the symbol, so the charge
                // comes after the last written part.
                right = hLeft ? right : right + hw;
            }
            if (charge != 0) {
                int q = Math.abs(charge);
                l.charge = (q > 1 ? Integer.toString(q) : "") + (charge > 0 ? "+" : "-");
                Rectangle2D cb = fonts.getBounds(l.charge, FontType.Small);
                // The charge rectangle starts at the right end, raised by 0.4 cap height.
                l.area.add(new Area(new Rectangle2D.Double(right, top - 0.4 * capHeight, cb.getWidth(), cb.getHeight())));
            }
            return l;
        }

        private double hydrogenWidth(int h) {
            double hw = fonts.getBounds("H", FontType.Normal).getWidth();
            // The width of "H", plus the small count when there is more than one, as in "H2".
            return h > 1 ? hw + fonts.getBounds(Integer.toString(h), FontType.Small).getWidth() : hw;
        }

        private void paintLabel(Label l) {
            Font nf = fonts.getFont(FontType.Normal);
            Font sf = fonts.getFont(FontType.Small);
            g.setColor(common.getBackground());
            // The background fill comes first and hides bond ends and hashes under the label.
            g.fill(l.area);
            g.setColor(l.color);
            g.setFont(nf);
            g.drawString(l.symbol, (float) l.x, (float) l.baseline);
            // Recomputed exactly as in layout, so the text and its registered area agree.
            double right = l.x + fonts.getBounds(l.symbol, FontType.Normal).getWidth();
            if (l.hcount > 0) {
                double hx = l.hLeft ? l.x - hydrogenWidth(l.hcount) : right;
                g.setFont(nf);
                g.drawString("H", (float) hx, (float) l.baseline);
                if (l.hcount > 1) {
                    g.setFont(sf);
                    g.drawString(Integer.toString(l.hcount),
                            (float) (hx + fonts.getBounds("H", FontType.Normal).getWidth()),
                            (float) (l.baseline + 0.3 * capHeight));
                }
                right = l.hLeft ? right : right + hydrogenWidth(l.hcount);
            }
            if (l.charge != null) {
                g.setFont(sf);
                // The charge is raised by 0.6 cap height as a superscript.
                g.drawString(l.charge, (float) right, (float) (l.baseline - 0.6 * capHeight));
            }
        }

        /**
         * The end of a bond line at an atom: the atom location, or the border of its label box.
         */
        private DPoint3 clip(int i, DPoint3 toward) {
            DPoint3 p = sc[i];
            // Atoms of a contracted group are clipped at their head's label.
            Label l = labels[group[i] < 0 ? i : group[i]];
            if (l == null) {
                return new DPoint3(p);
            }
            double ux = toward.x - p.x;
            double uy = toward.y - p.y;
            Rectangle2D b = l.box;
            // tx and ty are the fractions of the way to toward at which the line leaves the box.
            // Example: point (0,0), box x -5..5 and y -6..6, toward (20,0) give tx 0.25 and an
            // unlimited ty, so the end is (5,0).
            double tx = ux > 0 ? (b.getMaxX() - p.x) / ux : ux < 0 ? (b.getMinX() - p.x) / ux : Double.MAX_VALUE;
            double ty = uy > 0 ? (b.getMaxY() - p.y) / uy : uy < 0 ? (b.getMinY() - p.y) / uy : Double.MAX_VALUE;
            // Capped at 1, so the end never passes the other atom.
            double t = Math.min(1, Math.min(tx, ty));
            // A new point is returned, so sc stays unchanged.
            return new DPoint3(p.x + t * ux, p.y + t * uy, 0);
        }

        private void paintBond(MolBond b) {
            int i1 = index.get(b.getAtom1());
            int i2 = index.get(b.getAtom2());
            // Bonds inside one contracted group are not drawn.
            if (group[i1] >= 0 && group[i1] == group[i2]) {
                return;
            }
            DPoint3 a = clip(i1, sc[i2]);
            DPoint3 e = clip(i2, sc[i1]);
            double len = sc[i1].distance2D(sc[i2]);
            // Skipped when both atoms coincide on screen or when the labels cover the whole bond.
            if (len == 0 || a.distance2D(sc[i1]) + e.distance2D(sc[i2]) >= len) {
                return;
            }
            // unit vector along the bond and its normal
            double ux = (sc[i2].x - sc[i1].x) / len;
            double uy = (sc[i2].y - sc[i1].y) / len;
            double nx = -uy;
            double ny = ux;
            boolean selected = isSelected(b.getAtom1()) && isSelected(b.getAtom2());
            g.setColor(selected ? common.getSelectionColor() : common.getForeground());
            // Line thickness is in Angstroms; the stroke is at least one pixel wide.
            float lw = (float) Math.max(1, common.getLineThickness() * scale);
            g.setStroke(new BasicStroke(lw, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Only single bonds with STEREO1 bits become wedges or wavy lines.
            int stereo = b.getFlags() & MolBond.STEREO1_MASK;
            int type = b.getType();
            // Spacing is relative to the bond length, so the lines of a multiple bond scale with
            // it.
            double d = common.getBondSpacing() * len;
            if (type == MolBond.SINGLE && stereo != 0) {
                paintWedge(a, e, nx, ny, stereo, lw);
            } else if (type == MolBond.TRIPLE) {
                line(a, e, 0, 0);
                line(a, e, nx * d, ny * d);
                line(a, e, -nx * d, -ny * d);
            } else if (type == MolBond.DOUBLE || type == MolBond.AROMATIC) {
                int side = doubleBondSide(b, i1, i2, nx, ny);
                if (side == 0 && type == MolBond.DOUBLE) {
                    // For a centred double bond, each line lies half the spacing from the axis.
                    line(a, e, nx * d / 2, ny * d / 2);
                    line(a, e, -nx * d / 2, -ny * d / 2);
                } else {
                    line(a, e, 0, 0);
                    // Aromatic bonds with no preferred side take the normal's side.
                    if (side == 0) {
                        side = 1;
                    }
                    // the inner line is shorter at the ends without a label
                    double s1 = labels[i1] == null ? 0.15 * len : 0;
                    double s2 = labels[i2] == null ? 0.15 * len : 0;
                    DPoint3 a2 = new DPoint3(a.x + ux * s1, a.y + uy * s1, 0);
                    DPoint3 e2 = new DPoint3(e.x - ux * s2, e.y - uy * s2, 0);
                    if (type == MolBond.AROMATIC) {
                        // The inner line is dashed, with dash and gap each 2 * lw + 2 pixels.
                        g.setStroke(new BasicStroke(lw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10,
                                new float[] {2 * lw + 2, 2 * lw + 2}, 0));
                    }
                    line(a2, e2, side * nx * d, side * ny * d);
                }
            } else {
                line(a, e, 0, 0);
            }
        }

        private void line(DPoint3 a, DPoint3 e, double ox, double oy) {
            g.draw(new Line2D.Double(a.x + ox, a.y + oy, e.x + ox, e.y + oy));
        }

        /**
         * Draws a solid (up) or hashed (down) wedge with its narrow end at a, or a wavy line when
         * both bits are set.
         */
        private void paintWedge(DPoint3 a, DPoint3 e, double nx, double ny, int stereo, float lw) {
            // Half the bold bond width in pixels: the distance of the wide end's corners from the
            // axis.
            double w = common.getBoldBondWidth() * scale / 2;
            if (stereo == MolBond.STEREO1_MASK) {
                Path2D.Double p = new Path2D.Double();
                p.moveTo(a.x, a.y);
                // The wavy line is 8 quadratic segments whose control points lie alternately w to
                // either side of the axis.
                int n = 8;
                for (int k = 1; k <= n; k++) {
                    double s = (k % 2 == 0 ? -1 : 1) * w;
                    double xm = a.x + (e.x - a.x) * (k - 0.5) / n + nx * s;
                    double ym = a.y + (e.y - a.y) * (k - 0.5) / n + ny * s;
                    p.quadTo(xm, ym, a.x + (e.x - a.x) * k / n, a.y + (e.y - a.y) * k / n);
                }
                g.draw(p);
            } else if (stereo == MolBond.UP) {
                Path2D.Double p = new Path2D.Double();
                p.moveTo(a.x, a.y);
                p.lineTo(e.x + nx * w, e.y + ny * w);
                p.lineTo(e.x - nx * w, e.y - ny * w);
                p.closePath();
                g.fill(p);
                // The triangle is also stroked, so its edges get the same line width as the other
                // bonds.
                g.draw(p);
            } else {
                // This display option swaps the ends, so the wide end is drawn at the first atom.
                if ((common.getDispopts() & DispOptConsts.DOWN_WEDGE_WIDE_AT_FIRST) != 0) {
                    DPoint3 t = a;
                    a = e;
                    e = t;
                }
                double len = a.distance2D(e);
                // Hashes are about 2 * lw + 2 pixels apart, with at least 3 gaps. For example, a
                // length of 60 with lw 2 gives 10 gaps and 11 hashes, widening from zero at a to
                // 2w at e.
                int n = Math.max(3, (int) (len / (2 * lw + 2)));
                for (int k = 0; k <= n; k++) {
                    double f = (double) k / n;
                    double x = a.x + (e.x - a.x) * f;
                    double y = a.y + (e.y - a.y) * f;
                    g.draw(new Line2D.Double(x - nx * w * f, y - ny * w * f, x + nx * w * f, y + ny * w * f));
                }
            }
        }

        /**
         * Side of the second line of a double bond: towards the centre of the smallest ring that
         * holds the bond; outside rings towards the other neighbours when all lie on one side,
         * otherwise 0 (both lines around the bond axis).
         */
        private int doubleBondSide(MolBond b, int i1, int i2, double nx, double ny) {
            if (rings == null) {
                // The ring entries are compared with positions in atoms.
                rings = mol.getSSSR();
            }
            int[] best = null;
            for (int[] r : rings) {
                for (int k = 0; k < r.length; k++) {
                    int x = r[k];
                    int y = r[(k + 1) % r.length];
                    // Keeps the smallest ring in which the bond's atoms are neighbours, including
                    // the pair formed by the last and first entries.
                    if ((x == i1 && y == i2 || x == i2 && y == i1) && (best == null || r.length < best.length)) {
                        best = r;
                    }
                }
            }
            if (best != null) {
                double cx = 0;
                double cy = 0;
                for (int k : best) {
                    cx += sc[k].x / best.length;
                    cy += sc[k].y / best.length;
                }
                // The side is the sign of the ring centre's offset from the first atom along the
                // normal (-uy, ux).
                return (cx - sc[i1].x) * nx + (cy - sc[i1].y) * ny > 0 ? 1 : -1;
            }
            int plus = 0;
            int minus = 0;
            // Every other bond of either atom votes by the side of the axis on which its far atom
            // lies.
            for (int i : new int[] {i1, i2}) {
                MolAtom a = atoms[i];
                for (int k = 0; k < a.getBondCount(); k++) {
                    MolBond o = a.getBond(k);
                    if (o != b) {
                        DPoint3 q = screenOf(o.getOtherAtom(a));
                        if ((q.x - sc[i].x) * nx + (q.y - sc[i].y) * ny > 0) {
                            plus++;
                        } else {
                            minus++;
                        }
                    }
                }
            }
            // Both sides used, or neither (an isolated double bond), gives 0. For example, C=O
            // whose carbon has neighbours on both sides is drawn centred.
            if (plus > 0 == minus > 0) {
                return 0;
            }
            return plus > 0 ? 1 : -1;
        }

        /**
         * Paints the atom map and index labels where they collide neither with the bonds of the
         * atom nor with other labels.
         */
        private void paintAtomMaps() {
            // Built for every atom, shown or not, so placement can see all of their bonds.
            AtomSubject[] subjects = new AtomSubject[atoms.length];
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                DPoint3[] lig = new DPoint3[a.getBondCount()];
                int[] width = new int[lig.length];
                for (int k = 0; k < lig.length; k++) {
                    MolBond b = a.getBond(k);
                    lig[k] = screenOf(b.getOtherAtom(a));
                    // Wedge bits outrank the bond type, so a stereo single bond counts as 2.
                    width[k] = (b.getFlags() & MolBond.STEREO1_MASK) != 0 ? 2 : b.getType() != MolBond.SINGLE ? 1 : 0;
                }
                subjects[i] = new AtomSubject(a, sc[i], lig, width);
                if (labels[i] != null) {
                    // Registered 2 pixels smaller on each side, so labels that only touch these
                    // rectangles do not count as colliding.
                    Rectangle2D r = labels[i].area.getBounds2D();
                    LabelRegister.registerRectangle(subjects[i], new Rectangle2D.Double(r.getX() + 2, r.getY() + 2,
                            r.getWidth() - 4, r.getHeight() - 4), tr);
                }
            }
            AtomMappingPainterContextDerivator derivator =
                    new AtomMappingPainterContextDerivator(new GlobalPainterContext(common, tr));
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                // With numbering on, every atom is shown; otherwise only mapped atoms, and only
                // when maps are visible. Contracted atoms are never shown.
                boolean shown = common.getAtomNumberingType() != 0
                        || common.isAtomMappingVisible() && a.getAtomMap() > 0;
                if (!shown || group[i] >= 0) {
                    continue;
                }
                Area area = labels[i] != null ? labels[i].area : new Area();
                AtomMappingPainterContext ctx = derivator.derive(fonts, mol, a, area);
                Point2D pos = new AtomMappingPositionCalculator(ctx, new AtomMappingAngleProvider(subjects[i]))
                        .getPosition(subjects[i]);
                Rectangle2D b = ctx.getLabelTextBounds();
                Rectangle2D r = new Rectangle2D.Double(pos.getX() - b.getWidth() / 2, pos.getY() - b.getHeight() / 2,
                        b.getWidth(), b.getHeight());
                // Registered so that later atom map labels avoid this one.
                LabelRegister.registerRectangle(subjects[i], r, tr);
                g.setColor(isSelected(a) ? common.getSelectionColor() : common.getForeground());
                g.setFont(ctx.getFont());
                // Offset by the text bounds' own y, so the text box, not the baseline, sits at the
                // computed position.
                g.drawString(ctx.getLabel(), (float) r.getX(), (float) (r.getY() - b.getY()));
            }
        }
    }
}
