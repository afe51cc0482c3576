/*
 * Prints version details from the command line. With a recognised first argument it prints that
 * single value and returns; otherwise it prints a multi-line summary of product version, build
 * time, Java version and operating system. All values come from the inherited static getters.
 */
package beldetia.marvin.version;

/**
 * This is a version information reader for marvin products.
 */
public class VersionInfo extends com.beldetia.version.VersionInfo {
    public static void main(String[] args) {
        // Only the first argument is examined; "-id" and "-rev" both print the internal version
        // id, and "-datetime" joins build date and time with a space.
        if (args.length >= 1) {
            if ("-version".equals(args[0])) {
                System.out.println(getVersion()); 
                return;
            } else if ("-id".equals(args[0])) {
                System.out.println(getInternalVersionId()); 
                return;
            } else if ("-date".equals(args[0])) {
                System.out.println(getBuildDate());
                return;
            } else if ("-datetime".equals(args[0])) {
                System.out.println(getBuildDate() + " " + getBuildTime());
                return;
            } else if ("-rev".equals(args[0])) {
                System.out.println(getInternalVersionId()); 
                return;
            }
        }
        // Reached with no arguments or an unrecognised first argument.
        System.out.println();
        System.out.println("Marvin version:     " + getVersion());
        System.out.println("Internal version:   " + getInternalVersionId());
        System.out.println("Build time:         " + getBuildTimestampStr());
        System.out.println();
        System.out.println("Java version:       " + getJavaVersionStr());
        System.out.println("Operating system:   " + getOsVersionStr());
        System.out.println();
    }
}
