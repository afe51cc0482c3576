/*
 * Exercises the container types built on molecules: superatom groups contracted, expanded, cloned
 * and ungrouped; a reaction with its arrow, its graph union and a cloned copy; an R-group molecule
 * rooted at that reaction; and a document holding a molecule and a bracket through clone and
 * transform. Molecules come from MoleculeTest.chain, which lays carbons on a unit circle.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import org.junit.jupiter.api.Test;

class DocumentTest {

    @Test
    void sgroupsContractExpandAndUngroupKeepAtoms() {
        // Four carbons, indices 0 to 3, joined by single bonds; atoms 2 and 3 form the group
        // labelled Et.
        Molecule m = MoleculeTest.chain(false, 1, 1, 1);
        Sgroup s = new Sgroup(m);
        s.add(m.getAtom(2));
        s.add(m.getAtom(3));
        s.setSubscript("Et");
        m.addSgroup(s);
        // The array is taken first so that the same atom objects can be checked after expanding
        // and ungrouping.
        MolAtom[] atoms = m.getAtomArray();

        m.contractSgroups();
        assertFalse(s.isExpanded());
        // Contracting keeps all 4 atoms in the molecule.
        assertEquals(4, m.getAtomCount());
        m.expandSgroups();
        assertTrue(s.isExpanded());
        assertSame(s, m.findSmallestSgroupContaining(atoms[3]));
        assertNull(m.findSmallestSgroupContaining(atoms[0]));
        // Atom 1 is the one atom outside the group that bonds into it, so it is the first ligand.
        assertSame(atoms[1], m.getSgroupLigands()[0]);

        Molecule c = m.cloneMolecule();
        assertEquals("Et", c.getSgroup(0).getSubscript());
        // The clone's group must hold the clone's own atom 2, not the original's.
        assertSame(c.getAtom(2), c.getSgroup(0).getAtomArray()[0]);

        m.ungroupSgroups();
        assertEquals(0, m.getSgroupCount());
        assertNull(m.getSgroupLigands());
        assertSame(atoms[2], m.getAtom(2));
        assertTrue(RepeatingUnitSgroup.isAcceptableSru("n"));
        assertFalse(RepeatingUnitSgroup.isAcceptableSru("2-5"));
    }

    @Test
    void reactionComponentsArrowAndRoot() {
        RxnMolecule rxn = new RxnMolecule();
        Molecule r = MoleculeTest.chain(false, 1);
        Molecule p = MoleculeTest.chain(false, 2);
        // Shifting the product 10 units right puts it after the reactant, so the arrow created
        // below is expected to run left to right.
        p.transform(translation(10, 0));
        rxn.addComponent(r, RxnMolecule.REACTANTS);
        rxn.addComponent(p, RxnMolecule.PRODUCTS);
        assertNull(rxn.getItsArrow());
        rxn.setReactionArrowType(2);
        // Passing true creates the arrow that getItsArrow returned null for before.
        MRArrow arrow = (MRArrow) rxn.getReactionArrow(true);
        assertSame(arrow, rxn.getItsArrow());
        assertEquals(2, arrow.getType());
        assertTrue(arrow.getPoint(1).getLocation().x > arrow.getPoint(0).getLocation().x);
        assertTrue(rxn.isSingleStepReaction());
        // The union holds both components' atoms: 2 reactant carbons plus 2 product carbons.
        assertEquals(4, rxn.getGraphUnion().getAtomCount());
        assertFalse(rxn.isEmpty());

        RgMolecule rg = new RgMolecule();
        assertSame(rg, rg.getRoot());
        assertNull(RxnMolecule.getReaction(rg));
        rg.setRoot(rxn);
        assertSame(rxn, RxnMolecule.getReaction(rg));
        Molecule member = MoleculeTest.chain(false, 1);
        rg.addRgroupMember(1, member);
        // An atom of the member added to R-group 1 gives index 0; an atom of the root reaction
        // gives -1.
        assertEquals(0, rg.rgroupIndexOf(member.getAtom(1)));
        assertEquals(-1, rg.rgroupIndexOf(r.getAtom(0)));
        // The union now adds the member's 2 atoms to the reaction's 4.
        assertEquals(6, rg.getGraphUnion().getAtomCount());

        RxnMolecule copy = (RxnMolecule) rxn.clone();
        assertEquals(2, ((MRArrow) copy.getItsArrow()).getType());
        assertNotSame(r, copy.getComponent(RxnMolecule.REACTANTS, 0));
    }

    @Test
    void documentCloneTransformAndContents() {
        Molecule m = MoleculeTest.chain(false, 1);
        MDocument doc = new MDocument(m);
        assertSame(doc, m.getDocument());
        // The bracket spans from (0, 0) to (2, 1).
        MBracket br = new MBracket(new MPoint(new DPoint3(0, 0, 0)), new MPoint(new DPoint3(2, 1, 0)));
        br.setAttribute("type", "square");
        doc.addObject(br);

        MDocument copy = (MDocument) doc.clone();
        Molecule cm = (Molecule) copy.getMainMoleculeGraph();
        assertNotSame(m, cm);
        assertNotSame(m.getAtom(0), cm.getAtom(0));
        assertSame(copy, cm.getDocument());
        // The attribute value "square" reads back as type 1 in the copy.
        assertEquals(1, ((MBracket) copy.getObject(0)).getType());
        assertNotSame(br.getPoint(0), copy.getObject(0).getPoint(0));

        doc.transform(translation(1, 0));
        // After the one-unit shift the bracket's point 2 is expected at x = 3.
        assertEquals(3, br.getPoint(2).getLocation().x, 1e-9);
        // The copy is not moved, so its atom stays one unit left of the original.
        assertEquals(m.getAtom(0).getLocation().x - 1, cm.getAtom(0).getLocation().x, 1e-9);
        assertFalse(doc.containsOnlyOne(MPolyline.class));
        m.clear();
        // With the molecule cleared only the bracket is left, and it counts as the one MPolyline,
        // while the document is still not empty.
        assertTrue(doc.containsOnlyOne(MPolyline.class));
        assertFalse(doc.isEmpty());
    }

    /**
     * A pure translation in the xy plane.
     */
    private static CTransform3D translation(double dx, double dy) {
        CTransform3D t = new CTransform3D();
        t.setTranslation(dx, dy, 0);
        return t;
    }
}
