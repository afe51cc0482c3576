package beldetia.marvin.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Facts and services of the platform the program runs on.
 */
public class Environment {
    private static final String OS = System.getProperty("os.name", "");

    public static final boolean MSWINDOWS = OS.startsWith("Windows");
    public static final boolean MACOS = OS.startsWith("Mac");
    /** True only inside an unsigned applet; an application is trusted. */
    public static final boolean UNTRUSTED = false;
    /** Images can be put on the clipboard (java.awt.datatransfer image flavor). */
    public static final boolean IMAGECOPY_ENABLED = true;

    /**
     * The applet's code base; an application has none.
     */
    public static URL getCodeBase() {
        return null;
    }

    /**
     * Copies the content of a URL to a file, creating its directories.
     */
    public static void downloadURL(URL src, File dest) throws IOException {
        Files.createDirectories(dest.toPath().toAbsolutePath().getParent());
        try (InputStream in = src.openStream()) {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
