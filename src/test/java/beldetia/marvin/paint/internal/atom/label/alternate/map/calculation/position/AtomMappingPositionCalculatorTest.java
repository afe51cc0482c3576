/*
 * Places the atom-map label of a mapped carbon and checks where it lands: clear of every bond from
 * that atom, on the side opposite a lone bond, and off a rectangle another label has already
 * registered. molecule() builds the structure and also sets the tr field that screen() and place()
 * read, so it has to be called before them. LabelRegister keeps registered shapes across calls and
 * is emptied after each test.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.context.atommapping.AtomMappingPainterContextDerivator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AtomMappingPositionCalculatorTest {

    private final MolPainterCommon common = new MolPainterCommon();
    /**
     * Replaced by every call to molecule(), so it always belongs to the latest painter.
     */
    private MolPainterTransformations tr;

    /** A mapped carbon at the origin bonded to carbons at the given places. */
    Molecule molecule(double[]... ligands) {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6);
        a.setAtomMap(7);
        m.add(a);
        for (double[] l : ligands) {
            MolAtom b = new MolAtom(6);
            b.setLocation(new DPoint3(l[0], l[1], 0));
            m.add(b);
            m.add(new MolBond(a, b, 1));
        }
        MolPainter p = new MolPainter(common);
        p.setScreen(new Dimension(200, 200));
        p.setScale(20);
        p.setBoundsXYRR(0, 0, 5, 5);
        // Stored as a side effect, so screen() and place() use this painter's transform.
        tr = p.getTransformations();
        return m;
    }

    DPoint3 screen(MolAtom a) {
        // Transforms the result of getLocation in place into pixel coordinates.
        DPoint3 p = a.getLocation();
        tr.transform(p);
        return p;
    }

    /** Places the map label of atom 0; returns its rectangle. */
    Rectangle2D place(Molecule m) {
        MolAtom a = m.getAtom(0);
        DPoint3[] ligands = new DPoint3[m.getAtomCount() - 1];
        for (int i = 1; i < m.getAtomCount(); i++) {
            ligands[i - 1] = screen(m.getAtom(i));
        }
        // Gives ligand and centre positions in pixels and reports no bold or wider ligands, so
        // geometry alone decides the placement.
        LabelingSubject subject = new LabelingSubject() {
            public DPoint3[] getLigands() {
                return ligands;
            }

            public DPoint3 getLocation() {
                return screen(a);
            }

            public boolean hasOnlyBoldLigandsAround() {
                return false;
            }

            public boolean hasWiderLigandAround(double angleDeg) {
                return false;
            }
        };
        FontSettings fonts = new FontSettings(new Font("SansSerif", Font.PLAIN, 10), new FontRenderContext(null, true, true));
        AtomMappingPainterContext ctx = new AtomMappingPainterContextDerivator(new GlobalPainterContext(common, tr))
                .derive(fonts, m, a, new Area());
        // The derived label is the map number 7 set in molecule().
        assertEquals("7", ctx.getLabel());
        // The cache is cleared before every placement, so each call in a test computes its
        // position anew.
        AtomMappingPositionCalculator.clearCache();
        Point2D pos = new AtomMappingPositionCalculator(ctx, new AtomMappingAngleProvider(subject)).getPosition(subject);
        Rectangle2D b = ctx.getLabelTextBounds();
        // getPosition gives the label's centre; the rectangle is built around it from the width
        // and height of the text bounds.
        return new Rectangle2D.Double(pos.getX() - b.getWidth() / 2, pos.getY() - b.getHeight() / 2, b.getWidth(),
                b.getHeight());
    }

    void assertNoBondCrossed(Molecule m, Rectangle2D r) {
        DPoint3 c = screen(m.getAtom(0));
        for (int i = 1; i < m.getAtomCount(); i++) {
            DPoint3 l = screen(m.getAtom(i));
            // Each bond is a pixel segment from the mapped atom to a ligand; the label rectangle
            // must not intersect any of them.
            assertFalse(new Line2D.Double(c.x, c.y, l.x, l.y).intersects(r));
        }
    }

    @AfterEach
    void clear() {
        // Registered shapes persist between tests unless cleared.
        LabelRegister.unregisterAllShapes();
    }

    @Test
    void labelAvoidsBondsAndOtherLabels() {
        // three bonds: up, lower left, lower right
        Molecule m = molecule(new double[] {0, 1.54}, new double[] {-1.33, -0.77}, new double[] {1.33, -0.77});
        assertNoBondCrossed(m, place(m));

        // one bond to the right: the label goes to the opposite side
        m = molecule(new double[] {1.54, 0});
        Rectangle2D r = place(m);
        DPoint3 c = screen(m.getAtom(0));
        // The label ends at or left of the atom and is vertically centred on it.
        assertTrue(r.getMaxX() <= c.x);
        assertEquals(c.y, r.getCenterY(), 1e-6);

        // that place taken by another label: a free one is chosen
        LabelRegister.registerRectangle(null, r, null);
        Rectangle2D moved = place(m);
        assertFalse(moved.intersects(r));
        assertNoBondCrossed(m, moved);
    }
}
