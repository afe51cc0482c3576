/*
 * Exercises template sets of the sketch panel, both through direct editor calls and through a
 * Robot moving the real mouse. Before each test user.home points at a fresh temporary directory,
 * and it is restored afterwards, so My Templates files go to .beldetia there and no test sees
 * another's. A loader fills in the template buttons in the background, so buttons() polls the tool
 * bar until enough of a group have appeared. Robot tests put frames at fixed screen positions and
 * map atom coordinates to screen points through the painter's transformations.
 */
package beldetia.marvin.sketch.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Template sets on the sketch panel: the Generic set's rings placed and fused, a chain dragged
 * from an atom, the set bookkeeping with My Templates, and a structure dropped on a template
 * button.
 */
class TemplatesTest {
    /**
     * A fresh directory for each test, used as user.home.
     */
    @TempDir
    Path home;
    private String oldHome;

    @BeforeEach
    void setHome() {
        // setProperty returns the previous value, which restoreHome puts back.
        oldHome = System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", oldHome);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes every window, including the frames that show() created without keeping a
        // reference.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Shows the component in a window of its own at (x, y) on the screen. */
    private static void show(Component c, int x, int y, Robot r) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.add(c);
            f.pack();
            f.setLocation(x, y);
            f.setVisible(true);
        });
        // waitForIdle lets the event queue settle and the 500 ms pause gives the window time to
        // appear before the Robot acts.
        r.waitForIdle();
        r.delay(500);
    }

    /** Drags with the first button between two points of the screen, as a hand does. */
    private static void drag(Robot r, Point from, Point to) {
        r.mouseMove(from.x, from.y);
        r.delay(200);
        r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Twenty steps with the multiplication done before the integer division, so the last step
        // lands exactly on to; from x 100 to 160 gives 103, 106, up to 160.
        for (int i = 1; i <= 20; i++) {
            r.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
            r.delay(40);
        }
        // Pauses before and after the release give the drop time to be handled.
        r.delay(300);
        r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        r.delay(300);
        r.waitForIdle();
    }

    /** Where an atom of the editor's structure is on the screen. */
    private static Point onScreen(MolEditor editor, Component canvas, DPoint3 p) {
        // Maps model coordinates to canvas pixels, then adds the canvas's screen origin and
        // rounds.
        Point2D q = editor.getPainter().getTransformations().transform(p);
        Point c = canvas.getLocationOnScreen();
        return new Point(c.x + (int) Math.round(q.getX()), c.y + (int) Math.round(q.getY()));
    }

    @Test
    void chainTemplateDraggedFromARingAtomJoinsItAndPointsAtThePointer() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        Robot r = new Robot();
        SketchPanel panel = new SketchPanel(new UserSettings());
        // Waits for at least 10 buttons of the Generic set, group 0; button 0 holds benzene and
        // button 7 propane.
        List<TemplateButton> generic = buttons(panel.getTemplateHandler().getTemplateToolBar(), 0, 10);
        // Cloned so the document does not share the template button's molecule.
        Molecule benzene = generic.get(0).getMol().cloneMolecule();
        SwingUtilities.invokeAndWait(() -> panel.setDocument(new MDocument(benzene)));
        show(panel, 0, 0, r);
        Point b = generic.get(7).getLocationOnScreen();
        assertEquals("propane", generic.get(7).getMol().getName());
        // A click 10 px inside the propane button makes it the current template.
        r.mouseMove(b.x + 10, b.y + 10);
        r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        r.waitForIdle();

        MolEditor editor = panel.getEditor();
        Component canvas = panel.getComponent(1); // between the tool bars
        MolAtom pressed = editor.getMol().getAtom(2);
        // The pressed atom's location before the drag, used for the distance and angle checks.
        DPoint3 p = pressed.getLocation();
        Point from = onScreen(editor, canvas, pressed.getLocation());
        // Drags 60 px right and 80 px down on the screen from the atom.
        drag(r, from, new Point(from.x + 60, from.y + 80));
        Molecule mol = editor.getMol();
        // 6 ring atoms plus propane's 3 would be 9; 8 means the chain shares the pressed atom and
        // adds two.
        assertEquals(8, mol.getAtomCount());
        // Two ring bonds plus the new chain bond, which is bond index 2.
        assertEquals(3, pressed.getBondCount());
        DPoint3 q = pressed.getBond(2).getOtherAtom(pressed).getLocation();
        DPoint3 end = mol.getAtom(7).getLocation();
        // Both chain bonds measure 1.54 in model units.
        assertEquals(1.54, p.distance2D(q), 0.01);
        assertEquals(1.54, q.distance2D(end), 0.01);
        // the chain's centre lies in the pointer's direction from the pressed atom
        DPoint3 s = editor.getScreenPointerPos();
        // The angle from p to the pointer is compared with the angle from p to the midpoint of q
        // and end; atan2 depends only on direction, so the sum is not halved; tolerance 0.05 rad.
        assertEquals(Math.atan2(s.y - p.y, s.x - p.x),
                Math.atan2(q.y + end.y - 2 * p.y, q.x + end.x - 2 * p.x), 0.05);
    }

    @Test
    void benzeneOfTheGenericSetIsPlacedThenFusedOntoAnAtom() throws Exception {
        // Reads the first record of the Generic set's SD file from the classpath.
        MolImporter mi = new MolImporter(getClass().getResourceAsStream("/beldetia/marvin/templates/generic.sdf"), null);
        Molecule benzene = mi.read();
        assertEquals("benzene", benzene.getName());
        // An editor with no component, painted once into an off-screen 600 x 400 image so its
        // transformations map model points to pixels for click.
        MolEditor editor = new MolEditor(null, new MolPainter(new MolPainterCommon()));
        editor.setDocument(new MDocument(new Molecule()));
        editor.paint(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB).createGraphics(), new Dimension(600, 400));
        editor.setSketchMode(editor.createSM(benzene, false, null), true);
        assertTrue(editor.getSketchMode() instanceof MoleculeSM);

        // A click on empty space at the model origin places the whole ring: 6 atoms.
        click(editor, 0, 0);
        assertEquals(6, editor.getMol().getAtomCount());
        // released over an atom, the ring shares that atom only
        DPoint3 p = editor.getMol().getAtom(2).getLocation();
        click(editor, p.x, p.y);
        // 6 + 5 new atoms gives 11 and 6 + 6 bonds gives 12; atom 2 keeps its two old bonds and
        // gains two from the new ring.
        assertEquals(11, editor.getMol().getAtomCount());
        assertEquals(12, editor.getMol().getBondCount());
        MolAtom spiro = editor.getMol().getAtom(2);
        assertEquals(4, spiro.getBondCount());
    }

    /**
     * Clicks at a model point: maps it to a pixel, then sends a move, a press and a release at
     * that pixel from a throwaway panel.
     */
    private static void click(MolEditor editor, double x, double y) {
        Point2D p = editor.getPainter().getTransformations().transform(new DPoint3(x, y, 0));
        int px = (int) Math.round(p.getX()), py = (int) Math.round(p.getY());
        JPanel src = new JPanel();
        editor.mouseMoved(new MouseEvent(src, MouseEvent.MOUSE_MOVED, 0, 0, px, py, 0, false));
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            MouseEvent e = new MouseEvent(src, id, 0, InputEvent.BUTTON1_MASK, px, py, 1, false, MouseEvent.BUTTON1);
            if (id == MouseEvent.MOUSE_PRESSED) {
                editor.mousePressed(e);
            } else {
                editor.mouseReleased(e);
            }
        }
    }

    /** The template buttons of a set on the toolbar, once the loader has put them there. */
    private static List<TemplateButton> buttons(JToolBar tb, int group, int atLeast) throws Exception {
        List<TemplateButton> l = new ArrayList<TemplateButton>();
        // Up to 200 rounds of 20 ms, about four seconds; each round flushes the event queue and
        // recounts from scratch, and what has appeared so far is returned even below atLeast.
        for (int i = 0; i < 200 && l.size() < atLeast; i++) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(() -> { });
            l.clear();
            for (Component c : tb.getComponents()) {
                if (c instanceof TemplateButton && ((TemplateButton) c).getGroup() == group) {
                    l.add((TemplateButton) c);
                }
            }
        }
        return l;
    }

    @Test
    void setsOfTheBundleAndMyTemplatesSavedAndReloaded() throws Exception {
        SketchPanel panel = new SketchPanel(new UserSettings());
        TemplateHandler th = panel.getTemplateHandler();
        // The bundled Generic set is read-only; My Templates is editable.
        assertEquals(List.of("Generic", "My Templates"), th.getTemplateSetNames());
        assertTrue(th.isEditableTemplateSet(1) && !th.isEditableTemplateSet(0));
        // The loader index of set 1 maps back to set index 1.
        assertEquals(1, th.getTemplateSetIndex((long) th.getLoaderIndex(1)));
        JToolBar tb = th.getTemplateToolBar();
        assertEquals(10, buttons(tb, 0, 10).size());
        assertEquals(0, buttons(tb, 1, 0).size());

        // C1CC1C(=O)O has 6 heavy atoms, which the reload from the saved file must give back.
        th.addToMyTemplates(MolImporter.importMol("C1CC1C(=O)O"));
        assertEquals(1, buttons(tb, 1, 1).size());
        // Written to .beldetia/mytemplates.mrv under the temporary home.
        panel.saveMyTemplates();
        File mine = new File(home.toFile(), ".beldetia/mytemplates.mrv");
        MolImporter mi = new MolImporter(mine.getPath());
        assertEquals(6, mi.read().getAtomCount());

        // a set's definition is "<sep>name<sep>path"; without a second separator it is a path
        th.setTemplates(1, "|Mine|" + mine.getPath());
        assertEquals("Mine", th.getTemplateSet(1).getName());
        // No leading separator, so the whole string is the path and the name falls back to noname.
        th.setTemplates(1, "rings.sdf");
        assertEquals("noname", th.getTemplateSet(1).getName());
        assertEquals("rings.sdf", th.getTemplateSet(1).getPath());
        // a set equal by name and path is found in a hash set
        assertTrue(new HashSet<TemplateSet>(List.of(th.getTemplateSet(1)))
                .contains(new TemplateSet("other", "noname", "rings.sdf")));
    }

    @Test
    void aTemplateGroupUpdatedAgainListsOnlyItsNewButtons() throws Exception {
        SketchPanel panel = new SketchPanel(new UserSettings());
        // A second handler on the same panel, with template panels of its own.
        TemplatePanelHandler large = new TemplatePanelHandler(panel);
        Vector<Object> listed = new Vector<Object>();
        TemplateButton[] one = {large.createTemplateButton(MolImporter.importMol("C1CC1"), true, 1, null)};
        large.updateTemplateGroup(1, one, listed);
        // The second call finds the button already there and adds nothing more to listed.
        large.updateTemplateGroup(1, one, listed);
        // Flushes work queued on the event thread before comparing.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of(large.getTemplatePanel(1).getComponent(0)), listed);
    }

    @Test
    void smilesDraggedFromATextFieldOntoATemplateButtonJoinsMyTemplatesAndIsSaved() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        Robot r = new Robot();
        SketchPanel panel = new SketchPanel(new UserSettings());
        JToolBar tb = panel.getTemplateHandler().getTemplateToolBar();
        // The drop target is the fourth Generic button, yet the structure ends up in My Templates,
        // group 1.
        TemplateButton target = buttons(tb, 0, 10).get(3);
        JTextField field = new JTextField("C1CCOC1");
        // With drag enabled the field starts a drag from its selected text, hence selectAll below.
        field.setDragEnabled(true);
        show(panel, 0, 0, r);
        // The field gets a frame of its own at (300, 100), apart from the panel at the origin.
        show(field, 300, 100, r);
        SwingUtilities.invokeAndWait(field::selectAll);
        Point from = field.getLocationOnScreen(), to = target.getLocationOnScreen();
        // Presses 10 px inside the field at mid-height and releases 10 px inside the button.
        drag(r, new Point(from.x + 10, from.y + field.getHeight() / 2), new Point(to.x + 10, to.y + 10));

        List<TemplateButton> mine = buttons(tb, 1, 1);
        assertEquals(1, mine.size());
        // C1CCOC1, a five-membered ring with one O, has the formula C4H8O.
        assertEquals("C4H8O", mine.get(0).getMol().getFormula());
        MolImporter mi = new MolImporter(new File(home.toFile(), ".beldetia/mytemplates.mrv").getPath());
        Molecule saved = mi.read();
        assertEquals("C4H8O", saved.getFormula());
        // The saved copy has 2D coordinates, so the SMILES was laid out before saving.
        assertEquals(2, saved.getDim());
    }
}
