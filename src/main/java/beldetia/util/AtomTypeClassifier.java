package beldetia.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Utility class for classifying atom types.
 */
public class AtomTypeClassifier {

    /**
     * Group aliases are compared with the alias string case-insensitively. G1 and G13-G15 are in
     * neither metal list, so those aliases fall through to the homology checks in isMetal.
     */
    private static final String[] HALOGEN_GROUPS = {"G17"};

    private static final String[] NON_HALOGEN_GROUPS = {"G1", "G2", "G3", "G4", "G5", "G6",
                            "G7", "G8", "G9", "G10", "G11", "G12", "G13", "G14", "G15", "G16", "G18"};

    private static final String[] METAL_GROUPS = {"G2", "G3", "G4", "G5", "G6",
            "G7", "G8", "G9", "G10", "G11", "G12"};

    private static final String[] NON_METAL_GROUPS = {"G16", "G17", "G18"};


    /**
     * Returns true, if atom type is chemical element.
     *
     * @param atom  atom
     * @return true if atom type is chemical element, false otherwise
     */
    public static boolean isChemicalAtom(MolAtom atom) {
        return isChemicalAtom(atom.getAtno());
    }

    /**
     * Returns true, if atom type is chemical element.
     *
     * @param atno  atom type
     * @return true if atom type is chemical element, false otherwise
     */
    public static boolean isChemicalAtom(int atno) {
        // Atomic numbers 1-109 are elements. Other values are query or special types, e.g. 128 for
        // an atom list, 129 for a not list, and 131, 132 and 136 for generic query atoms.
        return (atno >= 1 && atno <= 109);
    }

    /**
     * Returns true, false or unknown, based on whether the atom type satisfies
     * the argument (chemical element), where the atom type is considered to be
     * matched if a corresponding query atom is included.
     *
     * @param atom      source atom
     * @param chemType  chemical element
     * @return true, false or unknown, based on whether the atom type satisfies
     *  the argument (chemical element), where the atom type is considered to
     *  be matched if a corresponding query atom is included.
     */
    public static TernaryBoolean isSpecifiedAtom(MolAtom atom, int chemType) {
        // chemType must be an element number; query types are rejected.
        if (chemType < 1 || chemType > 109) {
            throw new IllegalArgumentException("Illegal atom type argument: " + chemType);
        }

        int atNo = atom.getAtno();

        if (atNo >= 1 && atNo <= 109) {
            return TernaryBoolean.valueOf(atNo == chemType);
        }

        switch (atNo) {
            // Returns FALSE if chemType is absent from the list and TRUE only if every entry
            // equals it; otherwise it is UNKNOWN. An empty list gives FALSE.
            case 128: // atom list
                int[] list = atom.getList();
                boolean found = false;
                boolean all = true;
                for (int t : list) {
                    if (t == chemType) {
                        found = true;
                    } else {
                        all = false;
                    }
                }
                if (!found) {
                    return TernaryBoolean.FALSE;
                }
                if (all) {
                    return TernaryBoolean.TRUE;
                }
                return TernaryBoolean.UNKNOWN;

            // An excluded element is definitely FALSE. Any other element might still match, so the
            // result is UNKNOWN.
            case 129: // not list
                int[] notList = atom.getList();
                for (int t : notList) {
                    if (t == chemType) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;

            case 131: // generic query atoms
            case 132:
            case 136:
                // A known generic symbol that cannot represent chemType decides FALSE.
                // Carbon-based alias homologies further allow only carbon (6) and hydrogen (1).
                GenericQueryAtom qa = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
                if (qa != null && !qa.isRepresentedAtomType(chemType)) {
                    return TernaryBoolean.FALSE;
                }

                String aliasStr = atom.getAliasstr();
                if (HomologyConstants.isAlkyl(aliasStr) || HomologyConstants.isAlkenyl(aliasStr) ||
                        HomologyConstants.isAlkynyl(aliasStr) || HomologyConstants.isCarbonTree(aliasStr) ||
                        HomologyConstants.isCycloAlkyl(aliasStr) || HomologyConstants.isAryl(aliasStr)) {
                    if (chemType != 6 && chemType != 1) {
                        return TernaryBoolean.FALSE;
                    }
                }

                return TernaryBoolean.UNKNOWN;
        }

        // Any other atom number, including 0, is UNKNOWN.
        return TernaryBoolean.UNKNOWN;
    }

    /**
     * Returns true, false or unknown, based on whether the atom is hydrogen.
     *
     * @param atom  source atom
     * @return true, false or unknown, based on whether the atom is hydrogen
     */
    public static TernaryBoolean isHydrogen(MolAtom atom) {
        return isSpecifiedAtom(atom, 1);
    }

    /**
     * Returns true, false or unknown, based on whether the atom is carbon.
     *
     * @param atom  source atom
     * @return true, false or unknown, based on whether the atom is carbon
     */
    public static TernaryBoolean isCarbon(MolAtom atom) {
        return isSpecifiedAtom(atom, 6);
    }

    /**
     * Returns true, false or unknown, based on whether the atom is hetero.
     *
     * @param atom  source atom
     * @return true, false or unknown, based on whether the atom is hetero
     */
    public static TernaryBoolean isHetero(MolAtom atom) {
        // Hetero is defined only as neither carbon nor hydrogen, using the three-valued not and
        // or.
        return TernaryBoolean.not(TernaryBoolean.or(isCarbon(atom), isHydrogen(atom)));
    }

    /**
     * Returns true, false or unknown, based on whether the atom is halogen.
     *
     * @param atom  source atom
     * @return true, false or unknown, based on whether the atom is halogen
     */
    public static TernaryBoolean isHalogen(MolAtom atom) {
        // Elements are decided by the periodic system. Lists give TRUE, FALSE or UNKNOWN by all,
        // none or some halogen entries. Generic atoms are decided by symbol first, then by alias.
        int atNo = atom.getAtno();

        if (atNo >= 1 && atNo <= 109) {
            return TernaryBoolean.valueOf(PeriodicSystem.isHalogen(atNo));
        }

        switch (atNo) {
            case 128: // atom list
                int[] list = atom.getList();
                boolean found = false;
                boolean all = true;
                for (int t : list) {
                    if (PeriodicSystem.isHalogen(t)) {
                        found = true;
                    } else {
                        all = false;
                    }
                }
                if (!found) {
                    return TernaryBoolean.FALSE;
                }
                if (all) {
                    return TernaryBoolean.TRUE;
                }
                return TernaryBoolean.UNKNOWN;

            // A not list is never decided here, whatever it excludes.
            case 129: // not list
                return TernaryBoolean.UNKNOWN;

            case 131: // generic query atoms
            case 132:
            case 136:
                // The symbol checks run before the alias checks, so X is TRUE whatever its alias.
                // Other symbols, including XH, go on to the alias checks.
                String symbol = atom.getSymbol();
                if ("X".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.TRUE;
                }
                if ("M".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }

                if ("MH".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }

                String aliasStr = atom.getAliasstr();
                for (String groupStr : HALOGEN_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.TRUE;
                    }
                }
                for (String groupStr : NON_HALOGEN_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.FALSE;
                    }
                }

                if (HomologyConstants.isAlkyl(aliasStr) || HomologyConstants.isAlkenyl(aliasStr) ||
                        HomologyConstants.isAlkynyl(aliasStr) || HomologyConstants.isCarbonTree(aliasStr) ||
                        HomologyConstants.isCycloAlkyl(aliasStr) || HomologyConstants.isAryl(aliasStr)) {
                    return TernaryBoolean.FALSE;
                }
                // A metallic homology alias rules out halogen.
                if (HomologyConstants.isMetallicHomology(aliasStr)) {
                    return TernaryBoolean.FALSE;
                }

                return TernaryBoolean.UNKNOWN;
        }

        return TernaryBoolean.UNKNOWN;
    }

    /**
     * Returns true, false or unknown, based on whether the atom is metal.
     *
     * @param atom  source atom
     * @return true, false or unknown, based on whether the atom is metal
     */
    public static TernaryBoolean isMetal(MolAtom atom) {
        int atNo = atom.getAtno();

        if (atNo >= 1 && atNo <= 109) {
            return TernaryBoolean.valueOf(PeriodicSystem.isMetal(atNo));
        }

        switch (atNo) {
            case 128: // atom list
                int[] list = atom.getList();
                boolean found = false;
                boolean all = true;
                for (int t : list) {
                    if (PeriodicSystem.isMetal(t)) {
                        found = true;
                    } else {
                        all = false;
                    }
                }
                if (!found) {
                    return TernaryBoolean.FALSE;
                }
                if (all) {
                    return TernaryBoolean.TRUE;
                }
                return TernaryBoolean.UNKNOWN;

            case 129: // not list
                return TernaryBoolean.UNKNOWN;

            case 131: // generic query atoms
            case 132:
            case 136:
                // M is TRUE and X or XH is FALSE. Other symbols, including MH, go on to the alias
                // checks.
                String symbol = atom.getSymbol();
                if ("M".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.TRUE;
                }
                if ("X".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }
                if ("XH".equalsIgnoreCase(symbol)) {
                    return TernaryBoolean.FALSE;
                }

                String aliasStr = atom.getAliasstr();
                for (String groupStr : METAL_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.TRUE;
                    }
                }
                for (String groupStr : NON_METAL_GROUPS) {
                    if (groupStr.equalsIgnoreCase(aliasStr)) {
                        return TernaryBoolean.FALSE;
                    }
                }

                // The metallic homology check runs before the carbon-based ones, so an alias
                // matching both gives TRUE.
                if (HomologyConstants.isMetallicHomology(aliasStr)) {
                    return TernaryBoolean.TRUE;
                }

                if (HomologyConstants.isAlkyl(aliasStr) || HomologyConstants.isAlkenyl(aliasStr) ||
                        HomologyConstants.isAlkynyl(aliasStr) || HomologyConstants.isCarbonTree(aliasStr) ||
                        HomologyConstants.isCycloAlkyl(aliasStr) || HomologyConstants.isAryl(aliasStr)) {
                    return TernaryBoolean.FALSE;
                }

                return TernaryBoolean.UNKNOWN;
        }

        return TernaryBoolean.UNKNOWN;
    }

}
