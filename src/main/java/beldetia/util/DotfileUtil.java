package beldetia.util;

import java.io.File;

/**
 * Locates files in the per-user program directory (<code>~/.marvin</code>, or
 * <code>%APPDATA%\marvin</code> on Windows).
 */
public class DotfileUtil {
    /**
     * Gets a file under the per-user program directory.
     * @param relPath path relative to that directory, with '/' separators
     */
    public static File getDotFile(String relPath) {
        String appdata = System.getenv("APPDATA");
        File dir = appdata != null && File.separatorChar == '\\'
                ? new File(appdata, "marvin")
                : new File(System.getProperty("user.home"), ".marvin");
        return new File(dir, relPath.replace('/', File.separatorChar));
    }
}
