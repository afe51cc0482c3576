package beldetia.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolBond;

/**
 * Utility class for classifying bond types.
 */
public class BondTypeClassifier {

    /**
     * Affects only the "any" bond (type 0): it decides whether such a bond may be aromatic.
     */
    private boolean anyIncludeAromatic;

    /**
     * Returns true, if bond type is chemical bond (single, double, triple or
     * aromatic).
     *
     * @param bond  bond
     * @return true if bond type is chemical bond, false otherwise
     */
    public static boolean isChemicalBond(MolBond bond) {
        return isChemicalBond(bond.getType());
    }

    /**
     * Returns true, if bond type is chemical bond (single, double, triple or
     * aromatic).
     *
     * @param bondType  bond type
     * @return true if bond type is chemical bond, false otherwise
     */
    public static boolean isChemicalBond(int bondType) {
        // Only these four types count as chemical bonds; every query bond type gives false.
        return (bondType == MolBond.SINGLE ||
                bondType == MolBond.DOUBLE ||
                bondType == MolBond.TRIPLE ||
                bondType == MolBond.AROMATIC);
    }

    /**
     * Constructor.
     * 
     * @param anyIncludeAromatic    whether the any bond type include aromatic or not
     */
    public BondTypeClassifier(boolean anyIncludeAromatic) {
        this.anyIncludeAromatic = anyIncludeAromatic;
    }

    /**
     * Returns true, false or unknown, based on whether the bond is single.
     *
     * @param bond  source bond
     * @return true, false or unknown, based on whether the bond is single
     */
    public TernaryBoolean isSingle(MolBond bond) {
        return isSpecifiedBond(bond, MolBond.SINGLE);
    }

    /**
     * Returns true, false or unknown, based on whether the bond is double.
     *
     * @param bond  source bond
     * @return true, false or unknown, based on whether the bond is double
     */
    public TernaryBoolean isDouble(MolBond bond) {
        return isSpecifiedBond(bond, MolBond.DOUBLE);
    }

    /**
     * Returns true, false or unknown, based on whether the bond is triple.
     *
     * @param bond  source bond
     * @return true, false or unknown, based on whether the bond is triple
     */
    public TernaryBoolean isTriple(MolBond bond) {
        return isSpecifiedBond(bond, MolBond.TRIPLE);
    }

    /**
     * Returns true, false or unknown, based on whether the bond is aromatic.
     *
     * @param bond  source bond
     * @return true, false or unknown, based on whether the bond is aromatic
     */
    public TernaryBoolean isAromatic(MolBond bond) {
        return isSpecifiedBond(bond, MolBond.AROMATIC);
    }

    /**
     * Returns true, false or unknown, based on whether the bond type satisfies
     * the argument (single, double, triple or aromatic).
     *
     * @param bond      source bond
     * @param chemType  bond type
     * @return true, false or unknown, based on whether the bond type satisfies
     *  the argument (single, double, triple or aromatic)
     */
    public TernaryBoolean isSpecifiedBond(MolBond bond, int chemType) {
        // chemType must be one of the four chemical bond types; query types are rejected.
        if (chemType != MolBond.SINGLE && chemType != MolBond.DOUBLE &&
                chemType != MolBond.TRIPLE && chemType != MolBond.AROMATIC) {
            throw new IllegalArgumentException("Illegal bond type argument: " + chemType);
        }

        int bondType = bond.getType();

        // The case labels mix MolBond constants with the literals 0 and 5-9. If a constant
        // equalled one of those literals, the switch would not compile.
        switch (bondType) {
            case MolBond.SINGLE:
            case MolBond.DOUBLE:
            case MolBond.TRIPLE:
            case MolBond.AROMATIC:
                return TernaryBoolean.valueOf(bondType == chemType);

            // An any bond may be any of the four types. When anyIncludeAromatic is false, aromatic
            // is excluded and the result is FALSE.
            case 0: // any bond
                if (chemType == MolBond.AROMATIC) {
                    return anyIncludeAromatic ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
                }
                return TernaryBoolean.UNKNOWN;

            // Each two-way query bond gives UNKNOWN for its two members and FALSE for the other
            // types.
            case 5: // single or double
                return (chemType == MolBond.SINGLE || chemType == MolBond.DOUBLE) ?
                    TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;

            case 6: // single or aromatic
                return (chemType == MolBond.SINGLE || chemType == MolBond.AROMATIC) ?
                    TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;

            case 7: // double or aromatic
                return (chemType == MolBond.DOUBLE || chemType == MolBond.AROMATIC) ?
                    TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;

            // Types 8 and 9 never match any of the four chemical types.
            case 8:
                return TernaryBoolean.FALSE;

            case 9:
                return TernaryBoolean.FALSE;

            // Any other bond type is UNKNOWN.
            default:
                return TernaryBoolean.UNKNOWN;
        }
    }

}
