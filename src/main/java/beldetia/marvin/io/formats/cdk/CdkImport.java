/*
 * Fills a molecule from one record by choosing a CDK reader by format, then copying the CDK result
 * in with CDKConverter.fromCDK and fill. The rxn format and reaction SMILES return a new
 * RxnMolecule instead of the given molecule, which the base class's next then deals with. The
 * SMILES and SMARTS paths adjust atoms after conversion, addressing them from the molecule's
 * earlier atom count so they also work when it already holds atoms. CDK errors and
 * IllegalArgumentException both become MolFormatException.
 */
package beldetia.marvin.io.formats.cdk;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.CDKConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.IChemObjectReader.Mode;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.PDBReader;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

/**
 * Reads molfiles, SDfile records, rxnfiles, SMILES, extended SMILES, SMARTS
 * and PDB files through the CDK. Extended SMILES atom labels ($...$) become
 * atom aliases; an atom labelled "*" becomes a pseudo atom.
 */
public class CdkImport extends MolImportModule {
    /**
     * A single silent builder is shared by every read.
     */
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();
    /** The atom label field of an extended SMILES, with the comma that follows it. */
    private static final Pattern LABELS = Pattern.compile("(?<=[|,])\\$(?!_AV:)([^$]*)\\$,?");

    /**
     * m stays mol except for rxn and reaction SMILES, which return a new reaction.
     */
    protected Molecule read(String rec, Molecule mol) throws IOException {
        Molecule m = mol;
        try {
            if (format.equals("rxn")) {
                m = reaction(new MDLRXNV2000Reader(new StringReader(rec)).read(BUILDER.newReaction()));
            } else if (format.equals("mol") || format.equals("sdf")) {
                MDLV2000Reader r = new MDLV2000Reader(new StringReader(rec), Mode.STRICT);
                fill(r.read(BUILDER.newAtomContainer()), mol);
            } else if (format.equals("pdb")) {
                IChemFile f = new PDBReader(new StringReader(rec)).read(BUILDER.newInstance(IChemFile.class));
                for (IAtomContainer ac : ChemFileManipulator.getAllAtomContainers(f)) {
                    fill(ac, mol);
                }
            } else if (format.equals("smarts")) {
                smarts(rec, mol);
            } else {
                m = smiles(rec, mol);
            }
        } catch (CDKException | IllegalArgumentException e) {
            throw new MolFormatException(e);
        }
        // The input format is set on whichever molecule is returned.
        m.setInputFormat(format);
        return m;
    }

    /** Adds the container to the molecule, with its title as name and its properties. */
    private static void fill(IAtomContainer ac, Molecule mol) {
        CDKConverter.fromCDK(ac, mol);
        // Null values are skipped, the title becomes the name, keys starting with "cdk:" are
        // dropped, and every other value is stored as a string.
        for (Map.Entry<Object, Object> e : ac.getProperties().entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() == null) {
                continue;
            } else if (key.equals(CDKConstants.TITLE)) {
                mol.setName(e.getValue().toString());
            } else if (!key.startsWith("cdk:")) {
                mol.setProperty(key, e.getValue().toString());
            }
        }
    }

    private static RxnMolecule reaction(IReaction r) {
        RxnMolecule rxn = new RxnMolecule();
        add(rxn, r.getReactants(), RxnMolecule.REACTANTS);
        add(rxn, r.getAgents(), RxnMolecule.AGENTS);
        add(rxn, r.getProducts(), RxnMolecule.PRODUCTS);
        // The dimension is that of the union of all components; getReactionArrow(true) is called
        // only for 2D or 3D.
        rxn.setDim(rxn.getGraphUnion().getDim());
        if (rxn.getDim() >= 2) {
            rxn.getReactionArrow(true);
        }
        return rxn;
    }

    private static void add(RxnMolecule rxn, Iterable<IAtomContainer> acs, int type) {
        // Each container becomes a new component molecule, in container order.
        for (IAtomContainer ac : acs) {
            Molecule m = new Molecule();
            fill(ac, m);
            rxn.addComponent(m, type);
        }
    }

    /** Reads a (reaction) SMILES line, with optional extension and title. */
    private static Molecule smiles(String line, Molecule mol) throws CDKException {
        String[] labels = null;
        Matcher lm = LABELS.matcher(line);
        // LABELS finds the first "$...$" field right after a '|' or ',', skipping an atom value
        // field "$_AV:...$". For "C*C |$;R1;$| t" the labels are "", "R1" and "", since split with
        // -1 keeps the empty last entry.
        if (lm.find()) {
            labels = lm.group(1).split(";", -1);
            // Cuts the field and a comma after it, removes a comma left before the closing bar,
            // and drops an extension left empty: "C*C |$;R1;$| t" becomes "C*C || t", then "C*C
            // t".
            line = (line.substring(0, lm.start()) + line.substring(lm.end()))
                .replace(",|", "|").replaceFirst("\\s*\\|\\|", "");
        }
        SmilesParser p = new SmilesParser(BUILDER);
        // A '>' in the first whitespace-separated token marks a reaction SMILES.
        if (line.split("\\s", 2)[0].indexOf('>') >= 0) {
            return reaction(p.parseReactionSmiles(line));
        }
        // Labels are matched to the new atoms from this offset.
        int n0 = mol.getAtomCount();
        IAtomContainer ac;
        try {
            ac = p.parseSmiles(line);
        } catch (InvalidSmilesException e) {
            // An aromatic ring with no Kekule structure, such as n1cccc1 (a ring named before its
            // indicated hydrogen is added), keeps its aromatic bonds.
            p.kekulise(false);
            ac = p.parseSmiles(line);
        }
        fill(ac, mol);
        // Label i goes to atom n0 + i, stopping at whichever runs out first, the labels or the
        // atoms.
        for (int i = 0; labels != null && i < labels.length && n0 + i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(n0 + i);
            if (labels[i].length() > 0) {
                // An atom with atom number 0 or PSEUDO becomes a pseudo atom; other elements keep
                // their element and only get the alias.
                if (a.getAtno() == MolAtom.PSEUDO || a.getAtno() == 0) {
                    a.setAtno(MolAtom.PSEUDO);
                }
                a.setAliasstr(labels[i]);
            }
        }
        return mol;
    }

    /**
     * Reads a SMARTS query. Atoms that are more than an element keep their
     * SMARTS expression as query string.
     */
    private static void smarts(String text, Molecule mol) throws CDKException {
        QueryAtomContainer q = new QueryAtomContainer(BUILDER);
        // Only the first whitespace-separated token is parsed, so a title after it is ignored.
        if (!Smarts.parse(q, text.split("\\s", 2)[0])) {
            throw new CDKException("Invalid SMARTS: " + Smarts.getLastErrorMesg());
        }
        int n0 = mol.getAtomCount();
        CDKConverter.fromCDK(q, mol);
        for (int i = 0; i < q.getAtomCount(); ++i) {
            Expr e = ((QueryAtom) q.getAtom(i)).getExpression();
            MolAtom a = mol.getAtom(n0 + i);
            int z = element(e);
            // An atom requiring no element becomes an ANY atom.
            a.setAtno(z > 0 ? z : MolAtom.ANY);
            a.setAliasstr(null);
            // The query string is kept when no element is required or the expression is more than
            // an element: [C;R] is an AND with element 6 and keeps it, while [#6] does not.
            if (z <= 0 || (e.type() != Expr.Type.ELEMENT && e.type() != Expr.Type.ALIPHATIC_ELEMENT
                           && e.type() != Expr.Type.AROMATIC_ELEMENT)) {
                a.setQuerystr(Smarts.generateAtom(e));
            }
        }
        for (int i = 0; i < q.getBondCount(); ++i) {
            Expr e = ((QueryBond) q.getBond(i)).getExpression();
            if (e.type() == Expr.Type.ALIPHATIC_ORDER || e.type() == Expr.Type.ORDER) {
                // The query's bonds are the last ones of the molecule, so they are addressed from
                // the end; an order expression's value becomes the bond type.
                mol.getBond(mol.getBondCount() - q.getBondCount() + i).setType(e.value());
            } else if (e.type() == Expr.Type.IS_AROMATIC) {
                mol.getBond(mol.getBondCount() - q.getBondCount() + i).setType(MolBond.AROMATIC);
            }
        }
    }

    /** The element an atom expression requires, or 0. */
    private static int element(Expr e) {
        switch (e.type()) {
        case ELEMENT:
        case ALIPHATIC_ELEMENT:
        case AROMATIC_ELEMENT:
            return e.value();
        case AND:
            // Takes the larger side, so [C;H1] gives max(6, 0) = 6; an OR, like any other type,
            // gives 0.
            return Math.max(element(e.left()), element(e.right()));
        default:
            return 0;
        }
    }
}
