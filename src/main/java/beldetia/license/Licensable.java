package beldetia.license;

/**
 * A module that may only run under a licence. The licence environment names where the module
 * runs (for example "SingleModeLicenseEnvironment"); the module asks {@link LicenseHandler} with it.
 */
public interface Licensable
{
    void setLicenseEnvironment(String environment);
}
