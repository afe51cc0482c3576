/*
 * Checks that the mrv format writes and reads back a molecule, its drawing document and files of
 * several records without losing anything. drawn() builds one document that carries a charge,
 * alias, atom map, query property, atom list, wedge, double-bond stereo, two S-groups, a name, a
 * property with XML special characters, an arrow tied to an atom and a bracket. The round-trip
 * tests export, import and export again and expect the two texts to be equal, so any field the
 * reader drops shows up as a difference. Multi-record files are built with an export module and
 * read back through a record importer that can seek to a record's position.
 */
package beldetia.marvin.io.formats.cml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.LongVector;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MrvTest {

    /** A drawn document: ethyl amine with a charge, alias, map, wedge, S-groups, objects. */
    static Molecule drawn() {
        RgMolecule m = new RgMolecule();
        MolAtom[] a = new MolAtom[4];
        for (int i = 0; i < a.length; ++i) {
            // Atom 3 is nitrogen (atomic number 7) and the others are carbon; the charge and H
            // query set later go on that nitrogen.
            a[i] = new MolAtom(i == 3 ? 7 : 6);
            // x steps by 1.5 and y alternates between 0 and 0.8, so the atoms sit at (0,0),
            // (1.5,0.8), (3,0) and (4.5,0.8), a zigzag.
            a[i].setLocation(new DPoint3(1.5 * i, i % 2 * 0.8, 0));
            m.add(a[i]);
        }
        // Bond type 1 is combined with the UP flag, and the round trip checks it by masking
        // getFlags() with UP.
        m.add(new MolBond(a[0], a[1], 1 | MolBond.UP));
        m.add(new MolBond(a[1], a[2], 2));
        m.add(new MolBond(a[2], a[3], 1));
        m.setDim(2);
        a[3].setCharge(1);
        a[0].setAliasstr("Me");
        a[1].setAtomMap(3);
        a[3].setQProp("H", 2);
        a[2].setList(new int[] {6, 7});
        // Bond 1 is the double bond a1=a2; a0 and a3 are its outer neighbours. The test compares
        // the stereo read back with the original's, not with a constant.
        m.getBond(1).setStereo2Flags(a[0], a[3], MolBond.TRANS);
        Sgroup sup = new Sgroup(m);
        sup.add(a[2]);
        sup.add(a[3]);
        sup.setSubscript("NH3");
        sup.setExpanded(false);
        m.addSgroup(sup);
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m);
        sru.add(a[1]);
        sru.setSubscript("n");
        m.addSgroup(sru);
        m.setName("drawn");
        m.setProperty("comment", "a <b> & \"c\"");
        // The graphic objects go into this document, which holds m; after import the test reaches
        // them through getDocument().
        MDocument doc = new MDocument(m);
        // The arrow runs from a free point at (0,3) to a point bound to atom 3, and the test
        // expects its end to match that atom's location after import.
        MPolyline arrow = new MPolyline(new MPoint(new DPoint3(0, 3, 0)), new MAtomSetPoint(new MolAtom[] {a[3]}));
        arrow.setArrowFlags(MPolyline.HEAD, 2);
        arrow.setArrowLength(MPolyline.HEAD, 0.4);
        arrow.setLineColor(Color.RED);
        doc.addObject(arrow);
        MBracket br = new MBracket(new MPoint(new DPoint3(-1, -1, 0)), new MPoint(new DPoint3(2, 1, 0)));
        // After import the test expects a bracket with this attribute to report getType() 1.
        br.setAttribute("type", "square");
        doc.addObject(br);
        return m;
    }

    @Test
    void drawnDocumentRoundTrip() throws IOException {
        Molecule m = drawn();
        String mrv = m.toFormat("mrv");
        // The export starts with the XML declaration, the cml root and the MDocument element, each
        // on its own line.
        assertTrue(mrv.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n<MDocument>"));
        Molecule back = MolImporter.importMol(mrv);
        // Exporting the imported molecule must give the same text as the first export.
        assertEquals(mrv, back.toFormat("mrv"));

        assertEquals("mrv", back.getInputFormat());
        assertEquals("drawn", back.getName());
        // Angle brackets, ampersand and quotes in the property must be escaped on writing and
        // restored on reading.
        assertEquals("a <b> & \"c\"", back.getProperty("comment"));
        assertEquals(1, back.getAtom(3).getCharge());
        assertEquals("Me", back.getAtom(0).getAliasstr());
        assertEquals(MolBond.UP, back.getBond(0).getFlags() & MolBond.UP);
        assertEquals(m.getStereo2(m.getBond(1)), back.getStereo2(back.getBond(1)));
        assertEquals("NH3", back.getSgroup(0).getSubscript());
        assertTrue(back.getSgroup(1) instanceof RepeatingUnitSgroup);
        MDocument doc = back.getDocument();
        assertEquals(2, doc.getObjectCount());
        MPolyline arrow = (MPolyline) doc.getObject(0);
        assertEquals(Color.RED, arrow.getLineColor());
        assertEquals(back.getAtom(3).getLocation(), arrow.getPoint(1).getLocation());
        assertEquals(1, ((MBracket) doc.getObject(1)).getType());
    }

    @Test
    void cmlFileAndReactionRoundTrip() throws IOException {
        // Plain CML with a namespace: atomArray gives ids, elements and coordinates as
        // space-separated lists matched by position.
        Molecule m = MolImporter.importMol("<cml xmlns=\"http://www.xml-cml.org/schema\"><MDocument><MChemicalStruct>\n"
            + " <molecule molID=\"m1\">\n"
            + "  <atomArray atomID=\"a1 a2 a3\" elementType=\"C C O\" x2=\"0 1.54 2.31\" y2=\"0 0 1.33\"/>\n"
            + "  <bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/><bond atomRefs2=\"a2 a3\" order=\"1\"/></bondArray>\n"
            + " </molecule>\n</MChemicalStruct></MDocument></cml>\n");
        assertEquals("CCO", m.toFormat("smiles"));
        // The third atom's x2 and y2 become its location, with z 0.
        assertEquals(new DPoint3(2.31, 1.33, 0), m.getAtom(2).getLocation());

        Molecule r = MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OC/C=C/[C@H](N)F");
        // clean(2, null) gives the reaction 2D coordinates before it is written.
        r.clean(2, null);
        String mrv = r.toFormat("mrv");
        assertEquals(mrv, MolImporter.importMol(mrv).toFormat("mrv"));
    }

    @Test
    void groupKindsAndAtomListsInMrvAndMolfiles() throws IOException {
        Molecule m = MolImporter.importMol("CCCCO");
        m.clean(2, null);
        RepeatingUnitSgroup mul = new RepeatingUnitSgroup(m);
        // A RepeatingUnitSgroup is given the MUL type here, with 3 as its subscript.
        mul.setType("MUL");
        mul.setSubscript("3");
        mul.add(m.getAtom(0));
        m.addSgroup(mul);
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m);
        sru.setSubscript("n");
        sru.setConnectivity("hhn");
        sru.add(m.getAtom(1));
        sru.add(m.getAtom(2));
        m.addSgroup(sru);
        // Atom 3 takes a NOTLIST and atom 4 a LIST, each with its own elements, so both kinds of
        // atom list are checked.
        m.getAtom(3).setAtno(MolAtom.NOTLIST);
        m.getAtom(3).setList(new int[] {17, 35});
        m.getAtom(4).setAtno(MolAtom.LIST);
        m.getAtom(4).setList(new int[] {7, 8});
        for (String fmt : new String[] {"mrv", "mol"}) {
            // Both formats must keep the S-group kinds and atom lists; fmt names the one that
            // fails.
            assertEquals(kinds(m), kinds(MolImporter.importMol(m.toFormat(fmt))), fmt);
        }
    }

    /** The S-groups' kinds, labels, patterns and sizes, and the atom lists of atoms 3 and 4. */
    private static String kinds(Molecule m) {
        String k = "";
        for (int i = 0; i < m.getSgroupCount(); ++i) {
            // The cast holds because only repeating-unit S-groups are added in these tests; any
            // other kind would throw ClassCastException.
            RepeatingUnitSgroup s = (RepeatingUnitSgroup) m.getSgroup(i);
            k += s.getType() + " " + s.getSubscript() + " " + s.getConnectivity() + " " + s.getAtomArray().length + ", ";
        }
        return k + m.getAtom(3).getAtno() + Arrays.toString(m.getAtom(3).getList()) + m.getAtom(4).getAtno()
            + Arrays.toString(m.getAtom(4).getList());
    }

    @Test
    void recordsHeaderAndGuiSettings() throws Exception {
        MolExportModule exp = MFileFormatUtil.createExportModule("mrv");
        MPropertyContainer gui = new MPropertyContainer();
        gui.setObject("rendering", "wireframe");
        ((MrvExport) exp).setGlobalGUIProperties(gui);
        // open writes the header, each convert one record, close the tail.
        String file = exp.open("mrv") + (String) exp.convert(drawn())
            + exp.convert(MolImporter.importMol("CCO ethanol")) + exp.close();

        MRecordImporter imp = MolLoader.createImporter(stream(file), null, 0);
        assertEquals("wireframe", imp.getGlobalProperties().getString("rendering"));
        MHeaderReader reader = (MHeaderReader) imp.getRecordReader();
        // For the two records the reader finds four positions: pos[2] and pos[3] bound the second
        // record, whole from <MDocument> to </MDocument>.
        LongVector v = reader.detectRecordPositions(new LongVector(), null);
        assertEquals(4, v.size());
        long[] pos = {v.get(0), v.get(1), v.get(2), v.get(3)};
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", reader.getXmlDeclarationHeader());
        assertEquals("cml", reader.getRootElement());
        assertTrue(file.substring((int) pos[2], (int) pos[3]).startsWith("<MDocument>"));
        assertTrue(file.substring((int) pos[2], (int) pos[3]).endsWith("</MDocument>"));
        // The last record ends just before the closing "\n</cml>\n".
        assertEquals(file.length() - "\n</cml>\n".length(), pos[3]);

        MRecordImporter second = MolLoader.createImporter(stream(file), null, 0);
        // Seeking to pos[2] makes the next read return the second record, the molecule named
        // ethanol.
        second.getRecordReader().seek(pos[2], 1, 1);
        assertEquals("ethanol", ((Molecule) second.readDoc().getMainMoleculeGraph()).getName());
        // After the last record readDoc returns null.
        assertNull(second.readDoc());
        // A single molecule exported with toFormat carries no GUI properties, so the importer's
        // global properties are null.
        assertNull(MolLoader.createImporter(stream(drawn().toFormat("mrv")), null, 0).getGlobalProperties());
    }

    private static MolInputStream stream(String s) throws IOException {
        // Encodes the text as UTF-8, matching the encoding in the XML declaration.
        return new MolInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)), null);
    }
}
