package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;

/**
 * An amine parent ("triethylamine", "ethylenediamine"): fold separate copies of the amine group.
 * The first atom of copy i carries the label i, or the i-th locant of the numbering once one is
 * set, so that N-locants (N^1, N^2) find their nitrogen and a multi-locant radical bonds one copy
 * per locant.
 */
public class Amine extends SimpleStructure {
    private int fold;
    private LocantList numbering;

    public Amine(String value, int fold, String name) {
        super(value, name);
        this.fold = Math.max(fold, 1);
    }

    public void setNumbering(LocantList numbering) {
        this.numbering = numbering;
    }

    public Structure cloneStructure() {
        Amine clone = new Amine(value, fold, name);
        clone.numbering = numbering;
        cloneProperties(clone);
        return clone;
    }

    /**
     * fold copies joined by ".", with the atom labels appended: "N" twice gives "N.N |$1;2$|".
     */
    protected String toSmiles() {
        String group = RingUtil.dictFormatToSmiles(value);
        if (group.indexOf("|$") > -1) {
            // a group that brings its own labels is used once, as it is
            setAtomMap(group);
            return group;
        }
        int atoms = Util.atomCount(group);
        StringBuffer smiles = new StringBuffer();
        StringBuffer labels = new StringBuffer(" |$");
        for (int i = 1; i <= fold; i++) {
            smiles.append(i > 1 ? "." : "").append(group);
            int label = numbering != null && numbering.size() >= i ? numbering.getLocant(i - 1).getValue() : i;
            labels.append(i > 1 ? ";" : "").append(label);
            for (int j = 1; j < atoms; j++) {
                labels.append(';');
            }
        }
        String result = smiles.append(labels).append("$|").toString();
        setAtomMap(result);
        return result;
    }
}
