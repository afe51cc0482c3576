package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A monocyclic ring of carbons with alternating double bonds, "[n]annulene". An odd ring keeps one
 * saturated carbon, at the last locant.
 */
public class Annulene extends Structure {
    private int ringSize;

    public Annulene(int ringSize) {
        this.ringSize = ringSize;
    }

    protected String printValue() {
        return "[" + ringSize + "]annulene";
    }

    public boolean checkSyntax(ArrayList errors) {
        return true;
    }

    public Structure cloneStructure() {
        Annulene clone = new Annulene(ringSize);
        cloneProperties(clone);
        return clone;
    }

    protected Molecule getMol() throws IOException {
        Molecule mol = new Molecule();
        readMol(toSmiles(), mol);
        return mol;
    }

    /**
     * Atoms in locant order; atom i+1 is double bonded to atom i for every odd i+1, so
     * [6]annulene gives "C1=CC=CC=C1".
     */
    protected String toSmiles() {
        StringBuffer smiles = new StringBuffer("C1");
        for (int i = 1; i < ringSize; i++) {
            smiles.append(i % 2 == 1 ? "=C" : "C");
        }
        return smiles.append('1').toString();
    }

    protected Structure getStructure(int index) {
        return this;
    }
}
