/*
 * Turns a list of ring numbers into a spiro ring SMILES. Two numbers give two rings sharing one
 * spiro atom. More numbers are read as parent rings and bridges and built atom by atom through
 * RingUtil. Ring atoms are all one element, or they alternate between two elements when a second
 * atom is given. toSmiles passes the result to setAtomMap, and getMol parses it into a molecule.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * holds information about a polycyclic spiro compounds Structures like 1,4-dioxaspiro
 * [5.5]undecane: 1,4-dioxa, spiro with two parent rings: 5 and 5 atoms.
 */
public class MonoCyclicSpiroSytem extends Structure {
    /**
     * a list contains the bridged data's locants and size
     */
    protected LocantList numbering;
    /**
     * the repeting atom in the rings (usally carbon)
     */
    protected String atom;
    /**
     * an optional atom (needed for alternation mono-spiro
     */
    protected String atom2 = null;

    /**
     * constructor needs the numbering data and the repeting atom
     *
     * @param numbering data for size of the parent rings and bridges
     * @param atom      the repeating unit
     */
    public MonoCyclicSpiroSytem(LocantList numbering, String atom) {
        this.numbering = numbering;
        this.atom = atom;
        // Only a trailing "|" on atom is cut, so "C|" becomes "C"; atom2 is stored exactly as
        // given.
        if (this.atom.endsWith("|")) {
            this.atom = this.atom.substring(0, atom.length() - 1);
        }
    }

    /**
     * constructor needs the numbering data and the two repeting atoms
     *
     * @param numbering data for size of the parent rings and bridges
     * @param atom      the repeating unit
     */
    public MonoCyclicSpiroSytem(LocantList numbering, String atom, String atom2) {
        this.numbering = numbering;
        this.atom = atom;
        this.atom2 = atom2;
        if (this.atom.endsWith("|")) {
            this.atom = this.atom.substring(0, atom.length() - 1);
        }
    }

    /**
     * get the bridge data
     *
     * @return the data
     */
    public LocantList getNumbering() {
        return numbering;
    }

    public String getAtom2() {
        return atom2;
    }

    public void setAtom2(String atom2) {
        this.atom2 = atom2;
    }

    protected String printValue() {
        String s = atom2 == null ? "" : new StringBuffer().append(" ").append(atom2).toString();

        return '"' + numbering.toString() + " " + atom + s + '"';
    }

    public boolean checkSyntax(ArrayList paths) {
        return true;
    }

    public Structure cloneStructure() {
        // The clone shares the same LocantList object rather than a copy of it.
        Structure s = new MonoCyclicSpiroSytem(numbering, atom, atom2);
        cloneProperties(s);
        return s;
    }

    protected Molecule getMol() throws IOException {
        Molecule m = new Molecule();
        readMol(toSmiles(), m);
        return m;
    }

    protected String toSmiles() {
        String smiles = "";
        // Size 2 selects the simple case; sizes 0 and 1 match neither branch and leave the SMILES
        // empty.
        if (numbering.size() == 2) {
            // simple spiro
            smiles = getSimpleRing(numbering, atom, atom2);
        } else if (numbering.size() > 2) {
            // complex spiro
            smiles = getComplexRing(numbering, atom, atom2);
        }

        setAtomMap(smiles);

        return smiles;
    }

    private String getSimpleRing(LocantList numbering, String atom, String atom2) throws MolNameFormatException {
        int i ;
        String parentRing;
        int locant1 = numbering.getLocant(0).getValue();
        int locant2 = numbering.getLocant(1).getValue();

        // The locants are swapped into ascending order, so the smaller count is written first.
        if (locant1 > locant2) {
            i = locant1;
            locant1 = locant2;
            locant2 = i;
        }
        // Writes atom+"1", then locant1 atoms, the last of which closes ring 1 and opens ring 2 as
        // the spiro atom, then locant2 atoms and "2". For example, [5,4] with C sorts to 4,5 and
        // gives C1CCCC12CCCCC2, a 5-ring and a 6-ring sharing one atom.
        parentRing = atom + "1";
        if (atom2 == null) {
            for (i = 0; i < locant1; i++) {
                parentRing += atom;
            }
            parentRing += "12";
            for (i = 0; i < locant2; i++) {
                parentRing += atom;
            }
            parentRing += "2";
        } else {
            for (i = 0; i < locant1; i++) {
                // With atom2, the loop index chooses the element after the leading atom: even
                // positions take atom2 and odd positions take atom.
                parentRing += i % 2 == 0 ? atom2 : atom;
            }
            parentRing += "12";
            for (i = 0; i < locant2; i++) {
                // Offsetting by locant1 carries the alternation across the spiro atom instead of
                // restarting it in the second ring.
                parentRing += (locant1 + i) % 2 == 0 ? atom2 : atom;
            }
            parentRing += "2";
        }

        return parentRing;
    }

    private String getComplexRing(LocantList numbering, String atom, String atom2) {
        String result ;
        if (atom2 != null) {
            result = build(numbering, atom, atom2);
        } else {
            result = build(numbering, atom);
        }

        return result;
    }

    private String build(LocantList numbering, String atom) {
        StringBuffer parentRings = new StringBuffer();
        StringBuffer atomMap = new StringBuffer("|$");
        int lastAtom = 0;
        int parent = 0;
        int bridgeCount = 0;
        for (int i = 0; i < numbering.size(); i++) {
            RingNumber rn = (RingNumber) numbering.getLocant(i);
            // A first value of 0 marks a parent ring of value+1 atoms, numbered on from lastAtom.
            // Any other value marks a bridge of value atoms from the current parent atom to the
            // atom given by first.
            if (rn.getFirst() == 0) {
                realign(parentRings, parent);
                for (int k = 0; k <= rn.getValue(); k++) {
                    lastAtom++;
                    RingUtil.appendAtom(parentRings, atomMap, atom, lastAtom);
                }
                parent = lastAtom;
            } else {
                int bridgeEnd = rn.getFirst();
                int bridgeLength = rn.getValue();
                bridgeCount++;
                RingUtil.appendBridge(parentRings, atomMap, parent, bridgeEnd, bridgeLength, bridgeCount, atom, ++lastAtom);
                // appendBridge was given the bridge's first atom number, so adding value-1 leaves
                // lastAtom on its last atom. For example, lastAtom 6 and a bridge of 3 use numbers
                // 7 to 9.
                lastAtom += rn.getValue() - 1;
                parent = rn.getFirst();
            }
        }
        // The closing call links atom 1 to atom locant(0)+1 with a zero-length bridge and atom
        // number 0, which closes the first parent ring. For example, a first value of 5 joins
        // atoms 1 and 6.
        RingUtil.appendBridge(parentRings, atomMap, 1, numbering.getLocant(0).getValue() + 1, 0, ++bridgeCount, atom,
                0);

        // Drops the map's final character before closing the map with "$|"; the result is the
        // SMILES, a space, and the map.
        atomMap.deleteCharAt(atomMap.length() - 1);
        atomMap.append("$|");
        return parentRings.toString() + " " + atomMap.toString();
    }

    private String build(LocantList numbering, String atom, String atom2) {
        StringBuffer parentRings = new StringBuffer();
        StringBuffer atomMap = new StringBuffer("|$");
        int lastAtom = 0;
        int parent = 0;
        int atomCount = 0;
        int bridgeCount = 0;
        // Index 0 is atom2, so the alternation starts with atom2, and atomCount%2 tells
        // appendBridge which element comes next.
        String[] at = {atom2, atom};
        for (int i = 0; i < numbering.size(); i++) {
            RingNumber rn = (RingNumber) numbering.getLocant(i);
            if (rn.getFirst() == 0) {
                realign(parentRings, parent);
                for (int k = 0; k <= rn.getValue(); k++) {
                    RingUtil.appendAtom(parentRings, atomMap, at[atomCount++ % 2], ++lastAtom);
                }
                parent = lastAtom;
            } else {
                int bridgeEnd = rn.getFirst();
                int bridgeLength = rn.getValue();
                bridgeCount++;
                lastAtom++;
                RingUtil.appendBridge(parentRings, atomMap, parent, bridgeEnd, bridgeLength, bridgeCount, at, lastAtom,
                        atomCount % 2);
                lastAtom += rn.getValue() - 1;
                parent = rn.getFirst();
            }
        }
        String atString = parentRings.substring(0, numbering.getLocant(0).getValue() + 1);
        // Compares where atom and atom2 first occur in the first locant(0)+1 characters to choose
        // the phase of the closing bridge; this variant returns only the ring SMILES.
        int direction = atString.indexOf(atom) > atString.indexOf(atom2) ? 1 : 0;
        RingUtil.appendBridge(parentRings, atomMap, 1, numbering.getLocant(0).getValue() + 1, 0, ++bridgeCount, at, 0,
                direction);

        return parentRings.toString();
    }

    /**
     * we need this because we generate smiles of the form C1C2CCCNC2CCCC1C2CCCNC2CCCC1
     * but we want C1C2CCCNC2CCCC1-C2CCCNC2CCCC1 so this insert the brackets and
     * connections
     *
     * @param parentRings  the current smiles string we are working on
     * @param parentNumber where we should add a brakced pair
     */
    private void realign(StringBuffer parentRings, int parentNumber) {
        int insertIndex = Util.getLastIndexOfElement(parentRings.toString(), parentNumber);
        // Nothing is inserted when the position is -1, 0 or the last character, as happens for the
        // first ring on an empty buffer. Otherwise the tail after that position becomes a
        // parenthesised branch, so atoms appended later bond to the atom at that position.
        if (insertIndex < parentRings.length() - 1 && insertIndex > 0) {
            parentRings.insert(insertIndex + 1, '(').append(')');
        }
    }

    /**
     * Every index maps to this system itself.
     */
    protected Structure getStructure(int index) {
        return this;
    }
}
