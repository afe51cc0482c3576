package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents a combination of the same structure, connected by bond (or multiple bond).
 */
public class MultipliedSystem extends MultipliedSpiroSystem {
    /**
     * thmultiplicity of the strcutures
     */
    protected int multiplicity;

    /**
     * constructs a new object
     *
     * @param structure structure that we are multiplying
     * @param locants   locants: simple: multiplicity, complex:2x2
     */
    public MultipliedSystem(Structure structure, LocantList locants) {
        super(structure, locants);
        if (locants != null) {
            //simple: one locant per copy, complex: 2x2
            multiplicity = locants.getType() == LocantList.SIMPLE_LOCANTS ? locants.size() : locants.size() - 1;
        }
    }

    /**
     * constructor when multiplicity is given
     *
     * @param multiplicity the multiplicity
     * @param structure    structure that we are multiplying
     * @param locants      locants
     */
    public MultipliedSystem(int multiplicity, Structure structure, LocantList locants) {
        super(structure, locants);
        this.multiplicity = multiplicity;
    }

    public Structure cloneStructure() {
        Structure s = new MultipliedSystem(multiplicity, structure, locants);
        cloneProperties(s);
        return s;
    }

    /**
     * The copy count comes from multiplicity, not the locant type. With null locants the copies
     * are fused but not connected.
     */
    protected Molecule getMol() throws IOException, MolNameFormatException {
        Molecule m = new Molecule();
        Molecule baseMol = structure.getMolecule();
        moleculeList = new ArrayList();

        for (int i = 0; i < multiplicity; i++) {
            moleculeList.add(baseMol.cloneMolecule());
        }
        connectSuffixes();
        connectLigands();

        for (int i = 0; i < multiplicity; i++) {
            m.fuse((Molecule) moleculeList.get(i));
        }
        if (locants != null) {
            if (locants.getType() == LocantList.SIMPLE_LOCANTS) {
                connectWithSimpleLocant(m);
            } else if (locants.getType() == LocantList.COMPLEX_LOCANTS) {
                connectWithComplexLocant(m);
            } else {
                throw new MolNameFormatException("Invalid numbering: " + locants);
            }
        }
        return m;

    }

    /**
     * Bonds the two atoms instead of the spiro join used by the parent class. Empty radicals, or a
     * value not ending in "=" or "#", give a single bond.
     */
    protected void createConnection(Molecule m, MolAtom at, MolAtom at2) {
        int bondtype = 1;
        if (!(structure.radicals.isEmpty())) {
            //the bond type is given by the end of the first radical's value
            String prefixType = ((Suffix) structure.radicals.get(0)).getValue();
            if (prefixType.endsWith("=")) {
                bondtype = 2;
            } else if (prefixType.endsWith("#")) {
                bondtype = 3;
            }
        }
        Util.addBond(m, at, at2, bondtype);
    }

}
