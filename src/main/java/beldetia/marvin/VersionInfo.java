/*
 * Holds the version string used in window titles, a build constant and a development flag, and a
 * main that prints the version and build on their own line. IS_SUPPORTED_JAVA compares
 * java.version as text against "1.4.2", so "1.6.0" passes because '6' sorts after '4', and it also
 * requires one of two vendor strings.
 */
package beldetia.marvin;

public class VersionInfo
{
    public static String MARVIN_VERSION = "5.1.0";
    public static final String BUILD_DATE      = "2008-08-07";
    public static final boolean IS_DEV_VERSION = true;
    // requires Java 1.4.2 or later from Sun Microsystems,
    // or Apple's JVM on Mac OS X
    public static final boolean IS_SUPPORTED_JAVA = System.getProperty("java.version").compareTo("1.4.2")>=0 && (
                                                        System.getProperty("java.vendor").equals("Sun Microsystems Inc.")
                                                                           ||
                                                        (System.getProperty("os.name").equals("Mac OS X") &&
                                                         System.getProperty("java.vendor").equals("Apple Computer, Inc.")
                                                        )
    );

    public static void main(String args[])
    {
        System.out.println("\nMarvin version: "+MARVIN_VERSION+" (build: "+BUILD_DATE+")");
    }
}
