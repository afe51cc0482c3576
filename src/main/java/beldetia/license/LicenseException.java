package beldetia.license;

/**
 * Thrown when a licensed feature is used without a valid licence. Unchecked, so that it passes
 * through methods that only declare the feature's own exceptions.
 */
public class LicenseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public LicenseException(String message)
    {
        super(message);
    }
}
