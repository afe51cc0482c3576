package beldetia.license;

/**
 * Licence checks of the licensed plug-ins. This build holds no licence key scheme, so no key and no
 * licence environment is valid: every check refuses, a null key included.
 */
public class LicenseHandler
{
    /**
     * Tells whether the product may run in the given licence environment. Always false.
     */
    public static boolean isLicensed(String product, String environment)
    {
        return false;
    }

    /**
     * Checks a licence key for the product. No key is valid, so this always throws. The refusal
     * is also written to standard error, where callers that swallow exceptions still show it.
     */
    public static void checkLicense(String product, String key) throws LicenseException
    {
        String message = key == null
            ? "No licence key given for " + product
            : "Licence key not valid for " + product;
        System.err.println(message);
        throw new LicenseException(message);
    }
}
