/*
 * Models a chain that carries a one-carbon "tert" substituent at locant 2, with its radical
 * attachment pinned to that same locant. The constructor drops the value's first character and
 * adds the substituent. connectSuffixes, getMinLocant and getAtomNumbers all keep locant 2 in
 * play.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.util.IntVector;

import java.io.IOException;

/**
 * Tert chain structure, with a tert carbon substituent at locant 2.
 */
public class TertChain extends SimpleStructure {

    public TertChain(String value, String name) {
        super(value.substring(1), name);
        SimpleStructure tert = new SimpleStructure("C", "tert");
        tert.addLocant(new SimpleLocant(2, 0));
        addSubstituent(tert);
    }

    protected void connectSuffixes(boolean saltEnding) throws IOException {
        super.connectSuffixes(saltEnding);
        LocantList ll = new LocantList();
        ll.tryAddLocant(new SimpleLocant(2, 0));
        // Creates a radical at 2 when none was parsed, and otherwise moves the first radical to 2.
        if (radicals.isEmpty()) {
            radicals.add(SuffixFactory.createSuffix("|", ll, 1, Suffix.RADICAL));
        } else {
            Suffix r = (Suffix)radicals.get(0);
            r.setLocant(ll);
        }
    }

    public Structure cloneStructure() {
        // One character is appended because the constructor strips one. The constructor's tert
        // substituent is removed before cloneProperties runs.
        TertChain clone = new TertChain(value + "C", name);
        clone.removeSubstituent(0);
        cloneProperties(clone);
        return clone;
    }

    protected int getMinLocant() {
        return 2;
    }

    protected void getAtomNumbers(IntVector v) {
        super.getAtomNumbers(v);
        if (!v.contains(2)) {
            v.add(0, 2);
        }
    }

}
