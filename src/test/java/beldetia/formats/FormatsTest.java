/*
 * Exercises reading and writing of structure formats end to end: SD record splitting and seeking,
 * reaction round trips, extended SMILES labels, SMARTS queries, format detection from content and
 * gzip, failures on bad input, and 2D/3D cleaning. Most inputs are built from SMILES through
 * MolImporter and MolExporter, so the tests lean on the SMILES import path working. stream() wraps
 * text in a MolInputStream, and the format is detected from the content when the given format is
 * null.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatsTest {

    static MolInputStream stream(String text, String fmt) throws IOException {
        return new MolInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), fmt);
    }

    /**
     * Each argument is a SMILES followed by a name. The NAME property gets that name plus " name",
     * so the reader checks can test both the record title and a data field.
     */
    static String sdf(String... smiles) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter exp = new MolExporter(out, "sdf");
        for (String s : smiles) {
            Molecule m = MolImporter.importMol(s);
            m.setProperty("NAME", m.getName() + " name");
            exp.write(m);
        }
        exp.close();
        return out.toString("UTF-8");
    }

    @Test
    void sdfRecordsPositionsAndSeek() throws IOException {
        String text = sdf("CCO ethanol", "c1ccccc1 benzene", "CC(=O)O acid");
        assertEquals("sdf", stream(text, null).getFormat());

        // The format is null here too, so the importer has to detect SDF. The records are ethanol,
        // benzene and acetic acid, in that order.
        MolImporter imp = new MolImporter(new ByteArrayInputStream(text.getBytes()), null);
        Molecule m = imp.read();
        assertEquals("ethanol", m.getName());
        assertEquals("ethanol name", m.getProperty("NAME"));
        assertEquals("sdf", m.getInputFormat());
        assertEquals("benzene", imp.read().getName());
        // The acid record has four heavy atoms (C, C, O, O); implicit hydrogens are not counted.
        assertEquals(4, imp.read().getAtomCount());
        assertNull(imp.read());

        IntVector docs = new IntVector();
        // Six positions come back for three records: a start and an end per record, where one
        // record's end equals the next one's start. The positions are compared with String
        // indices, which holds because the SD text is plain ASCII, where bytes and chars coincide.
        LongVector pos = MolLoader.createImporter(stream(text, null), null, 0)
            .getRecordReader().detectRecordPositions(new LongVector(), docs);
        assertEquals(6, pos.size());
        assertEquals(0, pos.get(0));
        assertEquals(pos.get(1), pos.get(2));
        assertEquals(text.length(), pos.get(5));
        assertEquals(2, docs.get(2));
        // Positions 2 and 3 bound the second record: it begins with its name line and ends with
        // its $$$$ delimiter, newline included.
        assertTrue(text.substring((int) pos.get(2), (int) pos.get(3)).startsWith("benzene\n"));
        assertTrue(text.substring((int) pos.get(2), (int) pos.get(3)).endsWith("$$$$\n"));

        MRecordImporter second = MolLoader.createImporter(stream(text, "sdf"), null, 0);
        // Jumps to pos.get(4), the start of the third record, without reading the first two; the
        // next readDoc returns that record.
        second.getRecordReader().seek(pos.get(4), 2, 2);
        assertEquals("acid", ((Molecule) second.readDoc().getMainMoleculeGraph()).getName());
    }

    @Test
    void reactionsInRxnSmilesAndMrv() throws IOException {
        // Reaction SMILES reads reactants > agents > products, with the name after a space. [H+]
        // is the only agent.
        Molecule r = MolImporter.importMol("CC(=O)O.OCC>[H+]>CC(=O)OCC.O esterification");
        RxnMolecule rxn = RxnMolecule.getReaction(r);
        assertEquals(2, rxn.getComponentCount(RxnMolecule.REACTANTS));
        assertEquals(1, rxn.getComponentCount(RxnMolecule.AGENTS));
        assertEquals(2, rxn.getComponentCount(RxnMolecule.PRODUCTS));
        r.clean(2, null);
        // the arrow has a head and lies between the reactants and the products
        MRArrow arrow = (MRArrow) rxn.getItsArrow();
        assertTrue(arrow.getArrowWidth(MPolyline.HEAD) > 0);
        // Point 0 is the arrow's tail and point 1 its head. The second reactant must lie left of
        // the tail, and every atom of the first product right of the head.
        double tail = arrow.getPoint(0).getLocation().x;
        assertTrue(rxn.getComponent(RxnMolecule.REACTANTS, 1).calcCenter().x < tail);
        for (MolAtom a : rxn.getComponent(RxnMolecule.PRODUCTS, 0).getAtomArray()) {
            assertTrue(a.getLocation().x > arrow.getPoint(1).getLocation().x);
        }

        // written as one molfile, the reaction keeps its coordinates
        Molecule flat = MolImporter.importMol(r.toFormat("mol"));
        assertEquals(rxn.getComponent(RxnMolecule.PRODUCTS, 1).getAtom(0).getLocation().x,
            flat.getAtom(flat.getAtomCount() - 1).getLocation().x, 1e-3);

        // The original SMILES is the reference. Each format must report itself as the input format
        // and give the same SMILES back.
        String smiles = r.toFormat("smiles");
        for (String fmt : new String[] {"rxn", "mrv", "smiles"}) {
            Molecule back = MolImporter.importMol(r.toFormat(fmt));
            assertEquals(fmt, back.getInputFormat());
            assertEquals(smiles, back.toFormat("smiles"), fmt);
        }
        // A plain molecule cannot be written as an rxnfile, so export throws.
        assertThrows(IllegalArgumentException.class, () -> MolImporter.importMol("CCO").toFormat("rxn"));
    }

    @Test
    void reactionLayoutSurvivesReopening() throws IOException {
        // Acetic acid to methyl acetate is cleaned to 2D. Then the product is shifted 3 up and the
        // arrow tail is set to (4, 2), and both changes must survive saving.
        Molecule r = MolImporter.importMol("CC(=O)O>>CC(=O)OC");
        r.clean(2, null);
        RxnMolecule rxn = RxnMolecule.getReaction(r);
        CTransform3D t = new CTransform3D();
        t.setTranslation(0, 3, 0);
        rxn.getComponent(RxnMolecule.PRODUCTS, 0).transform(t);
        ((MRArrow) rxn.getItsArrow()).getPoint(0).setLocation(new DPoint3(4, 2, 0));
        // a cleaned reaction is 2D itself; a drawing beside it is kept by MRV
        assertEquals(2, r.getDim());
        r.getDocument().addObject(new MPolyline(new MPoint(new DPoint3(0, 5, 0)), new MPoint(new DPoint3(2, 5, 0))));
        for (String fmt : new String[] {"mrv", "rxn"}) {
            // opened as the sketcher opens a file: a reaction with coordinates is not cleaned again
            MDocument doc = new MolImporter(new ByteArrayInputStream(r.toFormat(fmt).getBytes()), null)
                .readDoc(null, new RgMolecule());
            // The checks read doc after setDocument, so they see what the sketcher shows.
            new SketchPanel(new UserSettings()).setDocument(doc);
            RxnMolecule back = RxnMolecule.getReaction((Molecule) doc.getMainMoleculeGraph());
            // The product keeps its +3 y shift in both formats, within 1e-3.
            assertEquals(rxn.getComponent(RxnMolecule.PRODUCTS, 0).getAtom(0).getLocation().y,
                back.getComponent(RxnMolecule.PRODUCTS, 0).getAtom(0).getLocation().y, 1e-3, fmt);
            // the MRV arrow is the saved one; an rxnfile holds none, so one is made
            MRArrow arrow = (MRArrow) back.getItsArrow();
            // Only MRV keeps the hand-set tail (4, 2); for rxn the equality must be false.
            assertEquals(fmt.equals("mrv"), new DPoint3(4, 2, 0).equals(arrow.getPoint(0).getLocation()), fmt);
            // The object count is 1 for MRV, the added line, and 0 for rxn, which drops it.
            assertEquals(fmt.equals("mrv") ? 1 : 0, doc.getObjectCount(), fmt);
        }
    }

    @Test
    void smilesLinesLabelsAndOptions() throws IOException {
        // Of the three lines, the empty middle one yields no record. Two reads return molecules
        // and the third returns null.
        MolImporter imp = new MolImporter(new ByteArrayInputStream("CCO\n\nC1CC1 cyclopropane\n".getBytes()), null);
        assertEquals(3, imp.read().getAtomCount());
        assertEquals("cyclopropane", imp.read().getName());
        assertNull(imp.read());

        // extended SMILES labels become aliases; labelled real atoms keep their element
        Molecule m = MolImporter.importMol("NC* |$1;;R1$|");
        assertEquals("cxsmiles", stream("NC* |$1;;R1$|", null).getFormat());
        assertEquals(7, m.getAtom(0).getAtno());
        assertEquals("1", m.getAtom(0).getAliasstr());
        assertEquals(MolAtom.PSEUDO, m.getAtom(2).getAtno());
        assertEquals("R1", m.getAtom(2).getAliasstr());
        // cxsmiles writes the label block back unchanged, while plain smiles drops it.
        assertEquals("NC* |$1;;R1$|", m.toFormat("cxsmiles"));
        assertEquals("NC*", m.toFormat("smiles"));

        Molecule h = new Molecule();
        MolImportModule mim = MFileFormat.CXSMILES.createImportModule();
        // The CXSMILES module is fed a stream declared as smiles. [H]OC([H])([H])C keeps its
        // explicit hydrogens as atoms: H, O, C, H, H, C makes 6.
        mim.initMolImport(stream("[H]OC([H])([H])C", "smiles"));
        mim.readMol(h);
        assertEquals(6, h.getAtomCount());
        assertEquals("CCO", h.exportToFormat("cxsmiles:u-eH"));
        // Kekulé input written with the a option comes out aromatic.
        assertEquals("c1ccccc1", MolImporter.importMol("C1=CC=CC=C1").toFormat("smiles:a"));
        // Returns the text and the format name. An unlabelled molecule gets plain smiles, and a
        // labelled one (m above) gets cxsmiles.
        assertArrayEquals(new String[] {"C[C@H](N)C(=O)O", "smiles"},
            MFileFormatUtil.convertToSmilingFormat(MolImporter.importMol("C[C@H](N)C(=O)O")));
        assertEquals("cxsmiles", MFileFormatUtil.convertToSmilingFormat(m)[1]);
        assertThrows(MolExportException.class, () -> h.exportToFormat("mol:u"));
    }

    @Test
    void smartsQueryAsThePeriodicTableReadsIt() throws IOException {
        Molecule q = new Molecule();
        MolImportModule mim = MFileFormat.SMARTS.createImportModule();
        // Atom 0 is [#6;R], atom 1 a plain C, atom 2 its O and atom 3 [N,O]. Bond 1 is the C=O.
        mim.initMolImport(stream("[#6;R]C(=O)[N,O]", "smarts"));
        mim.readMol(q);
        assertEquals(6, q.getAtom(0).getAtno());
        // The ';' conjunction is dropped in the stored and written query string.
        assertEquals("[#6R]", q.getAtom(0).getQuerystr());
        // a query atom has the hydrogens its query says, none from the valence
        assertEquals(0, q.getAtom(0).getImplicitHcount());
        // A plain aliphatic C becomes an ordinary atom with no query string.
        assertNull(q.getAtom(1).getQuerystr());
        // The list [N,O] names no single element, so the atom reads as ANY.
        assertEquals(MolAtom.ANY, q.getAtom(3).getAtno());
        assertEquals(MolBond.DOUBLE, q.getBond(1).getType());
        // Written back, the single bonds become explicit '-'.
        assertEquals("[#6R]-C(=O)-[N,O]", q.toFormat("smarts"));
        // An unclosed branch is a format error.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("C(", "smarts"));
    }

    @Test
    void contentDetectionAndGzip() throws IOException {
        String mol = MolImporter.importMol("CCN").toFormat("mol");
        // Each text is detected alone: a molfile, an rxnfile, an XML header with cml, a SMILES
        // line, and a plain word taken as a name.
        assertEquals("mol", stream(mol, null).getFormat());
        assertEquals("rxn", stream(MolImporter.importMol("C>>CC").toFormat("rxn"), null).getFormat());
        assertEquals("mrv", stream("<?xml version=\"1.0\"?>\n<cml><MDocument/></cml>", null).getFormat());
        assertEquals("smiles", stream("c1ccccc1Cl", null).getFormat());
        assertEquals("name", stream("ethanol\n", null).getFormat());
        // Two HETATM records in fixed columns put ethanol's C and O 1.4 apart on x. PDB
        // coordinates are 3D, hence dimension 3.
        String pdb = "HETATM    1  C1  EOH     1       0.000   0.000   0.000  1.00  0.00           C\n"
            + "HETATM    2  O1  EOH     1       1.400   0.000   0.000  1.00  0.00           O\nEND\n";
        assertEquals("pdb", stream(pdb, null).getFormat());
        Molecule p = MolImporter.importMol(pdb);
        assertEquals(2, p.getAtomCount());
        assertEquals(3, p.getDim());

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing the gzip stream in the try writes its trailer before gz is read.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(sdf("CCO x", "CCCO y").getBytes());
        }
        // The importer gets the compressed bytes with no format given and still reads both records
        // by name.
        MolImporter imp = new MolImporter(new ByteArrayInputStream(gz.toByteArray()), null);
        assertEquals("x", imp.read().getName());
        assertEquals("y", imp.read().getName());
    }

    @Test
    void unknownFormatsAndBrokenInput(@TempDir Path dir) throws IOException {
        // Each case must end in MolFormatException: an unknown format name, binary bytes, an
        // unclosed ring and branch, a short molfile, a dangling bond and empty input.
        assertThrows(MolFormatException.class, () -> stream("CCO", "foo"));
        assertThrows(MolFormatException.class, () -> stream("\0\1binary", null));
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("C1CC(", "smiles"));
        // The counts line declares 3 atoms and 2 bonds, but only one atom line follows.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("x\n  CDK\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\nM  END\n"));
        // The bond refers to a1 and a2, which no atom array defines.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("<cml><MDocument><MChemicalStruct>"
            + "<molecule><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray></molecule></MChemicalStruct></MDocument></cml>"));
        assertThrows(MolFormatException.class, () -> MolImporter.importMol(""));
        // text that holds no structure is taken for a name, which the unlicensed import refuses
        Path text = Files.writeString(dir.resolve("garbage.mol"), "this is not a molecule {{{\n");
        // The file is opened by its path, and the failure still surfaces as MolFormatException.
        assertThrows(MolFormatException.class, () -> new MolImporter(text.toString()).read());
        // An unknown export format is an IllegalArgumentException, unlike the import side.
        assertThrows(IllegalArgumentException.class, () -> new Molecule().toFormat("foo"));
    }

    @Test
    void formatLookUpAndSplitting() {
        // .sma maps to smarts, while .smi gets null from this method.
        assertEquals("smarts", MFileFormatUtil.getUnguessableFormat("q.sma"));
        assertNull(MFileFormatUtil.getUnguessableFormat("q.smi"));
        // The split is at the first colon, so "x.csv:smiles:u" gives the file name and then the
        // format with its options.
        assertArrayEquals(new String[] {"x.csv", "smiles:u"}, MFileFormatUtil.splitFileAndOptions("x.csv:smiles:u"));
    }

    @Test
    void cleanGivesCoordinatesAndWedges() throws IOException {
        // Imported from SMILES, the molecule has no coordinates, so its dimension is 0.
        Molecule m = MolImporter.importMol("C[C@H](N)C(=O)O");
        assertEquals(0, m.getDim());
        m.clean(2, null);
        assertEquals(2, m.getDim());
        assertNotEquals(m.getAtom(0).getLocation(), m.getAtom(2).getLocation());
        // Counts bonds with an up or down wedge flag; the one stereocentre needs exactly one.
        int wedges = 0;
        for (MolBond b : m.getBondArray()) {
            wedges += (b.getFlags() & (MolBond.UP | MolBond.DOWN)) != 0 ? 1 : 0;
        }
        assertEquals(1, wedges);
        // Reading the molfile back gives the same chiral SMILES, so the written wedge and
        // coordinates carry the stereocentre.
        assertEquals("C[C@H](N)C(=O)O", MolImporter.importMol(m.toFormat("mol")).toFormat("smiles"));

        m.clean(3, null);
        assertEquals(3, m.getDim());
        // Sums |z| over all atoms; a total above 0.1 means the 3D clean left the plane.
        double z = 0;
        for (MolAtom a : m.getAtomArray()) {
            z += Math.abs(a.getLocation().z);
        }
        assertTrue(z > 0.1);

        // special atoms are built in 3D too, and stay what they are
        Molecule r = MolImporter.importMol("NCC* |$;;;R1$|");
        r.clean(3, null);
        // Atom 3 is the R1 pseudo atom. It must get a position of its own, apart from the carbon
        // it is bonded to.
        assertNotEquals(r.getAtom(2).getLocation(), r.getAtom(3).getLocation());
        assertEquals(MolAtom.PSEUDO, r.getAtom(3).getAtno());
    }
}
