package beldetia.marvin.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;

/**
 * Facts and services of the platform the program runs on.
 */
public class Environment {
    private static final String OS = System.getProperty("os.name", "");

    /** Running on Mac OS. */
    public static final boolean MACOS = OS.startsWith("Mac");
    /** Running on Windows. */
    public static final boolean MSWINDOWS = OS.startsWith("Windows");
    /** Running as an untrusted applet; never in an application. */
    public static final boolean UNTRUSTED = false;
    /** Structures may be copied to the clipboard as images. */
    public static final boolean IMAGECOPY_ENABLED = true;

    /**
     * The code base of the applet the program runs in; null in an application.
     */
    public static URL getCodeBase() {
        return null;
    }

    /**
     * Installs the JGoodies Plastic look and feel where the default is the
     * cross-platform one (not on Windows or Mac), or always if forced.
     */
    public static void installPlasticLookAndFeel(boolean force) {
        if (force || (!MACOS && !MSWINDOWS
                      && !(UIManager.getLookAndFeel() instanceof PlasticLookAndFeel))) {
            try {
                UIManager.setLookAndFeel(new PlasticXPLookAndFeel());
            } catch (UnsupportedLookAndFeelException e) {
                System.err.println("Cannot install the Plastic look and feel: " + e.getMessage());
            }
        }
    }

    /**
     * Turns the 3D effects of the Plastic look and feel on or off.
     */
    public static void setSkinEnabled(boolean b) {
        PlasticLookAndFeel.set3DEnabled(b);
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
