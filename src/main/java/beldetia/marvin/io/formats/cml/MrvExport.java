/*
 * Turns each molecule, reaction or R-group query into one MDocument XML record, and open and close
 * wrap a file's records in a cml root. convert builds a fresh DOM per record and writes the
 * structure under MChemicalStruct through molecule. It then appends the document's graphic objects
 * through object, and serialize turns the element into indented text without an XML declaration.
 * The dom and ids fields are shared by all helpers during one convert. Each atom written gets a
 * record-wide id, and later bonds, S-groups and graphic points refer to atoms by those ids, so the
 * structure must be written before the graphics. MrvImport reads this layout back, using the same
 * attribute names and defaults.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes Marvin documents (MRV): an XML file with a &lt;cml&gt; root holding
 * one &lt;MDocument&gt; per record. A document holds the structure (molecule,
 * reaction or R-group query) in CML (atomArray, bondArray, the reaction lists
 * and arrow), the S-groups, query atoms and properties in elements and
 * attributes of their own, and the graphic objects drawn with it.
 * {@link MrvImport} reads it back.
 */
public class MrvExport extends MolExportModule {
    /**
     * Query property keys in the order they are written to the qprops attribute; only keys with a
     * nonzero value appear.
     */
    static final String[] QPROPS = {"H", "X", "R", "r", "rb", "s", "h", "D", "u"};
    /**
     * Indexed directly by RxnMolecule's component type, from REACTANTS to PRODUCTS, so each entry
     * must sit at the index equal to its type's value.
     */
    private static final String[] RXN_LISTS = {"reactantList", "agentList", "productList"};

    /**
     * Set before open; a null or empty container writes no guiProperties header.
     */
    private MPropertyContainer guiProperties;
    /**
     * DOM that the helper methods create elements in; open and convert each replace it, so the
     * helpers only work after one of them has run.
     */
    private Document dom;
    /**
     * Maps each atom written in the current record to its id; replaced in each convert, so ids
     * restart at a1 in every record.
     */
    private Map<MolAtom, String> ids;

    /** GUI settings to store in the header of the file. */
    public void setGlobalGUIProperties(MPropertyContainer p) {
        guiProperties = p;
    }

    public Object open(String fmt) throws MolExportException {
        super.open(fmt);
        // The header is returned as text outside any record, so close must later supply the
        // matching end tag.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n");
        if (guiProperties != null && guiProperties.size() > 0) {
            dom = newDocument();
            Element e = dom.createElement("guiProperties");
            for (String key : guiProperties.getKeys()) {
                // Values are stored as their String.valueOf text, so readGlobalProperties gives
                // them back as strings.
                e.appendChild(property(key, String.valueOf(guiProperties.getObject(key))));
            }
            sb.append(serialize(e));
        }
        return sb.toString();
    }

    public Object close() {
        return "</cml>\n";
    }

    public Object convert(Molecule mol) throws MolExportException {
        // A new DOM and id map per record keep the elements and ids of one record out of the next.
        dom = newDocument();
        ids = new HashMap<MolAtom, String>();
        Element doc = dom.createElement("MDocument");
        Element struct = child(doc, "MChemicalStruct");
        // A non-null reaction view selects the reaction layout; otherwise the molecule is written
        // directly under MChemicalStruct.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            Element r = child(struct, "reaction");
            r.setAttribute("arrowType", String.valueOf(rxn.getReactionArrowType()));
            // One list element is written for each component type, even when that list is empty.
            for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.PRODUCTS; ++type) {
                Element list = child(r, RXN_LISTS[type]);
                for (int i = 0; i < rxn.getComponentCount(type); ++i) {
                    list.appendChild(molecule(rxn.getComponent(type, i)));
                }
            }
            // The reaction arrow goes inside the reaction element; the document loop below skips
            // it so it is not written twice.
            if (rxn.getItsArrow() != null) {
                r.appendChild(object(rxn.getItsArrow()));
            }
        } else {
            struct.appendChild(molecule(mol));
        }
        // R-group members are written after the root structure, so their atoms get higher ids: a
        // root of 5 atoms uses a1 to a5, and the first member starts at a6.
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            for (int i = 0; i < rg.getRgroupCount(); ++i) {
                Element e = child(struct, "rgroup");
                e.setAttribute("id", String.valueOf(rg.getRgroupId(i)));
                for (Molecule m : rg.getRgroupMembers(i)) {
                    e.appendChild(molecule(m));
                }
            }
        }
        // Graphic objects come last because object resolves atom-set points through ids, which is
        // complete only once every molecule of the record has been written.
        MDocument d = mol.getDocument();
        for (int i = 0; d != null && i < d.getObjectCount(); ++i) {
            if (rxn == null || d.getObject(i) != rxn.getItsArrow()) {
                doc.appendChild(object(d.getObject(i)));
            }
        }
        return serialize(doc);
    }

    private Element molecule(Molecule mol) {
        Element m = dom.createElement("molecule");
        m.setAttribute("title", mol.getName());
        // Only String-valued properties are written; property values of any other type do not
        // appear in the output.
        for (String key : mol.properties().getKeys()) {
            Object v = mol.properties().getObject(key);
            if (v instanceof String) {
                m.appendChild(property(key, (String) v));
            }
        }
        Element atoms = child(m, "atomArray");
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            // Ids count over the whole record, not per molecule: if an earlier component used a1
            // to a3, this molecule's first atom becomes a4.
            String id = "a" + (ids.size() + 1);
            ids.put(a, id);
            Element e = child(atoms, "atom");
            e.setAttribute("id", id);
            // Atomic numbers strictly between 0 and MolAtom.LIST are written as symbols; any other
            // value, such as 0, is written as its number, which the import recognizes by its
            // leading digit.
            e.setAttribute("elementType", a.getAtno() < MolAtom.LIST && a.getAtno() > 0
                ? a.getSymbol() : String.valueOf(a.getAtno()));
            if (mol.getDim() > 0) {
                // A 3D molecule writes x3, y3 and z3; a 1D or 2D molecule writes only x2 and y2;
                // dimension 0 writes no coordinates.
                point(e, a.getLocation(), mol.getDim() == 3 ? "3" : "2", mol.getDim());
            }
            // Each attribute is left out when it equals its default (0, or -1 for valence);
            // MrvImport applies the same defaults, so both sides must change together.
            attr(e, "formalCharge", a.getCharge(), 0);
            attr(e, "flags", a.getFlags() & MolAtom.CHIRALITY_MASK, 0);
            attr(e, "alias", a.getAliasstr());
            attr(e, "mrvMap", a.getAtomMap(), 0);
            attr(e, "valence", a.getValenceProp(), -1);
            attr(e, "rgroup", a.getRgroup(), 0);
            attr(e, "queryAromaticity", a.getQueryAromaticity(), 0);
            attr(e, "query", a.getQuerystr());
            attr(e, "label", a.getExtraLabel());
            attr(e, "attach", a.getAttach(), 0);
            // The atom list is written as space-separated atomic numbers, for example 7 8.
            if (a.getList() != null) {
                StringBuilder l = new StringBuilder();
                for (int z : a.getList()) {
                    l.append(l.length() > 0 ? " " : "").append(z);
                }
                e.setAttribute("list", l.toString());
            }
            // Nonzero query properties become space-separated key=value pairs, for example H=1
            // rb=2.
            StringBuilder q = new StringBuilder();
            for (String key : QPROPS) {
                if (a.getQProp(key) != 0) {
                    q.append(q.length() > 0 ? " " : "").append(key).append('=').append(a.getQProp(key));
                }
            }
            attr(e, "qprops", q.length() > 0 ? q.toString() : null);
        }
        Element bonds = child(m, "bondArray");
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            Element e = child(bonds, "bond");
            e.setAttribute("atomRefs2", refs(new MolAtom[] {b.getAtom1(), b.getAtom2()}));
            e.setAttribute("order", b.getType() == MolBond.AROMATIC ? "A" : String.valueOf(b.getType()));
            // Only the wedge bits are used here. If all of STEREO1_MASK is set, the bond is
            // written with MDL convention value 4; any other nonzero value is written as W for UP
            // and H otherwise.
            int w = b.getFlags() & MolBond.STEREO1_MASK;
            if (w == MolBond.STEREO1_MASK) {
                Element s = child(e, "bondStereo");
                s.setAttribute("convention", "MDL");
                s.setAttribute("conventionValue", "4");
            } else if (w != 0) {
                child(e, "bondStereo").setTextContent(w == MolBond.UP ? "W" : "H");
            }
            // Cis/trans is written only when both reference atoms exist, and atomRefs4 places them
            // around the bond's own two atoms. The import takes the first and last entries as the
            // references, so a bond can carry two bondStereo children.
            int c = b.getFlags() & MolBond.STEREO2_MASK;
            if (c != 0 && b.getStereo2Ref(1) != null && b.getStereo2Ref(2) != null) {
                Element s = child(e, "bondStereo");
                s.setAttribute("atomRefs4", refs(new MolAtom[] {b.getStereo2Ref(1), b.getAtom1(), b.getAtom2(),
                    b.getStereo2Ref(2)}));
                s.setTextContent(c == MolBond.TRANS ? "T" : "C");
            }
        }
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup s = mol.getSgroup(i);
            Element e = child(m, "sgroup");
            // Types are written in lower case; the import upper-cases them and treats every type
            // but SUP as a repeating unit.
            e.setAttribute("type", s.getType().toLowerCase());
            if (s instanceof RepeatingUnitSgroup) {
                attr(e, "connectivity", ((RepeatingUnitSgroup) s).getConnectivity());
            }
            attr(e, "subscript", s.getSubscript());
            e.setAttribute("expanded", String.valueOf(s.isExpanded()));
            e.setAttribute("atomRefs", refs(s.getAtomArray()));
        }
        return m;
    }

    private Element object(MObject o) {
        // These tag names are what MrvImport dispatches on: arrow for reaction arrows, and the
        // simple class name for everything else.
        Element e = dom.createElement(o instanceof MRArrow ? "arrow" : o.getClass().getSimpleName());
        if (o.getLineColor() != null) {
            // The alpha byte is masked off, so an opaque blue, 0xFF0000FF, becomes #0000ff.
            e.setAttribute("color", String.format("#%06x", o.getLineColor().getRGB() & 0xffffff));
        }
        if (o instanceof MPolyline) {
            MPolyline p = (MPolyline) o;
            e.setAttribute("thickness", String.valueOf(p.getThickness()));
            // One arrowN attribute per polyline end, named by the end constant's value and holding
            // the flags, width and length separated by spaces.
            for (int end = MPolyline.TAIL; end <= MPolyline.HEAD; ++end) {
                e.setAttribute("arrow" + end, p.getArrowFlags(end) + " " + p.getArrowWidth(end) + " "
                    + p.getArrowLength(end));
            }
        }
        if (o instanceof MRArrow) {
            MRArrow a = (MRArrow) o;
            e.setAttribute("arrowType", String.valueOf(a.getType()));
            // Both skip values are written as one space-separated pair.
            e.setAttribute("skip", a.getSkip(0) + " " + a.getSkip(1));
            e.setAttribute("arcAngle", String.valueOf(a.getArcAngle()));
        } else if (o instanceof MBracket) {
            e.setAttribute("type", String.valueOf(((MBracket) o).getType()));
            e.setAttribute("orientation", String.valueOf(((MBracket) o).getBracketOrientation()));
        } else if (o instanceof MAssigner) {
            e.setAttribute("order", String.valueOf(((MAssigner) o).getOrder()));
        }
        for (int i = 0; i < o.getPointCount(); ++i) {
            MPoint p = o.getPoint(i);
            // Reaction arrow points go on the element itself as x1 y1 and x2 y2, with no z.
            if (o instanceof MRArrow) {
                point(e, p.getLocation(), String.valueOf(i + 1), 2); // the CML arrow's x1 y1 x2 y2
                continue;
            }
            // A point that is the object itself, a standalone point, gets its attributes on the
            // element; all other points become MPoint children.
            Element pe = p == o ? e : child(e, "MPoint");
            // Atom references are used only when every atom of the set has an id in this record;
            // otherwise the point falls back to its x, y and z.
            if (p instanceof MAtomSetPoint
                && ids.keySet().containsAll(Arrays.asList(((MAtomSetPoint) p).getAtoms()))) {
                pe.setAttribute("atomRefs", refs(((MAtomSetPoint) p).getAtoms()));
            } else {
                point(pe, p.getLocation(), "", 3);
            }
        }
        return e;
    }

    /**
     * Looks up each atom's record-wide id and joins the ids with single spaces, so atoms must be
     * written before anything refers to them.
     */
    private String refs(MolAtom[] atoms) {
        StringBuilder sb = new StringBuilder();
        for (MolAtom a : atoms) {
            sb.append(sb.length() > 0 ? " " : "").append(ids.get(a));
        }
        return sb.toString();
    }

    /** Writes the coordinates as x, y and (in 3D) z, each name followed by the suffix. */
    private static void point(Element e, DPoint3 p, String suffix, int dim) {
        e.setAttribute("x" + suffix, String.valueOf(p.x));
        e.setAttribute("y" + suffix, String.valueOf(p.y));
        if (dim > 2) {
            e.setAttribute("z" + suffix, String.valueOf(p.z));
        }
    }

    /**
     * Writes the integer only when it differs from the default.
     */
    private static void attr(Element e, String name, int value, int dflt) {
        if (value != dflt) {
            e.setAttribute(name, String.valueOf(value));
        }
    }

    /**
     * A null string writes no attribute.
     */
    private static void attr(Element e, String name, String value) {
        if (value != null) {
            e.setAttribute(name, value);
        }
    }

    private Element property(String key, String value) {
        Element e = dom.createElement("property");
        e.setAttribute("name", key);
        e.setAttribute("value", value);
        return e;
    }

    private Element child(Element parent, String name) {
        Element e = dom.createElement(name);
        parent.appendChild(e);
        return e;
    }

    private static Document newDocument() {
        try {
            // Parser configuration failures are turned into an unchecked IllegalStateException.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String serialize(Element e) throws MolExportException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(e), new StreamResult(w));
            // Trimmed text plus one newline lets records follow each other between the open header
            // and the close tag.
            return w.toString().trim() + "\n";
        } catch (Exception ex) {
            // Transformer failures reach the caller as a MolExportException.
            throw new MolExportException(ex);
        }
    }
}
