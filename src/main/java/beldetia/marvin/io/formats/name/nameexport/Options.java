/*
 * Holds global naming switches as static fields that are shared by all callers. IUPAC and
 * traditional each set a complete preset of the six style flags, and neither one changes unicode.
 */
package beldetia.marvin.io.formats.name.nameexport;

public class Options {
    public static boolean indicateSubstitutedHydrogens;
    public static boolean strictLocants;
    public static boolean italicsSpecialForOrdering;
    public static boolean minimizeSaturatedAtomsFirst;
    public static boolean unicode;
    public static boolean traditionalGroups;
    public static boolean traditionalFullNames;

    static {
	// The defaults are applied once when the class loads, before any exporter resets them.
	resetToDefault();
    }

    public static void resetToDefault() {
	IUPAC();
	// Set separately because IUPAC leaves the character-set choice unchanged.
	unicode = false;
    }

    public static void IUPAC() {
	indicateSubstitutedHydrogens = true;
	strictLocants = true;
	italicsSpecialForOrdering = true;
	minimizeSaturatedAtomsFirst = true;
	traditionalGroups = false;
	traditionalFullNames = false;
    }

    public static void traditional() {
	indicateSubstitutedHydrogens = false;
	strictLocants = false;
	italicsSpecialForOrdering = true;
	minimizeSaturatedAtomsFirst = false;
	traditionalGroups = true;
	traditionalFullNames = true;
    }

}
