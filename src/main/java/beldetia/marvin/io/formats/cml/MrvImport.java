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
 * Reads the Marvin documents (MRV) that {@link MrvExport} writes.
 */
public class MrvImport extends MolImportModule {
    private static final String[] RXN_LISTS = {"reactantList", "agentList", "productList"};
    private Map<String, MolAtom> atoms;

    protected Molecule read(String rec, Molecule mol) throws IOException {
        atoms = new HashMap<String, MolAtom>();
        try {
            Element doc = parse(rec);
            Element struct = first(doc, "MChemicalStruct");
            Element r = struct == null ? null : first(struct, "reaction");
            Molecule m = mol;
            if (r != null) {
                RxnMolecule rxn = new RxnMolecule();
                for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.PRODUCTS; ++type) {
                    Element list = first(r, RXN_LISTS[type]);
                    for (Element e : list == null ? new ArrayList<Element>() : children(list, "molecule")) {
                        rxn.addComponent(molecule(e, new Molecule()), type);
                    }
                }
                rxn.setReactionArrowType(Integer.parseInt(r.getAttribute("arrowType")));
                Element arrow = first(r, "MRArrow");
                if (arrow != null) {
                    rxn.setReactionArrow((MRArrow) object(arrow));
                }
                rxn.setDim(rxn.getGraphUnion().getDim());
                if (rxn.getDim() >= 2) {
                    rxn.getReactionArrow(true);
                }
                m = rxn;
            } else if (struct != null && first(struct, "molecule") != null) {
                molecule(first(struct, "molecule"), mol);
            }
            for (Element g : struct == null ? new ArrayList<Element>() : children(struct, "rgroup")) {
                for (Element e : children(g, "molecule")) {
                    if (mol instanceof RgMolecule) {
                        ((RgMolecule) mol).addRgroupMember(Integer.parseInt(g.getAttribute("id")),
                            molecule(e, new Molecule()));
                    }
                }
            }
            MDocument d = m.getDocument() != null ? m.getDocument() : new MDocument(m);
            for (Element e : children(doc, null)) {
                if (e != struct) {
                    d.addObject(object(e));
                }
            }
            m.setInputFormat("mrv");
            return m;
        } catch (RuntimeException e) {
            throw new MolFormatException("Broken MRV document: " + e, e);
        }
    }

    private Molecule molecule(Element m, Molecule mol) {
        mol.setName(m.getAttribute("title"));
        for (Element e : children(m, "property")) {
            mol.setProperty(e.getAttribute("name"), e.getAttribute("value"));
        }
        for (Element e : children(m, "atom")) {
            String el = e.getAttribute("elementType");
            MolAtom a = new MolAtom(Character.isDigit(el.charAt(0)) ? Integer.parseInt(el)
                : MolAtom.numOf(el));
            a.setLocation(point(e));
            a.setFlags(integer(e, "flags", 0));
            a.setAliasstr(string(e, "alias"));
            a.setAtomMap(integer(e, "map", 0));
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
            for (String q : e.hasAttribute("qprops") ? e.getAttribute("qprops").split(" ") : new String[0]) {
                a.setQProp(q.substring(0, q.indexOf('=')), Integer.parseInt(q.substring(q.indexOf('=') + 1)));
            }
            atoms.put(e.getAttribute("id"), a);
            mol.add(a);
        }
        for (Element e : children(m, "bond")) {
            MolAtom[] ends = atoms(e.getAttribute("atomRefs"));
            MolBond b = new MolBond(ends[0], ends[1], Integer.parseInt(e.getAttribute("flags")));
            if (e.hasAttribute("stereoRefs")) {
                MolAtom[] refs = atoms(e.getAttribute("stereoRefs"));
                b.setStereo2Flags(refs[0], refs[1], b.getFlags() & MolBond.STEREO2_MASK);
            }
            mol.add(b);
        }
        for (Element e : children(m, "sgroup")) {
            Sgroup s = e.getAttribute("type").equals("sru") ? new RepeatingUnitSgroup(mol) : new Sgroup(mol);
            for (MolAtom a : atoms(e.getAttribute("atomRefs"))) {
                s.add(a);
            }
            s.setSubscript(string(e, "subscript"));
            s.setExpanded(Boolean.parseBoolean(e.getAttribute("expanded")));
            mol.addSgroup(s);
        }
        mol.setDim(Integer.parseInt(m.getAttribute("dim")));
        mol.setInputFormat("mrv");
        return mol;
    }

    private MObject object(Element e) {
        String kind = e.getTagName();
        List<MPoint> pts = new ArrayList<MPoint>();
        for (Element p : children(e, "MPoint")) {
            pts.add(p.hasAttribute("atomRefs") ? new MAtomSetPoint(atoms(p.getAttribute("atomRefs")))
                    : new MPoint(point(p)));
        }
        MObject o;
        if (kind.equals("MRArrow")) {
            MRArrow a = new MRArrow();
            a.setType(Integer.parseInt(e.getAttribute("type")));
            String[] skip = e.getAttribute("skip").split(" ");
            a.setSkip(0, Double.parseDouble(skip[0]));
            a.setSkip(1, Double.parseDouble(skip[1]));
            a.setArcAngle(Double.parseDouble(e.getAttribute("arcAngle")));
            o = a;
        } else if (kind.equals("MBracket")) {
            MBracket b = new MBracket();
            b.setAttribute("type", e.getAttribute("type"));
            b.setAttribute("orientation", e.getAttribute("orientation"));
            o = b;
        } else if (kind.equals("MAssigner")) {
            MAssigner a = new MAssigner(pts.remove(0), pts.remove(0));
            a.setOrder(Integer.parseInt(e.getAttribute("order")));
            o = a;
        } else if (kind.equals("MRectangle")) {
            o = new MRectangle();
        } else if (kind.equals("MPolyline")) {
            o = new MPolyline();
        } else {
            o = e.hasAttribute("atomRefs") ? new MAtomSetPoint(atoms(e.getAttribute("atomRefs")))
                : new MPoint(point(e));
        }
        if (o instanceof MPolyline) {
            MPolyline p = (MPolyline) o;
            for (MPoint pt : pts) {
                p.addPoint(pt);
            }
            p.setThickness(Double.parseDouble(e.getAttribute("thickness")));
            for (int end = MPolyline.TAIL; end <= MPolyline.HEAD; ++end) {
                String[] a = e.getAttribute("arrow" + end).split(" ");
                p.setArrowFlags(end, Integer.parseInt(a[0]));
                p.setArrowWidth(end, Double.parseDouble(a[1]));
                p.setArrowLength(end, Double.parseDouble(a[2]));
            }
        }
        if (e.hasAttribute("color")) {
            o.setLineColor(Color.decode(e.getAttribute("color")));
        }
        return o;
    }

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
        int s = header.indexOf("<guiProperties"), e = header.indexOf("</guiProperties>");
        if (s < 0 || e < 0) {
            return null;
        }
        MPropertyContainer p = new MPropertyContainer();
        for (Element pe : children(parse(header.substring(s, e + 16)), "property")) {
            p.setObject(pe.getAttribute("name"), pe.getAttribute("value"));
        }
        return p;
    }

    private static Element parse(String xml) throws MolFormatException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new MolFormatException(e);
        }
    }

    private static DPoint3 point(Element e) {
        return new DPoint3(dbl(e, "x"), dbl(e, "y"), dbl(e, "z"));
    }

    private static double dbl(Element e, String name) {
        return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : 0;
    }

    private static int integer(Element e, String name, int dflt) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : dflt;
    }

    private static String string(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Element first(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The child elements of the given name, or all with a null name. */
    private static List<Element> children(Element parent, String name) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                l.add((Element) n);
            }
        }
        return l;
    }
}
