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
