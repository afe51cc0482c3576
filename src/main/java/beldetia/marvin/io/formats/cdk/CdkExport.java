/*
 * Turns molecules into text by converting them to CDK containers and passing these to CDK writers
 * or generators. open resets the SMILES settings before the base class parses the options, which
 * it does by calling parseOption for each option. convert then picks a path by format name: rxn
 * through the rxnfile writer, mol and sdf through the MDL writers after kekulization, smarts
 * through a query container, and every other name as SMILES, reactions included. container builds
 * each CDK container and copies atom aliases into an atom property that smiles later writes as
 * extended SMILES atom labels.
 */
package beldetia.marvin.io.formats.cdk;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.io.StringWriter;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Writes molfiles, SDfile records, rxnfiles, SMILES, extended SMILES and
 * SMARTS through the CDK. Options of the SMILES formats: <code>u</code>
 * unique (canonical) SMILES, <code>a</code> aromatic atoms in lower case,
 * <code>-eH</code> explicit hydrogen atoms left out (counted as implicit).
 * Extended SMILES writes atom aliases as atom labels ($...$).
 */
public class CdkExport extends MolExportModule {
    /**
     * Property key under which container stores each alias and from which smiles reads it back.
     */
    private static final String ALIAS = "alias";
    private int flavor;
    private boolean noExplicitH;

    /**
     * These are reset so that options from an earlier open do not carry over; this has to happen
     * before super.open, which calls parseOption.
     */
    public Object open(String fmt) throws MolExportException {
        flavor = SmiFlavor.Isomeric;
        noExplicitH = false;
        return super.open(fmt);
    }

    protected int parseOption(String opts, int pos) {
        // Only format names ending in "smiles" take options here; the others accept only the comma
        // separator from the base class, so any letter makes open throw.
        if (!format.endsWith("smiles")) {
            return super.parseOption(opts, pos);
        } else if (opts.startsWith("-eH", pos)) {
            noExplicitH = true;
            return pos + 3;
        } else if (opts.charAt(pos) == 'u' || opts.charAt(pos) == 'a') {
            flavor |= opts.charAt(pos) == 'u' ? SmiFlavor.Canonical : SmiFlavor.UseAromaticSymbols;
            return pos + 1;
        }
        return super.parseOption(opts, pos);
    }

    public Object convert(Molecule mol) throws MolExportException {
        // rxn decides the path below: rxn output requires it, mol and sdf write its union graph,
        // and the SMILES path writes a reaction SMILES.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        StringWriter sw = new StringWriter();
        try {
            if (format.equals("rxn")) {
                if (rxn == null) {
                    throw new MolExportException("Not a reaction");
                }
                MDLRXNWriter w = new MDLRXNWriter(sw);
                w.write(reaction(rxn, true));
                w.close();
            } else if (format.equals("mol") || format.equals("sdf")) {
                // A reaction written as a molfile or SDfile record becomes one container of all
                // its components, with the name and properties taken from mol.
                IAtomContainer ac = container(rxn != null ? rxn.getGraphUnion() : mol, mol, true);
                if (format.equals("mol")) {
                    MDLV2000Writer w = new MDLV2000Writer(sw);
                    // When no Kekulé structure exists, the writer is allowed to write aromatic
                    // bond types.
                    w.setWriteAromaticBondTypes(!kekulize(ac));
                    w.write(ac);
                    w.close();
                } else {
                    SDFWriter w = new SDFWriter(sw);
                    // The SDF path kekulizes as well, but writes the same way whether or not that
                    // works.
                    kekulize(ac);
                    w.write(ac);
                    w.close();
                }
            } else if (format.equals("smarts")) {
                // The query, SMILES and reaction SMILES paths return at once, each ending with a
                // newline so that records follow one another line by line.
                return Smarts.generate(query(container(mol, mol, false), mol)) + "\n";
            } else if (rxn != null) {
                return new SmilesGenerator(flavor).create(reaction(rxn, false)) + "\n";
            } else {
                return smiles(container(mol, mol, false)) + "\n";
            }
        } catch (CDKException | IOException e) {
            throw new MolExportException(e);
        }
        return sw.toString();
    }

    /** The CDK container of a graph, with the name and string properties of the molecule. */
    private IAtomContainer container(MoleculeGraph g, Molecule mol, boolean props) {
        // props selects the converter: toCDKCtab for the MDL writers, toCDK for SMILES and SMARTS.
        IAtomContainer ac = props ? CDKConverter.toCDKCtab(g) : CDKConverter.toCDK(g);
        // This relies on atom i of the graph being atom i of the container.
        for (int i = 0; i < g.getAtomCount(); ++i) {
            String alias = g.getAtom(i).getAliasstr();
            if (alias != null && alias.length() > 0) {
                ac.getAtom(i).setProperty(ALIAS, alias);
            }
        }
        ac.setTitle(mol.getName());
        // Only String values are copied, and only when props is set.
        for (String key : props ? mol.properties().getKeys() : new String[0]) {
            if (mol.properties().getObject(key) instanceof String) {
                ac.setProperty(key, mol.getProperty(key));
            }
        }
        if (noExplicitH) {
            // Runs after the aliases are set, so aliases on the atoms that remain stay on them.
            ac = AtomContainerManipulator.suppressHydrogens(ac);
        }
        return ac;
    }

    private IReaction reaction(RxnMolecule rxn, boolean props) {
        IReaction r = SilentChemObjectBuilder.getInstance().newReaction();
        // Walks the component type constants from REACTANTS to PRODUCTS; any type that is neither
        // reactants nor agents is added as products.
        for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.PRODUCTS; ++type) {
            for (int i = 0; i < rxn.getComponentCount(type); ++i) {
                Molecule m = rxn.getComponent(type, i);
                IAtomContainer ac = container(m, m, props);
                // Only rxnfile output kekulizes the components.
                if (props) {
                    kekulize(ac);
                }
                if (type == RxnMolecule.REACTANTS) {
                    r.addReactant(ac);
                } else if (type == RxnMolecule.AGENTS) {
                    r.addAgent(ac);
                } else {
                    r.addProduct(ac);
                }
            }
        }
        return r;
    }

    /**
     * Reports false instead of throwing when the CDK finds no Kekulé structure.
     */
    private static boolean kekulize(IAtomContainer ac) {
        try {
            Kekulization.kekulize(ac);
            return true;
        } catch (CDKException e) {
            return false;
        }
    }

    /** SMILES, with the aliases as atom labels in extended SMILES. */
    private String smiles(IAtomContainer ac) throws CDKException {
        boolean cx = format.equals("cxsmiles");
        // The generator fills order with the output position of each atom.
        int[] order = new int[ac.getAtomCount()];
        // Extended SMILES gets the CxSmiles flags without atom labels and values, since labels are
        // added below from the aliases.
        int f = cx ? flavor | (SmiFlavor.CxSmiles & ~SmiFlavor.CxAtomLabel & ~SmiFlavor.CxAtomValue)
            : flavor;
        if ((flavor & SmiFlavor.UseAromaticSymbols) != 0) {
            // With the 'a' option, Daylight aromaticity is perceived over all cycles, falling back
            // to rings of up to six atoms if listing all cycles fails.
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)))
                .apply(ac);
        } else if (!kekulize(ac)) {
            // Without a Kekulé form, aromatic symbols are turned on for this call only, since f
            // changes but flavor does not.
            f |= SmiFlavor.UseAromaticSymbols;
        }
        String s = new SmilesGenerator(f).create(ac, order);
        String[] labels = new String[order.length];
        boolean any = false;
        for (int i = 0; i < order.length; ++i) {
            IAtom a = ac.getAtom(i);
            String l = a.getProperty(ALIAS);
            // Puts each alias at its atom's output position: if atom 0 is written third (order[0]
            // = 2), its alias goes to labels[2]; unlabelled atoms get "".
            labels[order[i]] = l != null ? l : "";
            any |= l != null;
        }
        if (!cx || !any) {
            return s;
        }
        // Builds the label field, e.g. "$;R1$" for two atoms where only the second has an alias.
        String field = "$" + String.join(";", labels) + "$";
        int bar = s.indexOf(" |");
        // If the generator already wrote a " |...|" extension, the field goes right after " |",
        // followed by a comma: "CC |r|" becomes "CC |$;R1$,r|". Otherwise a new extension is
        // appended.
        return bar < 0 ? s + " |" + field + "|"
            : s.substring(0, bar + 2) + field + "," + s.substring(bar + 2);
    }

    /** A SMARTS query of the molecule; atoms with a query string keep it. */
    private static QueryAtomContainer query(IAtomContainer ac, Molecule mol) throws CDKException {
        // Atoms are matched by element and aromaticity, and bonds by order, with single bonds also
        // matching aromatic ones.
        QueryAtomContainer q = QueryAtomContainer.create(ac, Expr.Type.ALIPHATIC_ELEMENT,
            Expr.Type.AROMATIC_ELEMENT, Expr.Type.ALIPHATIC_ORDER, Expr.Type.SINGLE_OR_AROMATIC);
        // Atom i of the query is taken to be atom i of mol.
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            String qs = a.getQuerystr();
            // A non-zero charge is joined to the atom expression with AND.
            if (a.getCharge() != 0) {
                ((QueryAtom) q.getAtom(i)).getExpression()
                    .and(new Expr(Expr.Type.FORMAL_CHARGE, a.getCharge()));
            }
            if (qs != null && qs.length() > 0) {
                QueryAtomContainer one = new QueryAtomContainer(q.getBuilder());
                // Brackets are added when missing, so "C;R" is parsed as "[C;R]". Only the first
                // parsed atom's expression is used, and it replaces the whole expression, the
                // charge term included.
                if (!Smarts.parse(one, qs.startsWith("[") ? qs : "[" + qs + "]")) {
                    throw new CDKException("Invalid query " + qs);
                }
                ((QueryAtom) q.getAtom(i)).setExpression(((QueryAtom) one.getAtom(0)).getExpression());
            }
        }
        return q;
    }
}
