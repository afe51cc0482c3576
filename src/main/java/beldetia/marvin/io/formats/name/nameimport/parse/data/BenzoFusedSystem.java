package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A benzene ring fused to a hetero ring of 5, 6 or 7 atoms ("1,3-benzodioxole",
 * "1,4-benzoxazine"). With k = ring size - 2, the hetero ring atoms are numbered 1 to k, then
 * come the fusion atom ka, the benzo atoms k+1 to k+4 and the fusion atom (k+4)a. The hetero atoms
 * take the locants in order; the hetero ring gets the most non-cumulative double bonds outside the
 * benzene ring.
 */
public class BenzoFusedSystem extends Structure {
    private int ringSize;
    private ArrayList chain;
    private LocantList locants;
    /** Element symbol of the hetero ring atoms 1 to k. */
    private String[] symbols;

    /**
     * @param ringSize 5, 6 or 7 (from the ending "ole", "ine", "epine")
     * @param chain    the HeteroAtoms, in the order of their locants
     * @param locants  the hetero atom locants
     */
    public BenzoFusedSystem(int ringSize, ArrayList chain, LocantList locants) {
        if (ringSize < 5 || chain.size() > locants.size()) {
            throw new MolNameFormatException("Name is not supported yet.");
        }
        this.ringSize = ringSize;
        this.chain = chain;
        this.locants = locants;
        symbols = new String[ringSize - 2];
        Arrays.fill(symbols, "C");
        for (int i = 0; i < chain.size(); i++) {
            int locant = locants.getLocant(i).getValue();
            if (locant < 1 || locant > symbols.length) {
                throw new MolNameFormatException("Invalid numbering.");
            }
            symbols[locant - 1] = ((HeteroAtom) chain.get(i)).getName();
        }
    }

    protected String printValue() {
        return '"' + locants.toString() + " benzo " + String.join("", symbols) + " " + ringSize + '"';
    }

    public boolean checkSyntax(ArrayList errors) {
        return true;
    }

    public Structure cloneStructure() {
        BenzoFusedSystem clone = new BenzoFusedSystem(ringSize, chain, locants);
        cloneProperties(clone);
        return clone;
    }

    protected Molecule getMol() throws IOException {
        Molecule mol = new Molecule();
        readMol(toSmiles(), mol);
        return mol;
    }

    /**
     * "1,3-benzodioxole" gives "O1COC2=CC=CC=C21 |$1;2;3;301;4;5;6;7;701$|".
     */
    protected String toSmiles() {
        int k = symbols.length;
        boolean[] db = HantzschWidmanSystem.doubleBonds(HantzschWidmanSystem.unsaturable(symbols, false, hydroList), false);
        StringBuffer smiles = HantzschWidmanSystem.ringAtoms(symbols, db).append("C2=CC=CC=C21");
        StringBuffer labels = new StringBuffer(" |$");
        for (int i = 1; i <= k; i++) {
            labels.append(i).append(';');
        }
        labels.append(k).append("01;");
        for (int i = k + 1; i <= k + 4; i++) {
            labels.append(i).append(';');
        }
        String result = smiles.append(labels).append(k + 4).append("01$|").toString();
        setAtomMap(result);
        return result;
    }

    protected Structure getStructure(int index) {
        return this;
    }
}
