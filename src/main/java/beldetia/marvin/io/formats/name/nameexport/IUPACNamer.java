package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

/**
 * Generates the name of a molecule, as set in {@link Options}, under the licence of the
 * "IUPAC Naming Plugin".
 */
public class IUPACNamer {

    static final String PRODUCT = "IUPAC Naming Plugin";

    /** Time limit in seconds used when a negative one is given. */
    static final int DEFAULT_TIMEOUT = 20;

    /**
     * Returns the name of the molecule. A negative timeout means the default one, 0 no limit.
     * When exit is false, a molecule that cannot be named gives "NO NAME: " and its SMILES.
     *
     * @throws Error when the product is not licensed in the environment, or naming fails or
     *         times out while exit is true
     */
    public static String generateName(Molecule mol, int timeoutSeconds, boolean exit, String licenseEnvironment)
            throws Error {
        if (!LicenseHandler.isLicensed(PRODUCT, licenseEnvironment)) {
            throw new Error("No valid licence for " + PRODUCT, null);
        }
        return IUPACNamerThread.generateName(mol, timeoutSeconds < 0 ? DEFAULT_TIMEOUT : timeoutSeconds, exit);
    }

    /** Naming failed. */
    public static class Error extends Exception {
        private static final long serialVersionUID = 1L;

        public Error(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Naming took longer than its time limit. */
    public static class TimeoutError extends Error {
        private static final long serialVersionUID = 1L;

        public TimeoutError(int seconds) {
            super("Name generation timed out after " + seconds + " s", null);
        }
    }
}
