/*
 * STAND-IN, not the real naming engine. No served package turns a structure into an IUPAC name,
 * and a full engine would outgrow all of its callers, so this small class stands in for it. It
 * computes its answer from the molecule: in traditional mode (Options.traditional()) a structure
 * listed in the traditional name dictionary gets its first name there; unbranched alkanes and
 * alkan-n-ols get their systematic name; any other molecule fails with IUPACNamer.Error.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

class NamingCentral {

    private static final String[] STEMS = {"meth", "eth", "prop", "but", "pent", "hex", "hept", "oct", "non",
        "dec", "undec", "dodec", "tridec", "tetradec", "pentadec", "hexadec", "heptadec", "octadec",
        "nonadec", "icos"};

    /** Unique SMILES to the first name of its line in the traditional dictionary. */
    private static HashMap traditionalNames;

    String getName(Molecule mol) throws IUPACNamer.Error {
        String smiles = Util.uniqueSmiles(mol);
        String name = Options.traditionalFullNames ? (String) traditionalNames().get(smiles) : null;
        if (name == null) {
            name = alkaneOrAlcohol(mol);
        }
        if (name == null) {
            throw new IUPACNamer.Error("Cannot name " + smiles, null);
        }
        return name;
    }

    /**
     * Names an acyclic unbranched carbon chain of single bonds, bearing at most one OH group.
     */
    private static String alkaneOrAlcohol(Molecule mol) {
        MolAtom oxygen = null;
        MolAtom end = null;
        int carbons = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getCharge() != 0) {
                return null;
            }
            for (int j = 0; j < a.getBondCount(); j++) {
                if (a.getBond(j).getType() != MolBond.SINGLE) {
                    return null;
                }
            }
            if (a.getSymbol().equals("O") && oxygen == null && a.getBondCount() == 1) {
                oxygen = a;
            } else if (!a.getSymbol().equals("C")) {
                return null;
            } else {
                carbons++;
                if (end == null && carbonNeighbours(a) <= 1) {
                    end = a;
                }
            }
        }
        if (end == null || carbons > STEMS.length) {
            return null;
        }
        // walk the chain from one end, noting where the oxygen sits
        int position = 0;
        int length = 0;
        MolAtom previous = null;
        for (MolAtom a = end; a != null; ) {
            length++;
            if (carbonNeighbours(a) > 2) {
                return null;
            }
            if (oxygen != null && a.isBoundTo(oxygen)) {
                position = length;
            }
            MolAtom next = null;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom other = a.getBond(j).getOtherAtom(a);
                if (other.getSymbol().equals("C") && other != previous) {
                    next = other;
                }
            }
            previous = a;
            a = next;
        }
        if (length != carbons || oxygen != null && position == 0) {
            return null;
        }
        String stem = STEMS[carbons - 1];
        if (oxygen == null) {
            return stem + "ane";
        }
        if (carbons < 3) {
            return stem + "anol";
        }
        return stem + "an-" + Math.min(position, carbons + 1 - position) + "-ol";
    }

    private static int carbonNeighbours(MolAtom a) {
        int n = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getOtherAtom(a).getSymbol().equals("C")) {
                n++;
            }
        }
        return n;
    }

    private static synchronized HashMap traditionalNames() {
        if (traditionalNames == null) {
            traditionalNames = new HashMap();
            InputStream is = NamingCentral.class.getResourceAsStream(
                    "/beldetia/marvin/io/formats/name/nameimport/traditional-dict.smi");
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String[] fields = line.split("\t");
                    String key = Util.uniqueSmiles(Util.moleculeFromSmiles(fields[0]));
                    if (!traditionalNames.containsKey(key)) {
                        traditionalNames.put(key, fields[1].split(";")[0]);
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Warning: traditional name dictionary not read: " + e);
            }
        }
        return traditionalNames;
    }
}
