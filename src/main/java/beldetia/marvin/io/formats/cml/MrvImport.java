/*
 * Rebuilds a molecule, reaction or R-group query, with its graphic objects, from one MDocument XML
 * record, and reads the guiProperties header separately. read parses the record and builds the
 * structure from MChemicalStruct through molecule. It then turns every other child of the record
 * into a graphic object through object. The atoms map, fresh for each record, links each atom id
 * to the atom created for it, so bonds, S-groups and atom-set points resolve only after the atoms
 * they name have been read. Missing attributes take the same defaults that MrvExport leaves out,
 * and any runtime failure while reading a record is reported as a MolFormatException.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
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
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads Marvin documents (MRV): the CML layout that {@link MrvExport} writes, with atoms as
 * atom elements or as the array attributes of their atomArray.
 */
public class MrvImport extends MolImportModule {
    /**
     * Indexed by the component type constant, REACTANTS through PRODUCTS, matching the list names
     * the export writes.
     */
    private static final String[] RXN_LISTS = {"reactantList", "agentList", "productList"};
    /**
     * Atom id to atom for the current record; a later atom with the same id replaces the earlier
     * entry.
     */
    private Map<String, MolAtom> atoms;

    protected Molecule read(String rec, Molecule mol) throws IOException {
        // A new map per record keeps ids from a previous record from resolving.
        atoms = new HashMap<String, MolAtom>();
        try {
            Element doc = parse(rec);
            Element struct = first(doc, "MChemicalStruct");
            Element r = struct == null ? null : first(struct, "reaction");
            Molecule m = mol;
            // With a reaction, the result is a new RxnMolecule and the passed molecule gets no
            // structure; otherwise the passed molecule itself receives the structure.
            if (r != null) {
                RxnMolecule rxn = new RxnMolecule();
                for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.PRODUCTS; ++type) {
                    // A missing list yields no children, so an absent list adds no components.
                    for (Element e : children(first(r, RXN_LISTS[type]), "molecule")) {
                        rxn.addComponent(molecule(e, new Molecule()), type);
                    }
                }
                rxn.setReactionArrowType(integer(r, "arrowType", 0));
                Element arrow = first(r, "arrow");
                if (arrow != null) {
                    rxn.setReactionArrow((MRArrow) object(arrow));
                }
                // The reaction's dimension is taken from the union of its components, each of
                // which molecule sets from its atom coordinates.
                rxn.setDim(rxn.getGraphUnion().getDim());
                if (rxn.getDim() >= 2) {
                    rxn.getReactionArrow(true);
                }
                m = rxn;
            } else if (struct != null && first(struct, "molecule") != null) {
                molecule(first(struct, "molecule"), mol);
            }
            // rgroup elements are skipped unless the passed molecule is an RgMolecule; their id
            // must parse as an integer.
            for (Element g : children(struct, "rgroup")) {
                for (Element e : children(g, "molecule")) {
                    if (mol instanceof RgMolecule) {
                        ((RgMolecule) mol).addRgroupMember(Integer.parseInt(g.getAttribute("id")),
                            molecule(e, new Molecule()));
                    }
                }
            }
            // Graphic objects go to the result's document, and a new one is created when the
            // result has none.
            MDocument d = m.getDocument() != null ? m.getDocument() : new MDocument(m);
            // Every child of the record except MChemicalStruct is read as a graphic object, after
            // the structure so that atom references resolve. The reaction arrow sits inside the
            // reaction element, so it is not read a second time here.
            for (Element e : children(doc, null)) {
                if (e != struct) {
                    d.addObject(object(e));
                }
            }
            m.setInputFormat("mrv");
            return m;
        } catch (RuntimeException e) {
            // Number format errors, unknown atom ids, a missing first character or too few
            // MAssigner points all surface as runtime exceptions and are reported as a broken
            // record.
            throw new MolFormatException("Broken MRV document: " + e, e);
        }
    }

    private Molecule molecule(Element m, Molecule mol) {
        mol.setName(m.getAttribute("title"));
        for (Element e : children(m, "property")) {
            mol.setProperty(e.getAttribute("name"), e.getAttribute("value"));
        }
        Element array = first(m, "atomArray");
        // An atomArray with an atomID attribute holds its atoms in array form, with one
        // space-separated token per atom in each attribute.
        String[] ids = array != null && array.hasAttribute("atomID") ? split(array, "atomID") : new String[0];
        for (int i = 0; i < ids.length; ++i) { // the array attributes as atom elements
            // The new atom elements are appended to the array, so the loop below reads them
            // together with any atom children already present.
            Element e = (Element) array.appendChild(array.getOwnerDocument().createElement("atom"));
            // Each array attribute's i-th token becomes an attribute of the new atom, with atomID
            // renamed to id. For example, atomID="a1 a2" elementType="C O" gives atom a1 of C and
            // atom a2 of O. Every array attribute needs at least as many tokens as atomID.
            for (int k = 0; k < array.getAttributes().getLength(); ++k) {
                String name = array.getAttributes().item(k).getNodeName();
                e.setAttribute(name.equals("atomID") ? "id" : name, split(array, name)[i]);
            }
        }
        int dim = 0;
        for (Element e : children(array, "atom")) {
            // A leading digit marks an atomic number written as a number; otherwise the text is
            // read as a symbol.
            String el = e.getAttribute("elementType");
            MolAtom a = new MolAtom(Character.isDigit(el.charAt(0)) ? Integer.parseInt(el)
                : MolAtom.numOf(el));
            // The molecule's dimension is the highest any atom has: 3 if x3 is present, 2 if only
            // x2 is, and 0 when no atom has coordinates.
            dim = Math.max(dim, e.hasAttribute("x3") ? 3 : e.hasAttribute("x2") ? 2 : 0);
            // Without x3, x2 and y2 are read and z stays 0 because no z2 is written; an atom
            // without coordinates gets 0, 0, 0.
            a.setLocation(point(e, e.hasAttribute("x3") ? "3" : "2"));
            // These defaults match what the export omits, including -1 for valence.
            a.setFlags(integer(e, "flags", 0));
            a.setCharge(integer(e, "formalCharge", 0));
            a.setAliasstr(string(e, "alias"));
            a.setAtomMap(integer(e, "mrvMap", 0));
            a.setValenceProp(integer(e, "valence", -1));
            a.setRgroup(integer(e, "rgroup", 0));
            a.setQueryAromaticity(integer(e, "queryAromaticity", 0));
            a.setQuerystr(string(e, "query"));
            a.setExtraLabel(string(e, "label"));
            a.setAttach(integer(e, "attach", 0));
            if (e.hasAttribute("list")) {
                String[] l = e.getAttribute("list").split(" ");
                int[] list = new int[l.length];
                for (int i = 0; i < l.length; ++i) {
                    list[i] = Integer.parseInt(l[i]);
                }
                a.setList(list);
            }
            // qprops pairs such as H=1 rb=2 are split at spaces and then at the equals sign.
            for (String q : e.hasAttribute("qprops") ? e.getAttribute("qprops").split(" ") : new String[0]) {
                a.setQProp(q.substring(0, q.indexOf('=')), Integer.parseInt(q.substring(q.indexOf('=') + 1)));
            }
            atoms.put(e.getAttribute("id"), a);
            mol.add(a);
        }
        for (Element e : children(first(m, "bondArray"), "bond")) {
            MolAtom[] ends = atoms(e.getAttribute("atomRefs2"));
            String order = e.getAttribute("order");
            // A is the aromatic order; anything else must parse as an integer bond type.
            MolBond b = new MolBond(ends[0], ends[1], order.equals("A") ? MolBond.AROMATIC : Integer.parseInt(order));
            for (Element st : children(e, "bondStereo")) {
                String t = st.getTextContent().trim();
                // A bondStereo with atomRefs4 carries cis/trans, taking the first and last
                // references; one without atomRefs4 carries the wedge.
                if (st.hasAttribute("atomRefs4")) {
                    MolAtom[] refs = atoms(st.getAttribute("atomRefs4"));
                    b.setStereo2Flags(refs[0], refs[3], t.equals("T") ? MolBond.TRANS : MolBond.CIS);
                } else {
                    // W maps to UP and H to DOWN, and MDL convention value 4 sets all STEREO1_MASK
                    // bits. Anything else clears the wedge, and only bits inside that mask are
                    // changed.
                    b.setFlags(t.equals("W") ? MolBond.UP : t.equals("H") ? MolBond.DOWN
                        : st.getAttribute("conventionValue").equals("4") ? MolBond.STEREO1_MASK : 0,
                        MolBond.STEREO1_MASK);
                }
            }
            mol.add(b);
        }
        for (Element e : children(m, "sgroup")) {
            String type = e.getAttribute("type").toUpperCase();
            // SUP becomes a plain Sgroup; every other type is read as a repeating unit.
            Sgroup s = type.equals("SUP") ? new Sgroup(mol) : new RepeatingUnitSgroup(mol);
            s.setType(type);
            if (s instanceof RepeatingUnitSgroup) {
                ((RepeatingUnitSgroup) s).setConnectivity(string(e, "connectivity"));
            }
            for (MolAtom a : atoms(e.getAttribute("atomRefs"))) {
                s.add(a);
            }
            s.setSubscript(string(e, "subscript"));
            // A missing expanded attribute reads as the empty string and therefore as false.
            s.setExpanded(Boolean.parseBoolean(e.getAttribute("expanded")));
            mol.addSgroup(s);
        }
        // Set once all atoms are read, to the highest dimension found.
        mol.setDim(dim);
        mol.setInputFormat("mrv");
        return mol;
    }

    private MObject object(Element e) {
        String kind = e.getTagName();
        List<MPoint> pts = new ArrayList<MPoint>();
        // MPoint children are collected first: an MAssigner takes the first two, and a polyline
        // takes whatever remains.
        for (Element p : children(e, "MPoint")) {
            pts.add(p.hasAttribute("atomRefs") ? new MAtomSetPoint(atoms(p.getAttribute("atomRefs")))
                    : new MPoint(point(p, "")));
        }
        MObject o;
        if (kind.equals("arrow")) { // CML: from x1 y1 to x2 y2
            // The arrow's ends come from x1 y1 and x2 y2 on the element itself; z1 and z2 are
            // normally absent and read as 0.
            MRArrow a = new MRArrow(new MPoint(point(e, "1")), new MPoint(point(e, "2")));
            a.setType(integer(e, "arrowType", 0));
            // A missing skip means no skip at either end.
            String[] skip = (e.hasAttribute("skip") ? e.getAttribute("skip") : "0 0").split(" ");
            a.setSkip(0, Double.parseDouble(skip[0]));
            a.setSkip(1, Double.parseDouble(skip[1]));
            a.setArcAngle(dbl(e, "arcAngle"));
            o = a;
        } else if (kind.equals("MBracket")) {
            MBracket b = new MBracket();
            b.setAttribute("type", e.getAttribute("type"));
            b.setAttribute("orientation", e.getAttribute("orientation"));
            o = b;
        } else if (kind.equals("MAssigner")) {
            // Needs at least two MPoint children; with fewer, remove throws and the record is
            // reported as broken.
            MAssigner a = new MAssigner(pts.remove(0), pts.remove(0));
            a.setOrder(Integer.parseInt(e.getAttribute("order")));
            o = a;
        } else if (kind.equals("MRectangle")) {
            o = new MRectangle();
        } else if (kind.equals("MPolyline")) {
            o = new MPolyline();
        } else {
            // Any other tag is read as a standalone point from the element's own attributes, the
            // form the export writes for such points.
            o = e.hasAttribute("atomRefs") ? new MAtomSetPoint(atoms(e.getAttribute("atomRefs")))
                : new MPoint(point(e, ""));
        }
        if (o instanceof MPolyline) {
            MPolyline p = (MPolyline) o;
            for (MPoint pt : pts) {
                p.addPoint(pt);
            }
            // A missing thickness keeps the new polyline's own value.
            p.setThickness(e.hasAttribute("thickness") ? dbl(e, "thickness") : p.getThickness());
            for (int end = MPolyline.TAIL; end <= MPolyline.HEAD; ++end) {
                // a CML arrow without them gets the head of a new reaction arrow
                String[] a = (e.hasAttribute("arrow" + end) ? e.getAttribute("arrow" + end)
                    : end == MPolyline.HEAD ? "0 0.3 0.5" : "0 0 0").split(" ");
                // Each end holds flags, width and length; a missing tail end reads as 0 0 0.
                p.setArrowFlags(end, Integer.parseInt(a[0]));
                p.setArrowWidth(end, Double.parseDouble(a[1]));
                p.setArrowLength(end, Double.parseDouble(a[2]));
            }
        }
        if (e.hasAttribute("color")) {
            // Color.decode reads the #rrggbb form the export writes, so #0000ff gives blue.
            o.setLineColor(Color.decode(e.getAttribute("color")));
        }
        return o;
    }

    /**
     * Resolves space-separated ids against this record's atoms; an unknown id, such as a7 in "a1
     * a7", throws, and read reports the record as broken.
     */
    private MolAtom[] atoms(String refs) {
        String[] r = refs.split(" ");
        MolAtom[] a = new MolAtom[r.length];
        for (int i = 0; i < r.length; ++i) {
            a[i] = atoms.get(r[i]);
            if (a[i] == null) {
                throw new IllegalArgumentException("No atom " + r[i]);
            }
        }
        return a;
    }

    /**
     * Reads the GUI settings from the header of an MRV file.
     * @return the settings, or null if there are none
     */
    public static MPropertyContainer readGlobalProperties(String header) throws MolFormatException {
        // Both tags must be present; otherwise the header holds no settings.
        int s = header.indexOf("<guiProperties"), e = header.indexOf("</guiProperties>");
        if (s < 0 || e < 0) {
            return null;
        }
        MPropertyContainer p = new MPropertyContainer();
        // The fragment runs from the start tag to the end of the closing tag, 16 being the length
        // of </guiProperties>, and is parsed on its own.
        for (Element pe : children(parse(header.substring(s, e + 16)), "property")) {
            // Values come back as strings, whatever type they had when written.
            p.setObject(pe.getAttribute("name"), pe.getAttribute("value"));
        }
        return p;
    }

    /**
     * Parses one XML string and returns its root element; any parser failure becomes a
     * MolFormatException.
     */
    private static Element parse(String xml) throws MolFormatException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new MolFormatException(e);
        }
    }

    /** The coordinates x, y and z, each name followed by the suffix (x2 y2, x3 y3 z3). */
    private static DPoint3 point(Element e, String suffix) {
        // A missing coordinate reads as 0.
        return new DPoint3(dbl(e, "x" + suffix), dbl(e, "y" + suffix), dbl(e, "z" + suffix));
    }

    /** The values of an array attribute, split on spaces. */
    private static String[] split(Element e, String name) {
        // Unlike atoms, which splits on single spaces, this trims first and splits on runs of
        // whitespace.
        return e.getAttribute(name).trim().split("\\s+");
    }

    private static double dbl(Element e, String name) {
        // A missing attribute reads as 0; a malformed number throws NumberFormatException.
        return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : 0;
    }

    private static int integer(Element e, String name, int dflt) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : dflt;
    }

    private static String string(Element e, String name) {
        // Null for a missing attribute, where DOM getAttribute alone would give the empty string.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Element first(Element parent, String name) {
        List<Element> l = children(parent, name);
        // Null when the parent is null or has no child of that name.
        return l.isEmpty() ? null : l.get(0);
    }

    /** The child elements of the given name, or all with a null name; none of a null parent. */
    private static List<Element> children(Element parent, String name) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                l.add((Element) n);
            }
        }
        return l;
    }
}
