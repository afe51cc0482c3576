package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A Hantzsch-Widman ring ("1,3-oxazole", "oxolane", "1,4-dioxane"): a monocycle of 3 to 10 atoms
 * whose ending gives its size and whether it is saturated. The hetero atoms sit at their locants,
 * the other atoms are carbons. An unsaturated ring gets the most non-cumulative double bonds; an
 * atom left without one is the lowest locant possible, or the one named by an indicated hydrogen
 * ("4H-").
 */
public class HantzschWidmanSystem extends Structure {

    /** Endings in pairs of ring size and saturation (1 unsaturated, 0 saturated). */
    private static final Object[] ENDINGS = {
        "irine", new int[] {3, 1}, "irene", new int[] {3, 1}, "irane", new int[] {3, 0}, "iridine", new int[] {3, 0},
        "ete", new int[] {4, 1}, "etane", new int[] {4, 0}, "etidine", new int[] {4, 0},
        "ole", new int[] {5, 1}, "olane", new int[] {5, 0}, "olidine", new int[] {5, 0},
        "ine", new int[] {6, 1}, "inine", new int[] {6, 1}, "ane", new int[] {6, 0}, "inane", new int[] {6, 0},
        "epine", new int[] {7, 1}, "epane", new int[] {7, 0},
        "ocine", new int[] {8, 1}, "ocane", new int[] {8, 0},
        "onine", new int[] {9, 1}, "onane", new int[] {9, 0},
        "ecine", new int[] {10, 1}, "ecane", new int[] {10, 0},
    };

    private int ringSize;
    private ArrayList chain;
    private boolean saturated;
    /** Element symbol of each ring atom, in locant order. */
    private String[] symbols;

    /**
     * @param ringType    ring size, from {@link #getRingType}
     * @param chain       one SimpleStructure per hetero atom, each with its locant
     * @param hasHydrogen true for a saturated ring
     */
    public HantzschWidmanSystem(int ringType, ArrayList chain, boolean hasHydrogen) {
        this.ringSize = ringType;
        this.chain = chain;
        this.saturated = hasHydrogen;
        symbols = new String[ringSize];
        Arrays.fill(symbols, "C");
        for (int i = 0; i < chain.size(); i++) {
            SimpleStructure atom = (SimpleStructure) chain.get(i);
            Locant l = atom.getLocantInParent() == null ? null : atom.getLocantInParent().getLocant(0);
            if (l == null || l.getValue() < 1 || l.getValue() > ringSize) {
                throw new MolNameFormatException("Invalid numbering.");
            }
            symbols[l.getValue() - 1] = HeteroAtom.symbol(atom.getValue());
        }
    }

    /**
     * Returns {ring size, saturation} of a Hantzsch-Widman ending, saturation 1 for unsaturated
     * and 0 for saturated; {-1, -1} for any other ending. An elided final "e" ("ol", "in", "olan") is
     * accepted.
     */
    public static int[] getRingType(EndingToken et) {
        String name = et.getName();
        if (name.endsWith("ol") || name.endsWith("in") || name.endsWith("et") || name.endsWith("an") && name.length() > 2) {
            name = name + "e";
        }
        for (int i = 0; i < ENDINGS.length; i += 2) {
            if (ENDINGS[i].equals(name)) {
                return ((int[]) ENDINGS[i + 1]).clone();
            }
        }
        return new int[] {-1, -1};
    }

    protected String printValue() {
        return '"' + String.join("", symbols) + (saturated ? " saturated" : "") + '"';
    }

    public boolean checkSyntax(ArrayList errors) {
        return true;
    }

    public Structure cloneStructure() {
        HantzschWidmanSystem clone = new HantzschWidmanSystem(ringSize, chain, saturated);
        cloneProperties(clone);
        return clone;
    }

    protected Molecule getMol() throws IOException {
        Molecule mol = new Molecule();
        readMol(toSmiles(), mol);
        return mol;
    }

    protected String toSmiles() {
        boolean[] db = doubleBonds(unsaturable(symbols, saturated, hydroList), true);
        return ringAtoms(symbols, db).append(db[ringSize - 1] ? "=1" : "1").toString();
    }

    protected Structure getStructure(int index) {
        return this;
    }

    /**
     * Marks the atoms that take no double bond: all in a saturated ring, else those whose
     * valence is below 3 and those named by an indicated hydrogen of hydroList. Such hydrogens
     * are used up here, so they are not applied again.
     */
    static boolean[] unsaturable(String[] symbols, boolean saturated, ArrayList hydroList) {
        boolean[] full = new boolean[symbols.length];
        for (int i = 0; i < symbols.length; i++) {
            full[i] = saturated || valence(symbols[i]) < 3;
        }
        for (Iterator it = hydroList.iterator(); it.hasNext() && !saturated; ) {
            Hydro h = (Hydro) it.next();
            if (h.getType() == 0 && h.getLocant() != null && h.getLocant().getParent() == 0
                    && h.getLocant().getValue() <= symbols.length) {
                full[h.getLocant().getValue() - 1] = true;
                it.remove();
            }
        }
        return full;
    }

    /**
     * Places double bonds between free neighbours, from the last atom backwards, which gives the
     * most of them and leaves the lowest free atom saturated. db[i] is the bond from atom i to atom
     * i + 1; in a ring, db[n - 1] is the bond back to atom 0.
     */
    static boolean[] doubleBonds(boolean[] full, boolean ring) {
        int n = full.length;
        boolean[] used = full.clone();
        boolean[] db = new boolean[n];
        for (int i = n - 1; i > 0; i--) {
            if (!used[i] && !used[i - 1]) {
                db[i - 1] = used[i] = used[i - 1] = true;
            }
        }
        if (ring && n > 2 && !used[n - 1] && !used[0]) {
            db[n - 1] = true;
        }
        return db;
    }

    /**
     * The SMILES of the ring atoms in locant order with the double bonds of {@link #doubleBonds},
     * the first atom opening ring bond 1.
     */
    static StringBuffer ringAtoms(String[] symbols, boolean[] db) {
        int n = symbols.length;
        StringBuffer smiles = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (i > 0 && db[i - 1]) {
                smiles.append('=');
            }
            smiles.append(atom(symbols[i], 2 + (db[i] ? 1 : 0) + (i > 0 && db[i - 1] || i == 0 && db[n - 1] ? 1 : 0)));
            if (i == 0) {
                smiles.append('1');
            }
        }
        return smiles;
    }

    /**
     * The SMILES of a ring atom with the given bond order sum: organic-subset elements bare,
     * others in brackets with the hydrogens that fill their usual valence.
     */
    static String atom(String symbol, int bonds) {
        if (listed("B C N O P S", symbol)) {
            return symbol;
        }
        int h = Math.max(valence(symbol) - bonds, 0);
        return "[" + symbol + (h > 0 ? "H" : "") + (h > 1 ? Integer.toString(h) : "") + "]";
    }

    /** The usual valence of a ring atom; 2 for elements of group 16 and for others not listed. */
    static int valence(String symbol) {
        if (listed("C Si Ge Sn Pb", symbol)) {
            return 4;
        }
        if (listed("N P As Sb Bi B Al Ga In Tl", symbol)) {
            return 3;
        }
        return 2;
    }

    private static boolean listed(String symbols, String symbol) {
        return (" " + symbols + " ").indexOf(" " + symbol + " ") > -1;
    }
}
