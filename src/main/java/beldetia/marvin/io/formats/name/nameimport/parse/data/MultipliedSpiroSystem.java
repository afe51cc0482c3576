/*
 * Builds one molecule from several copies of a base structure. getMol clones the base molecule
 * into moleculeList and attaches suffixes and substituents to the copy chosen by each locant's
 * parent index. It then fuses the copies into a result and joins the atoms named by the locants
 * through createConnection, which makes spiro connections here and plain bonds in
 * MultipliedSystem. moleculeList is rebuilt on each getMol call, and the connect methods read it,
 * so they depend on getMol having filled it.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a systematic polycyclic spiro system Combined with another Structure.
 * Represetns Structures like deca[1,1';4,4';8,8';11,11'-tetraphenol
 */
public class MultipliedSpiroSystem extends Structure {
    /**
     * the structure which this system combinedwith
     */
    protected Structure structure;
    /**
     * numbering to set up connection on structure
     */
    protected LocantList locants;
    /**
     * list of mol for 'intermediates'
     */
    protected ArrayList moleculeList = new ArrayList();

    /**
     * the constructor needs the combined structure and numbering
     *
     * @param structure structure to combine with
     * @param locants   numbering (ComplexNumbering)
     */
    public MultipliedSpiroSystem(Structure structure, LocantList locants) {
        this.structure = structure;
        this.locants = locants;
    }

    /**
     * the constructor needs the combined structure and numbering given as a list
     *
     * @param structure the structre to combine with
     * @param plocants  list of complex locants
     */
    public MultipliedSpiroSystem(Structure structure, ArrayList plocants) {
        this.structure = structure;
        locants = new LocantList();
        // Each element is cast to ComplexLocant, so any other type throws ClassCastException.
        Iterator it = plocants.iterator();

        while (it.hasNext()) {
            locants.tryAddLocant((ComplexLocant) it.next());
        }
    }

    /**
     * return the structure
     *
     * @return the structure
     */
    public Structure getStructure() {
        return structure;
    }

    /**
     * returns the numbering
     *
     * @return the numbering
     */
    public LocantList locants() {
        return locants;
    }

    protected String printValue() {
        String l = locants == null ? "" : locants.toString();
        return l + "\t" + structure.printValue();
    }

    public boolean checkSyntax(ArrayList paths) {
        return true;
    }

    public Structure cloneStructure() {
        // The clone shares the same base structure and locant list objects.
        Structure s = new MultipliedSpiroSystem(structure, locants);
        cloneProperties(s);
        return s;
    }

    protected Molecule getMol() throws IOException, MolNameFormatException {
        Molecule m = new Molecule();
        Molecule baseMol = structure.getMolecule();
        moleculeList = new ArrayList();
        // Simple locants give one copy per locant; for example, three locants give three copies
        // joined to one anchor atom.
        if (locants.getType() == LocantList.SIMPLE_LOCANTS) {
            for (int i = 0; i < locants.size(); i++) {
                moleculeList.add(baseMol.cloneMolecule());

            }
            // Suffixes and substituents go onto the separate copies before fusing, because each is
            // placed by its locant's parent index into moleculeList.
            connectSuffixes();
            connectLigands();

            for (int i = 0; i < locants.size(); i++) {

                m.fuse((Molecule) moleculeList.get(i));
            }
            connectWithSimpleLocant(m);

        } else if (locants.getType() == LocantList.COMPLEX_LOCANTS) {
            // Complex locants give one copy for each parent index from 0 up to the value
            // RingUtil.getMaxParent returns; for example, 2 gives three copies.
            int maxparent = RingUtil.getMaxParent(locants);

            for (int i = 0; i < maxparent + 1; i++) {
                moleculeList.add(baseMol.cloneMolecule());

            }
            connectSuffixes();
            connectLigands();

            for (int i = 0; i < maxparent + 1; i++) {
                m.fuse((Molecule) moleculeList.get(i));
            }
            connectWithComplexLocant(m);
        } else {
            throw new MolNameFormatException("Invalid numbering: " + locants);
        }

        return m;

    }

    protected void connectWithComplexLocant(Molecule m) {
        for (int i = 0; i < locants.size(); i++) {
            SimpleLocant firstLoc = ((ComplexLocant) locants.getLocant(i)).getFirstLocant();
            SimpleLocant secondLoc = ((ComplexLocant) locants.getLocant(i)).getSecondLocant();
            // Each complex locant pairs two simple locants. Each one picks its copy by parent
            // index and its atom by the base structure's index for the locant value.
            MolAtom at1 = ((Molecule) moleculeList.get(firstLoc.getParent())).getAtom(structure.getAtomIndex(firstLoc.getValue()));
            MolAtom at2 = ((Molecule) moleculeList.get(secondLoc.getParent())).getAtom(
                    structure.getAtomIndex(secondLoc.getValue()));
            createConnection(m, at1, at2);
        }
    }

    protected void connectWithSimpleLocant(Molecule m) {

        SimpleLocant first = (SimpleLocant) locants.getLocant(0);
        // The first locant's atom is the anchor, and each later locant's atom is connected to it.
        MolAtom at = ((Molecule) moleculeList.get(first.getParent())).getAtom(structure.getAtomIndex(first.getValue()));
        for (int i = 1; i < locants.size(); i++) {
            SimpleLocant second = (SimpleLocant) locants.getLocant(i);
            MolAtom at2 = ((Molecule) moleculeList.get(second.getParent())).getAtom(structure.getAtomIndex(second.getValue()));
            createConnection(m, at, at2);
            // If the anchor is no longer in the result after a connection, the atom just connected
            // becomes the anchor. For example, with locants a, b and c, a joins b, and if a is
            // gone, b joins c.
            if (!m.contains(at)) {
                at = at2;
            }
        }
    }

    protected void createConnection(Molecule m, MolAtom at, MolAtom at2) {
        RingUtil.createSpiroConnection(m, at, at2);
    }

    protected String toSmiles() {
        try {
            // Any exception while building the molecule makes the SMILES null.
            return getMolecule().toFormat("smiles");
        } catch (Exception e) {
            return null;
        }
    }

    protected Structure getStructure(int index) {
        // Every index returns the base structure, so all copies use its numbering.
        return structure;
    }

    protected void connectSuffixes() throws IOException {

        for (int i = 0; i < suffixList.size(); i++) {

            Suffix p = (Suffix) suffixList.get(i);
            // A suffix with no locants gets them from calcLocants before placement.
            if (p.getLocant().size() <= 0) {
                calcLocants(p);

            }

            // One locant is read per unit of multiplicity. A simple locant places the suffix on
            // its copy with -1 as the second position, and a bond locant uses its first locant's
            // copy and passes the second locant's value. Other locant types are skipped, and a
            // failed addSuffix throws an Error.
            for (int m = 0; m < p.getMultiplicity(); m++) {
                Locant l = p.getLocant().getLocant(m);
                if (l instanceof SimpleLocant) {
                    if (!addSuffix((Molecule) moleculeList.get(((SimpleLocant) l).getParent()), p, (SimpleLocant) l, -1)) {
                        throw new Error("Invalid numbering. (" + l + ")");
                    }
                } else if (l instanceof BondNumber) {
                    SimpleLocant firstLocant = ((BondNumber) l).getFirstLocant();
                    SimpleLocant secondLocant = ((BondNumber) l).getSecondLocant();
                    if (!addSuffix((Molecule) moleculeList.get(firstLocant.getParent()), p, firstLocant, secondLocant.getValue())) {
                        throw new Error("Invalid numbering. (" + l + ")");
                    }
                }
            }
        }

    }

    protected void connectLigands() {

        for (int i = 0; i < substituentCount(); i++) {

            Structure s = (Structure) substituentList.get(i);
            // A substituent without a locant in the parent names no copy to go to, so the name is
            // refused rather than built without it.
            if (s.getLocantInParent() == null) {
                throw new MolNameFormatException("Invalid numbering.");
            }
            // Only the first locant of the substituent is used, and its parent index picks the
            // copy.
            SimpleLocant sl = (SimpleLocant) s.getLocantInParent().getLocant(0);
            Molecule parentMol = (Molecule) moleculeList.get(sl.getParent());
            if (s instanceof HeteroAtom) {
                Structure parentStruc = getStructure(sl.getParent());
                // A hetero atom is handed to addHeteroAtom at the parent atom's index instead of
                // being fused and bonded.
                addHeteroAtom(new ArrayList(), parentMol, parentStruc.getAtomIndex(sl.getValue()),
                        (HeteroAtom) s);
                continue;
            }

            // The substituent joins through its atom for locant 1, read before its molecule is
            // fused into the copy, by a single bond to the parent atom for the locant value.
            int subStartIndex = s.getAtomIndex(1);

            parentMol.fuse(s.getMolecule());
            int parentAtomIndex = getStructure(sl.getParent()).getAtomIndex(sl.getValue());
            Util.addBond(parentMol, s.getMolecule().getAtom(subStartIndex), parentMol.getAtom(parentAtomIndex), 1);
        }

    }

    protected Molecule getMolecule(int index) {
        // Indices past the end of the list return null; negative indices reach ArrayList.get and
        // throw.
        if (index >= moleculeList.size()) {
            return null;
        }
        return (Molecule) moleculeList.get(index);
    }

    protected MolAtom getAtom2(Locant l, int position, Molecule m) {
        // A position above -1 picks that locant's atom; otherwise the locant after l is used, so l
        // 3 with position -1 gives the atom for locant 4. A failed lookup returns null.
        int index = position > -1 ? structure.getAtomIndex(position) : structure.getAtomIndex(l.getValue() + 1);
        try {
            return m.getAtom(index);
        } catch (Exception e) {
            return null;

        }

    }
}
