/*
 * Paints documents with a MolPainter into 400 by 300 RGB images and inspects pixels at the screen
 * positions of model points: bonds, arrow heads, bracket curvature, rectangles, hydrogen labels
 * and attachment-point frames. painter() fixes the screen, scale and bounds, and screen() maps
 * model points through the same matrix, so a model coordinate can be looked up in the image. Other
 * tests check that a painted molecule with atom maps becomes collectable, that transforms invert,
 * and the arithmetic of bond gaps, bounds and maximal scale.
 */
package beldetia.marvin.paint.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;

import org.junit.jupiter.api.Test;

class MolPainterTest {

    /**
     * Places an atom of the given atomic number at (x, y, 0), adds it to the molecule and returns
     * it.
     */
    static MolAtom atom(Molecule m, int atno, double x, double y) {
        MolAtom a = new MolAtom(atno);
        a.setLocation(new DPoint3(x, y, 0));
        m.add(a);
        return a;
    }

    /** Paints into a white image and returns it. */
    static BufferedImage paint(MolPainter p, MDocument doc) {
        // The white fill lets ink() count any pixel with a low blue channel as painted.
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 400, 300);
        p.paintDocument(g, doc, null);
        return img;
    }

    /** Tells whether a pixel at most r away from a point has ink. */
    static boolean ink(BufferedImage img, double x, double y, int r) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                // Only the blue channel is read: white has 255 there, so black, and any colour
                // poor in blue, counts as ink. r is the half-size of a square window, so r 0
                // checks one pixel; the window has to lie inside the image, because the
                // coordinates are not clamped.
                if ((img.getRGB((int) x + dx, (int) y + dy) & 0xff) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    static DPoint3 screen(MolPainter p, double x, double y) {
        DPoint3 s = new DPoint3(x, y, 0);
        // Transforms the point in place with the painter's matrix, giving the pixel coordinates
        // the image was painted in.
        p.getTransformMatrix().transform(s);
        return s;
    }

    static MolPainter painter() {
        MolPainter p = new MolPainter(new MolPainterCommon());
        p.setScreen(new Dimension(400, 300));
        p.setScale(20);
        // With half sizes 10 and 7.5, the bounds span 20 by 15 units, which at 20 pixels per unit
        // is exactly the 400 by 300 screen.
        p.setBoundsXYRR(0, 0, 10, 7.5);
        return p;
    }

    @Test
    void paintsMoleculeArrowBracketAndRectangleOfADocument() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, -6, 0);
        MolAtom c2 = atom(m, 6, -4.46, 0);
        m.add(new MolBond(c, c2, 1));
        MDocument doc = new MDocument(m);
        // The arrow runs along the x axis from 0 to 6; its head is 1 long and 0.5 wide at the
        // base.
        MRArrow arrow = new MRArrow(new MPoint(new DPoint3(0, 0, 0)), new MPoint(new DPoint3(6, 0, 0)));
        arrow.setArrowWidth(MPolyline.HEAD, 0.5);
        arrow.setArrowLength(MPolyline.HEAD, 1);
        doc.addObject(arrow);
        doc.addObject(new MBracket(new MPoint(new DPoint3(-8, 4, 0)), new MPoint(new DPoint3(-2, -4, 0))));
        doc.addObject(new MRectangle(new MPoint(new DPoint3(1, 3, 0)), new MPoint(new DPoint3(5, 5, 0))));
        MolPainter p = painter();
        BufferedImage img = paint(p, doc);
        // the rectangle has no painter of its own: its superclass's draws it
        DPoint3 edge = screen(p, 3, 3);
        assertTrue(ink(img, edge.x, edge.y, 1));

        // -5.23 is the midpoint of the bond from -6 to -4.46.
        DPoint3 bond = screen(p, -5.23, 0);
        assertTrue(ink(img, bond.x, bond.y, 1));
        DPoint3 mid = screen(p, 3, 0);
        assertTrue(ink(img, mid.x, mid.y, 1));
        // the head is 0.5 wide at its base, the line alone much thinner
        DPoint3 head = screen(p, 5.3, 0.15);
        assertTrue(ink(img, head.x, head.y, 0));
        assertFalse(ink(img, mid.x, head.y, 0));
        // the left bracket bulges outwards: its middle lies left of its ends
        double sag = 8 * (Math.sqrt(2) - 1) / 2 * 20;
        DPoint3 left = screen(p, -8, 0);
        assertTrue(ink(img, left.x - sag / 2, left.y, 1));
        assertFalse(ink(img, left.x + sag / 2, left.y, 1));
        DPoint3 right = screen(p, -2, 0);
        assertTrue(ink(img, right.x + sag / 2, right.y, 1));
        // A corner far from all objects must stay white.
        assertFalse(ink(img, 380, 280, 1));
    }

    @Test
    void hydrogensGoToTheFreeSideOfAHeteroAtom() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, -1.54, 0);
        MolAtom o = atom(m, 8, 0, 0);
        m.add(new MolBond(c, o, 1));
        MolAtom c2 = atom(m, 6, -1.54, -4);
        MolAtom o2 = atom(m, 8, 0, -4);
        m.add(new MolBond(c2, o2, 2));
        MolPainter p = painter();
        BufferedImage img = paint(p, new MDocument(m));

        // OH: the H right of the O; O of the carbonyl: nothing there
        DPoint3 h = screen(p, 0.375, 0);
        DPoint3 none = screen(p, 0.375, -4);
        assertTrue(ink(img, h.x, h.y, 2));
        assertFalse(ink(img, none.x, none.y, 2));
    }

    /** An ethane whose first atom has an atom map. */
    static Molecule mapped() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, 0, 0);
        c.setAtomMap(1);
        m.add(new MolBond(c, atom(m, 6, 1.54, 0), 1));
        return m;
    }

    @Test
    void aMoleculeWithAtomMapsIsNotHeldOnceOthersArePainted() throws InterruptedException {
        MolPainter p = painter();
        Molecule m = mapped();
        // Only a weak reference is kept, so the collector may reclaim the molecule once the
        // painter no longer holds it; three further mapped molecules are painted, then GC is
        // requested up to 50 times with 10 ms pauses.
        WeakReference<Molecule> first = new WeakReference<Molecule>(m);
        paint(p, new MDocument(m));
        m = null;
        for (int i = 0; i < 3; i++) {
            paint(p, new MDocument(mapped()));
        }
        for (int i = 0; i < 50 && first.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(first.get());
    }

    @Test
    void freeAttachmentPointsAreFramed() {
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, -1.54, 0);
        MolAtom c2 = atom(m, 6, 0, 0);
        m.add(new MolBond(c, c2, 1));
        Sgroup s = new Sgroup(m);
        s.add(c2);
        m.addSgroup(s);
        // the bond out of the group uses the only attachment point
        c2.setAttach(1);
        assertFalse(hasGreen(paint(painter(), new MDocument(m))));
        c2.setAttach(3);
        assertTrue(hasGreen(paint(painter(), new MDocument(m))));
    }

    static boolean hasGreen(BufferedImage img) {
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                Color c = new Color(img.getRGB(x, y));
                // A pixel counts as green only with green above 150, red below 60 and blue below
                // 100; black and white both fail.
                if (c.getGreen() > 150 && c.getRed() < 60 && c.getBlue() < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void transformsAndBounds() {
        MolPainter p = painter();
        // Scaling what getRTransform returned leaves getRTransformRef's scale at 1, so
        // getRTransform hands out a separate object.
        p.getRTransform().setScale(5);
        assertEquals(1, p.getRTransformRef().getScale(), 1e-9);

        CTransform3D rot = new CTransform3D();
        rot.setRotation(0, 0, 1, 0.3);
        p.setRTransform(rot);
        DPoint3 q = new DPoint3(1.5, -2, 0.5);
        MolPainterTransformations tr = p.getTransformations();
        // transform followed by invTransform must restore the point to within 1e-9, rotation
        // included.
        tr.transform(q);
        tr.invTransform(q);
        assertArrayEquals(new double[] {1.5, -2, 0.5}, new double[] {q.x, q.y, q.z}, 1e-9);

        Molecule m = new Molecule();
        MolAtom center = atom(m, 6, 0, 0);
        m.add(new MolBond(center, atom(m, 6, 1, 0), 1));
        m.add(new MolBond(center, atom(m, 6, 0, 1), 1));
        m.add(new MolBond(center, atom(m, 6, 0, -1), 1));
        // The bonds point at 0, 90 and 270 degrees, leaving gaps of 90, 90 and 180; the largest
        // starts at pi/2, returned in gap[0], and is pi wide, returned in gap[1].
        double[] gap = MolPainter.getLargestBondAngle2D(center);
        assertEquals(Math.PI / 2, gap[0], 1e-9);
        assertEquals(Math.PI, gap[1], 1e-9);

        p.setRTransform(new CTransform3D());
        p.setBoundsFor(m, false);
        // half sizes 0.5 and 1 plus the label margin 0.5
        assertEquals(new Dimension(40, 60), p.getBoundsFor(new Molecule[] {m}, 20).getSize());
        assertEquals(1, p.maxScale(new Dimension(2, 6)), 1e-9);
        p.setBoundsFor(m, true);
        // With true, the extent becomes twice the distance from the box centre (0.5, 0) to the
        // farthest atoms at (0, ±1), which is √1.25, plus the 0.5 margin, in both directions; 5
        // pixels divided by that extent is the maximal scale.
        assertEquals(2 * (Math.sqrt(1.25) + 0.5), 5 / p.maxScale(new Dimension(5, 5)), 1e-9);
    }
}
