/*
 * Builds SMILES for a von Baeyer ring system from its ring numbering and one or two atom symbols,
 * which alternate when two are given. toSmiles strips hydrogens, builds a plain monocycle when the
 * numbering has one value and a bridged system through RingUtil otherwise, registers the atom map,
 * and lowercases the result when aromatic. getMol parses that SMILES. For monocycles carrying
 * exactly half as many groups as ring atoms, both calcLocants overloads place locants on every
 * second atom, and otherwise they defer to the superclass.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.RingNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;

/**
 * <pre>
 * Computes the SMILES of Von Baeyer systems which have similar structure to cyclo-alkanes
 * if there are maximum 2 atoms.
 * If not the case, it uses the more general method of RingNumber in RingUtil.
 * </pre>
 */
public class VonBaeyerSystem extends Structure {

    /**
     * One value describes a monocycle. Otherwise the list holds three bridge values followed by
     * RingNumber entries for the secondary bridges.
     */
    protected LocantList numbering;
    protected String atom;
    /**
     * When set, the ring alternates between this symbol and atom.
     */
    protected String atom2 = null;
    protected boolean aromatic = false;

    public VonBaeyerSystem(LocantList numbering, String a1, String a2) {
        this.numbering = numbering;
        this.atom = a1;
        this.atom2 = a2;
        // A trailing "|" on the symbol is dropped.
        if (atom.endsWith("|")) {
            atom = atom.substring(0, atom.length() - 1);
        }
    }


    public VonBaeyerSystem(LocantList numbering, String a1) {
        this.numbering = numbering;
        this.atom = a1;
        if (atom.endsWith("|")) {
            atom = atom.substring(0, atom.length() - 1);
        }
    }

    public LocantList getNumbering() {
        return numbering;
    }

    protected String printValue() {
        String str = (atom2 == null) ? "" : " " + atom2;
        return '"'+ numbering.toString() + " " + atom + str + '"';
    }


    public boolean checkSyntax(ArrayList parents) {
        return true;
    }

    public Structure cloneStructure() {
        // The clone shares the same numbering list, since the constructor stores the reference.
        VonBaeyerSystem vbs = new VonBaeyerSystem(numbering, atom, atom2);
        vbs.aromatic = aromatic;
        cloneProperties(vbs);
        return vbs;
    }

    protected Molecule getMol() throws IOException {
        Molecule mol = new Molecule();
        readMol(toSmiles(), mol);
        return mol;
    }

    protected String toSmiles() {
        // Hydrogens are stripped from the stored fields themselves, so later calls see the
        // stripped symbols.
        atom = removeHydrogens(atom);
        atom2 = removeHydrogens(atom2);
        String smiles = "";
        if (numbering.size() == 1) {
            smiles = getSimpleRing();            
        } else {
             smiles = getComplexRing();            
        }

        setAtomMap(smiles);
        // Lowercasing covers the whole string, including any atom-map text.
        if (aromatic) {
            smiles = smiles.toLowerCase();
        }
        return smiles;
    }


    private String getSimpleRing() {
         // Builds a ring of bridgeLength atoms, or twice that many when atom2 alternates. A value
         // of 6 with "C" gives C1CCCCC1, and 3 with C and O gives C1OCOCO1.
         int bridgeLength = numbering.getLocant(0).getValue();
            String smiles = atom + "1";
            if (atom2 == null) {
                for (int i = 1; i < bridgeLength; i++) {
                    smiles += atom;
                }
                smiles += "1";
            } else {
                for (int i = 1; i < bridgeLength; i++) {
                    smiles += atom2 + atom;
                }
                smiles += atom2;
                smiles += "1";
            }        
        return smiles;        
    }
 
    private String getComplexRing() throws MolNameFormatException{
        String smiles = "";
        String err = "Invalid ring-numbering";
        // Any exception, such as a ClassCastException when a fourth or later locant is not a
        // RingNumber, is reported as an invalid numbering. atom2 is passed first, so it fills the
        // odd positions.
        try{
        if (atom2 != null) {
            smiles = buildSmiles(numbering, atom2, atom);
        } else {
            smiles = buildSmiles(numbering, atom);
        }
        } catch (Exception e) {
            throw new MolNameFormatException(err);
        }
        return smiles;    
    }
        
    /**
     * Builds a von Baeyer ring smiles with one atom type, accepting the new ringNumbering.
     * @param numbering the ringNumbering
     * @param atom the atom type
     */
    private String buildSmiles(LocantList numbering, String atom) {

        // Atom 1 opens closure 1, then come the first bridge, the second bridgehead and the second
        // bridge, and closure 1 ends the main ring. The third value becomes a bridge between atom
        // 1 and that bridgehead. For [2.2.1], atoms 1-6 form the ring, begAtom is 4 and the bridge
        // is atom 7.
        StringBuffer smiles = new StringBuffer();
        StringBuffer atomMaps = new StringBuffer("|$");

        int position = 0;
        int ringNumber = 1;

        position++;
        RingUtil.appendAtom(smiles, atomMaps, atom, position);
        smiles.append(ringNumber);

        for (int k = 0; k < numbering.getLocant(0).getValue(); k++) {
            position++;
            RingUtil.appendAtom(smiles, atomMaps, atom, position);
        }

        position++;
        RingUtil.appendAtom(smiles, atomMaps, atom, position);

        for (int k = 0; k < numbering.getLocant(1).getValue(); k++) {
            position++;
            RingUtil.appendAtom(smiles, atomMaps, atom, position);
        }

        smiles.append(ringNumber);

        int begAtom = (numbering.getLocant(0).getValue() + 2);
        int endAtom = numbering.getLocant(2).getValue();

        ringNumber++;
        RingUtil.appendBridge(smiles, atomMaps, 1, begAtom, endAtom, ringNumber, atom, ++position);

        // bridgeAtom tracks the highest atom number used so far, so each secondary bridge numbers
        // its atoms after it.
        int bridgeAtom = position + (numbering.getLocant(2).getValue() - 1);

        for (int j = 3; j < numbering.size(); j++) {
            RingNumber rn = (RingNumber) numbering.getLocant(j);
            begAtom = rn.getSecond();
            endAtom = rn.getFirst();
            int bridgeLength = rn.getValue();

            ringNumber++;
            RingUtil.appendBridge(smiles, atomMaps, begAtom, endAtom, bridgeLength, ringNumber, atom, ++bridgeAtom);
            bridgeAtom += (rn.getValue() - 1);
        }

        // The map's last character is dropped before "$|" closes it, and the map is returned after
        // the SMILES and a space.
        atomMaps.deleteCharAt(atomMaps.length() - 1);
        atomMaps.append("$|");

        return (smiles.toString() + " " + atomMaps.toString());
    }

    /**
     * Builds a von Baeyer ring smiles with alternating atom types, accepting the
     * new ringNumbering.
     * @param numbering the ringNumbering
     * @param a1 the first atom type
     * @param a2 the second atom type
     */
    private String buildSmiles(LocantList numbering, String a1, String a2) {
        StringBuffer smiles = new StringBuffer();
        StringBuffer atomMaps = new StringBuffer("|$");

        int startAt = 0;
        int ringNumber = 1;
        String path;

        String[] atoms = {
            a1, a2
        };

        int atomVal = 0;

        RingUtil.appendAtom(smiles, atomMaps, atoms[atomVal], ++startAt);
        smiles.append(ringNumber);

        for (int k = 0; k < numbering.getLocant(0).getValue(); k++) {
            // The index startAt % 2 is read before the increment, so odd positions get a1 and even
            // positions get a2.
            RingUtil.appendAtom(smiles, atomMaps, atoms[startAt % 2], ++startAt);
        }

        RingUtil.appendAtom(smiles, atomMaps, atoms[startAt % 2], ++startAt);

        for (int k = 0; k < numbering.getLocant(1).getValue(); k++) {
            RingUtil.appendAtom(smiles, atomMaps, atoms[startAt % 2], ++startAt);
        }

        smiles.append(ringNumber);

        int begAtom = (numbering.getLocant(0).getValue() + 2);
        int endAtom = numbering.getLocant(2).getValue();

        ringNumber++;
        int nocase = 1;
        RingUtil.appendBridge(smiles, atomMaps, 1, begAtom, endAtom, ringNumber, atoms, ++startAt, nocase);

        int bridgeAtom = startAt + (numbering.getLocant(2).getValue() - 1);

        for (int j = 3; j < numbering.size(); j++) {

            RingNumber rn = (RingNumber) numbering.getLocant(j);

            path = smiles.toString();

            // atomVal is 0 when a1's last occurrence in the text so far comes later than a2's, and
            // 1 otherwise. The comparison is on substrings, not atoms.
            if (path.lastIndexOf(a1) > path.lastIndexOf(a2)) {
                atomVal = 0;
            } else {
                atomVal = 1;
            }
            begAtom = rn.getSecond();
            endAtom = rn.getFirst();
            int bridgeLength = rn.getValue();
            ringNumber++;
            RingUtil.appendBridge(smiles, atomMaps, begAtom, endAtom, bridgeLength, ringNumber, atoms, ++bridgeAtom, atomVal);
            bridgeAtom += (rn.getValue() - 1);
        }
        atomMaps.deleteCharAt(atomMaps.length() - 1);
        atomMaps.append("$|");

        return (smiles.toString() + " " + atomMaps.toString());
    }

    protected Structure getStructure(int locant) {
        // Every locant resolves to this system itself.
        return this;
    }

    public boolean isAromatic() {
        return aromatic;
    }

    public void setAromatic(boolean aromatic) {
        this.aromatic = aromatic;
    }

    protected void calcLocants(Suffix suffix) {
        IntVector atoms = new IntVector();
        getAtomNumbers(atoms);

        // This branch applies only to a monocycle suffix with no locants and a multiplicity of
        // half the atom count. Index 2*i % size takes every second atom number, so if
        // getAtomNumbers gives 1 to 6, multiplicity 3 yields 1, 3 and 5.
        if (numbering.size() == 1 && ((suffix.getLocant() == null || suffix.getLocant().size() == 0))  && suffix.getMultiplicity() == atoms.size() / 2) {
            for (int i = 0; i < suffix.getMultiplicity(); i++) {
                int locantValue = atoms.get(2 * i % atoms.size());
                suffix.addLocant(new SimpleLocant(locantValue, 0));
            }
        } else {
            super.calcLocants(suffix);
        }
    }

    protected void calcLocants(ArrayList substituents) {
        IntVector atoms = new IntVector();
        getAtomNumbers(atoms);

        if (numbering.size() == 1 && substituents.size() == atoms.size() / 2) {
            int sepAttach = 0;
            int locant = 0;
            for (int i = 0; i < substituents.size(); i++) {
                Structure s = (Structure) substituents.get(i);
                LocantList ll = new LocantList();
                int locantValue;
                // Space-separated substituents take the next spaceAttach entry and get a null
                // locant once those run out. The others take every second atom number through
                // their own counter, or 1 when there are no atom numbers.
                if (s.spaceSeparated && spaceAttach.size() > sepAttach) {
                    locantValue = spaceAttach.get(sepAttach++);
                    ll.tryAddLocant(new SimpleLocant(locantValue, 0));
                } else if (!s.spaceSeparated) {
                    locantValue = atoms.isEmpty() ? 1 : atoms.get(2 * locant++ % atoms.size());
                    ll.tryAddLocant(new SimpleLocant(locantValue, 0));
                } else {
                    ll = null;
                }
                s.locantInParent = ll;
            }
        } else {
            super.calcLocants(substituents);
        }
    }

}
