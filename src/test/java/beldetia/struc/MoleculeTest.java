/*
 * Tests the core molecule graph: fusing and splitting fragments, ring perception and the
 * connection tables, implicit hydrogens, valence checks, formula and mass, aromatization, stereo
 * flags and their CDK round trip, two name-import helpers, coordinate transforms and the periodic
 * table. Most cases start from chain, which spaces carbons evenly on a unit circle and bonds them
 * in order.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.io.formats.name.nameimport.Hydrogenizator;
import beldetia.marvin.io.formats.name.nameimport.parse.StereoCalculator;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MoleculeTest {

    /** Builds a chain or ring of carbons with the given bond types (a ring if closed). */
    static Molecule chain(boolean closed, int... types) {
        Molecule m = new Molecule();
        // A ring needs as many atoms as bonds and a chain one more: chain(false, 1, 2) makes 3
        // atoms, chain(true, 1, 2, 1, 2, 1, 2) makes 6.
        int n = closed ? types.length : types.length + 1;
        for (int i = 0; i < n; ++i) {
            MolAtom a = new MolAtom(6);
            // Atom i sits at angle 2πi/n, so a closed chain is a regular polygon and no two atoms
            // share a point.
            a.setLocation(new DPoint3(Math.cos(i * 2 * Math.PI / n), Math.sin(i * 2 * Math.PI / n), 0));
            m.add(a);
        }
        for (int i = 0; i < types.length; ++i) {
            // The modulo closes a ring, for n = 6 the last bond joins atom 5 to atom 0; in an open
            // chain i + 1 stays below n.
            m.add(new MolBond(m.getAtom(i), m.getAtom((i + 1) % n), types[i]));
        }
        m.setDim(2);
        return m;
    }

    @Test
    void fragmentsRingsAndTables() {
        // A six-ring of alternating single and double bonds, then a lone carbon fused in as atom
        // 6.
        Molecule m = chain(true, 1, 2, 1, 2, 1, 2);
        Molecule methane = new Molecule(null, new MolAtom(6));
        MolAtom c = methane.getAtom(0);
        m.fuse(methane);
        assertSame(m, c.getParent());
        // Fusing reparents methane's atom to m while methane still returns it.
        assertSame(c, methane.getAtom(0));
        assertEquals(7, m.getAtomCount());

        // Two fragments, the ring and the lone carbon; the ring fragment shares m's atom objects,
        // not copies.
        CGraph[] frags = m.findFrags(SelectionMolecule.class);
        assertEquals(2, frags.length);
        SelectionMolecule ring = (SelectionMolecule) frags[0];
        assertEquals(6, ring.getAtomCount());
        assertSame(m.getAtom(0), ring.getAtom(0));
        assertSame(m, ring.getAtom(0).getParent());

        // One smallest ring of six atom indices, and each neighbouring pair in it must have a bond
        // index of at least 0 in the bond table.
        int[][] sssr = m.getSSSR();
        assertEquals(1, sssr.length);
        assertEquals(6, sssr[0].length);
        int[][] btab = m.getBtab();
        for (int i = 0; i < 6; ++i) {
            assertTrue(btab[sssr[0][i]][sssr[0][(i + 1) % 6]] >= 0, "ring order");
        }
        // Ring atom 0 has two neighbours, and -1 marks that it has no bond to the fused carbon.
        assertEquals(2, m.getCtab()[0].length);
        assertEquals(-1, btab[0][6]);
        // The extra carbon keeps m from being a ring; the alternating ring is symmetric, while
        // bond types 1, 2, 2, 1, 1, 1 are not.
        assertTrue(m.isRing() == false && chain(true, 1, 2, 1, 2, 1, 2).isSymmetric());
        assertFalse(chain(true, 1, 2, 2, 1, 1, 1).isSymmetric());

        // Splitting a clone leaves m intact, and each part owns its atoms.
        Molecule[] parts = m.cloneMolecule().convertToFrags();
        assertEquals(2, parts.length);
        assertEquals(6, parts[0].getBondCount());
        assertSame(parts[1], parts[1].getAtom(0).getParent());

        // Removing ring atom 0 drops its two bonds, 6 to 4; old atom 1 becomes index 0 with one
        // bond left, and index 6 is past the 6 remaining atoms.
        m.removeNode(m.getAtom(0));
        assertEquals(4, m.getBondCount());
        assertEquals(1, m.getAtom(0).getBondCount());
        assertEquals(null, m.getAtom(6));
    }

    @Test
    void hydrogensValenceFormulaAndMass() {
        // Ethanol: C0-C1 with the oxygen on C1.
        Molecule m = chain(false, 1);
        MolAtom o = new MolAtom(8);
        m.add(o);
        m.add(new MolBond(m.getAtom(1), o, 1));
        // Implicit hydrogens fill each valence, CH3 and OH here, giving C2H6O at about 46.07.
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertEquals(1, o.getImplicitHcount());
        assertEquals("C2H6O", m.getFormula());
        assertEquals(46.069, m.getMass(), 0.01);

        o.setCharge(1);
        // A positive charge lets oxygen take 3 bonds, like neutral nitrogen, so OH becomes OH2.
        assertEquals(2, o.getImplicitHcount(), "O+ counts like N");
        o.setCharge(0);
        MolBond b = m.getBond(0);
        // A triple C0-C1 bond leaves C0 one H and is still valid; making C1-O double as well gives
        // C1 3 + 2 = 5 bonds, an error on C1 and on the molecule.
        b.setType(3);
        assertEquals(1, m.getAtom(0).getImplicitHcount());
        assertFalse(m.hasValenceError());
        m.getBond(1).setType(2);
        assertTrue(m.getAtom(1).hasValenceError());
        assertTrue(m.hasValenceError());
        b.setType(1);
        m.getBond(1).setType(1);
        // A count set by hand holds until valenceCheck recomputes it to 3.
        m.getAtom(0).setImplicitHcount(1);
        assertEquals(1, m.getAtom(0).getImplicitHcount());
        m.valenceCheck();
        assertEquals(3, m.getAtom(0).getImplicitHcount());

        // All 6 implicit hydrogens become atoms, 3 + 6 = 9, moving C0's 3 from implicit to
        // explicit while the formula stays the same.
        m.addExplicitHydrogens(0);
        assertEquals(9, m.getAtomCount());
        assertEquals(3, m.getAtom(0).getExplicitHcount());
        assertEquals(0, m.getAtom(0).getImplicitHcount());
        assertEquals("C2H6O", m.getFormula());

        MolAtom p = new MolAtom(15);
        // With its valence property set to 5, a lone phosphorus gets 5 implicit hydrogens.
        p.setValenceProp(5);
        assertEquals(5, new Molecule(null, p).getAtom(0).getImplicitHcount());
    }

    @Test
    void aromatizeAndDearomatize() {
        Molecule m = chain(true, 1, 2, 1, 2, 1, 2);
        // Each bond of the Kekulé ring becomes aromatic, and each carbon keeps one H.
        m.aromatize();
        for (int i = 0; i < 6; ++i) {
            assertEquals(MolBond.AROMATIC, m.getBond(i).getType());
            assertEquals(1, m.getAtom(i).getImplicitHcount());
        }
        assertEquals(1, m.getAromaticAndAliphaticRings(2, false, false, 0, 0)[0].length);
        // dearomatize reports success; the check counts 3 double bonds, not where they lie.
        assertTrue(m.dearomatize());
        int doubles = 0;
        for (int i = 0; i < 6; ++i) {
            doubles += m.getBond(i).getType() == 2 ? 1 : 0;
        }
        assertEquals(3, doubles);
        // Index 0 holds aromatic rings and index 1 aliphatic ones: benzene gives one aromatic
        // ring, cyclopentane none and one aliphatic ring of 5 atoms.
        int[][][] rings = chain(true, 1, 1, 1, 1, 1).getAromaticAndAliphaticRings(2, false, false, 0, 0);
        assertEquals(0, rings[0].length);
        assertEquals(5, rings[1][0].length);
    }

    @Test
    void chiralityAndDoubleBondStereo() {
        // 2-butanol: C1 is a stereo center, C2 (CH2) is not
        Molecule m = chain(false, 1, 1, 1);
        MolAtom o = new MolAtom(8);
        m.add(o);
        m.add(new MolBond(m.getAtom(1), o));
        // R reads back as 128 and S as 256, while S on atom 2 is ignored and it stays 0.
        m.setChirality(1, Molecule.CHIRALITY_R);
        assertEquals(128, m.getChirality(1));
        m.setChirality(1, Molecule.CHIRALITY_S);
        assertEquals(256, m.getChirality(1));
        m.setChirality(2, Molecule.CHIRALITY_S);
        assertEquals(0, m.getChirality(2));

        // 2-butene
        Molecule b = chain(false, 1, 2, 1);
        MolBond db = b.getBond(1);
        // Only the middle bond can be cis/trans; chain(false, 2, 1) puts its double bond at a
        // terminal carbon, so it cannot.
        assertTrue(b.canBeCT(1, 2));
        assertFalse(b.canBeCT(0, 1));
        // Flags refer to a pair of reference atoms: atoms 0 and 3 trans gives E, and the reversed
        // pair with CIS gives Z.
        db.setStereo2Flags(b.getAtom(0), b.getAtom(3), MolBond.TRANS);
        assertEquals(Molecule.STEREO_E, b.getStereo2(db));
        db.setStereo2Flags(b.getAtom(3), b.getAtom(0), MolBond.CIS);
        assertEquals(Molecule.STEREO_Z, b.getStereo2(db));
        assertFalse(chain(false, 2, 1).canBeCT(0, 1));

        // the CDK round trip keeps stereo, charges, maps, labels and hydrogens
        m.getAtom(0).setAtomMap(3);
        o.setCharge(-1);
        MolAtom star = new MolAtom(MolAtom.PSEUDO);
        star.setAliasstr("Ph");
        b.add(star);
        b.add(new MolBond(b.getAtom(3), star));
        b.getAtom(3).setImplicitHcount(2);
        for (Molecule x : new Molecule[] {m, b}) {
            Molecule y = new Molecule();
            // fromCDK fills the empty y; formula, dimension, each atom's flags, map and symbol,
            // and for b the Z bond must come back.
            CDKConverter.fromCDK(CDKConverter.toCDK(x), y);
            assertEquals(x.getFormula(), y.getFormula());
            assertEquals(2, y.getDim());
            for (int i = 0; i < x.getAtomCount(); ++i) {
                assertEquals(x.getAtom(i).getFlags(), y.getAtom(i).getFlags());
                assertEquals(x.getAtom(i).getAtomMap(), y.getAtom(i).getAtomMap());
                assertEquals(x.getAtom(i).getSymbol(), y.getAtom(i).getSymbol());
            }
            if (x == b) {
                assertEquals(Molecule.STEREO_Z, y.getStereo2(y.getBond(1)));
            }
        }
    }

    @Test
    void nameImportSetsStereoAndMovesHydrogens() {
        // but-2-ene gets E through the name import helper, which tries the ligand pairs
        Molecule b = chain(false, 1, 2, 1);
        // getAtomsForStereoBond gives 2 entries for the middle bond.
        StereoCalculator.setBondStereo(b, b.getBond(1), StereoCalculator.STEREO_E);
        assertEquals(Molecule.STEREO_E, b.getStereo2(b.getBond(1)));
        assertEquals(2, StereoCalculator.getAtomsForStereoBond(b, b.getBond(1)).length);

        // removing hydrogens from two neighbours raises their bond; the H counts follow
        Molecule e = chain(false, 1);
        // Both atoms of ethane go in the list, so the bond goes from 1 to 2 and each CH3 becomes
        // CH2.
        Hydrogenizator.remHydrogens(new ArrayList<MolAtom>(Arrays.asList(e.getAtomArray())));
        assertEquals(2, e.getBond(0).getType());
        assertEquals(2, e.getAtom(0).getImplicitHcount());
    }

    @Test
    void transformLocationAndCenter() {
        Molecule m = chain(false, 1);
        // Atoms at (0, 0) and (2, 0).
        m.getAtom(1).setLocation(new DPoint3(2, 0, 0));
        m.getAtom(0).setLocation(new DPoint3(0, 0, 0));
        CTransform3D rot = new CTransform3D();
        rot.setRotation(0, 0, 1, Math.PI / 2);
        CTransform3D t = new CTransform3D();
        t.setTranslation(1, 0, 0);
        // t becomes translation times rotation, so the rotation applies first: (2, 0) turns to (0,
        // 2) and shifts to (1, 2), (0, 0) goes to (1, 0), and the centre is (1, 1).
        t.mul(rot);
        m.transform(t);
        assertEquals(1, m.getAtom(1).getLocation().x, 1e-9);
        assertEquals(2, m.getAtom(1).getLocation().y, 1e-9);
        assertEquals(new DPoint3(1, 1, 0).distance(m.calcCenter()), 0, 1e-9);

        // moveTo shifts every atom by the offset from (1, 0) to (5, 5), taking atom 0 from x = 1
        // to x = 5.
        m.setLocation(new DPoint3(1, 0, 0));
        m.moveTo(new DPoint3(5, 5, 0));
        assertEquals(new DPoint3(5, 5, 0), m.getLocation());
        assertEquals(5, m.getAtom(0).getLocation().x, 1e-9);
        // Rotation and translation keep orientation, so the 2D determinant is positive, cos² +
        // sin² = 1 here.
        assertTrue(t.determinant2D() > 0);

        // A point at the rotation centre stays fixed under the rotation.
        rot.setRotationCenter(new DPoint3(5, 5, 0));
        DPoint3 p = new DPoint3(5, 5, 0);
        rot.transform(p);
        assertEquals(new DPoint3(5, 5, 0).distance(p), 0, 1e-9);
    }

    @Test
    void periodicSystem() {
        // The table covers elements 1 to 109, and an unknown symbol gives 0.
        assertEquals(109, PeriodicSystem.getElementCount());
        assertEquals("Mt", PeriodicSystem.getSymbol(109));
        assertEquals("Meitnerium", PeriodicSystem.getName(109));
        assertEquals(109, PeriodicSystem.findAtomicNumber("Mt"));
        assertEquals(0, MolAtom.numOf("Xx"));
        // Each entry is {atomic number, row, column}; lanthanides and actinides such as 57, 71, 89
        // and 103 are placed in column 3.
        int[][] rowCol = {{1, 1, 1}, {2, 1, 18}, {11, 3, 1}, {17, 3, 17}, {26, 4, 8},
            {57, 6, 3}, {71, 6, 3}, {72, 6, 4}, {86, 6, 18}, {89, 7, 3}, {103, 7, 3}, {109, 7, 9}};
        for (int[] e : rowCol) {
            assertEquals(e[1], PeriodicSystem.getRow(e[0]), "row of " + e[0]);
            assertEquals(e[2], PeriodicSystem.getColumn(e[0]), "column of " + e[0]);
        }
        // Fluorine's electronegativity is given as the integer 39.
        assertEquals(39, MolAtom.electronegOf(9));
        assertArrayEquals(new int[] {-1, 1, 3, 5, 7}, PeriodicSystem.getOxidationStates(17));
        // Iron has 2 oxidation states, and the one at index 1 is +3.
        assertEquals(2, MolAtom.numoxstatesOf(26));
        assertEquals(3, MolAtom.oxstateOf(26, 1));
        assertEquals(238.03, PeriodicSystem.getMass(92), 1e-9);
        // A NOTLIST atom shows the symbol L, and a pseudo atom shows its alias.
        assertEquals("L", new MolAtom(MolAtom.NOTLIST).getSymbol());
        MolAtom pseudo = new MolAtom(MolAtom.PSEUDO);
        pseudo.setAliasstr("Ph");
        assertEquals("Ph", pseudo.getSymbol());
        assertNotNull(PeriodicSystem.getName(1));
    }
}
