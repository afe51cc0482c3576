package beldetia.marvin.util;

import beldetia.enumeration.homology.HomologyPropertyTypes;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SgroupBracketGenerator;

/**
 * Utility class for converting VMN atom attributes to Marvin atom attributes.
 */
public class VMNAttributeUtil {

    /**
     * Atom attribute prefix.
     */
    public static final String ATTRIBUTE_PREFIX = "VMN_";
    /**
     * Atom attribute for text notes.
     */
    public static final String AMN = "AMN";

    /**
     * Converts the VMN atom attributes for a molecule.
     *
     * @param mol   input molecule
     */
    public static void convertAtomAttributes(Molecule mol) {
        // Converts every atom of the graph union, last index first.
        MoleculeGraph union = mol.getGraphUnion();
        for (int i = union.getAtomCount() - 1; i >= 0; i--) {
            convertAtomAttributes(union.getAtom(i));
        }
    }

    /**
     * Converts the VMN attributes for an atom.
     *
     * @param ma    atom
     */
    public static void convertAtomAttributes(MolAtom ma) {
        // -1 is treated as "not set". Each converted attribute is then cleared, so a second call
        // does not convert it again.
        int multiplier = ma.getQPropAsInt("VMN_MU");
        if (multiplier != -1) {
            setMultiplier(ma, multiplier);
            ma.setQProp("VMN_MU", null);
        }

        int dt = ma.getQPropAsInt("VMN_DT");
        if (dt != -1) {
            setDeuteriumTritium(ma, getDeuteriumCount(dt), getTritiumCount(dt));
            ma.setQProp("VMN_DT", null);
        }

        int cr = ma.getQPropAsInt("VMN_CR");
        if (cr != -1) {
            setCarbonRing(ma, cr);
            ma.setQProp("VMN_CR", null);
        }

        String amn = (String) ma.getQProp("VMN_AMN");
        if (amn != null) {
            setTextNotes(ma, amn);
            ma.setQProp("VMN_AMN", null);
        }
    }

    /**
     * Converts a VMN multiplier attribute to a Marvin attribute.
     *
     * @param ma            atom
     * @param multiplier    VMN multiplier
     */
    public static void setMultiplier(MolAtom ma, int multiplier) {
        // low 4 bits: maximum, next 12 bits: minimum
        int min = getAttributeValue(multiplier, 65520);
        // Example: multiplier 35 (0x23) gives max = 35 & 15 = 3 and min = (35 & 0xFFF0) >> 4 = 2,
        // so the subscript is "2-3".
        int max = getAttributeValue(multiplier, 15);
        // The atom's parent must be a Molecule, otherwise this cast throws ClassCastException.
        Molecule mol = (Molecule) ma.getParent();

        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(mol, 2);
        mol.setSgroupParent(ma, sg, true);
        // If the atom stands for an sgroup, that sgroup is nested under the new repeating unit.
        if ((Object) ma instanceof SgroupAtom) {
            setParentSgroup(((SgroupAtom) (Object) ma).getSgroup(), sg);
        }

        SgroupBracketGenerator.generateBracketCoords(sg, 1);
        sg.setSubscript("" + min + "-" + max);
    }

    /**
     * Converts a VMN D/T attribute to a Marvin attribute.
     *
     * @param ma    atom
     * @param dcount number of deuteriums
     * @param tcount number of tritiums
     */
    public static void setDeuteriumTritium(MolAtom ma, int dcount, int tcount) {
        ma.putProperty("DTCOUNT",
                HomologyPropertyTypes.DeuteriumTritium.getPropertyString("" + dcount, "" + tcount));
    }

    /**
     * Returns the number of deuteriums from a VMN D/T attribute.
     *
     * @param dtcount   D/T attribute
     * @return the number of deuteriums from a VMN D/T attribute
     */
    public static int getDeuteriumCount(int dtcount) {
        // The deuterium count is in bits 0-7 and the tritium count in bits 8-15. E.g. 515 (0x0203)
        // gives D = 3 and T = 2.
        return getAttributeValue(dtcount, 255);
    }

    /**
     * Returns the number of tritiums from a VMN D/T attribute.
     *
     * @param dtcount   D/T attribute
     * @return the number of tritiums from a VMN D/T attribute
     */
    public static int getTritiumCount(int dtcount) {
        return getAttributeValue(dtcount, 65280);
    }

    /**
     * Converts a VMN carbon ring attribute.
     *
     * @param ma    atom
     * @param value carbon ring value
     */
    public static void setCarbonRing(MolAtom ma, int value) {
        // For each pair of flags (branching, saturation, ring type), the property is set only when
        // exactly one flag is on. Both on or both off leaves it unset.
        int bra = getAttributeValue(value, 2);
        int str = getAttributeValue(value, 1);
        if (bra == 0 || str == 0) {
            if (bra != 0) {
                ma.putProperty("BRANCHING", "BRA");
            } else if (str != 0) {
                ma.putProperty("BRANCHING", "STR");
            }
        }

        int low = getAttributeValue(value, 1024);
        int middle = getAttributeValue(value, 512);
        int high = getAttributeValue(value, 256);
        // Size comes from bits 10, 9 and 8 (low, middle, high). Nothing is stored when
        // getPropertyString returns null.
        String size = HomologyPropertyTypes.Size.getPropertyString(low != 0, middle != 0, high != 0);
        if (size != null) {
            ma.putProperty("SIZE", size);
        }

        int sat = getAttributeValue(value, 16);
        int uns = getAttributeValue(value, 32);
        if (sat == 0 || uns == 0) {
            if (sat != 0) {
                ma.putProperty("SATURATION", "SAT");
            } else if (uns != 0) {
                ma.putProperty("SATURATION", "UNS");
            }
        }

        int mon = getAttributeValue(value, 8192);
        int fu = getAttributeValue(value, 4096);
        if (mon == 0 || fu == 0) {
            if (mon != 0) {
                ma.putProperty("RINGTYPE", "MON");
            } else if (fu != 0) {
                ma.putProperty("RINGTYPE", "FU");
            }
        }
    }

    /**
     * Marvin attribute for text notes.
     *
     * @param ma    atom
     * @param value attribute value
     */
    public static void setTextNotes(MolAtom ma, String value) {
        ma.putProperty("TEXTNOTES", value);
    }

    /**
     * Returns the value of an attribute subtype.
     *
     * @param value     original value
     * @param subtype   attribute subtype
     * @return the value of an attribute subtype
     */
    public static int getAttributeValue(int value, int subtype) {
        // Masks out the field and shifts it down to bit 0. E.g. value 0x0A00 with subtype 512
        // gives 1. -1 passes through unchanged, and subtype must be non-zero.
        return (value == -1) ? -1 :
            (value & subtype) >> getOffset(subtype);
    }

    /**
     * Counts trailing zero bits, e.g. 0xFFF0 gives 4. A zero mask never ends the loop.
     */
    private static int getOffset(int mask) {
        int offset = 0;
        while ((mask & 0x01) == 0) {
            mask >>= 1;
            offset++;
        }
        return offset;
    }

    /**
     * Detaches the child from any previous parent first, so it ends up with exactly one parent.
     */
    private static void setParentSgroup(Sgroup child, Sgroup parent) {
        Sgroup oldParent = child.getParentSgroup();
        if (oldParent != null) {
            oldParent.removeChildSgroup(child);
        }
        parent.addChildSgroup(child);        
    }
}
